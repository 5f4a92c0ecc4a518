/*
 * Resolves and creates the app's working folders, and offers path, size, copy, delete, listing and
 * sharing helpers for plain files. initFolders fills the static path fields: all but temp go under
 * the app's internal files directory, and temp goes under a folder on external storage. It then
 * creates any folders that are missing. The path getters read those fields, so they must run after
 * initFolders, and AppLogger builds its log file paths from the log folder. Sharing uses a
 * FileProvider URI with granted permissions. Failures are mostly logged through AppLogger and
 * reported by a return value rather than an exception.
 */
package com.telrilio.pros.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import app.sync.ServiceCredentials;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtils {

  /**
   * Absolute folder paths, null until initFolders has run.
   */
  private static String reportsDir;
  private static String imagesDir;
  private static String thumbsDir;
  private static String soundsDir;
  private static String logDir;
  private static String synchDlDir;
  private static String synchUlDir;
  private static String templateDir;
  private static String tempDir;

  // File extensions
  public static String rawExtension = ".raw";
  public static String wavExtension = ".wav";
  public static String jpgExtension = ".jpg";

  public static String reportsFolder = "Reports";
  public static String imagesFolder = "Images";
  public static String thumbnailFolder = "ThumpNail";
  public static String soundsFolder = "Sounds";
  public static String logFolder = "Log";
  public static String synchUlFolder = "SynchUL";
  public static String synchDlFolder = "SynchDL";
  public static String templateFolder = "Template";
  public static String tempFolder = "Temp";

  /**
   * Root on external storage; only the temp folder is placed under it.
   */
  private static String rootDir = Environment
      .getExternalStorageDirectory().getPath() + "/prodect";

  /**
   * One value per folder; thumps is the thumbnail folder.
   */
  public enum FolderType {
    reports, images, thumps, sounds, logs, synchUl, synchDl, template, temp
  }

  public static void initFolders(Context context)
  {
    ServiceCredentials credentials = ServiceCredentials.INSTANCE;

    // Each folder sits directly under the internal files directory, for example files/Reports.
    File reports = new File(context.getFilesDir(), reportsFolder);
    reportsDir   = reports.getAbsolutePath();

    File images = new File(context.getFilesDir(), imagesFolder);
    imagesDir   = images.getAbsolutePath();

    File thumbs = new File(context.getFilesDir(), thumbnailFolder);
    thumbsDir    = thumbs.getAbsolutePath();


    File sounds = new File(context.getFilesDir(), soundsFolder);
    soundsDir    = sounds.getAbsolutePath();


    File logs = new File(context.getFilesDir(), logFolder);
    logDir       = logs.getAbsolutePath();


    File synchDl = new File(context.getFilesDir(), synchDlFolder);
    synchDlDir   = synchDl.getAbsolutePath();


    File synchUl = new File(context.getFilesDir(), synchUlFolder);
    synchUlDir   = synchUl.getAbsolutePath();


    File template = new File(context.getFilesDir(), templateFolder);
    templateDir  = template.getAbsolutePath();

    // Unlike the others, temp is built from rootDir on external storage.
    tempDir      = rootDir + File.separator + tempFolder;

    // Creating the folders here lets callers write into them as soon as initFolders returns.
    createAllFolders();
  }
  public static String formatFileSize(File file)
  {
    // Size in thousands of bytes, eight characters wide with three decimals: a 1536-byte file
    // gives "   1.536", and a missing file gives "   0.000".
    return String.format(Locale.US,"%8.3f", file.length()/1000.);
  }


  public static String getFolderPath(FolderType ft)
  {
    String path = "?";
    // Throw exception if invalid FolderType
    switch (ft)
    {
      case reports:  path = reportsDir; break;
      case images:   path = imagesDir; break;
      case thumps:   path = thumbsDir; break;
      case sounds:   path = soundsDir; break;
      case logs:     path = logDir; break;
      case synchDl:  path = synchDlDir; break;
      case synchUl:  path = synchUlDir; break;
      case template: path = templateDir; break;
      case temp:     path = tempDir; break;
      // Every enum value has its own case; a null argument fails at the switch with a
      // NullPointerException.
      default: throw new Error("invalid folder selection");
    }
    return path;
  }
  public static boolean isExistingFile(String filePath) {
    // Null yields false, and so does a directory at the path.
    if (filePath==null) return false;

    File f = new File(filePath);
    return (f.exists() && f.isFile());
  }
  public static String joinPath(String root, String path)
  {
    // Separators are not merged: root "a/" and path "b" give "a//b".
    return root + File.separator + path;
  }

  public static long getFileSize(String filePath)
  {
    // A missing file gives 0, which is what File.length returns for an absent path.
    return new File(filePath).length();
  }

  static Uri getFileProviderUri(Context context, File file)
  {
    // The authority must match the FileProvider the app declares, and the file must lie in one of
    // its configured paths, or the call throws; both callers here catch exceptions.
    return FileProvider.getUriForFile(
        context,
        "com.telrilio.pros.sanelin.fileProvider",
        file);

  }
  public static Uri grantShareUri(Context context, File file)
  {
    try {
      // A missing file skips the grant, logs a warning and returns null; any exception also ends
      // in null.
      if (file.exists()) {
        Uri uri = getFileProviderUri(context, file);
        // Read and write access are granted together, for the package name "*".
        context.grantUriPermission("*", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
            Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
      }
      AppLogger.warn("Setting media file URI failed, [" + file.getAbsolutePath() + "] does not exist");
    } catch (Exception e) {
      AppLogger.logException(e, "getMediaFileUri()");
      AppLogger.error("Error setting URI for " + file.getAbsolutePath());
    }
    return null;
  }

  public static Uri grantUriToIntent(Intent intent, Context context, File file)
  {
    try {
      if (file.exists()) {

        Uri uri = getFileProviderUri(context, file);

        // Activities that resolve this intent with MATCH_DEFAULT_ONLY each get read and write
        // access to the URI, so the intent must already be filled in for the query to find them.
        List<ResolveInfo> resInfoList = context
            .getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : resInfoList)
          context.grantUriPermission(
              info.activityInfo.packageName, uri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION |
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Read access for any application
        context.grantUriPermission("*", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
      }
          AppLogger.warn("Setting media file URI failed, [" + file.getAbsolutePath() + "] does not exist");
    } catch (Exception e) {
      AppLogger.logException(e, "getMediaFileUri");
      AppLogger.error("Error setting URI for " + file.getAbsolutePath());
    }
    return null;
  }

  public static long getValidFileSize(String fullFileName) {
    // Returns -1 for a null or empty name, a missing path or a directory, so 0 means an existing
    // empty file.
    if (fullFileName == null || fullFileName.length() < 1) return -1;

    File file = new File(fullFileName);
    if (!file.exists()) return -1;

    if (!file.isFile())  return -1;
    return file.length();
  }

  public static long deleteFileAndGetSize(String filename) {
    long fsize = 0;
    try {
      File file = new File(filename);
      // The size is read before deleting, because File.length gives 0 once the file is gone; a
      // missing file yields 0, and the delete result is not checked.
      fsize = file.length();
      file.delete();
    } catch (Exception e ) {
      AppLogger.logException(e, "deleteFile");
    }
    return fsize;
  }

  public static String getLogFileName(int ind) {
      // Example: 3 gives ProsLog3.txt, one of the eight slots AppLogger rotates through.
      return "ProsLog" + ind + ".txt";
  }
  /**
   * Helper method to get the absolute path of a file in a particular resource files folder
   *
   * @param type Which folder path you wish to retrieve
   * @return absolute path name
   */
  public static String getFolderFilePath(FolderType type, String fileName) {
    return getFolderPath(type) + File.separator + fileName;
  }

  /**
   * Path of a file in the folder whose path is the log folder path with the log folder
   * name replaced by the given folder name.
   */
  public static String getFilePathInFolder(String folderName, String fileName) {
    // String.replace swaps every occurrence of the log folder name in the path, not only the last
    // segment: with logDir .../files/Log and folderName Images the result is
    // .../files/Images/fileName.
    return getFolderPath(FolderType.logs).replace(logFolder, folderName) + File.separator + fileName;
  }

  /**
   * Returns the on-disk folder name for a type, the same constants initFolders uses.
   */
  public static String getFolderDirName(FolderType type)
  {
    String fileName = "?";
    switch (type) {
      case reports:  fileName = reportsFolder;   break;
      case images:   fileName = imagesFolder;    break;
      case thumps:   fileName = thumbnailFolder; break;
      case sounds:   fileName = soundsFolder;    break;
      case logs:     fileName = logFolder;       break;
      case synchDl:  fileName = synchDlFolder;   break;
      case synchUl:  fileName = synchUlFolder;   break;
      case template: fileName = templateFolder;  break;
      case temp:     fileName = tempFolder;      break;
      default: throw new Error("Unknown folder enum " + type.toString());
    }
    return fileName;
  }
  /**
   * Maps an on-disk name to the getFolderName value for the same type; those differ for reports,
   * synchDl and synchUl, so Reports becomes Reports3. Matching is exact and case-sensitive, and a
   * null name throws NullPointerException.
   */
  public static String toFolderName(String dirName)
  {
    if      (dirName.equals(reportsFolder)  ) return getFolderName(FolderType.reports);
    else if (dirName.equals(imagesFolder)   ) return getFolderName(FolderType.images);
    else if (dirName.equals(thumbnailFolder)) return getFolderName(FolderType.thumps);
    else if (dirName.equals(soundsFolder)   ) return getFolderName(FolderType.sounds);
    else if (dirName.equals(logFolder)      ) return getFolderName(FolderType.logs);
    else if (dirName.equals(synchDlFolder)  ) return getFolderName(FolderType.synchDl);
    else if (dirName.equals(synchUlFolder)  ) return getFolderName(FolderType.synchUl);
    else if (dirName.equals(templateFolder) ) return getFolderName(FolderType.template);
    else                                      return getFolderName(FolderType.temp);
  }

  public static String getSoundFilePath(String relFilePath)
  {
    // relFilePath is appended after a separator, so it may include subfolders of the sounds
    // folder.
    return getFolderFilePath(FolderType.sounds, relFilePath);
  }

  public static String getFilesDirPath(Context context)
  {
    return context.getFilesDir().getAbsolutePath();
  }
  public static String getLogFilePath(int seqNo) {
    // Reads logDir directly, so initFolders must run before AppLogger.start or any rotation; for
    // example, seqNo 2 gives logDir/ProsLog2.txt.
    return FileUtils.logDir + File.separator + FileUtils.getLogFileName(seqNo);
  }

  /**
   * Deletes a file in the given folder and returns its size
   *
   * @param type Folder of the file
   * @return size of the deleted file in bytes
   */
  public static long getFolderFileSize(FolderType type, String fileName) {
    // Returns 0 when the file did not exist.
    return deleteFileAndGetSize(getFolderFilePath(type, fileName));
  }

  /**
   * Helper method to get the folder name for a folder type
   *
   * @param type Which folder name you wish to retrieve
   * @return folder name
   */
  public static String getFolderName(FolderType type) {
    // Three names differ from the folder constants used on disk: Reports3, SynchDL2 and SynchUL2.
    String fileName = "";
    switch (type)
    {
      case reports:  fileName = "Reports3"; break;
      case images:   fileName = "Images"; break;
      case thumps:   fileName = "ThumpNail"; break;
      case sounds:   fileName = "Sounds"; break;
      case logs:     fileName = "Log"; break;
      case synchDl:  fileName = "SynchDL2"; break;
      case synchUl:  fileName = "SynchUL2"; break;
      case template: fileName = "Template"; break;
      default: throw new Error("Unknown folder enum " + type.toString());
    }
    return fileName;
  }

  /**
   * Copies src to dst through file channels.
   * @return false if a channel could not be opened or the transfer failed
   */
  private static boolean copyChannel(File src, File dst) throws IOException {

    FileChannel inChannel = null;
    FileChannel outChannel = null;
    boolean ret = true;

    try {
      inChannel = new FileInputStream(src).getChannel();
      // FileOutputStream truncates an existing destination before the transfer starts.
      outChannel = new FileOutputStream(dst).getChannel();
      // A single transferFrom call copies from position 0 for the whole source size.
      outChannel.transferFrom(inChannel, 0, inChannel.size());

    } catch (IOException e) {
      ret = false;
    } finally {
      // A null channel means opening failed, so the copy counts as failed; an IOException from
      // close passes on to the caller.
      if (inChannel != null) inChannel.close(); else  ret = false;
      if (outChannel != null) outChannel.close(); else ret = false;
    }
    return ret;
  }

  /**
   * Delete the local file from file system.
   * @param fileUri
   * @return returns the handle of the deleted file.
   */
  public static File deleteLocalFile(String fileUri)
  {
    File f = null;
    try {
        // A null fileUri makes the File constructor throw; that exception is caught and null is
        // returned. Otherwise the File is returned even if deletion failed.
        f = new File(fileUri);
        f.delete();
        // Checking exists after delete catches a failure that delete reports only through its
        // ignored return value.
        if (f.exists()) {
            AppLogger.error("Local file delete failed" + fileUri);
        }
      } catch (Exception e) {
        AppLogger.error("Exception when tried to delete local file" + fileUri);
      AppLogger.logException(e, "getHandleAndDelete");
    }
    return f;
  }

  private static void createDirIfMissing(String dirPathName) {
      File d = new File(dirPathName);
      if (d.exists()) return;
      // mkdirs also creates missing parent folders; its result is not checked.
      d.mkdirs();
  }

  private static void createAllFolders() {
    ServiceCredentials credentials = ServiceCredentials.INSTANCE;
    createDirIfMissing(reportsDir);
    createDirIfMissing(imagesDir);
    createDirIfMissing(thumbsDir);
    createDirIfMissing(soundsDir);
    createDirIfMissing(logDir);
    createDirIfMissing(synchDlDir);
    createDirIfMissing(synchUlDir);
    createDirIfMissing(templateDir);
    createDirIfMissing(tempDir);

  }

  public static void listFolderToFile(String folderName, String fileFullPath)
  {
    // Removes any earlier listing at that path before writing the new one.
    deleteFileAndGetSize(fileFullPath);
    BufferedWriter writer;
    try {
      writer = new BufferedWriter(new FileWriter(fileFullPath));
      writeFolderListing(writer, folderName);
      writer.close();

      } catch (IOException e) {
      AppLogger.error("ListFolderIntoFile() " + folderName + " -> " + fileFullPath + " failed!");
      AppLogger.logException(e, "listFolderInfo");
    }

  }

  /**
   * Lists the files recursively.
   * @param writer
   * @param folder
   */
  private static void writeFolderListing(BufferedWriter writer, String folder)
  {
    try {
      File f = new File(folder);
      // A missing folder is logged, and nothing is written for it.
      if (!f.exists()) {
        AppLogger.error("ListFiles(() Invalid folder " + folder);
        return;
      }
      writer.write("\n\nFolder\t" + folder + "\n");
      writer.write("#\tLast modified time \tsize[kB]\tFile name\n");
      writer.write("#\t-------------------\t-----------\t-------------\n");
      long totalSize = 0;
      int ind = 0;
      List<String> subFolder_l = new ArrayList<String>();
      // list returns null when the path is a plain file or cannot be read; that case is written as
      // no files.
      if (f.list() == null) {
        writer.write("\tno files\n");
      } else {
        // Each child gets a tab-separated line with its position, last modified time, size in kB
        // and name; directories get a line too and are kept for later.
        for (String child: f.list()){
          File subFile = new File(f, child);
          ind++;
          String line = ind + "\t" +
              new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(subFile.lastModified())) + "\t" +
              formatFileSize(subFile) + "\t" +
              subFile.getName() + "\t\n";
          writer.write(line);
          // The total sums only direct children's File.length values; a directory adds its own
          // length, not its contents.
          totalSize += subFile.length();

          if (subFile.isDirectory())
            subFolder_l.add(subFile.getPath());
        }
      }
      writer.write("\nTotal size:\t" + totalSize + " bytes\n");
      AppLogger.debug("RecursiveFileList() - Total size: " + totalSize + " bytes");

      // Recurse subfolders!
      for (String subFolder : subFolder_l)
      {
        // Subfolders get their own sections after the whole current folder, in the order list
        // returned them.
        writeFolderListing(writer, subFolder);
      }

    } catch (IOException e) {
      AppLogger.error("Failed to make cache file list - folder: " + folder );
      AppLogger.logException(e, "recursiveFileList");
    }
  }

  public static boolean copyFile(String src, String dst)
  {
    try {
      if ((src == null) || (dst == null)) {
        AppLogger.error("SdFileOperation.CopyFile(File name is null) " + src + "->" + dst);
        return false;
      }

      // Identical path strings count as success without copying; two different strings that name
      // the same file still go through the copy.
      if (src.equals(dst)) {
        AppLogger.warn("SdFileOperation.CopyFile(src and dst is same) " + src);
        return true;
      }

      File srcFile = new File(src);
      File dstFile = new File(dst);

      if (!srcFile.exists()) {
        AppLogger.warn("Can not copy file " + src + " to " + dst + ", source file missing");
        return false;
      }

      if (dstFile.exists()) {
        // Overwriting is allowed; it is only logged.
        AppLogger.warn("File copy - destination file " + dst + " will be overwritten");
      }

      if (!copyChannel(srcFile, dstFile)) {
        AppLogger.error("Failed to copy file : " + src + " -> " + dst);
        return false;
      }
      AppLogger.debug("File copy complete from " + src + " to " + dst);
      return true;

    } catch (Exception e) {
      AppLogger.logException(e, "copyFile");
      e.printStackTrace();
      AppLogger.error("Failed to copy file : " + src + " -> " + dst);
      return false;
    }
  }
}
