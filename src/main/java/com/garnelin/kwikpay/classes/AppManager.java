/*
 * Keeps app-wide state in one shared instance and in static fields, and wraps a SharedPreferences
 * store for the saved phone number and the verified flag. setSharedPreferences must be called
 * first: until then, saves and removes do nothing and loads return the caller's default. The
 * instance fields live only in memory. userPhoneNumber is separate from the saved phone number,
 * because setPhoneNumber does not change it.
 */
package com.garnelin.kwikpay.classes;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/**
 * this class helps with global variables across the application and implements a singleton pattern
 */
public class AppManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and returns the same
     * object on every call.
     */
    private static final AppManager ourInstance = new AppManager();
    private static final String KEY_PHONE = "phone_number";
    private static final String KEY_VERIFIED = "phone_verified";

    public String DisplayLanguage = "EN";
    public long CustomerID = 0;
    public String userPhoneNumber = "";
    public boolean isFingerAuthRequired = false;
    public String AndroidUniqueID = "";

    private static SharedPreferences mPrefs;

    private static PackageInfo pInfo;

    /**
     * Static flags are not written to preferences, so they start false again in each new process.
     */
    private static boolean isRunning = false;

    private static boolean isRegistered = false;

    //Singleton pattern to ensure that the class is only instantiated once
    public static AppManager getInstance() {
        return ourInstance;
    }

    private AppManager() {
    }

    public static boolean isRegistered() {
        return isRegistered;
    }

    public static void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    public static void setPhoneNumber(String phoneNumber) {
        SaveToPreferences(KEY_PHONE, phoneNumber);
    }

    /**
     * Returns defaultNumber when no store has been set yet or no number has been saved.
     */
    public static String getPhoneNumber(String defaultNumber) {
        return LoadPreference(KEY_PHONE, defaultNumber);
    }

    public static void removePhoneNumber() {
        RemovePreference(KEY_PHONE);
    }

    public static boolean getVerified(boolean defaultValue) {
        return LoadBoolean(KEY_VERIFIED, defaultValue);
    }

    public static void setVerified(boolean verified) {
        SaveBoolean(KEY_VERIFIED, verified);
    }

    public static void removeVerified() {
        RemovePreference(KEY_VERIFIED);
    }

    public static PackageInfo getInfo() {
        return pInfo;
    }

    public static void setInfo(PackageInfo pInfo) {
        AppManager.pInfo = pInfo;
    }

    public static void setRunning() {
        isRunning = true;
    }

    public static boolean isRunningAlready() {
        return isRunning;
    }

    public static void setSharedPreferences(SharedPreferences prefs) {
        // Only the first non-null store is kept, and later calls are ignored even if they pass a
        // different store. A null argument leaves the field unset, so a later call can still set
        // it.
        if (mPrefs == null) {
            mPrefs = prefs;
        }

    }

    public static SharedPreferences getSharedPreferences() {
        return mPrefs;
    }

    public static String LoadPreference(String prefName, String prefDefault) {
        String preference = prefDefault;

        if (mPrefs != null) {
            if (mPrefs.contains(prefName)) {
                preference = mPrefs.getString(prefName, prefDefault);
            }
        }

        return preference;
    }

    public static void SaveBoolean(String Key, boolean value) {
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // following LoadBoolean already sees the new value.
        if (mPrefs != null) {
            // Save result in shared preference
            mPrefs.edit().putBoolean(Key, value).apply();
        }

    }

    public static boolean LoadBoolean(String Key, boolean defaultValue) {
        boolean bValue = defaultValue;

        if (mPrefs != null) {
            if (mPrefs.contains(Key)) {
                bValue = mPrefs.getBoolean(Key, defaultValue);
            }
        }

        return bValue;
    }

    public static void SaveToPreferences(String Key, String value) {

        if (mPrefs != null) {
            // Save result in shared preference
            mPrefs.edit().putString(Key, value).apply();
        }

    }

    public static void RemovePreference(String Key) {
        if (mPrefs != null) {
            // A key that is absent is skipped without opening an editor, and the stored result is
            // the same either way.
            if (mPrefs.contains(Key)) {
                mPrefs.edit().remove(Key).apply();
            }
        }
    }
}
