/*
 * Collects a mobile number, address type, address lines, region, postcode and customer PIN, and in
 * CheckReady turns them into confirmation items for the "UCA" command of currentAccount. The
 * number can also come from a picked contact or a scanned QR code, which record customerName and
 * customerNumber as a pair. A map with a draggable marker fills the address fields in two ways:
 * reverse geocoding when a drag ends, and forward geocoding of the postcode when the find button
 * is pressed. Either path stores point, centres the camera, removes the camera-idle listener and
 * disables map gestures, so the marker stops following the screen centre. The fragment's lifecycle
 * calls are forwarded to the MapView, which exists only when Play services reported success.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.AddressTypeAdapter;
import com.garnelin.kwikpay.constants.Constants;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.helpers.QRFormatter;
import com.garnelin.kwikpay.inputs.EditMobileInput;
import com.garnelin.kwikpay.inputs.EditStandardInput;
import com.garnelin.kwikpay.interfaces.OnContactListener;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Contact;
import com.garnelin.kwikpay.models.QRtransaction;
import com.garnelin.kwikpay.models.ValidNumberSettings;
import com.garnelin.kwikpay.validators.MobileNumberValidator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for button clicks, map readiness, camera idle, QR results and contact
 * results. CheckReady is the override that validates the form and builds the confirmation.
 */
public class UpdateAddressFragment extends BaseTransactionalFragment implements View.OnClickListener, OnMapReadyCallback, OnQRCodeListener, OnContactListener, GoogleMap.OnCameraIdleListener {

    public static final String TAG = "UpdateAddressFragment";
    /**
     * Its parameter version is compared with customerNumber in CheckReady to decide whether
     * customerName is still shown.
     */
    private EditMobileInput txNumber;

    /**
     * Backed by mAddressList through mAdapter; InitList refills it on each onResume.
     */
    private Spinner mAddressSelect;
    private EditStandardInput address1;
    private EditStandardInput address2;
    private EditStandardInput region;
    private EditStandardInput postcode;
    /**
     * Built with a digits-only pattern and emptied after a successful CheckReady.
     */
    private EditStandardInput customerPin;

    private AddressTypeAdapter mAdapter;

    /**
     * Shared with mAdapter, so InitList changes it in place rather than replacing it.
     */
    private ArrayList<String> mAddressList;

    /**
     * customerName and customerNumber are written together by ReceiveContactData and
     * ReceiveQRData.
     */
    private String customerName;
    private String customerNumber;
    /**
     * houseNumber and country are set only from geocoder results and keep their last value between
     * lookups.
     */
    private String houseNumber;
    private String country;

    /**
     * mapView stays null when Play services are not available; map and geocoder stay null until
     * onMapReady runs.
     */
    private MapView mapView;
    private GoogleMap map;
    protected Marker marker;
    protected LatLng point;
    /**
     * Starting camera and marker position; showUserMapLocation replaces it with the last known
     * device location.
     */
    protected LatLng center = Constants.MAP_CENTER;
    /**
     * Target zoom used by RepositionOnMarker; the first camera move uses 18 - 4 = 14.
     */
    protected int ZoomedIn = 18;
    private Geocoder geocoder;

    /**
     * Request code of the location permission request; onRequestPermissionsResult drops any other
     * code in its default branch.
     */
    private static final int MY_PERMISSION_REQUEST_LOCATION = 10;
    /**
     * Used by checkPermissionsOk, requestLocationPermission and onRequestPermissionsResult, so all
     * three check the same pair.
     */
    private final String[] checkPermissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    /**
     * The container passed to onCreateView, kept as the Snackbar anchor in
     * onRequestPermissionsResult.
     */
    private ViewGroup mainLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // currentAccount must already be set here, since its Currency field is read on the next
        // line.
        mConfirmation.setCommand(currentAccount, "UCA");
        mConfirmation.setCurrency(currentAccount.Currency);
        mConfirmation.setDisplayBalanceOnNextScreen(false);

        // Created before onCreateView so the adapter built there can wrap it.
        mAddressList = new ArrayList<>();

