/*
 * Describes one KYC document type, with matching and input settings as public fields and flags for
 * expiry, issuer, issue date and upload. Each requirement getter depends on its matching "has"
 * flag, so a requirement only counts when the item exists.
 */
package com.garnelin.kwikpay.models;

public class KYCType {

    //region Backing Fields
    public long ID;
    public long _recordID;
    public boolean Active;
    public boolean IsDefault;
    public String RawName = "";
    public String RegEx = "";
    public String InputType = "";
    public String UploadType;
    /**
     * Expires starts true; the other flags start false.
     */
    private boolean Expires = true;
    private boolean HasIssueDate;
    private boolean HasIssuer;
    private boolean RequiresIssueDate;
    private boolean RequiresIssuer;
    private boolean RequiresUpload;
    //endregion

    //region Properties
    public boolean expires() {
        return Expires;
    }
    public void setExpires(boolean expires) {
        this.Expires = expires;
    }

    public boolean hasIssuer() {
        return HasIssuer;
    }
    public void setHasIssuer(boolean hasIssuer) {
        this.HasIssuer = hasIssuer;
    }

    public boolean hasIssueDate() {
        return HasIssueDate;
    }
    public void setHasIssueDate(boolean hasIssueDate) {
        this.HasIssueDate = hasIssueDate;
    }

    /**
     * Returns false whenever HasIssuer is false, whatever RequiresIssuer holds; e.g. HasIssuer
     * false with RequiresIssuer true gives false.
     */
    public boolean requiresIssuer() {
        if (!HasIssuer) return false; else return RequiresIssuer;
    }
    public void setRequiresIssuer(boolean requiresIssuer) {
        this.RequiresIssuer = requiresIssuer;
    }

    /**
     * Applies the same rule with HasIssueDate.
     */
    public boolean requiresIssueDate() {
        if (!HasIssueDate) return false; else return RequiresIssueDate;
    }
    public void setRequiresIssueDate(boolean requiresIssueDate) {
        this.RequiresIssueDate = requiresIssueDate;
    }

    public boolean requiresUpload() {
        return RequiresUpload;
    }
    public void setRequiresUpload(boolean requiresUpload) {
        this.RequiresUpload = requiresUpload;
    }
    //endregion
}
