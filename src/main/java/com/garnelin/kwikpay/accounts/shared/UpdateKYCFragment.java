/*
 * Collects a customer's mobile number, an identity-document (KYC) type with its details, an
 * optional or required document image and the customer PIN, and validates them into mConfirmation
 * for the "UKCZ" command. onResume asks the activity to refresh the KYC types, which come back
 * through OnKYCListLoad into the spinner's list. Choosing a type in onItemSelected sets the value
 * pattern, shows or hides the issuer and date segments, and sets the optional flags that
 * CheckReady later reads. The number can also come from a QR scan or a contact pick, and a
 * document from the camera or gallery, possibly via the cropper, ends up in uploadData. CheckReady
 * then checks everything in a fixed order and fills the confirmation.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.KYCAdapter;
import com.garnelin.kwikpay.cropper.core.CropShape;
import com.garnelin.kwikpay.exceptions.UploadBadFormatException;
import com.garnelin.kwikpay.exceptions.UploadTooBigException;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.helpers.QRFormatter;
import com.garnelin.kwikpay.inputs.EditDatePicker;
import com.garnelin.kwikpay.inputs.EditMobileInput;
import com.garnelin.kwikpay.inputs.EditStandardInput;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.interfaces.OnContactListener;
import com.garnelin.kwikpay.interfaces.OnCroppedListener;
import com.garnelin.kwikpay.interfaces.OnGalleryCodeListener;
import com.garnelin.kwikpay.interfaces.OnPhotoTakenListener;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Contact;
import com.garnelin.kwikpay.models.CropperOptions;
import com.garnelin.kwikpay.models.FileData;
import com.garnelin.kwikpay.models.FileUpload;
import com.garnelin.kwikpay.models.KYCType;
import com.garnelin.kwikpay.models.QRtransaction;
import com.garnelin.kwikpay.models.ValidNumberSettings;
import com.garnelin.kwikpay.validators.MobileNumberValidator;

import java.util.ArrayList;

public class UpdateKYCFragment  extends BaseTransactionalFragment
	implements View.OnClickListener, AdapterView.OnItemSelectedListener,
 	API.OnKYCLoadListener, OnQRCodeListener, OnContactListener,
 	OnPhotoTakenListener, OnCroppedListener, OnGalleryCodeListener
{

	public static final String TAG = "UpdateKYCFragment";

	/**
	 * Wraps the mobile number field with the activity's number settings; its GetParameterVersion
	 * form is what gets compared, confirmed and stored in customerNumber.
	 */
	private EditMobileInput txNumber;

	/**
	 * Set together with customerNumber, and null until a QR scan or contact pick supplies a name.
	 */
	private String customerName;
	/**
	 * The number in GetParameterVersion form at the moment customerName was captured, so a later
	 * edit of the field breaks the pairing.
	 */
	private String customerNumber;

	/**
	 * Input wrappers for the document details; onItemSelected sets which of them are optional for
	 * the chosen KYC type.
	 */
	private EditStandardInput kycValue;
	private EditStandardInput kycIssuer;
	private EditStandardInput kycIssuingCountry;
	private EditDatePicker KYCIssueDate;
	private EditDatePicker KYCExpiryDate;

	private EditStandardInput customerPin;

	private Spinner 			mKYCSelect;
	/**
	 * The same list instance is handed to mAdapter, so InitList refills it in place rather than
	 * replacing it.
	 */
	private ArrayList<KYCType>	mKYCList;

	private KYCAdapter 		mAdapter;


	/**
	 * Segments shown or hidden by onItemSelected according to the selected KYC type.
	 */
	private LinearLayout SegmentIssuingInfo;
	private LinearLayout SegmentIssueDate;
	private LinearLayout SegmentExpiryDate;

	/**
	 * Exactly one of these two is visible, chosen by UpdateUploadOutput from whether uploadData is
	 * null.
	 */
	private LinearLayout SegmentUploadChoose;
	private ConstraintLayout SegmentUploaded;


	/**
	 * Null means no document attached; set by ProcessUpload and reset to null on remove, cancel or
	 * a failed upload.
	 */
	private FileUpload 		uploadData;

	private TextView labelIssuer;
	private TextView labelIssueDate;
	private TextView labelUpload;


	/**
	 * mConfirmation and currentAccount come from the base class and must already be usable here.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);


		mConfirmation.setCurrency(currentAccount.Currency);
		mConfirmation.setDisplayBalanceOnNextScreen(false);

		// Created before onCreateView so the adapter built there is bound to this instance.
		mKYCList = new ArrayList<KYCType>();

		// Inherited flag set to false for this screen.
		updateDisplay=false;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View returnView = inflater.inflate(R.layout.tx_fragment_customer_kyc, container, false);

		TextView tvTitle = returnView.findViewById(R.id.title);

		// The confirmation title is copied from the layout's title text so both read the same.
		mConfirmation.setTitle(tvTitle.getText().toString());
		mConfirmation.setIcon(R.drawable.ac_updatekyc);

		tvAccountBalance = returnView.findViewById(R.id.txt_amount_balance);
		tvCurrencySymbol = returnView.findViewById(R.id.txt_amount_symbol);


		Button btnPrevious = returnView.findViewById(R.id.btn_back);
		// The back, next, photo, file, remove, QR and contact controls all route to onClick.
		btnPrevious.setOnClickListener(this);

		Button btnSend = returnView.findViewById(R.id.tx_next);
		btnSend.setOnClickListener(this);

		// Photo Options
		Button btnPhoto = returnView.findViewById(R.id.btn_take_photo);
		btnPhoto.setOnClickListener(this);
		Button btnAlbum = returnView.findViewById(R.id.btn_pick_file);
		btnAlbum.setOnClickListener(this);

		ImageButton btnRemove = returnView.findViewById(R.id.btn_remove_upload);
		btnRemove.setOnClickListener(this);

		LinearLayout btnQR = returnView.findViewById(R.id.btn_qr_code);
		btnQR.setOnClickListener(this);

		LinearLayout btnContacts = returnView.findViewById(R.id.btn_contact_list);
		btnContacts.setOnClickListener(this);

		TextView tvAccount = returnView.findViewById(R.id.account_ref);
		tvAccount.setText(currentAccount.AccountReference);


		labelIssuer = returnView.findViewById(R.id.label_issuer);
		labelIssueDate = returnView.findViewById(R.id.label_issue_date);
		labelUpload = returnView.findViewById(R.id.label_doc_upload);


		ValidNumberSettings vns = mFragmentActivityListener.getValidNumberSettings();

		TextView tvCode = returnView.findViewById(R.id.tx_idd);
		// Shows the country calling code from the activity's number settings beside the number
		// field.
		tvCode.setText(getString(R.string.output_phone_number, vns.CountryCode));

		EditText inputMobileNo = returnView.findViewById(R.id.tx_reference);
 		txNumber = new EditMobileInput(mContext, inputMobileNo, vns);

 		EditText inputKYCValue = returnView.findViewById(R.id.tx_kyc_value);
 		kycValue = new EditStandardInput(mContext, inputKYCValue);

 		EditText inputIssuer = returnView.findViewById(R.id.tx_issuer);
 		kycIssuer = new EditStandardInput(mContext, inputIssuer);

 		EditText inputCountry = returnView.findViewById(R.id.tx_issuing_country);
 		// Issuing country must be two uppercase letters: "GB" passes, while "gb" or "GBR" fail the
 		// pattern.
 		kycIssuingCountry = new EditStandardInput(mContext, inputCountry, "^[A-Z]{2}$");


		EditText inputIssueDate = returnView.findViewById(R.id.tx_issue_date);
		KYCIssueDate = new EditDatePicker(mContext, inputIssueDate);
		KYCIssueDate.setShowYearFirst(true);
		// The issue date is put in past mode; CheckReady reports the future-date error when
		// IsDateInvalid is true.
		KYCIssueDate.setDatePast(true);


		EditText inputExpiryDate = returnView.findViewById(R.id.tx_expiry_date);
		KYCExpiryDate = new EditDatePicker(mContext, inputExpiryDate);
		KYCExpiryDate.setShowYearFirst(true);

		EditText inputCustomerPin = returnView.findViewById(R.id.tx_customer_pin);
		// Digits only: "1234" passes and "12a4" fails the pattern.
		customerPin = new EditStandardInput(mContext, inputCustomerPin, "^[0-9]+$");

		SegmentIssuingInfo = returnView.findViewById(R.id.segment_issuing_info);
		SegmentIssueDate = returnView.findViewById(R.id.segment_issue_date);
		SegmentExpiryDate = returnView.findViewById(R.id.segment_kyc_expiry);
		SegmentUploadChoose  = returnView.findViewById(R.id.segment_upload_ask);
		SegmentUploaded = returnView.findViewById(R.id.segment_upload_selected);


		mKYCSelect = returnView.findViewById(R.id.spinner_kyc);
		mAdapter = new KYCAdapter(mContext, mKYCList);
		// The spinner starts empty and fills once InitList copies the loaded types in.
		mKYCSelect.setAdapter(mAdapter);
		mKYCSelect.setOnItemSelectedListener(this);

		return returnView;
	}

	@Override
	public void onResume()
	{


		// Requests the KYC type list; the result is picked up in OnKYCListLoad, which reads it
		// back from the activity.
		mFragmentActivityListener.RefreshKYCList(false);

		// Re-syncs the upload segments with uploadData each time the fragment resumes.
		UpdateUploadOutput();

		super.onResume();
	}





	/**
	 * Only the remove button is handled here; every other click is forwarded to the activity by
	 * its view id.
	 */
	@Override
	public void onClick(View v)
	{

		// Dropping the attached document and refreshing the segments lets the user choose another.
		if (v.getId()==R.id.btn_remove_upload)
		{
			uploadData = null;
			UpdateUploadOutput();

		} else {

			mFragmentActivityListener.onButton(v.getId());
		}
	}



	/**
	 * Checks fields top to bottom and stops at the first failure with a toast, focus on the field
	 * and false. The confirmation's inputs and uploads are cleared first so a retry does not keep
	 * entries from an earlier attempt. On success it sets the command and empties the PIN field.
	 */
	@Override
	public boolean CheckReady()
	{
		mConfirmation.clearInputs();
		mConfirmation.clearUploads();

		if (!txNumber.IsValid())
		{
			Toast.makeText(mContext, R.string.error_required_msidsn, Toast.LENGTH_LONG).show();
			txNumber.requestFocus();
			return false;

		}

		// Rejects a well-formed number that MobileNumberValidator does not accept as local under
		// the current settings.
		if (MobileNumberValidator.IsLocalMobile(txNumber.GetParameterVersion(), mFragmentActivityListener.getValidNumberSettings()) == false)
		{
			Toast.makeText(mContext, R.string.error_mobile_local_only, Toast.LENGTH_LONG).show();
			txNumber.requestFocus();
			return false;
		}


		// customerName is set only by a QR scan or a contact pick, and is shown only while the
		// number is still the one that came with it.
		if (customerName !=null && txNumber.GetParameterVersion().equals(customerNumber))
		{
			mConfirmation.addConfirmListItem("CustomerName", new ConfirmList(getString(R.string.label_name_customer), customerName,"", true));

		}

		// Confirm items carry display text plus the GetParameterVersion form of the value.
		mConfirmation.addConfirmListItem("TxRecipient", new ConfirmList(getString(R.string.label_mobile_number), txNumber.getText(), txNumber.GetParameterVersion())) ;
 		
 		
		
		KYCType selectedKYC = (KYCType)mKYCSelect.getSelectedItem();
		// No type (the list not loaded yet) or an ID below 1 counts as no KYC type chosen.
		if (selectedKYC == null || selectedKYC.ID<1) 
		{
			Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
			mKYCSelect.requestFocus();
			return false;
			
		} else {

			// The shown name is the translation of RawName under "KYC.Definition", while the ID is
			// sent as its decimal string.
			mConfirmation.addConfirmListItem("TxKYC", new ConfirmList(getString(R.string.label_kyc_type), 
				mFragmentActivityListener.getTranslation("KYC.Definition", selectedKYC.RawName), ""+selectedKYC.ID));
		}
		
		
		

		// A pattern failure shows the expected regex in the message; any other failure is reported
		// as a missing value.
		if (!kycValue.IsValid())
		{
			if (kycValue.hasPatternFailed())
			{
				Toast.makeText(mContext, getString(R.string.error_invalid_format, kycValue.getRegEx()), Toast.LENGTH_LONG).show();

			} else {

				Toast.makeText(mContext, R.string.error_required_kyc_value, Toast.LENGTH_LONG).show();
			}
			kycValue.requestFocus();
			return false;

		} else {

			mConfirmation.addConfirmListItem("TxKYCValue", new ConfirmList(getString(R.string.label_kyc_value), kycValue.getText(), kycValue.GetParameterVersion())) ;

		}


		// A field that fails for a reason other than its pattern shows a toast only when it is
		// required, but still takes focus and fails the check.
		if (selectedKYC.hasIssuer())
		{

			if (!kycIssuer.IsValid())
			{
				if (kycIssuer.hasPatternFailed())
				{
					Toast.makeText(mContext, getString(R.string.error_invalid_format, kycIssuer.getRegEx()), Toast.LENGTH_LONG).show();
					
				} else if (!kycIssuer.isOptional()) {
					
					Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
				}
				kycIssuer.requestFocus();
				return false;

			}
			if (!kycIssuingCountry.IsValid())
			{

				if (kycIssuingCountry.hasPatternFailed())
				{
					Toast.makeText(mContext, getString(R.string.error_invalid_format, kycIssuingCountry.getRegEx()), Toast.LENGTH_LONG).show();
					
				} else if (!kycIssuingCountry.isOptional()) {
					
					Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
				}
				kycIssuingCountry.requestFocus();
				return false;
			}

			// Empty optional entries are marked setDisplayIgnore so they are hidden from display.
			mConfirmation.addConfirmListItem("TxKYCIssuer", new ConfirmList(getString(R.string.label_issuer), kycIssuer.getText(), kycIssuer.GetParameterVersion())
				.setDisplayIgnore((kycIssuer.getText().isEmpty() && kycIssuer.isOptional()))) ;

			mConfirmation.addConfirmListItem("TxKYCIssuingCountry", new ConfirmList(getString(R.string.label_issuing_country), kycIssuingCountry.getText(), kycIssuingCountry.GetParameterVersion())
				.setDisplayIgnore((kycIssuingCountry.getText().isEmpty() && kycIssuingCountry.isOptional()))) ;
			
		} else {

			// Types without an issuer still add these keys with empty items, so on success each of
			// the issuer, country, issue-date and expiry keys is present.
			mConfirmation.addConfirmListItem("TxKYCIssuer", new ConfirmList("")) ;
			mConfirmation.addConfirmListItem("TxKYCIssuingCountry", new ConfirmList("")) ;
		}


		if (selectedKYC.hasIssueDate())
		{
			if (!KYCIssueDate.IsValid())
			{
				if (!KYCIssueDate.isOptional()) Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
				KYCIssueDate.requestFocus();
				return false;

			} else if (KYCIssueDate.IsDateInvalid()) {

				Toast.makeText(mContext, R.string.error_issue_date_future, Toast.LENGTH_LONG).show();
				KYCIssueDate.requestFocus();
				return false;
			}

			// Ignored for display only when no date was picked and the date is optional.
			mConfirmation.addConfirmListItem("TxKYCIssueDate", new ConfirmList(getString(R.string.label_date_issue), KYCIssueDate.getText(), KYCIssueDate.GetParameterVersion())
				.setDisplayIgnore((KYCIssueDate.GetParameterVersion().isEmpty() && KYCIssueDate.isOptional()))) ;

		} else {

			mConfirmation.addConfirmListItem("TxKYCIssueDate", new ConfirmList("")) ;
		}


		if (selectedKYC.expires())
		{

			// Expiry has no optional flag: any type that expires needs a valid expiry date.
			if (!KYCExpiryDate.IsValid())
			{
				Toast.makeText(mContext, R.string.error_required_kyc_expiry, Toast.LENGTH_LONG).show();
				KYCExpiryDate.requestFocus();
				return false;

			} else if (selectedKYC.hasIssueDate() && !KYCIssueDate.GetParameterVersion().isEmpty() && KYCIssueDate.GetCalendar().after(KYCExpiryDate.GetCalendar())){

				Toast.makeText(mContext, R.string.error_issue_date_later_expiry, Toast.LENGTH_LONG).show();
				KYCExpiryDate.requestFocus();
				return false;
			}

			mConfirmation.addConfirmListItem("TxKYCExpiry", new ConfirmList(getString(R.string.label_date_expiry), KYCExpiryDate.getText(), KYCExpiryDate.GetParameterVersion())) ;

		} else {

			mConfirmation.addConfirmListItem("TxKYCExpiry", new ConfirmList("")) ;
		}

		// A missing document fails only for types with requiresUpload; otherwise the check carries
		// on without one.
		if (uploadData ==null)
		{
			if (selectedKYC.requiresUpload()) {
				Toast.makeText(mContext, R.string.error_required_upload, Toast.LENGTH_LONG).show();
				return false;
			}
			
		} else {

			// Send data is reset before KYCType and KYCValue are added, so repeated CheckReady
			// calls do not stack duplicate entries.
			uploadData.clearSendData();
			uploadData.addSendData("KYCType", ""+selectedKYC.ID);
			uploadData.addSendData("KYCValue", kycValue.GetParameterVersion());

			mConfirmation.addUpload(uploadData);
		}

		// The PIN is checked last, after every other field has passed.
		if (!customerPin.IsValid())
		{
			if (customerPin.hasPatternFailed())
			{
				Toast.makeText(mContext, getString(R.string.error_invalid_format, customerPin.getRegEx()), Toast.LENGTH_LONG).show();

			} else {

				Toast.makeText(mContext, R.string.error_required_customer_pin, Toast.LENGTH_LONG).show();
			}
			customerPin.requestFocus();

			return false;
		}

		mConfirmation.addConfirmListItem("CustomerPIN", new ConfirmList(customerPin.getText())) ;

		mConfirmation.setCommand(currentAccount, "UKCZ");

		// Once the PIN is in the confirmation the field is emptied, so running CheckReady again
		// needs it entered anew.
		customerPin.setText("");
				
		return true;
	}


	/**
	 * Reconfigures the form for the chosen type; the optional flags set here decide what
	 * CheckReady accepts.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		KYCType selectedKYC = (KYCType)parent.getItemAtPosition(position);

		// A type with an empty RegEx gets the generic hint and an empty pattern for the value
		// field.
		if (!selectedKYC.RegEx.isEmpty())
		{
			kycValue.setHint(getString(R.string.hint_regex, selectedKYC.RegEx));
			kycValue.setRegEx(selectedKYC.RegEx);
			

		} else {
			
			kycValue.setHint(getString(R.string.hint_az));
			kycValue.setRegEx("");
		}

		if (selectedKYC.expires())
		{
			SegmentExpiryDate.setVisibility(View.VISIBLE);

		} else {

			SegmentExpiryDate.setVisibility(View.GONE);
		}

		if (selectedKYC.hasIssuer())
		{
			SegmentIssuingInfo.setVisibility(View.VISIBLE);
			// Issuer and issuing country share one optional flag, both taken from requiresIssuer.
			kycIssuer.setOptional(!selectedKYC.requiresIssuer());
			kycIssuingCountry.setOptional(!selectedKYC.requiresIssuer());

			labelIssuer.setText(selectedKYC.requiresIssuer() ? getString(R.string.label_issuer) : getString(R.string.output_optional_label,getString(R.string.label_issuer)));
			
		} else {

			SegmentIssuingInfo.setVisibility(View.GONE);

			// Hidden fields are made optional.
			kycIssuer.setOptional(true);
			kycIssuingCountry.setOptional(true);
		}


		if (selectedKYC.hasIssueDate())
		{
			SegmentIssueDate.setVisibility(View.VISIBLE);
			KYCIssueDate.setOptional(!selectedKYC.requiresIssueDate());

			labelIssueDate.setText(selectedKYC.requiresIssueDate() ? getString(R.string.label_date_issue) : getString(R.string.output_optional_label,getString(R.string.label_date_issue)));
			
		} else {

			SegmentIssueDate.setVisibility(View.GONE);
			KYCIssueDate.setOptional(true);	
		}

		// The label gets the optional wording when the type does not require an upload.
		labelUpload.setText(selectedKYC.requiresUpload() ? getString(R.string.txt_upload_document) : getString(R.string.output_optional_label,getString(R.string.txt_upload_document)));


	}

	/**
	 * Nothing happens, so the form keeps the last type's configuration.
	 */
	public void onNothingSelected(AdapterView<?> parent)
	{

	}
	
	
	/**
	 * Replaces the list contents with the activity's current types and tells the adapter to
	 * redraw.
	 */
	private void InitList()
	{
		mKYCList.clear();     		     		

		mKYCList.addAll(mFragmentActivityListener.getKYCTypeList());

		mAdapter.notifyDataSetChanged();

	}
	
	/**
	 * The arguments are not used; the list is read from the activity instead, and the call is
	 * skipped if the fragment is leaving or has no listener.
	 */
	public void OnKYCListLoad(long rowCount, ArrayList<KYCType> cList)
	{

        if (isRemoving() || isDetached() || mFragmentActivityListener ==null) return;

            InitList();

	}

    @Override
    public void CancelQRData() {

    }

    /**
     * Unreadable codes (null from readQRData) are ignored silently, transaction codes are
     * rejected, and any other code must carry a PrimaryCLI.
     */
    @Override
	public void ReceiveQRData(String qrCode)
	{

		QRtransaction qrData = QRFormatter.readQRData(qrCode);
		if (qrData != null)
		{
			if (qrData.isTransaction())
			{
				Toast.makeText(mContext, R.string.error_qr_type_not_allowed, Toast.LENGTH_SHORT).show();

			} else {

				if (qrData.PrimaryCLI.length()>0)
				{
					txNumber.setNumber(qrData.PrimaryCLI);
 					customerName = qrData.GetFullName();
 					// Read back after setNumber so customerNumber is in the same form CheckReady
 					// compares against.
 					customerNumber = txNumber.GetParameterVersion();

				} else {

					Toast.makeText(mContext, R.string.error_qr_msisdn_missing, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

    @Override
    public void ReceiveContactData(Contact contact) {

		if (contact !=null)
		{
			txNumber.setNumber(contact.getPhone());
			customerName = contact.getName();
			customerNumber = txNumber.GetParameterVersion();
		}
    }

    @Override
    public void CancelContactData() {

    }

    /**
     * When isLegitimateFile(true, ...) holds, the file goes to the cropper and arrives later in
     * ImageCropped. Otherwise it is processed directly, and any failure clears uploadData before
     * the segments are refreshed.
     */
    @Override
    public void PhotoTaken(FileData fileData)
    {

		if (fileData.isLegitimateFile(true, getContext()))
		{
			runCropper(fileData);

		} else {

			try
			{
				ProcessUpload(fileData);

			} catch (Exception e) {

				uploadData=null;

				if (e instanceof UploadTooBigException)
				{
					Toast.makeText(mContext, getString(R.string.error_upload_too_big, e.getMessage()), Toast.LENGTH_SHORT).show();

				} else  if (e instanceof UploadBadFormatException){

					Toast.makeText(mContext, getString(R.string.error_upload_type_invalid, e.getMessage()), Toast.LENGTH_SHORT).show();
				}
			}

			UpdateUploadOutput();
		}
	}

    /**
     * Cancelling also discards any document attached earlier.
     */
    @Override
    public void CancelPhoto() {

		uploadData=null;
		UpdateUploadOutput();
    }

    /**
     * Handled the same way as PhotoTaken, using the gallery file.
     */
    @Override
    public void ChosenAssetFromGallery(FileData data) {

		if (data.isLegitimateFile(true, getContext()))
		{
			runCropper(data);

		} else {

			try
			{
				ProcessUpload(data);

			} catch (Exception e) {

				uploadData=null;

				if (e instanceof UploadTooBigException)
				{
					Toast.makeText(mContext, getString(R.string.error_upload_too_big, e.getMessage()), Toast.LENGTH_SHORT).show();

				} else  if (e instanceof UploadBadFormatException){

					Toast.makeText(mContext, getString(R.string.error_upload_type_invalid, e.getMessage()), Toast.LENGTH_SHORT).show();
				}
			}

			UpdateUploadOutput();
		}
    }

    @Override
    public void CancelAssetFromGallery() {

		uploadData=null;
		UpdateUploadOutput();
    }

    /**
     * Processes the cropped file; a failure clears uploadData, and exceptions other than the two
     * upload types are only printed.
     */
    @Override
    public void ImageCropped(FileData fileData) {

		try	{

			ProcessUpload(fileData);

		} catch (Exception e) {


			uploadData=null;

			if (e instanceof UploadTooBigException)
			{
				Toast.makeText(mContext, getString(R.string.error_upload_too_big, e.getMessage()), Toast.LENGTH_SHORT).show();

			} else  if (e instanceof UploadBadFormatException) {

				Toast.makeText(mContext, getString(R.string.error_upload_type_invalid, e.getMessage()), Toast.LENGTH_SHORT).show();

			} else {

				e.printStackTrace();
			}
		}
    }

    /**
     * uploadData is left as it was.
     */
    @Override
    public void CancelCrop() {

    }

    private void UpdateUploadOutput()
	{

		if (uploadData !=null) {

			SegmentUploaded.setVisibility(View.VISIBLE);
			SegmentUploadChoose.setVisibility(View.GONE);

		} else {

			SegmentUploadChoose.setVisibility(View.VISIBLE);
			SegmentUploaded.setVisibility(View.GONE);
		}
	}

    /**
     * uploadData is assigned before loadFromData and processData run, so if either throws, the
     * callers must reset it to null, as they do.
     */
    private void ProcessUpload(FileData fileData) throws Exception
	{

		uploadData = new FileUpload();
		uploadData.setUploadType(FileUpload.UploadTypes.KYCItem);
		uploadData.setAttachType(FileUpload.AttachTypes.CUSTOMER_ID);
		uploadData.loadFromData(fileData);
		uploadData.processData(getContext());
	}


    /**
     * Fixed cropper settings for documents: a rectangle, editable, JPEG at quality 95, a maximum
     * dimension of 1200, the given maximum file size, and the "KYC" folder, not stored locally.
     */
    private void runCropper(FileData fd)
    {

        CropperOptions options = new CropperOptions();
        options.setShape(CropShape.Rectangle);
        options.setEditable(true);
        options.setQuality(95);
        options.setMaxDimension(1200);
        options.setMaxFileSize(2621440L);
        options.setImageFormat(Bitmap.CompressFormat.JPEG);
        options.setStorageFolder("KYC");
        options.setPadding(false);
        options.setStoreLocally(false);

        mFragmentActivityListener.TriggerCropper(options, fd);
    }

}
