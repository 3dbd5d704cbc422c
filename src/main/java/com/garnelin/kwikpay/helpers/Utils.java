/*
 * Static helpers used across the app: a centred long toast, a mobile-or-Wi-Fi connectivity check,
 * device-name and initials formatting, tinted two-state icon drawables, an error dialog callable
 * from any thread, and byte-to-hex conversion. No state is shared apart from the constant hex
 * digit table.
 */
package com.garnelin.kwikpay.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garnelin.kwikpay.R;

public class Utils {
    public static void showMessageBox (Context ctx, String message) {
        Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    public static boolean isNetworkOnline(Context ctx) {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Either mobile data or Wi-Fi being CONNECTED is enough to report the device as online.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    status= true;
            }
        }catch(Exception e){
            // Any exception from the lookup is logged and reported as offline instead of
            // propagating.
            e.printStackTrace();
            status= false;
        }
        return status;

    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive: manufacturer "abc" with model "abc 5" gives "Abc 5",
        // and with model "Z9" it gives "Abc Z9".
        if (model.startsWith(manufacturer)) {
            return Capitalize(model);
        } else {
            return Capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Changes only the first character; null or empty input gives "", and text that already starts
     * with an uppercase letter is returned unchanged.
     */
    public static String Capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static Drawable setDrawableSelector(Context context, int id) {
        Drawable normal = ContextCompat.getDrawable(context, id);
        // The unselected copy gets iconUnselectedTint at alpha 126 of 255, about half opacity,
        // while the selected copy keeps full opacity with iconTint.
        BitmapDrawable unselected = alphaTintBitmapDrawable(context, normal, 126,
                ContextCompat.getColor(context, R.color.iconUnselectedTint));
        BitmapDrawable selected = alphaTintBitmapDrawable(context, normal, null,
                ContextCompat.getColor(context, R.color.iconTint));
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Selected must come first: StateListDrawable uses the first matching entry, and a
        // selected view is usually enabled too, so the reverse order would show the unselected
        // look.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, unselected);
        return stateListDrawable;
    }

    private static BitmapDrawable alphaTintBitmapDrawable(Context context,
                                                          Drawable drawable,
                                                          Integer alpha,
                                                          Integer tint) {
        // The drawable must be a BitmapDrawable or this cast throws; a null alpha or tint leaves
        // that Paint setting at its default.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Bitmap result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        if (alpha != null) {
            paint.setAlpha(alpha);
        }
        if (tint != null) {
            // SRC_ATOP paints the tint only over existing pixels, so the icon keeps its shape and
            // transparency but shows in a single colour.
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
        }

        canvas.drawBitmap(bitmap, 0, 0, paint);
        return new BitmapDrawable(context.getResources(), result);
    }

    public static String getShortName(String name) {
        // Empty tokens from leading or repeated spaces are skipped, e.g. " ab  cd" gives "ac";
        // name must not be null.
        final String[] tokens = name.split(" ");
        String shortName = "";
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].length() > 0) {
                shortName += tokens[i].charAt(0);
            }
        }
        return shortName;
    }

    public static boolean isHigherThanAndroid6() {
        // Includes API 23 (Android 6.0) itself.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public synchronized static void showErrorDialogMessage(final Activity activity, final String message) {

        // Posting to the UI thread lets background threads call this; synchronized only serialises
        // the posting, so several calls still show several dialogs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show dialog
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setTitle("Warning");
                // Back presses and outside taps won't close it; the OK button, whose listener is
                // empty, dismisses it.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", dialogClickListener);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking avoids sign extension, so byte -1 becomes 255 and prints "FF", and 0x0A
            // prints "0A", high nibble first.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
