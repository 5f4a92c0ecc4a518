package app.storage.cloud;

/**
 * A remote file store: files are uploaded to, downloaded from and deleted under keys.
 */
public interface FileTransfer {
    String getLastError();

    /** Returns the size downloaded, 0 when nothing came, negative on failure. */
    long downloadFile(String fileName, String key);

    /** Returns the size uploaded, negative on failure. */
    long uploadFile(String fileName, String key);

    boolean deleteFile(String key);
}
