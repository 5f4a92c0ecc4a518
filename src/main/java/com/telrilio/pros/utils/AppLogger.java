/*
 * Writes timestamped, level-tagged lines to one of eight rotating log files in the log folder, and
 * keeps a running error count. start opens the file after the index stored in preferences and
 * saves the new index, so each launch moves on to a fresh file. Before start, entries are dropped.
 * Each entry goes through writeEntry, which rotates once the current file's character count passes
 * LOG_MAX. It then goes through applyLogOp, which handles the single shared writer under a lock.
 * Warnings and errors flush at once.
 */
package com.telrilio.pros.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppLogger  {

  private static DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
  private static Date   startTime = new Date();
  private static boolean logOpen = false;
  private static final Object lock = new Object();

  private static PrintWriter logWriter;
  /**
   * Slot 1 to 8 of the file being written; start replaces this initial value with the stored
   * index.
   */
  private static int logIndex = 8;
  /**
   * Characters written to the current file so far; each rotation resets it, and writeEntry
   * compares it against LOG_MAX.
   */
  private static long  maxLogBytes = 400000;
  /**
   * Raised by error and logStackTrace; takeErrorCount reads and clears it.
   */
  static int errorCount = 0;
  private static Map<String, String> valueMap = new HashMap<>();

  public static void start(Context context) 
  {
    // A second call does nothing, so the stored index advances only once per process.
    if (logOpen) return;
    logOpen = true;

    SharedPreferences prefs = context.getSharedPreferences("ProStore", 0);
    // With no stored value the index is 0, and the rotation below moves it to 1.
    logIndex = prefs.getInt("TravLogInd", 0);

    rotateLogFile();
    // The index is saved after rotating, so the next launch starts past the file opened now.
    saveLogIndex(context);

    info("============= START =======================");
    info(SystemInfo.getAppVersionInfo(context));
    info("-------------------------------------------");
    info(SystemInfo.getDeviceModelName());
    info("-------------------------------------------");
  }

  public static void flush() {
    applyLogOp(LOG_FlUSH, null);
  }

  private static void rotateLogFile() {
    // The counter is cleared before the banner line is written, so the banner counts toward the
    // new file.
    maxLogBytes = 0;
    logIndex++;
    // Example: index 8 becomes 9 and wraps to 1, so ProsLog1 to ProsLog8 are reused in turn and
    // the oldest is overwritten.
    if (logIndex>8) logIndex=1;
    applyLogOp(LOG_CREATE, getLogFilePath(logIndex));
    info("** ProsLog " + timeFormat.format(startTime) + " **");
  }

  /**
   * The name of the log file being written now.
   */
  public static String getLogFileName() {
    return FileUtils.getLogFileName(logIndex);
  }

  public static void restartLog() {
    rotateLogFile();
  }
  private static void saveLogIndex(Context context) {
    synchronized (lock) {
      SharedPreferences prefs = context.getSharedPreferences("ProStore", 0);
      // We need an Editor object to make preference changes.
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("TravLogInd", logIndex);
      editor.apply();  // Apply asynchronously
    }
  }

  protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public static void debug(String text) {
    writeEntry("DBG", text);
  }

  public static void info(String text) {
    writeEntry("INF", text);
  }

  public static void warn(String text) {
    writeEntry("WRN", text);
    // Flushed at once so a warning reaches the file without waiting for the buffer to fill.
    flush();
  }

  public static void error(String text) {
    errorCount++;
    writeEntry("ERR", text);
    flush();
  }

  public static int takeErrorCount() {
    // Returns the count since the last call and starts again from zero.
    int res = errorCount;
    errorCount = 0;
    return res;
  }

  private static void writeEntry(String type, String text) {
    try {
      Date now = new Date();
      String log = timeFormat.format(now) + " [" + type + "] " + text;

      // Before start, nothing is written; if no file could be created, the write below does
      // nothing.
      if (logOpen) {
        // The length counts characters, not encoded bytes. Once the total passes 400000 the file
        // rotates first, and this entry becomes the first after the banner in the new file.
        maxLogBytes += log.length();
        if (maxLogBytes>LOG_MAX) rotateLogFile();
        applyLogOp(LOG_WRITELN, log);
      }

    } catch (Exception e) {
      e.printStackTrace();
      Log.e("ProD", "Logfailure - txt missing from log " + text );
    }
  }

  public static void logException(Exception e, String txt) {
    // error adds one to errorCount and logStackTrace adds two more, so each call raises it by
    // three.
    error(txt);
    logStackTrace(e);
  }

  private static void logStackTrace(Exception e) {
    errorCount++;
    // The trace goes into the current log file, followed by an error line that names that file.
    if (logWriter != null) e.printStackTrace(logWriter);
    error("Stack trace in " + getLogFilePath(logIndex));
    if (logWriter != null) logWriter.flush();
  }

  private static String getLogFilePath(int seqNo) {
    return FileUtils.getLogFilePath(seqNo);
  }

  private static final int LOG_CREATE = 0;
  private static final int LOG_WRITELN = 1;
  private static final int LOG_FlUSH = 2;
  private static final int LOG_DESTROY = 3;
  /**
   * Character limit per log file that triggers rotation.
   */
  private static final int LOG_MAX = 400000;


  /**
   * Every use of logWriter in these cases runs under lock, so creating, writing, flushing and
   * closing do not interleave across threads. Returns false only when a new file cannot be created
   * or an IOException occurs.
   */
  private static synchronized boolean applyLogOp(int opType, String txt) {

    synchronized(lock) {

      try {
        switch (opType) {
          case LOG_CREATE:
            File log_file = new File(txt);
            // The previous log's writer is closed, so its buffered lines reach its file.
            if (logWriter != null) logWriter.close();
            // A file left in this slot from an earlier round is removed, so a reused slot starts
            // empty.
            if (log_file.exists()) log_file.delete();

            if (log_file.createNewFile()) {
                logWriter = new PrintWriter(new BufferedWriter(new FileWriter(log_file, true)));
            }
            else {
              // With no writer, later writes and flushes do nothing until a rotation succeeds.
              logWriter = null;
              return false;
            }
            break;
          case LOG_FlUSH:
            if (logWriter != null) logWriter.flush();
            break;
          case LOG_DESTROY:
            if (logWriter != null) {
              logWriter.close();
              logWriter = null;
            }
            break;
          case LOG_WRITELN:
            if (logWriter!= null) {
              logWriter.println(txt);
            }
            break;
        }

      }catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
    return true;
  }
}
