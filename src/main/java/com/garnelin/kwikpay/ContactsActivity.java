/*
 * Shows the phone's contact numbers in a searchable list and returns one to the caller. onCreate
 * reads which list is wanted, binds the filtering adapter to the list and the search box, then
 * loads contacts at once if READ_CONTACTS is granted, or asks for it; a later grant loads them
 * through onRequestPermissionsResult, while a refusal leaves the list empty. loadContacts fills
 * mContacts and hands it to the adapter. A tap ends the activity with RESULT_OK and the tapped
 * Contact, and both back paths end it with RESULT_CANCELED.
 */
package com.garnelin.kwikpay;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garnelin.kwikpay.adapters.ContactFilter;
import com.garnelin.kwikpay.adapters.ContactListAdapter;
import com.garnelin.kwikpay.data.configuration.ValidNumberSettingsDB;
import com.garnelin.kwikpay.models.Contact;
import com.garnelin.kwikpay.models.ValidNumberSettings;
import com.garnelin.kwikpay.validators.GeneralValidator;
import com.garnelin.kwikpay.validators.MobileNumberValidator;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the phone's contact numbers, filtered as the user types, and returns the picked one under
 * RESULT. BUNDLE_KEY true lists local mobile numbers, false the numbers abroad.
 */
public class ContactsActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = "ContactsActivity";
    public static final String BUNDLE_KEY = "bundle_key_contact";
    public static final String RESULT = "result_contact";

    /**
     * Matched in onRequestPermissionsResult; results for any other request code are passed to
     * super and otherwise ignored here.
     */
    private static final int MY_PERMISSION_REQUEST_CONTACTS = 0;

    private ViewGroup mainLayout;

    private ContactListAdapter mAdapter;
    /**
     * Shared by loadContacts, which empties and refills it, and the adapter, which is given it on
     * creation and after every load.
     */
    private final ArrayList<Contact> mContacts = new ArrayList<>();
    private boolean localNumbers = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        mainLayout = findViewById(R.id.main_layout);

        findViewById(R.id.btn_back).setOnClickListener(this);

        // Without extras, or with extras lacking BUNDLE_KEY, localNumbers stays true and local
        // mobile numbers are listed.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            localNumbers = bundle.getBoolean(BUNDLE_KEY, true);
        }

        // The filter keeps the unfiltered list, so it needs one before the first keystroke.
        mAdapter = new ContactListAdapter(this, R.layout.contact_list_item);
        mAdapter.addFilter(new ContactFilter());
        mAdapter.update(mContacts);

        ListView listView = findViewById(R.id.contact_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        final EditText editSearch = findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // ContactFilter lower-cases only the names, so the text is lower-cased here.
                mAdapter.getFilter().filter(s.toString().toLowerCase(Locale.getDefault()));
            }
        });

        // Without the permission the list stays empty until the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            requestContactsPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSION_REQUEST_CONTACTS) {
            // An empty result array, as well as a refusal, takes the denial branch and shows the
            // snackbar.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                Snackbar.make(mainLayout, R.string.contacts_permission_denied, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private void requestContactsPermission() {

        // When a rationale is due, permission is requested only after the user taps OK.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

            Snackbar.make(mainLayout, R.string.contacts_permission_prompt,
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(ContactsActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSION_REQUEST_CONTACTS);
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSION_REQUEST_CONTACTS);
        }
    }

    /**
     * Numbers are kept as digits only; the local check of the synced number settings decides
     * which of the two lists a number belongs to.
     */
    private void loadContacts() {
        ValidNumberSettings vns = new ValidNumberSettingsDB(this, null).getDefault();

        // Cleared first so each load starts from an empty list rather than adding to an earlier
        // one.
        mContacts.clear();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 is _ID, 1 DISPLAY_NAME, 2 NUMBER.
                // The query runs over phone rows, so a contact with several numbers can appear
                // once per number.
                String phone = cursor.getString(2);
                if (phone == null) {
                    continue;
                }
                // A number made only of symbols comes out empty and is skipped on the next line.
                phone = GeneralValidator.RemoveNonNumber(phone);
                // A number is kept only when the local check equals the wanted list: with
                // localNumbers false, a local mobile gives true, which differs from false, so it
                // is skipped.
                if (phone.isEmpty() || MobileNumberValidator.IsLocalMobile(phone, vns) != localNumbers) {
                    continue;
                }
                mContacts.add(new Contact((int) cursor.getLong(0), cursor.getString(1), phone));
            }
            // A null cursor skips the loop, so the adapter below is given an empty list.
            cursor.close();
        }
        mAdapter.update(mContacts);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // position refers to the adapter's current, filtered items, so the contact returned is the
        // one shown on the tapped row.
        data.putExtra(RESULT, (Contact) mAdapter.getItem(position));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // No data is attached, so the caller only gets the cancelled code.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_back) {
            // The on-screen back button takes the same path as the system back press.
            onBackPressed();
        }
    }
}
