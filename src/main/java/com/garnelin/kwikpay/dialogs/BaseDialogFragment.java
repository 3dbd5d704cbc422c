package com.garnelin.kwikpay.dialogs;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base for dialogs that report button clicks to the hosting activity through NoticeDialogListener.
 */
public class BaseDialogFragment extends DialogFragment {

    NoticeDialogListener mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time instead of at the first click if the host cannot receive the
        // callbacks.
        if (context instanceof NoticeDialogListener)
            mListener = (NoticeDialogListener) context;
        else
            throw new RuntimeException(context.toString()
                    + " must implement NoticeDialogListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a host that is going away.
        mListener = null;
    }

}
