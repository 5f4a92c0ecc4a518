package com.telrilio.pros.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Decodes an image, optionally downsamples and rotates it, and writes it as JPEG. errorMessage
 * persists between calls on one instance.
 */
public class PictureCompressor {
    private int sampleSize;
    private int quality;
    private int rotation;
    private Bitmap bitmap;
    private int minWidth = 0;
    private int minHeight = 0;
    private String errorMessage;
    private long fileSize;


    public PictureCompressor(int jpegQuality, int sampleSize, int rotation) {
        this.sampleSize = sampleSize;
        this.quality = jpegQuality;
        this.rotation = rotation;
        bitmap = null;
        errorMessage = "default decoding error";
        fileSize = 0L;
    }


    /**
     * compress to the destination file, or copy the source there if that fails
     *
     * @param srcPath source file path
     * @param dstPath destination file path
     * @return always true
     */
    private boolean compressToFile(String srcPath, String dstPath) {

        // Any earlier destination file is removed before anything is written.
        FileUtils.deleteFileAndGetSize(dstPath);

        try {
            if (decodeImage(srcPath)) {
                FileOutputStream fos = new FileOutputStream(new File(dstPath));
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.close();
                return true;
            }
        } catch (Exception e) {
            // ignore the exception an try to keep source file
        }
        // Reached when decoding fails or writing throws; the source file is copied to dstPath
        // unchanged.
        FileUtils.copyFile(srcPath, dstPath);


        return true;
    }


    /**
     * Compress an image
     *
     * @param srcPath image file path
     * @param dstPath target file path
     * @return false if an exception occurred, else true
     */
    public boolean compress(String srcPath, String dstPath) {
        boolean status = false;

        try {

            status = compressToFile(srcPath, dstPath);
            // Frees the decoded pixels after each call; the next call decodes afresh.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            AppLogger.logException(e, "doCompress");
            AppLogger.error("Error in compressing "+srcPath);
            status = false;
        }
        return status;
    }


    /**
     * Returns a power of two. Example: 4000x3000 with required 1000x750 gives halves of 2000x1500.
     * The loop goes 1 to 2 and stops there because 2000/2 is not above 1000.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requiredHeight || width > requiredWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requiredHeight
                    && (halfWidth / inSampleSize) > requiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    private void decodeBitmap(String path, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Zero means no target, so the image's own size is used and calculateSampleSize returns 1.
        if (reqWidth == 0 || reqHeight == 0) {
            reqWidth = options.outWidth;
            reqHeight = options.outHeight;
        }

        // below 50 pixels, use a minimum size of 50 for this decode
        if (reqWidth <  50 || reqHeight <  50) {
            reqWidth =  50;
            reqHeight =  50;
        }

        // Calculate inSampleSize
        if (sampleSize == 0) {
            options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        } else {
            options.inSampleSize = sampleSize;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        SystemInfo.logMemoryUsage();

        bitmap = BitmapFactory.decodeFile(path, options);

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // createBitmap returns a new bitmap sized to the rotated bounds.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        SystemInfo.logMemoryUsage();
    }


    private boolean decodeImage(String filePath) {

        boolean status = false;

        // A null path, or one shorter than two characters, fails and keeps the previous
        // errorMessage.
        if (filePath != null && filePath.length() >= 2) {

            if (!FileUtils.isExistingFile(filePath)) {
                return false;
            }
            fileSize = FileUtils.getValidFileSize(filePath);
            // Files under 10 bytes are rejected before decoding.
            if (fileSize < 10) {
                errorMessage = "Picture file size too small";
                return false;
            }

            decodeBitmap(filePath, minWidth, minHeight);
            if (bitmap != null) {
                errorMessage = "ok";
                status = true;
            } else {
                errorMessage = "Picture decoding failed";
            }
        }
        return status;
    }
}
