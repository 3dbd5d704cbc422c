/*
 * Collects and checks the data for registering a new customer or updating an existing one: mobile
 * number, names, birth date, gender, an identity document (KYC type, value, issuer, dates) and an
 * optional or required document upload. The KYC spinner's selection decides which document
 * sections are shown and which of their fields are optional. CheckReady reads those same settings
 * and fills the shared mConfirmation with keyed entries, the upload and a command. Photos, gallery
 * picks, crops, QR scans and contacts come back through the listener callbacks and fill fields or
 * uploadData, which drives which upload panel is visible.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.GenderTypeAdapter;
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
import java.util.Calendar;

/**
 * Register Customer (KYC)
 * */
public class RegisterUpdateFragment extends BaseTransactionalFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, API.OnKYCLoadListener,
        OnQRCodeListener, OnContactListener, OnPhotoTakenListener, OnCroppedListener, OnGalleryCodeListener {

    /**
     * Tag string exposed for identifying this fragment elsewhere; nothing here reads it.
     */
    public static final String TAG = "RegisterUpdateFragment";

    private EditMobileInput txNumber;
    private EditStandardInput firstName;
    private EditStandardInput lastName;
    private EditDatePicker dateOfBirth;
    private EditStandardInput customerPin;
    private EditStandardInput kycValue;
    private EditStandardInput kycIssuer;
    private EditStandardInput kycIssuingCountry;
    private EditDatePicker KYCIssueDate;
    private EditDatePicker KYCExpiryDate;
    private TextView labelIssuer;
    private TextView labelIssueDate;
    private TextView labelUpload;

    private LinearLayout SegmentIssuingInfo;
    private LinearLayout SegmentIssueDate;
    private LinearLayout SegmentExpiryDate;
    private LinearLayout SegmentCustomerPin;

    private RadioGroup radioGroup;

    /**
     * Backing list for the KYC spinner adapter; onCreate creates it once and InitList refills this
     * same object instead of replacing it.
     */
    private ArrayList<KYCType> mKYCList;
    private KYCAdapter mAdapter;
    /**
     * Gender IDs backing the gender spinner; CheckReady reads the selected item as a Long and
     * treats null or values below 1 as no choice.
     */
    private ArrayList<Long> mAGenderList;
    private GenderTypeAdapter mGAdapter;
    private Spinner mKYCSelect;
    private Spinner mGenderSelect;

    private LinearLayout SegmentUploadChoose;
    private ConstraintLayout SegmentUploaded;

    /**
     * Current document upload, or null when none is chosen; UpdateUploadOutput toggles the panels
     * from it and CheckReady attaches it to the confirmation.
     */
    private FileUpload uploadData;


    public RegisterUpdateFragment() {
        // Required empty public constructor
    }

    /**
     * Sets up confirmation settings and empty spinner lists before onCreateView builds adapters
     * over them; the lists start empty and are filled later through InitList.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The confirmation uses the account's currency, and the next screen is told not to show a
        // balance.
        mConfirmation.setCurrency(currentAccount.Currency);
        mConfirmation.setDisplayBalanceOnNextScreen(false);
        mKYCList = new ArrayList<>();
        mAGenderList = new ArrayList<>();
        updateDisplay = false;
    }

    /**
     * Binds every input wrapper, section and spinner, then applies the initial radio choice so the
     * PIN section matches the default selection before the user touches it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tx_fragment_register_update, container, false);

        // The layout's title text becomes the confirmation title for now; CheckReady overwrites it
        // with the register or update heading.
        TextView txt = view.findViewById(R.id.title);
        mConfirmation.setTitle(txt.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_registerupdate);

        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);

        // All these buttons share onClick, which handles only the remove-upload button locally and
        // forwards every other id to the activity.
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.tx_next).setOnClickListener(this);
        view.findViewById(R.id.btn_take_photo).setOnClickListener(this);
        view.findViewById(R.id.btn_pick_file).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_upload).setOnClickListener(this);
        view.findViewById(R.id.btn_qr_code).setOnClickListener(this);
        view.findViewById(R.id.btn_contact_list).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.account_ref)).setText(currentAccount.AccountReference);

        labelIssuer = view.findViewById(R.id.label_issuer);
        labelIssueDate = view.findViewById(R.id.label_issue_date);
        labelUpload = view.findViewById(R.id.label_doc_upload);

        // The country code from the valid-number settings is shown as the dialling prefix, and the
        // same settings configure the mobile input.
        ValidNumberSettings number_settings = mFragmentActivityListener.getValidNumberSettings();

        ((TextView) view.findViewById(R.id.tx_idd)).setText(getString(R.string.output_phone_number, number_settings.CountryCode));
        txNumber = new EditMobileInput(mContext, view.findViewById(R.id.tx_reference), mFragmentActivityListener.getValidNumberSettings());
        // Names allow only ASCII letters, apostrophe, space and hyphen, so "O'Neil-Smith" matches
        // while "Jo3" fails the pattern.
        firstName = new EditStandardInput(mContext, view.findViewById(R.id.tx_firstname),"^[A-Za-z' -]+$");
        lastName = new EditStandardInput(mContext, view.findViewById(R.id.tx_lastname),"^[A-Za-z' -]+$");

        kycValue = new EditStandardInput(mContext, view.findViewById(R.id.tx_kyc_value));
        kycIssuer = new EditStandardInput(mContext, view.findViewById(R.id.tx_issuer));
        // Issuing country must be exactly two uppercase letters: "GB" passes, "gb" or "GBR" fail.
        kycIssuingCountry = new EditStandardInput(mContext, view.findViewById(R.id.tx_issuing_country),"^[A-Z]{2}$");

        // PIN accepts only one or more digits, e.g. "0420"; it is checked only in update mode.
        customerPin = new EditStandardInput(mContext, view.findViewById(R.id.tx_customer_pin),"^[0-9]+$");

        // The birth-date picker is given a calendar moved back 16 years from now; Calendar.add
        // keeps day and month, clamping 29 February to 28 February in non-leap years.
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -16);
        dateOfBirth = new EditDatePicker(mContext, view.findViewById(R.id.tx_date_of_birth), dob);
        dateOfBirth.setShowYearFirst(true);
        dateOfBirth.setDatePast(true);

        // Issue dates are limited to the past like the birth date; the expiry picker below has no
        // such flag because expiry dates may lie ahead.
        KYCIssueDate = new EditDatePicker(mContext, view.findViewById(R.id.tx_issue_date));
        KYCIssueDate.setShowYearFirst(true);
        KYCIssueDate.setDatePast(true);

        KYCExpiryDate = new EditDatePicker(mContext, view.findViewById(R.id.tx_expiry_date));
        KYCExpiryDate.setShowYearFirst(true);

        SegmentIssuingInfo = view.findViewById(R.id.segment_issuing_info);
        SegmentIssueDate = view.findViewById(R.id.segment_issue_date);
        SegmentExpiryDate = view.findViewById(R.id.segment_kyc_expiry);
        SegmentUploadChoose = view.findViewById(R.id.segment_upload_ask);
        SegmentUploaded = view.findViewById(R.id.segment_upload_selected);
        SegmentCustomerPin = view.findViewById(R.id.segment_customer_pin);

        // Selecting a KYC type calls onItemSelected, which reconfigures the document sections; the
        // gender spinner has no selection listener and is only read in CheckReady.
        mKYCSelect = view.findViewById(R.id.spinner_kyc);
        mAdapter = new KYCAdapter(mContext, mKYCList);
        mKYCSelect.setAdapter(mAdapter);
        mKYCSelect.setOnItemSelectedListener(this);

        mGenderSelect = view.findViewById(R.id.spinner_gender_type);
        mGAdapter = new GenderTypeAdapter(mContext, mAGenderList);
        mGenderSelect.setAdapter(mGAdapter);

        radioGroup = view.findViewById(R.id.tx_type_select);

        radioGroup.setOnCheckedChangeListener(this);
        // Applies the radio group's initial checked id, since onCheckedChanged fires only on later
        // changes.
        HandleTypeSelect(radioGroup.getCheckedRadioButtonId());

        return view;
    }

    /**
     * Asks the activity to refresh the KYC list and re-syncs the upload panels with uploadData
     * before the base class resumes.
     */
    public void onResume(){
        mFragmentActivityListener.RefreshKYCList(false);
        UpdateUploadOutput();
        super.onResume();
    }

    /**
     * Clearing uploadData and refreshing the panels brings the chooser back; other buttons are
     * left to the activity.
     */
    public void onClick(View view){
        if(view.getId() == R.id.btn_remove_upload) {
            uploadData = null;
            UpdateUploadOutput();
        }else{
            mFragmentActivityListener.onButton(view.getId());
        }
    }

    /**
     * Validates fields in screen order and stops at the first failure with a toast and focus on
     * the offending input, returning false. Each passed field is added to mConfirmation under a
     * fixed key, and the method returns true only after the command has been set.
     */
    public boolean CheckReady() {
        // Clearing first means a repeated call, after going back or after a failed attempt, never
        // keeps entries from an earlier pass.
        mConfirmation.clearInputs();
        mConfirmation.clearUploads();

        if (!txNumber.IsValid()) {
            Toast.makeText(mContext, R.string.error_required_msidsn, Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return false;
        }

        // A number that is well formed but not local under the current settings is still rejected.
        if(!MobileNumberValidator.IsLocalMobile(txNumber.GetParameterVersion(), mFragmentActivityListener.getValidNumberSettings())){
            Toast.makeText(mContext, R.string.error_mobile_local_only, Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return false;
        }

        mConfirmation.addConfirmListItem("TxMobileNumber", new ConfirmList(getString(R.string.label_mobile_number), txNumber.getText(), txNumber.GetParameterVersion()));

        // A pattern failure shows the expected regex in the message; an empty required field shows
        // the generic required message.
        if (!firstName.IsValid()) {
            if(firstName.hasPatternFailed()) Toast.makeText(mContext, getString(R.string.error_invalid_format, firstName.getRegEx()), Toast.LENGTH_LONG).show();
            else Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            firstName.requestFocus();
            return false;
        }
        mConfirmation.addConfirmListItem("TxFirstname", new ConfirmList(getString(R.string.label_name_first), firstName.getText(), firstName.GetParameterVersion()));

        if (!lastName.IsValid()) {
            if(lastName.hasPatternFailed()) Toast.makeText(mContext, getString(R.string.error_invalid_format, lastName.getRegEx()), Toast.LENGTH_LONG).show();
            else Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            lastName.requestFocus();
            return false;
        }
        mConfirmation.addConfirmListItem("TxLastName", new ConfirmList(getString(R.string.label_name_last), lastName.getText(), lastName.GetParameterVersion()));

        if(!dateOfBirth.IsValid()){
            Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            dateOfBirth.requestFocus();
            return false;
        }
        Long GenderTypeID = (Long) mGenderSelect.getSelectedItem();

        // No gender (the list not loaded yet) or an ID below 1 counts as no selection. The spinner
        // is also opened so the user can pick one straight away.
        if (GenderTypeID == null || GenderTypeID < 1) {
            Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            mGenderSelect.requestFocus();
            mGenderSelect.performClick();
            return false;
        }
        // The displayed value is the translation of the gender ID under the "Gender" group, while
        // the ID itself, as a string, is the parameter value.
        mConfirmation.addConfirmListItem("TxGender", new ConfirmList(getString(R.string.label_gender), mFragmentActivityListener.getTranslation("Gender", ""+GenderTypeID), ""+GenderTypeID));

        if (!dateOfBirth.IsValid()) {
            if (!dateOfBirth.isOptional()) {
                Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            }
            dateOfBirth.requestFocus();
            return false;
        }

        // A date that is filled in but rejected by the picker's own date rule gets the
        // future-birth-date message.
        if (dateOfBirth.IsDateInvalid()) {
            Toast.makeText(mContext, R.string.error_future_dob, Toast.LENGTH_LONG).show();
            dateOfBirth.requestFocus();
            return false;
        }
        mConfirmation.addConfirmListItem("TxDOB", new ConfirmList(getString(R.string.label_date_birth), dateOfBirth.getText(), dateOfBirth.GetParameterVersion()));

        // The selected KYC type's flags decide below which document fields are checked, mirroring
        // the visibility set in onItemSelected.
        KYCType kycType = (KYCType) mKYCSelect.getSelectedItem();

        // An ID below 1 counts as no real document type chosen.
        if (kycType.ID < 1) {
            Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            mKYCSelect.requestFocus();
            return false;
        }
        // The type is shown by translating its raw name under "KYC.Definition" and sent by its
        // numeric ID.
        mConfirmation.addConfirmListItem("TxKYC", new ConfirmList(getString(R.string.label_kyc_type), mFragmentActivityListener.getTranslation("KYC.Definition", kycType.RawName), ""+kycType.ID));

        if (!kycValue.IsValid()) {
            if(kycValue.hasPatternFailed()) Toast.makeText(mContext, getString(R.string.error_invalid_format, kycValue.getRegEx()), Toast.LENGTH_LONG).show();
            else Toast.makeText(mContext, R.string.error_required_kyc_value, Toast.LENGTH_LONG).show();
            kycValue.requestFocus();
            return false;
        }
        mConfirmation.addConfirmListItem("TxKYCValue", new ConfirmList(getString(R.string.label_kyc_value), kycValue.getText(), kycValue.GetParameterVersion()));

        // When the issuer is optional and left blank, IsValid passes without a toast; the entry is
        // then flagged with setDisplayIgnore.
        if(kycType.hasIssuer()) {

            if (!kycIssuer.IsValid()) {
                if(kycIssuer.hasPatternFailed()) Toast.makeText(mContext, getString(R.string.error_invalid_format, kycIssuer.getRegEx()), Toast.LENGTH_LONG).show();
                else if(!kycIssuer.isOptional()) Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
                kycIssuer.requestFocus();
                return false;
            }
            if (!kycIssuingCountry.IsValid()) {
                if(kycIssuingCountry.hasPatternFailed()) Toast.makeText(mContext, getString(R.string.error_invalid_format, kycIssuingCountry.getRegEx()), Toast.LENGTH_LONG).show();
                else if (!kycIssuingCountry.isOptional()) Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
                kycIssuingCountry.requestFocus();
                return false;
            }
            mConfirmation.addConfirmListItem("TxKYCIssuer", new ConfirmList(getString(R.string.label_issuer), kycIssuer.getText(), kycIssuer.GetParameterVersion()).setDisplayIgnore(kycIssuer.getText().isEmpty() && kycIssuer.isOptional()));
            mConfirmation.addConfirmListItem("TxKYCIssuingCountry", new ConfirmList(getString(R.string.label_issuing_country), kycIssuingCountry.getText(), kycIssuingCountry.GetParameterVersion()).setDisplayIgnore(kycIssuingCountry.getText().isEmpty() && kycIssuingCountry.isOptional()));

        } else {
            // Types without an issuer still add these keys with an empty ConfirmList, so every
            // successful pass produces the same set of keys.
            mConfirmation.addConfirmListItem("TxKYCIssuer", new ConfirmList(""));
            mConfirmation.addConfirmListItem("TxKYCIssuingCountry", new ConfirmList(""));
        }

        // A missing optional issue date fails silently, without a toast, yet still refocuses the
        // picker.
        if(kycType.hasIssueDate()) {

            if (!KYCIssueDate.IsValid()) {
                if(!KYCIssueDate.isOptional()) Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
                KYCIssueDate.requestFocus();
                return false;
            }

            if (KYCIssueDate.IsDateInvalid()) {
                Toast.makeText(mContext, R.string.error_issue_date_future, Toast.LENGTH_LONG).show();
                KYCIssueDate.requestFocus();
                return false;
            }
            // A blank optional issue date is kept but flagged to be ignored for display.
            mConfirmation.addConfirmListItem("TxKYCIssueDate", new ConfirmList(getString(R.string.label_date_issue), KYCIssueDate.getText(), KYCIssueDate.GetParameterVersion())
                    .setDisplayIgnore(KYCIssueDate.GetParameterVersion().isEmpty() && KYCIssueDate.isOptional()));

        } else {
            mConfirmation.addConfirmListItem("TxKYCIssueDate", new ConfirmList(""));
        }

        // Expiry is always required when the type expires, regardless of the optional flags.
        if(kycType.expires()) {

            if (!KYCExpiryDate.IsValid()) {
                Toast.makeText(mContext, R.string.error_required_kyc_expiry, Toast.LENGTH_LONG).show();
                KYCExpiryDate.requestFocus();
                return false;
            }

            // Compared only when an issue date was actually entered; after() is strict, so issue
            // and expiry on the same day pass, while an issue date one day after expiry is
            // rejected.
            if (kycType.hasIssueDate() && !KYCIssueDate.GetParameterVersion().isEmpty() && KYCIssueDate.GetCalendar().after(KYCExpiryDate.GetCalendar())) {
                Toast.makeText(mContext, R.string.error_issue_date_later_expiry, Toast.LENGTH_LONG).show();
                KYCExpiryDate.requestFocus();
                return false;
            }

            mConfirmation.addConfirmListItem("TxKYCExpiry", new ConfirmList(getString(R.string.label_date_expiry), KYCExpiryDate.getText(), KYCExpiryDate.GetParameterVersion()));

        } else {

            mConfirmation.addConfirmListItem("TxKYCExpiry", new ConfirmList(""));
        }

        // Without a file the check passes unless the type requires an upload; with a file its send
        // data is rebuilt from the current type and value.
        if (uploadData == null) {
            if (kycType.requiresUpload()) {
                Toast.makeText(mContext, R.string.error_required_upload, Toast.LENGTH_LONG).show();
                return false;
            }
        }else{
            // Clearing first stops KYCType and KYCValue from piling up on the same upload object
            // across repeated calls.
            uploadData.clearSendData();
            uploadData.addSendData("KYCType", ""+kycType.ID);
            uploadData.addSendData("KYCValue", kycValue.GetParameterVersion());
            mConfirmation.addUpload(uploadData);
        }

        // Register mode sets the "RCZ" command with no PIN; any other checked button is treated as
        // update mode, which needs the PIN and sets "UCZ".
        if(radioGroup.getCheckedRadioButtonId() == R.id.type_register){
            mConfirmation.setTitle(getString(R.string.heading_customer_register));
            mConfirmation.setCommand(currentAccount, "RCZ");
        }else{
            mConfirmation.setTitle(getString(R.string.heading_customer_update));
            if (!customerPin.IsValid()) {
                if(customerPin.hasPatternFailed()) Toast.makeText(mContext, getString(R.string.error_invalid_format, customerPin.getRegEx()), Toast.LENGTH_LONG).show();
                else Toast.makeText(mContext, R.string.error_required_customer_pin, Toast.LENGTH_LONG).show();
                customerPin.requestFocus();
                return false;
            }
            // The PIN is added with only a value, and the field is emptied once captured, so
            // returning to this screen means typing it again.
            mConfirmation.addConfirmListItem("CustomerPIN", new ConfirmList(customerPin.getText()));
            mConfirmation.setCommand(currentAccount, "UCZ");
            customerPin.setText("");
        }

        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        HandleTypeSelect(checkedId);
    }

    /**
     * Shows the PIN section for every choice except register, then returns focus to the mobile
     * number.
     */
    private void HandleTypeSelect(int checkedId){

        if(checkedId == R.id.type_register){//register
            SegmentCustomerPin.setVisibility(View.GONE);
        }else{
            SegmentCustomerPin.setVisibility(View.VISIBLE);
        }
        txNumber.requestFocus();
    }


    /**
     * Reconfigures the document inputs for the chosen type: the value's regex and hint, which
     * sections are visible, whether issuer and issue date are optional, and whether the upload
     * label reads as optional.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        KYCType kyc = (KYCType) parent.getItemAtPosition(position);

        // An empty type regex clears the value pattern, so any non-empty value passes the format
        // check.
        if(!kyc.RegEx.isEmpty()) {
            kycValue.setHint(getString(R.string.hint_regex, kyc.RegEx));
            kycValue.setRegEx(kyc.RegEx);
        }else{
            kycValue.setHint(getString(R.string.hint_az));
            kycValue.setRegEx("");
        }

        if(kyc.expires()) SegmentExpiryDate.setVisibility(View.VISIBLE);
        else SegmentExpiryDate.setVisibility(View.GONE);

        // Hidden issuer fields are made optional so leftover state never blocks validation of a
        // type without an issuer.
        if(kyc.hasIssuer()) {
            SegmentIssuingInfo.setVisibility(View.VISIBLE);
            kycIssuer.setOptional(!kyc.requiresIssuer());
            kycIssuingCountry.setOptional(!kyc.requiresIssuer());
            labelIssuer.setText(kyc.requiresIssuer() ? getString(R.string.label_issuer) : getString(R.string.output_optional_label, getString(R.string.label_issuer)));
        } else {
            SegmentIssuingInfo.setVisibility(View.GONE);
            kycIssuer.setOptional(true);
            kycIssuingCountry.setOptional(true);
        }

        if(kyc.hasIssueDate()) {
            SegmentIssueDate.setVisibility(View.VISIBLE);
            KYCIssueDate.setOptional(!kyc.requiresIssueDate());
            labelIssueDate.setText(kyc.requiresIssueDate() ? getString(R.string.label_date_issue) : getString(R.string.output_optional_label, getString(R.string.label_date_issue)));
        } else {
            SegmentIssueDate.setVisibility(View.GONE);
            KYCIssueDate.setOptional(true);
        }

        // Only the label changes here; CheckReady enforces a required upload.
        labelUpload.setText(kyc.requiresUpload() ? getString(R.string.txt_upload_document) : getString(R.string.output_optional_label, getString(R.string.txt_upload_document)));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Refills the same list objects handed to the adapters in onCreateView with the activity's
     * current KYC types and genders, then notifies each adapter to redraw.
     */
    private void InitList() {
        mKYCList.clear();
        mKYCList.addAll(mFragmentActivityListener.getKYCTypeList());
        mAdapter.notifyDataSetChanged();

        mAGenderList.clear();
        mAGenderList.addAll(mFragmentActivityListener.getGenderList());
        mGAdapter.notifyDataSetChanged();
    }


    /**
     * The row count and list arguments are ignored; the lists are reloaded from the activity, and
     * nothing happens while the fragment is being removed, is detached, or has no listener.
     */
    @Override
    public void OnKYCListLoad(long rowCount, ArrayList<KYCType> kycList) {
        if(!isRemoving() && !isDetached()) {
            if (mFragmentActivityListener != null) {
                InitList();
            }
        }
    }

    @Override
    public void CancelQRData() {

    }

    /**
     * Null parse results are ignored, transaction QR codes are refused, and only a QR holding a
     * primary number fills number and names.
     */
    @Override
    public void ReceiveQRData(String rawQRData) {
        QRtransaction qr = QRFormatter.readQRData(rawQRData);
        if(qr != null) {
            if(qr.isTransaction()){
                Toast.makeText(mContext, R.string.error_qr_type_not_allowed, Toast.LENGTH_SHORT).show();
            }else{
                if(qr.PrimaryCLI.length() > 0) {
                    txNumber.setNumber(qr.PrimaryCLI);
                    firstName.setText(qr.Firstname);
                    lastName.setText(qr.Lastname);
                }else{
                    Toast.makeText(mContext, R.string.error_qr_msisdn_missing, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fills number and names from the contact, then places the cursor at the end of the last name
     * so it can be corrected straight away.
     */
    @Override
    public void ReceiveContactData(Contact contact) {
        if(contact != null) {
            txNumber.setNumber(contact.getPhone());
            firstName.setText(contact.first_name);
            lastName.setText(contact.last_name);
            lastName.requestFocus();
            lastName.setSelection(contact.last_name.length());
        }
    }

    @Override
    public void CancelContactData() {

    }

    /**
     * Files for which isLegitimateFile(true, ...) returns true go to the cropper, and the upload
     * is set later in ImageCropped; any other file is processed directly and the panels are
     * refreshed.
     */
    @Override
    public void PhotoTaken(FileData image) {
        if(image.isLegitimateFile(true, getContext())) runCropper(image);
        else{
            try{
                ProcessUpload(image);
            }catch (Exception ex){
                // Any failure drops the upload; only too-big and bad-format errors get a toast,
                // and other exceptions are cleared silently.
                uploadData = null;
                if(ex instanceof UploadTooBigException) Toast.makeText(mContext, getString(R.string.error_upload_too_big, ex.getMessage()), Toast.LENGTH_SHORT).show();
                else if(ex instanceof UploadBadFormatException) Toast.makeText(mContext, getString(R.string.error_upload_type_invalid, ex.getMessage()), Toast.LENGTH_SHORT).show();
            }
            UpdateUploadOutput();
        }
    }

    /**
     * Cancelling also discards any upload chosen before.
     */
    @Override
    public void CancelPhoto() {
        uploadData = null;
        UpdateUploadOutput();
    }

    /**
     * Same flow as PhotoTaken, applied to a file picked from the gallery.
     */
    @Override
    public void ChosenAssetFromGallery(FileData image) {
        if(image.isLegitimateFile(true, getContext())) runCropper(image);
        else {
            try {
                ProcessUpload(image);
            } catch (Exception ex) {
                uploadData = null;
                if (ex instanceof UploadTooBigException)
                    Toast.makeText(mContext, getString(R.string.error_upload_too_big, ex.getMessage()), Toast.LENGTH_SHORT).show();
                else if (ex instanceof UploadBadFormatException)
                    Toast.makeText(mContext, getString(R.string.error_upload_type_invalid, ex.getMessage()), Toast.LENGTH_SHORT).show();
            }
            UpdateUploadOutput();
        }
    }

    @Override
    public void CancelAssetFromGallery() {
        uploadData = null;
        UpdateUploadOutput();
    }

    /**
     * Processes the cropped image into uploadData, with the same error handling as the direct
     * path.
     */
    @Override
    public void ImageCropped(FileData image) {
        try{
            ProcessUpload(image);
        }catch (Exception ex){
            uploadData = null;
            if(ex instanceof UploadTooBigException) Toast.makeText(mContext, getString(R.string.error_upload_too_big, ex.getMessage()), Toast.LENGTH_SHORT).show();
            else if(ex instanceof UploadBadFormatException) Toast.makeText(mContext, getString(R.string.error_upload_type_invalid, ex.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling a crop leaves any earlier upload in place.
     */
    @Override
    public void CancelCrop() {

    }


    /**
     * Exactly one of the two panels is visible: the chosen-file panel when uploadData is set,
     * otherwise the chooser.
     */
    private void UpdateUploadOutput(){
        if(uploadData != null){
            SegmentUploaded.setVisibility(View.VISIBLE);
            SegmentUploadChoose.setVisibility(View.GONE);
        }else{
            SegmentUploadChoose.setVisibility(View.VISIBLE);
            SegmentUploaded.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh upload marked as a KYC item attached as customer ID, loads the file and
     * processes it with the context; exceptions propagate to the callers, which reset uploadData.
     */
    private void ProcessUpload(FileData dataFile) throws Exception{
        // uploadData is replaced before loading, so a throw leaves a partly built object that the
        // callers must null out.
        uploadData = new FileUpload();
        uploadData.setUploadType(FileUpload.UploadTypes.KYCItem);
        uploadData.setAttachType(FileUpload.AttachTypes.CUSTOMER_ID);
        uploadData.loadFromData(dataFile);
        uploadData.processData(getContext());
    }

    /**
     * Asks the activity to crop the file to a rectangle with these limits: JPEG at quality 95, at
     * most 1200 on a side and 2621440 bytes, stored under the "KYC" folder without padding and not
     * kept locally.
     */
    private void runCropper(FileData dataFile){
        CropperOptions options = new CropperOptions();
        options.setShape(CropShape.Rectangle);
        options.setEditable(true);
        options.setQuality(95);
        options.setMaxDimension(1200);
        options.setMaxFileSize(2621440L);//2.5MB
        options.setImageFormat(Bitmap.CompressFormat.JPEG);
        options.setStorageFolder("KYC");
        options.setPadding(false);
        options.setStoreLocally(false);

        mFragmentActivityListener.TriggerCropper(options, dataFile);
    }

}
