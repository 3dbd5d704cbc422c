/*
 * Shows a summary of a pending transaction, takes the PIN, submits the transaction through the
 * activity listener, and then moves to the success or failure screen. onCreate builds a
 * CoreTransaction from the Confirmation under "confirm_result": account and customer IDs,
 * currency, the command as first parameter, then each input value not flagged to be ignored.
 * onCreateView lists the inputs not hidden from display plus one row per upload. A confirm tap
 * first tries to record the device location. BeginTransaction then checks the network and PIN,
 * verifies the PIN against stored SecureData when there is valid data, and calls RunTransaction.
 * The answer arrives in OnTransactionSuccess, OnTransactionFailure or OnRequestFailed, each of
 * which dismisses the shared progress dialog.
 */
package com.garnelin.kwikpay.fragments.subviews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.ConfirmAdapter;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.constants.Constants;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.fragments.special.CompleteTransactionFragment;
import com.garnelin.kwikpay.fragments.special.FailedTransactionFragment;
import com.garnelin.kwikpay.helpers.Utils;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Confirmation;
import com.garnelin.kwikpay.models.CoreTransaction;
import com.garnelin.kwikpay.models.FileUpload;
import com.garnelin.kwikpay.models.SecureData;
import com.garnelin.kwikpay.models.TxComplete;
import com.garnelin.kwikpay.validators.GeneralValidator;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfirmationFragment extends BaseTransactionalFragment implements View.OnClickListener, API.OnRunTransactionListener, API.OnRequestFailedListener {

	public static final String TAG = "ConfirmationFragment";
	/**
	 * Request code matched in onRequestPermissionsResult; answers with any other code are ignored
	 * there.
	 */
	private static final int MY_PERMISSION_REQUEST_LOCATION = 10;

    private CoreTransaction mTransaction;
    private Confirmation mTransactionConfirmation;
    private EditText mPin;
    private Button btnConfirm;
    private ViewGroup mainLayout;

    private ProgressDialog dialog;
    private SecureData secureData;
    /**
     * Counts confirm taps for the lifetime of this fragment instance; it is compared with
     * Constants.FAIL_ATTEMPTS to choose which PIN error message appears.
     */
    private long attempts = 0;

	/**
	 * Either permission is enough for checkPermissionsOk, which treats one granted entry as
	 * success.
	 */
	private final String[] checkPermissions =
	{
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.ACCESS_FINE_LOCATION
	};

    public ConfirmationFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mTransaction = new CoreTransaction();

        Bundle args = getArguments();
        if(args != null) {
            mTransactionConfirmation = args.getParcelable("confirm_result");
        }
        // Reached both when the arguments are absent and when they lack the confirmation. The
        // early return leaves dialog and secureData unset, and onCreateView then stops before
        // wiring the confirm button.
        if(mTransactionConfirmation == null) {
            mFragmentActivityListener.onButton(R.id.btn_back);
            return;
        }
        mTransaction.setAccountID(currentAccount.AccountID);
		mTransaction.setCustomerID(currentAccount.CustomerID);
        mTransaction.setCurrency(mTransactionConfirmation.getCurrency());
        // The command becomes the first parameter and the inputs follow in the map's iteration
        // order, so parameter positions depend on how getInputList orders its entries.
        mTransaction.addParameter(mTransactionConfirmation.getCommand());
        for(Map.Entry<String, ConfirmList> pair : mTransactionConfirmation.getInputList().entrySet()) {
        	// Inputs flagged getParametersIgnore are left out of the request, whether or not they
        	// are displayed.
        	if(!pair.getValue().getParametersIgnore()) mTransaction.addParameter( pair.getValue().getValue() );
		}

        dialog = new ProgressDialog(mContext);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        //data required for secure pin entry
        secureData = new SecureData(AppManager.getSharedPreferences());
        // load fills secureData from shared preferences; isValid later decides whether the PIN is
        // checked locally before sending.
        secureData.load();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.sub_confirmation, container, false);
        // The container, not the inflated view, is kept as the Snackbar anchor for
        // onRequestPermissionsResult.
        mainLayout = container;

        tvAccountBalance = mView.findViewById(R.id.txt_amount_balance);
		tvCurrencySymbol = mView.findViewById(R.id.txt_amount_symbol);
		tvAccountReference = mView.findViewById(R.id.txt_account_reference);
		// Without a confirmation onCreate has already asked to go back.
		if (mTransactionConfirmation == null) return mView;

        final TextView tvTitle = mView.findViewById(R.id.title);
        tvTitle.setText(mTransactionConfirmation.getTitle());

		final ImageView icon = mView.findViewById(R.id.icon);
		icon.setImageResource(mTransactionConfirmation.getIcon());

		LinearLayout balance = mView.findViewById(R.id.segment_balance);
        if( ! mTransactionConfirmation.getDisplayBalanceOnNextScreen() ) {
			balance.setVisibility(View.GONE);
		}
        final ConfirmAdapter adapter;
        ListView listView = mView.findViewById(R.id.list);
        final ArrayList<ConfirmList> items = new ArrayList<>();
		// Filters on getDisplayIgnore rather than getParametersIgnore, so the rows shown can
		// differ from the parameters sent.
		for(Map.Entry<String, ConfirmList> pair : mTransactionConfirmation.getInputList().entrySet()) {
			if( ! pair.getValue().getDisplayIgnore() ) {
            	items.add( pair.getValue() );
			}
		}

		//add uploaded file names
		if(mTransactionConfirmation.hasUploads()) {
			// Numbering starts at 1, so the second upload is labelled with "2" through the
			// txt_upload_file string; each upload row has an empty third field.
			int file = 1;
			for(FileUpload upload : mTransactionConfirmation.getUploadList()) {
				ConfirmList f = new ConfirmList(getString(R.string.txt_upload_file, ""+file), upload.getFileName(), "" );
				items.add(f);
				file++;
			}
		}

        adapter = new ConfirmAdapter(mContext, items);
        listView.setAdapter(adapter);

		mPin = mView.findViewById(R.id.txt_pin);

        mView.findViewById(R.id.btn_back).setOnClickListener(this);
		btnConfirm = mView.findViewById(R.id.tx_confirm);
		btnConfirm.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
			case R.id.tx_confirm:
				mPin.clearFocus();
				// Only the permission dialog is started when access is missing; BeginTransaction
				// below runs straight after, without waiting for the user's answer.
				if (checkPermissionsOk()) {
					getUserLocation();
				}
				else {
					requestLocationPermission();
				}

				BeginTransaction();
				break;
			default:
        		mFragmentActivityListener.onButton(view.getId());
    	}
    }

    private void BeginTransaction() {
    	// Incremented before any check, so offline taps and badly formed PINs also count toward
    	// Constants.FAIL_ATTEMPTS.
    	attempts++;
        // Check for a valid password, if the user entered one.
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.hideSoftInputFromWindow((null == requireActivity().getCurrentFocus()) ? null : requireActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

        if (!Utils.isNetworkOnline(mContext)) {
            Toast.makeText(mContext, R.string.problem_internet_offline, Toast.LENGTH_LONG).show();
        }
        else {

            mTransaction.setPin(mPin.getText().toString());

            // An empty or malformed PIN is rejected locally with a toast; nothing is sent and the
            // progress dialog is not shown.
            if (TextUtils.isEmpty(mTransaction.getPin()) || !GeneralValidator.isPasswordValid(mTransaction.getPin())) {
                Toast.makeText(mContext, R.string.error_auth_pin_failure, Toast.LENGTH_LONG).show();
                mPin.requestFocus();
            }
            else if(!mTransaction.hasParameters()) {
                Toast.makeText(mContext, R.string.error_empty_params, Toast.LENGTH_LONG).show();
                mPin.requestFocus();
            }
            else {

                showProgress(true);
                // Without valid stored secure data, the PIN skips local verification and goes
                // straight to RunTransaction.
                if(secureData.isValid()) {
                    String authPin;
                    try {
                        authPin = secureData.validatePassword(mTransaction.getPin());
                        // An empty result is treated like a thrown exception, so both end in the
                        // catch block and share its handling.
                        if(TextUtils.isEmpty(authPin)) throw new Exception("DECRYPT INVALID");
                    } catch (Exception e) {
						// If FAIL_ATTEMPTS were 3, the first two failures would show the plain PIN
						// error and the third and later ones the attempts message; this branch
						// only picks the message.
						if(attempts < Constants.FAIL_ATTEMPTS) {
							Utils.showMessageBox(mContext, getString(R.string.error_auth_pin_failure));
						}
						else {
							Utils.showMessageBox(mContext, getString(R.string.error_auth_fail_attempts));
						}
						showProgress(false);
                        mPin.setText("");
                        mPin.requestFocus();
                        return;
                    }
                }

                // The field is cleared before sending; the PIN itself stays in mTransaction.
                mPin.setText("");
                try {
                	// The listener is detached before sending so repeated taps cannot submit
                	// twice; a request that fails or is not sent reattaches it, for a retry.
                	btnConfirm.setOnClickListener(null);
					mFragmentActivityListener.RunTransaction(mTransaction);
                } catch (Exception e) {
                    dialog.setMessage(e.getMessage());
                    showProgress(false);
                    btnConfirm.setOnClickListener(this);
                }

            }
        }
    }


    /**
     * Shows or hides the progress dialog.
     */
    private void showProgress(final boolean show) {
        if(show) {
            dialog.setMessage(getResources().getString(R.string.progress_transaction_attempt));
            dialog.show();
        }
        else {
            dialog.dismiss();
        }
    }

    @Override
    public void OnTransactionSuccess(TxComplete result) {
        showProgress(false);
        // The result can arrive after the user has left; the isRemoving and isDetached checks then
        // skip navigation, though the dialog is still dismissed above.
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {

        	Bundle args = new Bundle();
			if(currentAccount != null) {
				args.putParcelable("account_result", currentAccount);
			}

            if(result != null) {
            	args.putParcelable("tx_result", result);

            	//Do we have file uploads associated?
				if(mTransactionConfirmation.hasUploads()) {
					for(FileUpload upload : mTransactionConfirmation.getUploadList()) {
						//any exceptions thrown mean the file will not process
						try {
							upload.processData(getContext());
							if (upload.hasData()) {
								//attach each upload to the modified record, then send it to the server
								switch (upload.getAttachType()) {
									case CUSTOMER_ID:
										// An ID below 1 means no record of that kind was modified;
										// continue here moves on to the next upload in the for
										// loop, so this file is not sent.
										if(result.CustomerModifiedID < 1) continue;
										upload.setAttachToID(result.CustomerModifiedID);
										break;
									case ACCOUNT_ID:
										if(result.AccountModifiedID < 1) continue;
										upload.setAttachToID(result.AccountModifiedID);
										break;
									default:
										break;
								}
								// For attach types other than the two IDs, the upload is sent with
								// whatever attach ID it already had.
								mFragmentActivityListener.UploadDataToServer(upload);
							}
						} catch (Exception e) {
							// A failing upload is logged and the loop goes on with the rest.
							e.printStackTrace();
						}
					}
				}
            }

            // The success screen is pushed even when the result is null; it then lacks "tx_result"
            // and goes back from its own onCreate.
            CompleteTransactionFragment frag = new CompleteTransactionFragment();
            frag.setArguments(args);
			mFragmentActivityListener.pushFragment(frag);
        }
    }

    @Override
    public void OnTransactionFailure(TxComplete result) {
        showProgress(false);
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {

        	Bundle args = new Bundle();
			if(currentAccount != null) {
				args.putParcelable("account_result", currentAccount);
			}

            if(result != null) {
            	args.putParcelable("tx_result", result);
            }

			// Pushed with or without a result, as on the success path.
			FailedTransactionFragment frag = new FailedTransactionFragment();
            frag.setArguments(args);
			mFragmentActivityListener.pushFragment(frag);
        }
    }


	/**
	 * Returns true when at least one of the two location permissions is granted; the list is built
	 * only to test whether it is empty.
	 */
	private boolean checkPermissionsOk() {
    	List<String> listPermissions = new ArrayList<String>();
		for (String checkPerm : checkPermissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(mContext, checkPerm);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				listPermissions.add(checkPerm);
			}
		}

		return !listPermissions.isEmpty();
    }
    /**
     * Asks only for the permissions still missing; when none are missing it reads the location at
     * once instead.
     */
    private void requestLocationPermission() {

		List<String> listPermissions = new ArrayList<String>();
		for (String checkPerm : checkPermissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(mContext, checkPerm);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				listPermissions.add(checkPerm);
			}
		}

		if (!listPermissions.isEmpty()) {
			String[] required = new String[listPermissions.size()];
			required = listPermissions.toArray(required);
			// The fragment's requestPermissions delivers the user's answer to
			// onRequestPermissionsResult under MY_PERMISSION_REQUEST_LOCATION.
			requestPermissions(required, MY_PERMISSION_REQUEST_LOCATION);
		}
		else {
			getUserLocation();
		}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != MY_PERMISSION_REQUEST_LOCATION) {
            return;
        }

        // Shows one Snackbar per permission that is not denied, passing the permission name as the
        // format argument of permissions_location_multi.
        for (String checkPerm : checkPermissions) {
        	if(ContextCompat.checkSelfPermission(mContext, checkPerm) != PackageManager.PERMISSION_DENIED ) {
        		Snackbar.make(mainLayout, getString(R.string.permissions_location_multi, checkPerm), Snackbar.LENGTH_SHORT).show();
        	}
        }

		// The location is read only when a permission was granted; a refusal is not asked again.
		if (checkPermissionsOk()) getUserLocation();
    }

    /**
     * Stores the last known location in the transaction, requesting location permission if it is missing.
     */
    private void getUserLocation()  {

        LocationManager locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

		// When both checks fail it goes back to requestLocationPermission, which calls
		// getUserLocation again only when nothing is missing, so a refusal does not make the two
		// methods call each other without end.
		if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
			&& ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			//we may not have permissions yet, so handle this!
			requestLocationPermission();
			return;
		}

		if (locationManager != null) {
			// Passing false lets getBestProvider choose among all providers, enabled or not; a
			// null last location leaves the transaction without one.
			Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
			if (location != null) {
				mTransaction.setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
			}
		}
    }

    /**
     * A failed request only dismisses the spinner and shows a generic message; the screen stays
     * put, and after a failed transaction request the confirm button takes a retry.
     */
    @Override
    public void OnRequestFailed(RequestType requestType, String errorMessage) {
        showProgress(false);
        if (requestType == RequestType.RUN_TRANSACTION) btnConfirm.setOnClickListener(this);
        Utils.showMessageBox(mContext, getString(R.string.problem_transaction_no_process));
    }
    @Override
    public boolean CheckReady() {
		return true;
	}

}
