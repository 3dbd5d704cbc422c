/*
 * Prepares one file for upload. It takes name, type, size, Uri and Context from a FileData, checks
 * and classifies the content, reads it as Base64, and carries extra key/value fields in SendData.
 * processData needs FileUri and OriginalFileName, so loadFromData or the Parcel constructor must
 * run first. hasData and getBase64Data also need FileContext to be set. UploadType, AttachType and
 * AttachToID tag what the upload is for, and everything except the Context goes through a Parcel.
 */
package com.garnelin.kwikpay.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.garnelin.kwikpay.exceptions.UploadBadFormatException;
import com.garnelin.kwikpay.exceptions.UploadTooBigException;
import com.garnelin.kwikpay.helpers.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

@SuppressWarnings({"ALL", "UnusedAssignment"})
public class FileUpload implements Parcelable {

    public static final String TAG = FileUpload.class.getSimpleName();

    private long FileSize;
    private Uri FileUri;
    private String OriginalFileName;
    private String ContentType;
    private String FileType;
    private UploadTypes UploadType;
    private AttachTypes AttachType;

    // Holds extra fields sent with the upload. The map is final, so clearSendData empties it
    // rather than replacing it, and getSendData hands out the live map.
    private final HashMap<String, String> SendData;
    private long AttachToID;

    // Not written to the Parcel, so after unparcelling it stays null until processData fills it.
    private Context FileContext;

    //region Contructors and init methods
    // Basic constructor
    public FileUpload(){
        this.FileType = "";
        this.ContentType = "";
        this.OriginalFileName = "";
        this.UploadType = UploadTypes.General;
        this.AttachType = AttachTypes.NONE;
        this.SendData = new HashMap<>();
    }

    // FileType first takes the FileData extension, and processData overwrites it when it finds a
    // content type. A FileData built from a File brings a null context.
    public void loadFromData(FileData data) {
        this.FileUri = data.getFileUri();
        this.OriginalFileName = data.getFileName();
        this.FileType = data.getExtension();
        this.FileSize = data.getFileSize();
        this.FileContext = data.getContext();
    }

    public enum UploadTypes{
        General,
        KYCItem,
        Avatar,
        ProofAddress
    }
    //endregion

    public enum AttachTypes{
        NONE,
        CUSTOMER_ID,
        ACCOUNT_ID
    }

    public long getAttachToID(){ return this.AttachToID; }

    public void setAttachToID(long id) { AttachToID = id; }

    //region Get methods
    public long getFileSize(){
        return this.FileSize;
    }

    public String getFileName(){ return OriginalFileName; }

    public void setFileName(String fileName) { OriginalFileName = fileName; }

    public String getContentType() { return ContentType; }

    public void setContentType(String contentType){ ContentType = contentType; }

    public String getFileType() { return FileType; }

    public void setFileType(String fileType){ FileType = fileType; }

    public void setAttachType(AttachTypes val){ this.AttachType = val; }

    public AttachTypes getAttachType(){ return this.AttachType; }

    public void setUploadType(UploadTypes val){ this.UploadType = val; }

    public UploadTypes getUploadType(){ return this.UploadType; }

