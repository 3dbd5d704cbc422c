/*
 * Base fragment that keeps the host as its Context and as an OnFragmentToActivity listener while
 * attached, and fails fast on hosts that do not implement that interface. Subclasses reach the
 * activity only through these two fields, which onDetach clears.
 */
package com.garnelin.kwikpay.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.interfaces.OnFragmentToActivity;

@SuppressWarnings("unused")
public class BaseFragment extends Fragment
{
    @SuppressWarnings("unused")
    public final static String TAG = "BaseFragment";

    protected Context mContext;
    protected OnFragmentToActivity mFragmentActivityListener;

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;

        // Throwing here makes a wrong host fail at attach time instead of at its first listener
        // call.
        if (context instanceof OnFragmentToActivity) {
            mFragmentActivityListener = (OnFragmentToActivity) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentToActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach both fields are null, so code that runs later must not rely on them.
        mFragmentActivityListener = null;
        mContext = null;
    }
}
