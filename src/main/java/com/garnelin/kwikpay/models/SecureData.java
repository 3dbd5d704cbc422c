/*
 * Keeps the login identity, password and profile image path in memory and stores them as one JSON
 * string under a single shared-preferences key. load fills the fields from that string, save
 * writes them back, and delete removes the key but keeps the in-memory values. The pin is never
 * stored: if a pin is set before save, the password is written in the form Encryptor.encrypt
 * returns, and validatePassword later passes the stored value and a pin to Encryptor.decrypt.
 */
package com.garnelin.kwikpay.models;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garnelin.kwikpay.helpers.Encryptor;
import com.garnelin.kwikpay.helpers.ImageHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Stores the login data in shared preferences; the password is encrypted with the pin when one is set.
* */
public class SecureData
{
    private static final String TAG = SecureData.class.getSimpleName();

    /**
     * Shared-preferences key for the whole JSON string; the other three constants are the JSON
     * keys inside it.
     */
    private static final String SECURE_STORE = "str_x_1234";
    private static final String UNIQUE_ID = "UNIQUE-ID";
    private static final String PASSWORD = "PASSWORD";
    private static final String PROFILE_IMG = "PROFILE_IMG";

    private String ImgPath = "";
    private String Pin = "";
    private String Password = "";
    private String Unique = "";
    private final SharedPreferences mPrefs;

    public SecureData(SharedPreferences preferences)
    {
        mPrefs = preferences;
    }

    /**
     * Does nothing when the key is missing or empty, so the fields keep their current values.
     */
    public void load()
    {
        String data = mPrefs.getString(SECURE_STORE, "");
        if (!data.isEmpty())
        {
            buildFromData(data);
        }
    }

    /**
     * Writes nothing when building the JSON failed and returned null.
     */
    public void save()
    {
        String data = saveToJSONString();
        if (data != null && !data.isEmpty())
        {
            mPrefs.edit().putString(SECURE_STORE, data).apply();
        }
    }

    public void delete()
    {
        Log.e(TAG, "deleting data");
        mPrefs.edit().remove(SECURE_STORE).apply();
    }

    public void setUserLoginData(String Unique, String Password, String Pin)
    {
        this.Unique = Unique;
        this.Password = Password;
        this.Pin = Pin;
    }

    public String getImagePath()
    {
        return this.ImgPath;
    }
    public boolean hasImagePathSet()
    {
        return (ImgPath != null && !ImgPath.isEmpty());
    }
    /**
     * Accepts the path only when the file exists, holds at least one byte and passes
     * ImageHelper.isImage; on any failure it logs, returns false and keeps the previous path.
     */
    public boolean setImagePath(final String path)
    {
        if(path != null && !path.isEmpty())
        {
            File image = new File(path);

            if(!image.exists())
            {
                Log.e(TAG, "image file cannot be loaded: " + path);
                return false;
            }

            if(image.length() < 1)
            {
                Log.e(TAG, "image file cannot be empty (0 bytes): " + path);
                return false;
            }

            if(!ImageHelper.isImage(image))
            {
                Log.e(TAG, "file is NOT an image: " + path);
                return false;
            }

            ImgPath = path;
            return true;
        }
        else
        {
            Log.e(TAG, "image path cannot be empty or null:");
        }

        return false;
    }

    public void resetImagePath()
    {
        this.ImgPath = "";
    }

    public void setPin(String pin) {this.Pin=pin;}

    public String getUniqueID()
    {
        return Unique;
    }
    /**
     * Replaces the four characters starting at index 4 with "****", or starting at index 0 when
     * the ID is shorter than 4; e.g. "ABCDEFGHIJ" gives "ABCD****IJ" and "ABC" gives "****".
     */
    public String getSafeUniqueID()
    {
        StringBuilder sb = new StringBuilder(Unique);
        int pos = Unique.length() < 4 ? 0 : 4;
        sb.replace(pos, pos+4, "****");
        return sb.toString();
    }

    public String validatePassword(String pin) throws Exception
    {
        return Encryptor.decrypt(Password, pin);
    }

    /**
     * True when either the identity or the password is non-empty, not only when both are.
     */
    public boolean isValid()
    {
        boolean unIsSet = !TextUtils.isEmpty(Unique);
        boolean pwdIsSet = !TextUtils.isEmpty(Password);

        return unIsSet || pwdIsSet;
    }

    /**
     * Only keys present in the JSON overwrite fields; a parse error is printed and keeps any
     * fields already set before it.
     */
    private void buildFromData(String data)
    {

        try
        {
            JSONObject jsonData = new JSONObject(data);

            if(jsonData.has(UNIQUE_ID))
                Unique = jsonData.getString(UNIQUE_ID);

            if(jsonData.has(PASSWORD))
                Password = jsonData.getString(PASSWORD);

            if(jsonData.has(PROFILE_IMG))
                ImgPath = jsonData.getString(PROFILE_IMG);

        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
    }

    private String saveToJSONString()
    {
        String data = null;
        try
        {
            JSONObject jsonData = new JSONObject();
            jsonData.put(UNIQUE_ID, Unique);
            jsonData.put(PROFILE_IMG, ImgPath);
            // The pin only decides the stored form of the password; with an empty pin, Password is
            // stored as held.
            if(Pin.length() > 0)
                jsonData.put(PASSWORD, Encryptor.encrypt(Password, Pin));
            else
                jsonData.put(PASSWORD, Password);
            data = jsonData.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return data;
    }
}
