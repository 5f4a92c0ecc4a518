/*
 * Implements FileTransfer against one fixed S3 bucket through the shared client from AwsClients.
 * Every key has one leading slash removed before use. A successful call returns the local file
 * length or true and then calls onTransferDone. A failed call sets lastError and returns -101 for
 * a download, -201 for an upload or false for a delete. A download that fails while the bucket
 * exists returns 0 without setting lastError.
 */
package app.storage.cloud;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.telrilio.pros.utils.AppLogger;
import com.telrilio.pros.utils.FileUtils;

import java.io.File;
import java.util.Locale;

public class S3FileTransfer implements FileTransfer {
    private String lastError;

    /**
     * Static, so each new instance replaces the reference for all instances; AwsClients hands back
     * its cached client anyway.
     */
    private static AmazonS3Client s3;

    public S3FileTransfer(Context ctx, boolean refreshCredentials) {
        s3 = AwsClients.createS3Client(ctx, refreshCredentials);
    }

    private String normalizeKey(String key) {
        // Only one slash is removed, so "//a" becomes "/a"; an empty key throws
        // StringIndexOutOfBoundsException from charAt(0).
        return (key.charAt(0) == '/') ? key.substring(1) : key;
    }

    @Override
    public String getLastError() {
        return this.lastError;
    }

    @Override
    public long downloadFile(String fileName, String key) {
        File localFile = FileUtils.deleteLocalFile(fileName);
        key = normalizeKey(key);

        try {
            long start = System.currentTimeMillis();
            ObjectMetadata objectMetaData = s3.getObject(
                    new GetObjectRequest("example-bucket", key),
                    localFile);
            long end = System.currentTimeMillis();
            // The rate is bytes * 8 / 1000 / elapsed ms, which equals megabits per second:
            // 1,000,000 bytes in 2000 ms gives 8,000,000 / 1000 / 2000 = 4.00. The float math
            // gives Infinity instead of throwing when no time has elapsed.
            AppLogger.debug(String.format(Locale.US,
                    "Fetched %s -> %s, sizRemote: %d, sizeLocal: %d, %.2f Mbps",
                    key, fileName,
                    localFile.length(), objectMetaData.getContentLength(),
                    (float)localFile.length()*8/1000/(end-start)));
            // An empty download is deleted and reported as 0, skipping onTransferDone.
            if (localFile.length() == 0) {
                localFile.delete();
                return  0;
            }
        } catch (Exception e) {
            AppLogger.warn("GetFileSynch() - failed: " + key + " -> " + fileName);
            // If the bucket exists, the failure is treated as a missing object and 0 is returned;
            // if the bucket is missing or the check itself fails, the call reports -101.
            try {
                boolean bucketExists = s3.doesBucketExist("example-bucket");
                if (bucketExists) return 0;
            } catch (AmazonClientException ex) {
                AppLogger.warn("GetFileSynch() - failed to check bucket");
                AppLogger.logException(e, "GetFileSynch()");
            }
            lastError = "Failed to fetch file";
            return  -101;
        }

        this.onTransferDone();
        return localFile.length();
    }

    @Override
    public long uploadFile(String fileName, String key) {
        key = normalizeKey(key);
        File localFile = new File(fileName);
        // File.length() is 0 when the file does not exist, so the logged length gives no sign of
        // failure.
        AppLogger.debug("PutFileSynch() -start " + fileName + " -> " + key + " len:" + localFile.length());

        long start = System.currentTimeMillis();
        // The put replaces an existing object, so the old copy stays until a new one is stored.
        try {
            s3.putObject("example-bucket",
                    key, localFile);
            long end = System.currentTimeMillis();
            AppLogger.debug(String.format(Locale.US,
                    "Uploaded %s -> %s, siz: %d, %.2f Mbps",
                    fileName, key,
                    localFile.length(), (float)localFile.length()*8/1000/(end-start)));
        } catch (Exception e) {
            AppLogger.logException(e, "PutFileSynch()");
            AppLogger.warn("PutFileSynch() - failed :" + fileName + " -> " + key + " len:" + localFile.length());
            this.lastError = "Failed to upload file";
            // Any exception from the put, not only AmazonClientException, ends here with -201.
            return -201;
        }
        this.onTransferDone();
        return localFile.length();
    }

    @Override
    public boolean deleteFile(String key) {
        key = normalizeKey(key);
        try {
            s3.deleteObject("example-bucket", key);
        } catch (AmazonClientException e) {
            AppLogger.logException(e, "DeleteRemoteSynch()");
            this.lastError = "Failed to delete remote file " + key;
            return false;
        }
        this.onTransferDone();
        return true;
    }

    /**
     * Called after each successful upload and delete, and after each download that produced a
     * non-empty file.
     */
    private void onTransferDone() {
    }
}
