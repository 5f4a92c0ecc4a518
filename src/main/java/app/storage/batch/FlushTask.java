/*
 * Flushes the owning BatchQueue only when nothing is pending and a flush is still scheduled,
 * clearing the flag first.
 */
package app.storage.batch;

class FlushTask implements Runnable{
    final BatchQueue owner;

    FlushTask(BatchQueue owner){ this.owner = owner;}

    @Override
    public void run() {
        if (owner.pending.size()==0)
            if (owner.scheduled){
                owner.scheduled=false;
                owner.flush();
            }
    }
}
