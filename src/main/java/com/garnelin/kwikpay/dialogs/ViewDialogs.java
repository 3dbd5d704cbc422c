/*
 * Builds an alert telling the user that no content is available. The title and message depend on
 * whether the network is reachable when the alert is built.
 */
package com.garnelin.kwikpay.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.helpers.Utils;

public class ViewDialogs {

    /**
     * Returns the alert without showing it; the caller must call show().
     */
    public static AlertDialog getEmptyContentAlert(Context context) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Back presses and outside touches do not close it, so OK is the only way out.
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Connectivity is checked only here, so if the network changes before show(), the text is
        // stale.
        if (Utils.isNetworkOnline(context)) {
            alertDialog.setTitle(context.getString(R.string.dialog_no_data_title));
            alertDialog.setMessage(context.getString(R.string.dialog_no_data_prompt));
        } else {
            alertDialog.setTitle(context.getString(R.string.dialog_no_internet_title));
            alertDialog.setMessage(context.getString(R.string.dialog_no_internet_prompt));
        }

        return alertDialog;
    }

}
