package com.weldelin.global.helper.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Image files for the photo upload: where they are kept, their pixel size and their file size.
 */
public class MediaHelper {

    private static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Copies the picked gallery image into the cache folder and returns the copy's path, or null
     * when the image cannot be read.
     */
    public static String copyImageFromGallery(Context context, Uri uri) {
        File file = new File(context.getCacheDir(), "IMG_" + timeStamp() + ".jpg");
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Width in pixels of the image file at the uri's path; only the bounds are decoded.
     */
    public static int getWidthImage(Uri uri) {
        return decodeBounds(uri).outWidth;
    }

    /**
     * Height in pixels of the image file at the uri's path; only the bounds are decoded.
     */
    public static int getHeightImage(Uri uri) {
        return decodeBounds(uri).outHeight;
    }

    private static BitmapFactory.Options decodeBounds(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        return options;
    }

    /**
     * File size in kilobytes (1024 bytes), the unit of the question's max_file_size.
     */
    public static double getSizeImage(File file) {
        return file.length() / 1024.0;
    }

    /**
     * The largest power of two that keeps both decoded sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A new, not yet written file under Pictures/appName for type 1 (an image), or null for any
     * other type or when the folder cannot be made.
     */
    public static File getOutputMediaFile(int type, String appName) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }
        if (type == MEDIA_TYPE_IMAGE) {
            return new File(mediaStorageDir, "IMG_" + timeStamp() + ".jpg");
        }
        return null;
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
