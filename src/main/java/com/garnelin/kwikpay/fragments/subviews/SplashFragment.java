/*
 * Shows the splash screen's version label, progress bar and error text while startup data loads,
 * then runs a two-second countdown before handing off to SplashActivity. Each API load callback
 * adds its share to the byte field progress and repaints the bar. All callbacks except settings
 * then call SplashActivity.ProcessStack. The shares total 100 when every load succeeds
 * (15+15+20+10+10+20+10). The static AlreadyRun flag is shared by every instance in the process,
 * so once a countdown has finished, later StartCountDown calls skip the timer. StartCountDown and
 * the callbacks use mProgressBar and counter, so onCreateView must have run first.
 */
package com.garnelin.kwikpay.fragments.subviews;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.SplashActivity;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.helpers.Utils;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.KYCType;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductInput;

import java.util.ArrayList;

public class SplashFragment extends Fragment implements
        API.OnSettingsLoadListener,
        API.OnTranslationsLoadListener,
        API.OnKYCLoadListener,
        API.OnProductLoadListener,
        API.OnProductInputLoadListener,
        API.OnTxTypeListener,
        API.OnRequestFailedListener {

    private static final String TAG = "SPLASH";
    /**
     * Set only by ExecuteMainActivity and never reset here, so it outlives fragment recreation for
     * the life of the process.
     */
    private static boolean AlreadyRun = false;

    /**
     * Fills the bar from 0 to 100 over the countdown, then performs the handoff through
     * ExecuteMainActivity when it finishes.
     */
    public class SplashTimer extends CountDownTimer
    {
        private SplashTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish()
        {
            ExecuteMainActivity();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Maps the remaining time onto 0..100 for the 2000 ms countdown built in onCreateView:
            // 2000 ms left gives 100 - 100 = 0, 1000 ms left gives 50, and 0 ms left gives 100.
            int progress = 100 - (int) Math.floor((double) millisUntilFinished / 20);
            mProgressBar.setProgress(progress);
        }
    }

    /**
     * Running total of the load shares; it is put back onto the bar each time the view is created.
     */
    private byte progress= 0;
    private ProgressBar mProgressBar;
    private SplashTimer counter;
    private TextView mErrorMsg;

    public SplashFragment() {
        // Fragments need a public no-argument constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.obj_splash_page, container, false);

        TextView version = view.findViewById(R.id.txt_version);
        version.setText(getString(R.string.app_version, AppManager.getInfo().versionName));

        mErrorMsg = view.findViewById(R.id.feedback_txt);
        // Passing null hides the error text as INVISIBLE, so it keeps its place in the layout.
        ShowMessage(null);

        mProgressBar = view.findViewById(R.id.progressBar);
        mProgressBar.setProgress(progress);
        mProgressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        // Runs 2000 ms with a tick every 10 ms; the divisor 20 in onTick depends on this 2000 ms
        // length to reach 100.
        counter = new SplashTimer(2000, 10);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The countdown drives this view and the activity, so it ends with them.
        counter.cancel();
        super.onDestroyView();
    }

    /**
     * Runs the timer only the first time in the process; after that the handoff happens at once.
     */
    public void StartCountDown(){
        if (!AlreadyRun){
            mProgressBar.setProgress(0);
            counter.start();
        }else {
            ExecuteMainActivity();
        }
    }

    /**
     * The flag is set before the activity is called, so any later StartCountDown skips the timer;
     * the cast requires the host activity to be SplashActivity.
     */
    private void ExecuteMainActivity(){
        AlreadyRun = true;
        mProgressBar.setProgress(100);
        ((SplashActivity) requireActivity()).ExecuteChangeCallBack();
    }

    /**
     * status decides whether the activity's sequence continues through ProcessStack; the bar is
     * repainted either way.
     */
    private void HandleLoad(boolean status) {
        mProgressBar.setProgress(progress);
        if(status) {
            ((SplashActivity) requireActivity()).ProcessStack();
        }
    }

    public void ShowMessage(String msg){
        if (msg != null){
            mErrorMsg.setText(msg);
            mErrorMsg.setVisibility(View.VISIBLE);
        }else {
            mErrorMsg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void OnSettingsLoad(long rowCount){
        // No stored settings means the load failed for want of a connection: progress is not
        // raised and the next step does not run.
        if(rowCount == 0) {
            ShowMessage(getResources().getString(R.string.problem_internet_required));
            Utils.showMessageBox(requireContext(), getResources().getString(R.string.problem_internet_required));
        }else {
            // On success only the bar moves, because HandleLoad(false) does not call ProcessStack.
            progress += 15;
            HandleLoad(false);
        }
    }

    @Override
    public void OnCurrencyLoad(long rowCount, ArrayList<Currency> content) {
        progress += 15;
        HandleLoad(true);
    }

    @Override
    public void OnKYCListLoad(long rowCount, ArrayList<KYCType> content) {
        progress += 20;
        HandleLoad(true);
    }

    @Override
    public void OnProductInputListLoad(long rowCount, ArrayList<ProductInput> content) {
        progress += 10;
        HandleLoad(true);
    }

    @Override
    public void OnProductListLoad(long rowCount, ArrayList<Product> content) {
        progress += 10;
        HandleLoad(true);
    }

    @Override
    public void OnTranslationsLoad(long rowCount) {
        progress += 20;
        HandleLoad(true);
    }

    @Override
    public void OnTxTypesLoad(long rowCount) {
        progress += 10;
        HandleLoad(true);
    }

    @Override
    public void OnRequestFailed(RequestType type, String msg) {
        Log.e(TAG, "Request Failed " + type + " " + msg);

        // A failure in any of the five optional lists still adds 10 and continues the sequence. A
        // SYSTEM_CONFIG failure only shows its message and does not advance. Any other type is
        // only logged.
        switch (type){
            case KYC_LIST:
            case PRODUCT_INPUT_LIST:
            case PRODUCT_LIST:
            case TX_TYPE_LIST:
            case LANGUAGE_LIST:
                progress += 10;
                HandleLoad(true);
                break;
            case SYSTEM_CONFIG:
                ShowMessage(msg);
        }

    }

}
