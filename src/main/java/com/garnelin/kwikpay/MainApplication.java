/*
 * Fills the AppManager singleton at process start with the package info, the app's private shared
 * preferences and the device ANDROID_ID.
 */
package com.garnelin.kwikpay;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.garnelin.kwikpay.classes.AppManager;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            AppManager.setInfo(getPackageManager().getPackageInfo(getPackageName(), 0));
            AppManager.setSharedPreferences(getSharedPreferences(getPackageName(), Context.MODE_PRIVATE));
            AppManager.getInstance().AndroidUniqueID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
