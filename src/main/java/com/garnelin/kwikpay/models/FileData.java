/*
 * Describes one local file for upload: its name, extension, size, path and Uri, plus optional
 * image dimensions and an Android Context. It can be built from a content Uri (through
 * FileOperationsHelper), from a File, or from a Parcel. isLegitimateFile later opens the Uri to
 * check that the content is not empty and, when asked, that it is an image. Only path, name,
 * extension, size and Uri go through the Parcel. After unparcelling, the dimensions come back as
 * -1 and the Context as null, so a context must be passed to isLegitimateFile or set with
 * setContext.
 */
package com.garnelin.kwikpay.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.garnelin.kwikpay.helpers.FileOperationsHelper;
import com.garnelin.kwikpay.helpers.ImageHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileData class using to save all information about file need to be uploaded
 */
@SuppressWarnings("SameParameterValue")
public class FileData implements Parcelable {

    public static final String TAG = FileData.class.getSimpleName();
    private final String FileName;
    private final String Extension;
    private final long FileSize;
    private final Uri FileUri;
    private final String FilePath;
    /**
     * Width and Height stay -1 until setDimensionsFromBitmap runs.
     */
    private Integer Width;
    private Integer Height;
    /**
     * Needed to open the Uri through a ContentResolver; the File constructor leaves it null.
     */
    private Context FileContext;

    //region Constructors

    /**
     * Basic constructor for Uri file.
     * @param context Context needed to obtain CanonicalPath if needed
     * @param uri Uri for file
     */
    public FileData(Context context, Uri uri){
        this.FileUri = uri;
        this.FileName = FileOperationsHelper.getFileName(context, uri);
        this.Extension = FileOperationsHelper.getMimeType(context, uri);
        this.FileSize = FileOperationsHelper.getFileSize(context, uri);
        this.FilePath = FileOperationsHelper.getPathFromURI(context, uri);
        this.FileContext = context;

        resetDimensions();
    }

    /**
     * Basic constructor for File object
     * @param file File object
     */
    public FileData(File file){
        this.FileName = file.getName();
        this.Extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        this.FileSize = file.length();
        this.FilePath = file.getAbsolutePath();
        this.FileUri = Uri.fromFile(file);

        resetDimensions();
    }

    /**
     * Parcelable constructor
     * @param in Parcel
     */
    public FileData(Parcel in) {
        this.FilePath = in.readString();
        this.FileName = in.readString();
        this.Extension = in.readString();
        this.FileSize = in.readLong();
        this.FileUri = in.readParcelable(Uri.class.getClassLoader());
        this.resetDimensions();
    }
    //endregion

    //region Methods
    public void resetDimensions() {
        this.Height = -1;
        this.Width = -1;
    }

    /**
     * bitmap must not be null; the stored sizes come from the bitmap passed in, not from the file
     * content.
     */
    public void setDimensionsFromBitmap(Bitmap bitmap) {
        this.Width = bitmap.getWidth();
        this.Height = bitmap.getHeight();
    }

    public Integer getWidth() { return this.Width; }

    public Integer getHeight() { return this.Height; }

    public String getFilePath(){ return FilePath; }

    public String getFileName(){
        return this.FileName;
    }

    public String getExtension() { return this.Extension;}

    public long getFileSize() { return this.FileSize; }

    public Uri getFileUri(){ return FileUri; }

    public void setContext(Context context) { this.FileContext = context; }
    public Context getContext() { return this.FileContext; }

    /**
     * Returns false when neither a path nor a Uri is set, or when no context is available; a
     * non-null context argument replaces the stored one. With a Uri, it returns false if opening
     * fails or the content is empty. It then returns the ImageHelper.isImage result on the rewound
     * stream, or, without image validation, reads one byte and returns true. With only a path set,
     * nothing is opened and the result is true.
     */
    public boolean isLegitimateFile(boolean validateImage, Context context) {
        if (!hasPathSet() && !hasUriSet()){
            Log.e(TAG, "Both FileData path and Uri cannot be null");
            return false;
        }
        if (context != null){
            this.FileContext = context;
        }
        if (this.FileContext == null){
            Log.e(TAG, "Need a context to work");
            return false;
        }

        if (hasUriSet()){
            InputStream fileInput;
            try {
                // openInputStream's FileNotFoundException is an IOException, so a missing Uri
                // target ends up in this catch.
                fileInput = new BufferedInputStream(this.FileContext.getContentResolver().openInputStream(FileUri));
            } catch (IOException ioe) {
                Log.e(TAG, "FileData Uri cannot be loaded: " + FileUri);
                return false;
            }

            try {
                // A stream that ends before its first byte is an empty file (available() can be 0
                // while data is still to come). The byte is given back for the checks below.
                fileInput.mark(1);
                if (fileInput.read() < 0){
                    fileInput.close();
                    Log.e(TAG, "FileData is empty (0 bytes): " + FileUri);
                    return false;
                }
                fileInput.reset();
            } catch (IOException ioe) {
                Log.e(TAG, "FileData is empty (0 bytes): " + FileUri);
                try {
                    fileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            if (validateImage){
                // After reset() the stream is back at its first byte, so the image check sees the
                // file header.
                boolean validImage = ImageHelper.isImage(fileInput);
                try {
                    fileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return validImage;
            }else {
                try {
                    fileInput.read();
                    fileInput.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "FileData file cannot be read: " + FileUri);
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            }
        }

        return true;
    }

    public boolean hasPathSet(){
        return (this.FilePath != null && !this.FilePath.isEmpty());
    }

    public boolean hasUriSet(){
        // Only null or an empty path counts as unset; getPath() is called on any non-null Uri.
        return (this.FileUri != null && !this.FileUri.getPath().isEmpty());
    }
    //endregion

    //region Parcelable items and their implementation
    public static final Parcelable.Creator<FileData> CREATOR
            = new Parcelable.Creator<FileData>() {
        public FileData createFromParcel(Parcel in) {
            return new FileData(in);
        }

        public FileData[] newArray(int size) {
            return new FileData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeString(this.FilePath);
        dest.writeString(this.FileName);
        dest.writeString(this.Extension);
        dest.writeLong(this.FileSize);
        dest.writeParcelable(this.FileUri, flags);
    }
    //endregion
}
