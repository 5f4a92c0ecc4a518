/*
 * Reads package and device details, formats timestamps and memory figures, and runs work on the
 * main thread. The package lookups ask the PackageManager about the app's own package. If it is
 * not found, they log the exception through AppLogger and return "??", 0 or a failure text.
 * AppLogger.start writes getAppVersionInfo and getDeviceModelName into the header of each new log.
 */
package com.telrilio.pros.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SystemInfo {
  public static String getAppPackageName(Context context) {
    String version;
    try {
      PackageManager manager = context.getApplicationContext().getPackageManager();
      PackageInfo info = manager.getPackageInfo(
          context.getPackageName(), 0);
      version = info.applicationInfo.packageName;
    } catch (PackageManager.NameNotFoundException e) {
      AppLogger.logException(e, "getApplicationPackageName");
      version = "??";
    }
    return version;
  }
  public static String getAppVersionName(Context context) {
    String version;
    try {
      PackageManager manager = context.getApplicationContext().getPackageManager();
      PackageInfo info = manager.getPackageInfo(
          context.getPackageName(), 0);
      version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      AppLogger.logException(e, "getApplicationVersionName");
      version = "??";
    }
    return version;
  }
  public static int getAppVersionCode(Context context) {
    int version;
    try {
      PackageManager manager = context.getApplicationContext().getPackageManager();
      PackageInfo info = manager.getPackageInfo(
          context.getPackageName(), 0);
      version = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      AppLogger.logException(e, "getApplicationVersionCode");
      version = 0;
    }
    return version;
  }

  public static void runOnMainThread(Runnable r) {
    // Off the main thread the runnable is queued, and this returns before it runs; on the main
    // thread it runs at once, before returning.
    if (Looper.myLooper() != Looper.getMainLooper())
      new Handler(Looper.getMainLooper()).post(r);
    else
      r.run();
  }
  public static String getAppVersionInfo(Context context) {

    String s;
    try {
      PackageManager manager = context.getApplicationContext().getPackageManager();
      PackageInfo info = manager.getPackageInfo(
          context.getPackageName(), 0);
      // Example result: com.example.app: 1.2 (12).
      s = info.applicationInfo.packageName + ": " +
          info.versionName + " (" + info.versionCode + ")";
    } catch (PackageManager.NameNotFoundException e) {
      AppLogger.logException(e, "getApplicationVersion");
      s = "?? failed to get packet info";
    }
    return s;
  }

  public static void logMemoryUsage() {
    try {
      Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
      Debug.getMemoryInfo(memoryInfo);

      // The MemoryInfo totals are in kilobytes, so dividing by 1024 gives megabytes: 51200 kB
      // prints as 50.00 MB.
      String s = String.format(Locale.US,
          "Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
          memoryInfo.getTotalPss() / 1024.0,
          memoryInfo.getTotalPrivateDirty() / 1024.0,
          memoryInfo.getTotalSharedDirty() / 1024.0);

      AppLogger.debug(s);
    } catch (Exception e) {
      AppLogger.logException(e, "LogAvailmMem()");
    }
  }

  private static String capitalize(String s) {
    // Null or empty input yields an empty string.
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      // Only the first character changes: "acme" becomes "Acme".
      return Character.toUpperCase(first) + s.substring(1);
    }
  }
  public static String getDeviceModelName() {

    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // The prefix check is case-sensitive. Example: manufacturer acme with model X1 gives Acme_X1,
    // while model acme X1 gives Acme X1.
    if (model.startsWith(manufacturer))
      return capitalize(model);
    else
      return capitalize(manufacturer) + "_" + model;
  }

  public static String formatTimestamp(long timestamp, boolean showSeconds) {

    String format = showSeconds
        ? "yyyy-MM-dd HH:mm:ss"
        : "yyyy-MM-dd HH:mm";

    // A new formatter on each call, in the default locale and time zone; timestamp is in
    // milliseconds since the epoch.
    DateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestamp);
    String date = sdf.format(cal.getTime());
    return date;
  }

  public static Boolean isNullOrEmpty(String s) {
    // The marker text ?#? also counts as empty; the result is a boxed Boolean.
    return ((s == null) || (s.isEmpty()) || ("?#?".equals(s)));
  }
}