        updateDisplay = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tx_fragment_customer_address, container, false);
        mainLayout = container;
        TextView textView = view.findViewById(R.id.title);
        // The confirmation title is copied from the layout's own title text.
        mConfirmation.setTitle(textView.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_updateaddress);
        tvAccountBalance    = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol    = view.findViewById(R.id.txt_amount_symbol);

        Button BackButton = view.findViewById(R.id.btn_back);
        BackButton.setOnClickListener(this);

        Button BtnNext = view.findViewById(R.id.tx_next);
        BtnNext.setOnClickListener(this);

        Button BtnSearch = view.findViewById(R.id.find_address);
        BtnSearch.setOnClickListener(this);

        textView = view.findViewById(R.id.account_ref);
        textView.setText(currentAccount.AccountReference);

        // These settings give both the dialling-code label and the rules for txNumber; CheckReady
        // fetches them again for the local-number check.
        ValidNumberSettings validNumberSettings = mFragmentActivityListener.getValidNumberSettings();
        textView = view.findViewById(R.id.tx_idd);
        textView.setText(getString(R.string.output_phone_number,validNumberSettings.CountryCode));
        txNumber = new EditMobileInput(mContext,view.findViewById(R.id.tx_reference),validNumberSettings);

        address1 = new EditStandardInput(mContext, view.findViewById(R.id.tx_address1));
        address2 = new EditStandardInput(mContext, view.findViewById(R.id.tx_address2));
        address2.setOptional(true);
        region = new EditStandardInput(mContext, view.findViewById(R.id.tx_region));
        postcode = new EditStandardInput(mContext, view.findViewById(R.id.tx_postcode));
        // The pattern ^[0-9]+$ accepts "1234" but rejects "12a4", which CheckReady reports through
        // hasPatternFailed.
        customerPin = new EditStandardInput(mContext, view.findViewById(R.id.tx_customer_pin),"^[0-9]+$");

        LinearLayout btnQrCode = view.findViewById(R.id.btn_qr_code);
        btnQrCode.setOnClickListener(this);

        LinearLayout btnContactList = view.findViewById(R.id.btn_contact_list);
        btnContactList.setOnClickListener(this);

        mAddressSelect = view.findViewById(R.id.spinner_address_type);

        // The adapter wraps the same mAddressList that InitList refills.
        mAdapter = new AddressTypeAdapter(mContext, mAddressList);
        mAddressSelect.setAdapter(mAdapter);

        // *** IMPORTANT ***
        // Initialises the MapView before getMapAsync() can be called.
        MapsInitializer.initialize(requireActivity());
        // Checks the availability of Google Play services.
        int permissionCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireActivity());

        // Only SUCCESS creates the MapView. Every other code leaves mapView null, so onMapReady
        // never runs, geocoder stays null and the find button does nothing.
        switch (permissionCheck) {
            case ConnectionResult.SUCCESS:
                mapView = view.findViewById(R.id.map);
                // MapView.onCreate must come before getMapAsync and before the lifecycle calls
                // forwarded below.
                mapView.onCreate(savedInstanceState);
                if (mapView != null) {
                    mapView.getMapAsync(this);
                }
                break;
            case ConnectionResult.SERVICE_MISSING:
                Toast.makeText(mContext, "SERVICE MISSING",
                        Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(mContext, "UPDATE REQUIRED",
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                // Shows the raw availability code as a number for any other result.
                Toast.makeText(mContext, String.valueOf(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)),
                        Toast.LENGTH_SHORT).show();
        }

        return view;
    }

    @MainThread
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded only when the map was created.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once getMapAsync delivers the map; every listener and the marker are set up here.
        map = googleMap;
        // The my-location layer starts enabled only when both fine and coarse are granted;
        // showUserMapLocation enables it later otherwise.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);
        // While registered, each camera stop moves the marker to the visible centre, so panning
        // positions the marker.
        map.setOnCameraIdleListener(this);
        // Starts at the default centre with zoom 18 - 4 = 14.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, ZoomedIn - 4));
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // One granted permission is enough to show the location; with neither, permission
                // is asked. Returning false lets the map also perform its default move to the
                // user's location.
                if (checkPermissionsOk()) {
                    showUserMapLocation();
                } else {
                    requestLocationPermission();
                }
                return false;
            }
        });

        // Created here, so postcode lookups are only possible after the map has loaded.
        geocoder = new Geocoder(mContext, Locale.getDefault());
        // The marker starts at center and is the one moved by drags, lookups, camera idle and
        // showUserMapLocation.
        marker = map.addMarker(new MarkerOptions()
                .position(this.center)
                .draggable(true));

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @SuppressLint("MissingPermission")
            @Override
            public void onMarkerDragEnd(Marker marker) {
                List<Address> addressList = null;
                if (marker != null) {
                    try {
                        // Asks for at most one address at the marker; on IOException the fields
                        // stay unchanged, but point and the camera are still updated below.
                        addressList = geocoder.getFromLocation(marker.getPosition().latitude, marker.getPosition().longitude, 1);
                        HandleAddressListFromGeocoder(addressList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // point is set here, when a drag ends, and by a postcode lookup; CheckReady
                    // sends it as LatLng.
                    point = marker.getPosition();
                    RepositionOnMarker(marker);
                    // Removing the idle listener stops the coming camera animation from moving the
                    // marker back to the screen centre, and disabling gestures keeps the map fixed
                    // on the chosen spot.
                    map.setOnCameraIdleListener(null);
                    map.getUiSettings().setAllGesturesEnabled(false);
                }
            }
            @Override
            public void onMarkerDrag(Marker marker) {
                // Each drag movement registers the fragment again as idle listener;
                // onMarkerDragEnd removes it once more.
                map.setOnCameraIdleListener(UpdateAddressFragment.this);
            }
        });
    }

    @Override
    public void onResume() {
        // Address types are reloaded from the activity listener on each resume, before
        // super.onResume.
        InitList();
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            try {
                // A NullPointerException from the MapView is logged and ignored so the fragment
                // still finishes destroying.
                mapView.onDestroy();
            } catch (NullPointerException e) {
                Log.e("Map", "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the find button is handled here; back, next, QR and contact clicks go to the
        // activity listener by view id.
        if (view.getId() == R.id.find_address) {
            LookupAddressFromPostcode();
        } else {
            mFragmentActivityListener.onButton(view.getId());
        }
    }


    @SuppressLint("MissingPermission")
    private void showUserMapLocation() {
        // An empty Criteria with enabledOnly false lets getBestProvider pick from all providers,
        // including disabled ones.
        LocationManager locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // Check if the coarse and fine location permissions are granted
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permissions not granted, request them
            requestLocationPermission();
            return;
        }

        // Get the last known location from the location manager
        if (locationManager != null) {
            Location loc = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
            // Without a last known location, center keeps its previous value, at first
            // Constants.MAP_CENTER.
            if (loc != null) {
                center = new LatLng(loc.getLatitude(), loc.getLongitude());
            }
        }

        // Enable the map's location layer
        map.setMyLocationEnabled(true);

        // Set the marker position if available
        if (center != null) {
            // point is not changed here, so showing the user's location alone leaves LatLng empty
            // in CheckReady until a drag or lookup.
            marker.setPosition(center);
            RepositionOnMarker(marker);
        }
    }
    /**
     * True when at least one of coarse or fine is granted.
     */
    private boolean checkPermissionsOk() {
        // With coarse granted and fine denied, the list holds one entry and the result is true.
        List<String> grantedPermissions = new ArrayList<>();
        for (String permission : checkPermissions) {
            if (ContextCompat.checkSelfPermission(requireActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
            }
        }
        return !grantedPermissions.isEmpty();
    }

    private void requestLocationPermission() {
        // Create a list to hold permissions that need to be requested
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        // Check each permission in the permissions array
        for (String permission : checkPermissions) {
            // If the permission is not granted, add it to the list
            if (ContextCompat.checkSelfPermission(requireActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                // Only missing permissions are requested; with coarse granted and fine denied,
                // only fine is asked for.
                permissionsToRequest.add(permission);
            }
        }

        // If there are permissions to request, ask the user for them
        if (!permissionsToRequest.isEmpty()) {
            // Convert the list to an array and request the permissions
            requestPermissions(permissionsToRequest.toArray(new String[0]), MY_PERMISSION_REQUEST_LOCATION);
        } else {
            // All permissions are already granted, show the user's location
            Log.w(TAG, "already said yes");
            // Reached only when both permissions are already granted.
            showUserMapLocation();
        }
    }


    /**
     * Reads the current permission state rather than grantResults, and shows one Snackbar per
     * denied permission. The location is shown only when a permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check the request code to identify the callback
        switch (requestCode) {
            // If the user grants coarse but denies fine, one Snackbar names fine and the location
            // is still shown because one permission is enough.
            case MY_PERMISSION_REQUEST_LOCATION:
                // Iterate through the permissions that were requested
                for (String permission : checkPermissions) {
                    // Check if the permission is denied
                    if (ContextCompat.checkSelfPermission(requireActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                        // If the permission was denied, show a message
                        Snackbar.make(mainLayout, String.format("%1$s permission request was denied.", permission), Snackbar.LENGTH_SHORT).show();
                    }
                }
                // Show the user's location on the map; a refusal is not asked again
                if (checkPermissionsOk()) showUserMapLocation();
                break;
            default:
                // Other request codes are ignored
                break;
        }
    }


    private void InitList() {
        // Cleared and refilled in place so mAdapter, which holds this list, sees the change after
        // notifyDataSetChanged.
        mAddressList.clear();
        mAddressList.addAll(mFragmentActivityListener.getAddressTypes());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean CheckReady() {

        mConfirmation.clearInputs();

        if (!txNumber.IsValid()) {
            Toast.makeText(mContext, R.string.error_required_msidsn, Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return false;
        } else if (!MobileNumberValidator.IsLocalMobile(txNumber.GetParameterVersion(), mFragmentActivityListener.getValidNumberSettings())) {
            Toast.makeText(mContext, R.string.error_mobile_local_only, Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return false;
        }

        // customerName is set only from a picked contact or a QR code, so it is optional; it is
        // shown only while the number is still the one that came with it.
        if (customerName != null && txNumber.GetParameterVersion().equals(customerNumber)){
            // The name is shown only while the number still equals the one saved with it; editing
            // the number drops it.
            mConfirmation.addConfirmListItem("CustomerName",new ConfirmList(getString(R.string.label_name_customer),customerName,"",true));
        }

        // The display text is shown and the parameter version is sent.
        mConfirmation.addConfirmListItem("TxRecipient",new ConfirmList(getString(R.string.label_mobile_number),txNumber.getText(),txNumber.GetParameterVersion()));

        // A null or empty selection, for example while the list is still empty, fails the check
        // below.
        String addressType = (String)mAddressSelect.getSelectedItem();

        if(TextUtils.isEmpty(addressType)) {
            Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            mAddressSelect.requestFocus();
            return false;
        } else {
            // The translated type is displayed, while the raw spinner value is sent.
            mConfirmation.addConfirmListItem("TxAddressType", new ConfirmList(getString(R.string.label_address_type),
                    mFragmentActivityListener.getTranslation("Type.Address",addressType),addressType));
        }

        if (!address1.IsValid()) {
            // A pattern failure shows the expected regex; otherwise the field is treated as
            // missing.
            if (address1.hasPatternFailed()) {
                Toast.makeText(mContext, getString(R.string.error_invalid_format, address1.getRegEx()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            }
            address1.requestFocus();
            return false;
        }

        if (houseNumber != null){
            // Present only after a geocoder result whose feature name was taken as the house
            // number.
            mConfirmation.addConfirmListItem("HouseNumber",new ConfirmList(getString(R.string.label_house_number),houseNumber,"",true));
        }

        mConfirmation.addConfirmListItem("TxAddress1",new ConfirmList(getString(R.string.label_address_1),address1.getText(),address1.GetParameterVersion()));
        // Added even when empty, because address2 is optional.
        mConfirmation.addConfirmListItem("TxAddress2",new ConfirmList(getString(R.string.label_address_2),address2.getText(),address2.GetParameterVersion()));

        if (!region.IsValid()) {
            if (region.hasPatternFailed()) {
                Toast.makeText(mContext, getString(R.string.error_invalid_format, region.getRegEx()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            }
            region.requestFocus();
            return false;
        }

        // Region is sent as TxAddress3 and postcode as TxAddress4.
        mConfirmation.addConfirmListItem("TxAddress3",new ConfirmList(getString(R.string.label_address_3),region.getText(),region.GetParameterVersion()));

        if (!postcode.IsValid()) {
            if (postcode.hasPatternFailed()) {
                Toast.makeText(mContext, getString(R.string.error_invalid_format, postcode.getRegEx()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            }

            postcode.requestFocus();
            return false;
        }

        mConfirmation.addConfirmListItem("TxAddress4",new ConfirmList(getString(R.string.label_postcode),postcode.getText(),postcode.GetParameterVersion()));

        if (country != null){
            // The country code comes only from a geocoder result, never from user input.
            mConfirmation.addConfirmListItem("TxCountryCode",new ConfirmList(getString(R.string.label_country),country,"",true));
        }

        // Sent as "lat|lon", for example "51.5|-0.12". It is an empty string when no marker drag
        // or postcode lookup has set point.
        if (point != null){
            // String.format with %s keeps the full double text of each coordinate.
            mConfirmation.addConfirmListItem("LatLng",new ConfirmList(String.format("%s|%s", point.latitude, point.longitude)));
        } else {
            mConfirmation.addConfirmListItem("LatLng",new ConfirmList(""));
        }

        if (!customerPin.IsValid()) {
            if (customerPin.hasPatternFailed()) {
                Toast.makeText(mContext, getString(R.string.error_invalid_format, customerPin.getRegEx()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, R.string.error_required_customer_pin, Toast.LENGTH_LONG).show();
            }

            customerPin.requestFocus();
            return false;
        }

        // The PIN field is emptied once read, so a later CheckReady call fails on the PIN until it
        // is typed again.
        mConfirmation.addConfirmListItem("CustomerPIN",new ConfirmList(customerPin.getText()));
        customerPin.setText("");


        return true;
    }

    @SuppressLint("VisibleForTests")
    @Override
    public void ReceiveContactData(Contact contactData) {
        // A null contact leaves number and name unchanged.
        if(contactData != null) {
            txNumber.setNumber(contactData.getPhone());
            address1.requestFocus();
            customerName = contactData.getName();
            // Stored after setNumber so it has the same parameter format that CheckReady compares
            // against.
            customerNumber = txNumber.GetParameterVersion();
        }
    }

    @Override
    public void CancelContactData() {

    }

    @SuppressLint("VisibleForTests")
    @Override
    public void ReceiveQRData(String codeData) {
        QRtransaction qRtransaction = QRFormatter.readQRData(codeData);
        if(qRtransaction != null) {
            // A QR code for a transaction is rejected; only one with a non-empty PrimaryCLI sets
            // number and name.
            if(qRtransaction.isTransaction()){
                Toast.makeText(mContext, R.string.error_qr_type_not_allowed,Toast.LENGTH_SHORT).show();
            } else if(qRtransaction.PrimaryCLI.length() > 0) {
                txNumber.setNumber(qRtransaction.PrimaryCLI);
                customerName = qRtransaction.GetFullName();
                customerNumber = txNumber.GetParameterVersion();
            } else {
                Toast.makeText(mContext, R.string.error_qr_msisdn_missing,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void CancelQRData() {

    }

    /**
     * Fills address1, address2, region, postcode and country from geocoder results and returns the
     * last address handled, or null for an empty list. Both callers ask for one result, so the
     * loop body runs at most once.
     */
    private Address HandleAddressListFromGeocoder(List<Address> addresses){

        String addressLine = "";
        String addressLine2= "";
        Address address = null;

        if (!addresses.isEmpty()) {
            for (Address result : addresses) {
                address = result;

                if (address.getMaxAddressLineIndex() > -1) {
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        String line = address.getAddressLine(i);
                        if (line.contains(",")) {
                            addressLine2 = line;
                        }
                    }
                }


                if (address.getFeatureName() != null) {
                    // A feature name matching [0-9A-Za-z ]+ is taken as the house number and starts
                    // line 1. Either way it is removed from the line-2 text.
                    if (address.getFeatureName().matches("[0-9A-Za-z ]+")) {
                        houseNumber = address.getFeatureName();
                        addressLine += address.getFeatureName();
                    }
                    addressLine2 = addressLine2.replace(address.getFeatureName(), "");
                }

                if (address.getThoroughfare() != null) {

                    if (!addressLine.contentEquals(address.getThoroughfare())) {
                        addressLine += (addressLine.length() > 0 ? " " : "") + address.getThoroughfare();
                    }
                    addressLine2 = addressLine2.replace(address.getThoroughfare(), "");
                }

                address1.setText(addressLine);

                if (address.getSubAdminArea() != null) {
                    region.setText(address.getSubAdminArea());
                }

                if(address.getPostalCode() != null){
                    // A postcode already typed is kept, but the geocoded one is still removed from
                    // the line-2 text.
                    if(postcode.getText().length() < 1) {
                        postcode.setText(address.getPostalCode());
                    }
                    addressLine2 = addressLine2.replace(address.getPostalCode(), "");
                }

                if (address.getCountryCode() != null) {
                    country = address.getCountryCode();
                    addressLine2 = addressLine2.replace(address.getCountryCode(), "");
                }

                // After removals a line such as " , Town, , " splits into parts; blanks are
                // dropped and the rest are joined as "Town, ".
                String[] addressItems = addressLine2.split(",");
                StringBuilder addressBuilder = new StringBuilder();
                for(String v : addressItems){
                    if(!v.trim().isEmpty()) {
                        String element = v.trim();
                        addressBuilder.append(element);
                        addressBuilder.append(", ");
                    }
                }

                if(addressBuilder.length() > 0){
                    String item2 = addressBuilder.toString().trim();
                    // trim removes the final space and the regex removes the last comma, so "Town,
                    // " becomes "Town".
                    address2.setText(item2.replaceAll(",$", ""));
                } else {
                    if(address.getLocality() != null) {
                        address2.setText(address.getLocality());
                    }
                }
            }
        }
        return address;
    }

    @SuppressLint("VisibleForTests")
    private void LookupAddressFromPostcode() {

        // The lookup runs only with a postcode entered and once the map (and with it the
        // geocoder) has loaded. Line 1 is prefixed when present, as "line1, postcode".
        if (postcode.getText().length() > 0 && geocoder != null) {
            String strLocationname = postcode.getText();
            if (address1.getText().length() > 0) {
                strLocationname = address1.getText() + ", " + strLocationname;
            }
            try {
                // Asks for at most one match for the combined "line1, postcode" text; IOException
                // is only printed.
                List<Address> addresses = geocoder.getFromLocationName(strLocationname, 1);
                Address address = HandleAddressListFromGeocoder(addresses);
                if(address != null) {
                    // The marker moves only when the result has both coordinates; then point is
                    // set and the map is locked, as after a drag.
                    if(address.hasLongitude() && address.hasLatitude()) {
                        LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
                        point = position;
                        marker.setPosition(position);
                        RepositionOnMarker(marker);
                        map.setOnCameraIdleListener(null);
                        map.getUiSettings().setAllGesturesEnabled(false);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void RepositionOnMarker(Marker marker) {
        // Below zoom 18 the camera zooms in to 18 on the marker; at 18 or closer it only pans,
        // keeping the user's zoom.
        if (map.getCameraPosition().zoom < ZoomedIn)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), ZoomedIn));
        else
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    @Override
    public void onCameraIdle() {
        // Guarded because the listener can fire only after onMapReady has set map.
        if (map != null) {
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            LatLng visibleCenter = bounds.getCenter();
            // Puts the marker at the centre of the visible region, so the marker follows panning
            // until a drag end or lookup removes this listener.
            marker.setPosition(visibleCenter);
        }
    }

}
