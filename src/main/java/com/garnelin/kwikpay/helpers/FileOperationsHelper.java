package com.garnelin.kwikpay.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.garnelin.kwikpay.models.FileData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where pictures are kept (a folder under the shared Pictures folder) and what can be learnt about
 * a file behind a Uri.
 */
public class FileOperationsHelper {
    public static final String TAG = "FileOperationsHelper";

    /**
     * The file handed to the camera last; the camera's result intent does not name it.
     */
    private static File lastStoredFile = null;

    /**
     * The folder relDir under the shared Pictures folder, made when missing. Null when it can't be
     * made.
     */
    public static File getStorageDirectory(String relDir) {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + File.separator + relDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot make folder: " + dir);
            return null;
        }
        return dir;
    }

    /**
     * Makes a new empty .png or .jpg file in relDir (in the app's temporary folder when relDir
     * can't be had) and keeps it as the last stored file.
     */
    public static File createTempImageFile(String relDir, boolean png) {
        File dir = getStorageDirectory(relDir);
        if (dir == null)
            dir = new File(System.getProperty("java.io.tmpdir"));

        String prefix = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        String suffix = png ? ".png" : ".jpg";
        File file;
        try {
            file = File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            e.printStackTrace();
            file = new File(dir, prefix + System.currentTimeMillis() + suffix);
        }
        lastStoredFile = file;
        return file;
    }

    public static File getLastStoredFile() {
        return lastStoredFile;
    }

    /**
     * A content Uri another app (the camera) may write to, through the FileProvider the manifest
     * declares.
     */
    public static Uri getUriFromFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * True when the file lies directly in targetFolder.
     */
    public static boolean inTargetFolder(File targetFolder, FileData data) {
        if (targetFolder == null || data == null || !data.hasPathSet())
            return false;
        File parent = new File(data.getFilePath()).getAbsoluteFile().getParentFile();
        return parent != null && parent.equals(targetFolder.getAbsoluteFile());
    }

    /**
     * When targetFolder already holds a file with the same bytes as the new one, the new one is
     * deleted and the one already there is returned; otherwise the new file.
     */
    public static File replaceIfDuplicate(Context context, String newFilePath, File targetFolder) {
        File newFile = new File(newFilePath);
        File[] files = (targetFolder == null) ? null : targetFolder.listFiles();
        if (files == null)
            return newFile;

        for (File file : files) {
            if (file.isFile() && !file.getAbsoluteFile().equals(newFile.getAbsoluteFile())
                    && file.length() == newFile.length() && sameContent(file, newFile)) {
                if (!newFile.delete())
                    Log.e(TAG, "cannot delete duplicate: " + newFile);
                return file;
            }
        }
        return newFile;
    }

    private static boolean sameContent(File a, File b) {
        try (InputStream inA = new BufferedInputStream(new FileInputStream(a));
             InputStream inB = new BufferedInputStream(new FileInputStream(b))) {
            int byteA;
            do {
                byteA = inA.read();
                if (byteA != inB.read())
                    return false;
            } while (byteA != -1);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The name the provider shows for the file, else the Uri's last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        return (name != null) ? name : uri.getLastPathSegment();
    }

    /**
     * The MIME type, from the provider for a content Uri, else from the file's extension; null when
     * unknown.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return context.getContentResolver().getType(uri);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Size in bytes; 0 when unknown.
     */
    public static long getFileSize(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return new File(uri.getPath()).length();
        String size = queryColumn(context, uri, OpenableColumns.SIZE);
        return (size != null) ? Long.parseLong(size) : 0;
    }

    /**
     * The file's path on this device, or null when the Uri does not tell it.
     */
    @SuppressWarnings("deprecation")
    public static String getPathFromURI(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        return queryColumn(context, uri, MediaStore.MediaColumns.DATA);
    }

    /**
     * One column of a content Uri's row, or null for other Uris, a missing column or a failed
     * query.
     */
    private static String queryColumn(Context context, Uri uri, String column) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && !cursor.isNull(index))
                    return cursor.getString(index);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot read " + column + " of " + uri, e);
        }
        return null;
    }
}
