/*
 * Holds the settings for an image crop (shape, size limit, quality, file size limit, output
 * format, storage folder and several flags) and carries them between Android components as a
 * Parcelable. The no-argument constructor fills in defaults, and the setters change them.
 * writeToParcel and the Parcel constructor turn the object into a Parcel and back. Both enums
 * travel as ordinals, so the write and read sides must keep the same field order and the same enum
 * constant order.
 */
package com.garnelin.kwikpay.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.garnelin.kwikpay.cropper.core.CropShape;

@SuppressWarnings("unused")
public class CropperOptions implements Parcelable {

    /**
     * Rebuilds instances on the receiving side through the Parcel constructor; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<CropperOptions> CREATOR
            = new Parcelable.Creator<CropperOptions>() {
        public CropperOptions createFromParcel(Parcel in) {
            return new CropperOptions(in);
        }

        public CropperOptions[] newArray(int size) {
            return new CropperOptions[size];
        }
    };
    public static final String TAG = CropperOptions.class.getSimpleName();
    private String storageFolder;

    //Cropper options
    private CropShape shape;
    private int maxDim;
    private int quality;

    private long maxFileSize;

    private boolean canEdit;
    private boolean showGrid;
    private boolean addPadding;

    private boolean storeLocally;

    private Bitmap.CompressFormat format;

    /**
     * Defaults are folder "Clip", a square shape, maxDim -1, quality 100, JPEG output, and
     * editing, padding and local storage turned on; showGrid keeps the Java default of false.
     */
    public CropperOptions() {
        storageFolder = "Clip";
        shape = CropShape.Square;
        maxDim = -1;
        quality = 100;
        maxFileSize = 2097152L;
        format = Bitmap.CompressFormat.JPEG;
        canEdit = true;
        addPadding = true;
        storeLocally = true;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Each boolean comes back
     * from a byte where only 1 means true, so the values read replace the three assignments at the
     * top.
     */
    public CropperOptions(Parcel in) {
        canEdit = true;
        addPadding = true;
        storeLocally = true;
        this.storageFolder = in.readString();
        this.maxDim = in.readInt();
        this.quality = in.readInt();
        this.maxFileSize = in.readLong();
        // An ordinal outside an enum's range throws ArrayIndexOutOfBoundsException, so both ends
        // need the same CropShape and CompressFormat constants in the same order.
        this.shape = CropShape.values()[in.readInt()];
        this.format = Bitmap.CompressFormat.values()[in.readInt()];
        this.showGrid = in.readByte() == 1;
        this.canEdit = in.readByte() == 1;
        this.addPadding = in.readByte() == 1;
        this.storeLocally = in.readByte() == 1;
    }

    public void setStorageFolder(String folder) {
        this.storageFolder = folder;
    }

    public String storageFolder() {
        return this.storageFolder;
    }

    /**
     * Returns false for null or an empty string; with the default "Clip" it is true until the
     * folder is set to null or "".
     */
    public boolean hasFolderSet() {
        return (this.storageFolder != null && !this.storageFolder.isEmpty());
    }

    public void setShape(CropShape shape) {
        this.shape = shape;
    }

    public CropShape shape() {
        return this.shape;
    }

    public void setMaxDimension(int maxDim) {
        this.maxDim = maxDim;
    }

    public int maxDimension() {
        return this.maxDim;
    }

    public void setMaxFileSize(long maxSize) {
        this.maxFileSize = maxSize;
    }

    public long maxFileSize() {
        return this.maxFileSize;
    }

    /**
     * Values of 0 or below are ignored and the old quality stays; values above 100 are clamped, so
     * 150 stores 100 while 80 stores 80.
     */
    public void setQuality(int quality) {
        if (quality > 0) {
            if (quality > 100)
                quality = 100;

            this.quality = quality;
        }
    }

    public int quality() {
        return this.quality;
    }

    public void enableGridlines(boolean enable) {
        this.showGrid = enable;
    }

    public boolean gridsEnabled() {
        return this.showGrid;
    }

    public void setImageFormat(Bitmap.CompressFormat format) {
        this.format = format;
    }

    public Bitmap.CompressFormat imageFormat() {
        return this.format;
    }

    public boolean isEditable() {
        return this.canEdit;
    }

    public void setEditable(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean padding() {
        return this.addPadding;
    }

    public void setPadding(boolean addPadding) {
        this.addPadding = addPadding;
    }

    public boolean storeLocally() {
        return this.storeLocally;
    }

    public void setStoreLocally(boolean store) {
        this.storeLocally = store;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.storageFolder);
        dest.writeInt(this.maxDim);
        dest.writeInt(this.quality);
        dest.writeLong(this.maxFileSize);
        // shape and format must be non-null here because ordinal() is called on them; a null
        // passed to setShape or setImageFormat makes this throw NullPointerException.
        dest.writeInt(this.shape.ordinal());
        dest.writeInt(this.format.ordinal());
        dest.writeByte((byte) (this.showGrid ? 1 : 0));
        dest.writeByte((byte) (this.canEdit ? 1 : 0));
        dest.writeByte((byte) (this.addPadding ? 1 : 0));
        dest.writeByte((byte) (this.storeLocally ? 1 : 0));
    }
}