    // True only when the content has a first byte. A missing file gives false.
    public boolean hasData() {
        InputStream fileInput;
        try {
            fileInput = FileContext.getContentResolver().openInputStream(FileUri);
        } catch (FileNotFoundException f) {
            f.printStackTrace();
            return false;
        }

        try {
            // available() can be 0 for a stream whose data is still to come, so a byte is read.
            int firstByte = fileInput.read();

            fileInput.close();
            return (firstByte >= 0);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Reads the whole content into memory in 1024-byte chunks and returns it as URL-safe Base64,
    // with - and _ in place of + and / and no line breaks, so 3 bytes become 4 characters. A
    // missing file, a read error or empty content gives null.
    public String getBase64Data(){
        InputStream fileInput;
        try {
            fileInput = FileContext.getContentResolver().openInputStream(FileUri);
        } catch (FileNotFoundException f) {
            f.printStackTrace();
            return null;
        }

        int fileSize = 0;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1024];

            int len = 0;
            while ( -1 != (len = fileInput.read(byteBuffer))) {
                outputStream.write(byteBuffer, 0, len);
            }
            fileInput.close();

            // The bytes read, not available(), which can be 0 for a stream whose data is still to come.
            fileSize = outputStream.size();
            if (fileSize > 0) {
                // URL friendly encoding without line wraps
                return Base64.encodeToString(outputStream.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);

            }else return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    //endregion

    //region HashMap send data methods
    public void clearSendData(){ this.SendData.clear(); }

    // Both key and value must be non-null. An empty key or value is skipped, and a repeated key
    // replaces the earlier value.
    public void addSendData(String key, String value){
        if (!key.isEmpty() && !value.isEmpty())
            this.SendData.put(key, value);
    }

    public HashMap<String, String> getSendData(){ return this.SendData; }

    public boolean hasSendData(){ return (!this.SendData.isEmpty()); }
    //endregion

    //region Process file data to extract mime type
    public void processData(Context context) throws Exception {

        if (FileContext == null)
            FileContext = context;

        BufferedInputStream bufferedInputStream = new BufferedInputStream(FileContext.getContentResolver().openInputStream(FileUri));
        // The size limit is checked against available(), the count the stream reports as readable
        // now; a value above 4,194,304 throws UploadTooBigException.
        int fileSize = bufferedInputStream.available();

        if (fileSize > 4_194_304)
            throw new UploadTooBigException("4");

        //Check if file is one of the allowed types of documents
        byte[] headerBytes = new byte[4];
        // If the content is shorter than four bytes, the remaining header bytes stay 0.
        bufferedInputStream.read(headerBytes, 0, 4);
        bufferedInputStream.close();

        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(OriginalFileName);
        ContentType = "text/plain";//default value
        // getMimeTypeFromExtension returns null for an unknown extension, so ContentType can end
        // up null here.
        if (extension != null) {
            ContentType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        String headerHex = Utils.bytesToHex(headerBytes);
        // Each rejection compares a header prefix with the type taken from the extension. The
        // "504B" case throws only for a zip or gzip type, and the "D0CF11E0" case throws unless
        // the type is Excel or Word, which includes a null type.
        if (headerHex.startsWith("4D5A"))
            throw new UploadBadFormatException(".exe");
        if (headerHex.startsWith("504B") && ("application/zip".equals(ContentType) || "application/gzip".equals(ContentType)))
            throw new UploadBadFormatException(".zip");
        if (headerHex.startsWith("D0CF11E0") && (!"application/vnd.ms-excel".equals(ContentType) && !"application/msword".equals(ContentType)))
            throw new UploadBadFormatException(".msi");

        // A full four-byte match replaces the extension-based type. For example, "photo.txt" with
        // header "89504E47" becomes image/png and then FileType "Image".
        switch (headerHex) {
            case "89504E47":   ContentType = "image/png";   break;
            case "FFD8FFE0":   ContentType = "image/jpeg";   break;
            case "25504446":   ContentType = "application/pdf";   break;

            //NOTE DocX doesn't have header, it can be TXT too. So i don't change type here
        }

        // Skipped when ContentType is null, because a switch on a null String throws; FileType
        // then keeps its earlier value. Unlisted types are used as the FileType unchanged.
        if (ContentType != null) {
            switch (ContentType) {
                case "image/jpeg", "image/png" -> FileType = "Image";
                case "application/pdf" -> FileType = "PDF";
                case "text/plain", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword" -> FileType = "Document";
                case "application/vnd.ms-excel" -> FileType = "Excel";
                default -> FileType = ContentType;
            }
        }
    }
    //endregion

    //region Parcelable items and their implementation
    public FileUpload(Parcel in) {
        this.AttachToID = in.readLong();
        this.FileUri = in.readParcelable(Uri.class.getClassLoader());
        this.OriginalFileName = in.readString();
        this.ContentType = in.readString();
        this.UploadType = UploadTypes.values()[in.readInt()];
        this.AttachType = AttachTypes.values()[in.readInt()];
        this.FileType = in.readString();
        this.FileSize = in.readLong();
        this.SendData = in.readHashMap(null);
    }

    public static final Creator<FileUpload> CREATOR = new Creator<FileUpload>() {
        @Override
        public FileUpload createFromParcel(Parcel in) {
            return new FileUpload(in);
        }

        @Override
        public FileUpload[] newArray(int size) {
            return new FileUpload[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.AttachToID);
        dest.writeParcelable(this.FileUri, flags);
        dest.writeString(this.OriginalFileName);
        dest.writeString(this.ContentType);
        dest.writeInt(this.UploadType.ordinal());
        dest.writeInt(this.AttachType.ordinal());
        dest.writeString(this.FileType);
        dest.writeLong(this.FileSize);
        dest.writeMap(this.SendData);
    }
    //endregion
}
