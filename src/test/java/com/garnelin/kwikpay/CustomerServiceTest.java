package com.garnelin.kwikpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.accounts.shared.InternationalFragment;
import com.garnelin.kwikpay.accounts.shared.RegisterUpdateFragment;
import com.garnelin.kwikpay.accounts.shared.UpdateAddressFragment;
import com.garnelin.kwikpay.accounts.shared.UpdateKYCFragment;
import com.garnelin.kwikpay.cropper.CropperView;
import com.garnelin.kwikpay.cropper.core.CropInfo;
import com.garnelin.kwikpay.data.configuration.GenderDB;
import com.garnelin.kwikpay.data.configuration.KYCDefinitionsDB;
import com.garnelin.kwikpay.fragments.special.CompleteTransactionFragment;
import com.garnelin.kwikpay.fragments.special.FailedTransactionFragment;
import com.garnelin.kwikpay.fragments.subviews.ConfirmationFragment;
import com.garnelin.kwikpay.helpers.FileOperationsHelper;
import com.garnelin.kwikpay.models.KYCType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The agent's customer-service jobs (J21-J23) against the stub server: register or update a
 * customer, update KYC, update an address, each with its document cropped or its point found,
 * and the phone's contacts picked into the forms.
 */
public class CustomerServiceTest extends AppTestBase {
    /**
     * The logged-in main screen that every helper below searches for tiles, fragments and results;
     * it is reassigned before each test.
     */
    private MainActivity main;

    @Before
    public void logInAsAgent() {
        // Runs before every test, so each one starts from the agent's logged-in main screen with
        // its PIN.
        main = logIn("BEN01", "ben-pass", "2345");
    }

    @Test
    public void registersACustomerWithTheCroppedPartOfTheIdDocument() throws Exception {
        View form = open(R.id.modify_customer, RegisterUpdateFragment.class);
        type(form, R.id.tx_reference, "0555 9999");
        type(form, R.id.tx_firstname, "Dan1");
        type(form, R.id.tx_lastname, "Eze");
        // pickDate takes a zero-based month, as Calendar does: 4 here is May, which the server
        // keeps as 1990-05-17T00:00:00.
        pickDate(form, R.id.tx_date_of_birth, 1990, 4, 17);
        choose(form, R.id.spinner_gender_type, "2");
        choose(form, R.id.spinner_kyc, "PASSPORT");
        type(form, R.id.tx_kyc_value, "P1234567");
        type(form, R.id.tx_issuer, "Home Office");
        type(form, R.id.tx_issuing_country, "KP");
        pickDate(form, R.id.tx_issue_date, 2020, 0, 2);
        pickDate(form, R.id.tx_expiry_date, 2030, 0, 2);

        // the user picks a scan, red on the left half and blue on the right, and keeps the left half
        form.findViewById(R.id.btn_pick_file).performClick();
        // The picker intent is taken from the activities the main screen started, so the chosen
        // file can be delivered as that request's result.
        Intent picker = shadowOf(main).getNextStartedActivity();
        // A 400x200 scan whose left half, x 0 to 199, is red; keeping that half gives the 200x200
        // document checked below.
        Uri scan = Uri.fromFile(picture("scan.png", 400, 200));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(scan));
        cropLeftHalf();

        // a digit in the first name keeps the form
        form.findViewById(R.id.tx_next).performClick();
        // "Dan1" fails the first-name pattern because of its digit, so a toast shows the pattern
        // and the form stays open.
        assertEquals(main.getString(R.string.error_invalid_format, "^[A-Za-z' -]+$"), ShadowToast.getTextOfLatestToast());
        type(form, R.id.tx_firstname, "Dan");
        form.findViewById(R.id.tx_next).performClick();

        // The confirmation must list the upload as its last row before the agent's PIN is sent.
        assertEquals("Registered Dan Eze, unique ID KP5.", confirm("2345", true));
        // The typed local "0555 9999" is expected to be stored under 6785559999, with the space
        // dropped and the leading 0 replaced by 678.
        JsonObject dan = server.customerWithMobile("6785559999");
        assertEquals("Dan Eze 2 1990-05-17T00:00:00", dan.get("FirstName").getAsString() + " " + dan.get("LastName").getAsString()
                + " " + dan.get("GenderISO").getAsString() + " " + dan.get("DateOfBirth").getAsString());
        // The lambda below yields null until the passport's Documents list is filled, because the
        // upload can land after the customer record itself.
        JsonObject passport = dan.getAsJsonArray("_KYC").get(0).getAsJsonObject();
        // Dates are kept as ddMMyyyy: pickDate(2020, 0, 2) becomes "02012020", and Type 2 is the
        // PASSPORT item chosen above.
        assertEquals("{\"Type\":2,\"Value\":\"P1234567\",\"Issuer\":\"Home Office\",\"Country\":\"KP\",\"IssueDate\":\"02012020\","
                + "\"Expiry\":\"02012030\",\"Documents\":[1]}", waitFor(() -> passport.get("Documents").getAsJsonArray().size() > 0
                ? passport.toString() : null));
        BufferedImage kept = ImageIO.read(new ByteArrayInputStream(server.document(1)));
        assertEquals("200x200", kept.getWidth() + "x" + kept.getHeight());
        // Pixels 3 and 196 sit near both edges of the kept 200 px width. A crop that reached into
        // the blue half would turn the right-hand one blue.
        assertRed(kept.getRGB(3, 100));
        assertRed(kept.getRGB(196, 100));

        // the server gave Dan a PIN and a password: he can log in, and with his PIN he is updated
        String pin = dan.get("_Pin").getAsString();
        // The PIN and password the server issued on registration must authenticate the new unique
        // ID, and the stub must answer 200.
        assertEquals(200, post("authenticateuser", "UniqueID=KP5&Password=" + dan.get("_Password").getAsString() + "&PIN=" + pin).getResponseCode());
        front(main).requireView().findViewById(R.id.btn_back_main).performClick();
        // Update mode is only accepted with the customer's own PIN, here the one the server
        // issued.
        updateForm("0555 9999", "Daniel", "Eze", pin).findViewById(R.id.tx_next).performClick();
        assertEquals("Updated Daniel Eze, unique ID KP5.", confirm("2345", false));
    }

    @Test
    public void updatesACustomerOnlyWithTheirPin() {
        // 9999 is not this customer's PIN, so the server refuses the update.
        updateForm("0555 0303", "Cara", "Moss", "9999").findViewById(R.id.tx_next).performClick();

        // the server refuses a wrong customer PIN; retrying goes back to the form, PIN cleared
        assertEquals("Wrong customer PIN", confirm("2345", false));
        shown(FailedTransactionFragment.class).getView().findViewById(R.id.btn_retry_tx).performClick();
        // Retry goes back to the same form, which is only looked up once it is visible again.
        View again = waitFor(() -> shown(RegisterUpdateFragment.class)).getView();
        assertEquals("", text(again, R.id.tx_customer_pin));
        type(again, R.id.tx_customer_pin, "3456");
        again.findViewById(R.id.tx_next).performClick();

        assertEquals("Updated Cara Moss, unique ID CARA01.", confirm("2345", false));
        JsonObject cara = server.customerWithMobile("6785550303");
        assertEquals("Moss", cara.get("LastName").getAsString());
        // After the update the KYC list holds only the driving licence the form sent. Its issuer,
        // country and issue date are blank, it has no documents, and pickDate(2029, 11, 31) is
        // stored as 31122029.
        assertEquals("[{\"Type\":3,\"Value\":\"DL77\",\"Issuer\":\"\",\"Country\":\"\",\"IssueDate\":\"\",\"Expiry\":\"31122029\",\"Documents\":[]}]",
                cara.get("_KYC").toString());
    }

    @Test
    public void updatesKycWithAPhotoCroppedToTheAskedSize() throws Exception {
        View form = open(R.id.update_kyc, UpdateKYCFragment.class);
        type(form, R.id.tx_reference, "6785550303");
        choose(form, R.id.spinner_kyc, "PASSPORT");
        type(form, R.id.tx_kyc_value, "K7654321");
        type(form, R.id.tx_issuer, "Registry");
        type(form, R.id.tx_issuing_country, "ke");
        pickDate(form, R.id.tx_issue_date, 2021, 5, 1);
        pickDate(form, R.id.tx_expiry_date, 2031, 5, 1);
        type(form, R.id.tx_customer_pin, "3456");

        // the camera writes a 3000x1000 photo; its left half is more than the 1200 px the form asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.btn_take_photo).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        // The camera is handed an output location, so the photo arrives in a file rather than in
        // the result intent.
        assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The 3000x1000 photo is written into the file the app handed out, found through
        // FileOperationsHelper.getLastStoredFile().
        ImageIO.write(halves(3000, 1000), "jpg", FileOperationsHelper.getLastStoredFile());
        // An empty result intent is enough because the picture is already in the output file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        cropLeftHalf();

        // the issuing country in lower case keeps the form
        form.findViewById(R.id.tx_next).performClick();
        // "ke" fails ^[A-Z]{2}$ only because it is lower case; "KE" passes.
        assertEquals(main.getString(R.string.error_invalid_format, "^[A-Z]{2}$"), ShadowToast.getTextOfLatestToast());
        type(form, R.id.tx_issuing_country, "KE");
        form.findViewById(R.id.tx_next).performClick();

        // Type 2 in the stored KYC is the chosen PASSPORT, and pickDate(2021, 5, 1) becomes
        // "01062021".
        assertEquals("KYC of Cara Diaz updated.", confirm("2345", true));
        JsonObject passport = server.customerWithMobile("6785550303").getAsJsonArray("_KYC").get(0).getAsJsonObject();
        assertEquals("{\"Type\":2,\"Value\":\"K7654321\",\"Issuer\":\"Registry\",\"Country\":\"KE\",\"IssueDate\":\"01062021\","
                + "\"Expiry\":\"01062031\",\"Documents\":[1]}", waitFor(() -> passport.get("Documents").getAsJsonArray().size() > 0
                ? passport.toString() : null));
        // the chosen 1500x1000 (to the pixel the finger lands on) at the asked 1200 px
        BufferedImage kept = ImageIO.read(new ByteArrayInputStream(server.document(1)));
        // Worked numbers: the left half of 3000x1000 is 1500x1000, and scaling it to the asked
        // 1200 px width gives 1000 * 1200 / 1500 = 800 px high.
        assertEquals(1200, kept.getWidth());
        // The height may be off by one pixel because of rounding in the scaling.
        assertEquals(800, kept.getHeight(), 1);
    }

    @Test
    public void kycRefusesAZipKeepsAWordFileAndSendsAPictureItsAppStreams() throws Exception {
        // With invalid image data refused, Robolectric's bitmap decoding fails on bytes that are
        // not a picture, so the app sees whether a file really is an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        View form = open(R.id.update_kyc, UpdateKYCFragment.class);
        type(form, R.id.tx_reference, "6785550303");
        choose(form, R.id.spinner_kyc, "DRIVING_LICENCE");
        type(form, R.id.tx_kyc_value, "DL88");
        pickDate(form, R.id.tx_expiry_date, 2031, 5, 1);
        type(form, R.id.tx_customer_pin, "3456");

        // a zip archive is refused; a Word file (a zip too) whose name has a space is taken
        pick(form, zipped("papers.zip"));
        assertEquals(main.getString(R.string.error_upload_type_invalid, ".zip"), ShadowToast.getTextOfLatestToast());
        // This file holds the same zip bytes as the refused one and differs only in its name, yet
        // it is accepted and the selected-upload segment shows.
        pick(form, zipped("my cv.docx"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.segment_upload_selected).getVisibility());

        // the photos app streams its picture without telling its size ahead; it is sent as it is
        byte[] png = Files.readAllBytes(picture("scan.png", 400, 200).toPath());
        Uri streamed = Uri.parse("content://com.example.photos/scan.png");
        // Wrapping the bytes in a channel hides the ByteArrayInputStream behind a stream whose
        // available() reports nothing ahead, so the app has to read to the end to learn the
        // length.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(streamed,
                () -> Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(png))));
        pick(form, streamed);
        // Done is tapped without dragging, so the crop covers the whole picture.
        ImageCropActivity cropper = follow(main, ImageCropActivity.class);
        cropper.findViewById(R.id.btn_crop_done).performClick();
        giveBack(cropper);
        form.findViewById(R.id.tx_next).performClick();
        assertEquals("KYC of Cara Diaz updated.", confirm("2345", true));
        // The server must get exactly the streamed PNG bytes, unscaled and unre-encoded.
        assertArrayEquals(png, waitFor(() -> server.document(1)));
    }

    @Test
    @Config(shadows = Gazetteer.class)
    public void updatesAnAddressChosenOnTheMapOrFoundFromItsPostcode() {
        View form = open(R.id.update_address, UpdateAddressFragment.class);
        type(form, R.id.tx_reference, "6785550303");
        choose(form, R.id.spinner_address_type, "HOME");
        type(form, R.id.tx_customer_pin, "3456");

        // the marker dragged onto the harbour fills the fields from what is there
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) form.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Settling runs the pending map callback, so map[0] is set before it is used.
        settle();
        map[0].dragMarker(map[0].getMarkers().get(0), Gazetteer.HARBOUR);
        assertEquals("1 Harbour Road|Port Vila|Shefa|KP1 1AA", text(form, R.id.tx_address1) + "|" + text(form, R.id.tx_address2)
                + "|" + text(form, R.id.tx_region) + "|" + text(form, R.id.tx_postcode));

        // line 1 left empty keeps the form
        type(form, R.id.tx_address1, "");
        form.findViewById(R.id.tx_next).performClick();
        assertEquals(main.getString(R.string.error_required_field), ShadowToast.getTextOfLatestToast());

        // the shop's postcode finds its address and point instead
        type(form, R.id.tx_postcode, "KP2 9ZZ");
        form.findViewById(R.id.find_address).performClick();
        settle();
        // The search moves the single marker to the found point as well as filling the fields.
        assertEquals(Gazetteer.SHOP.toString(), map[0].getMarkers().get(0).getPosition().toString());
        form.findViewById(R.id.tx_next).performClick();

        assertEquals("HOME address of Cara Diaz updated.", confirm("2345", false));
        assertEquals("[{\"Type\":\"HOME\",\"Address1\":\"12 High Street\",\"Address2\":\"Luganville\",\"Region\":\"Sanma\","
                + "\"Postcode\":\"KP2 9ZZ\",\"Lat\":-15.5125,\"Lng\":167.1766}]", server.customerWithMobile("6785550303").get("_Addresses").toString());
    }

    @Test
    public void picksAContactFromThePhoneIntoTheForms() {
        // Registers DeviceContacts under the contacts authority, so the inserts below and the
        // app's contact queries reach its in-memory table.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        addContact("Fay Oduya", "+44 7700 900123");
        addContact("Dan Eze", "0555 9999");
        addContact("Cara Diaz", "+678 555 0303");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // the register form lists the local numbers, filtered as the user types
        View form = open(R.id.modify_customer, RegisterUpdateFragment.class);
        form.findViewById(R.id.btn_contact_list).performClick();
        ContactsActivity contacts = follow(main, ContactsActivity.class);
        ListView list = contacts.findViewById(R.id.contact_list);
        // Only the two local numbers are listed, digits only: "+678 555 0303" shows as 6785550303
        // and "0555 9999" as 05559999. The number abroad is left out.
        assertEquals("Cara Diaz 6785550303, Dan Eze 05559999", rows(list));
        type(contacts, R.id.edit_search, "da");
        // The filter may apply after a delay, so the test waits until only the matching row
        // remains.
        waitFor(() -> rows(list).equals("Dan Eze 05559999"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        giveBack(contacts);
        // The picked 05559999 is expected to fill the reference as 5559999, together with the
        // contact's first and last name.
        assertEquals("5559999 Dan Eze", text(form, R.id.tx_reference) + " " + text(form, R.id.tx_firstname) + " " + text(form, R.id.tx_lastname));

        // the international form lists the numbers abroad
        form.findViewById(R.id.btn_back).performClick();
        View abroad = open(R.id.international, InternationalFragment.class);
        abroad.findViewById(R.id.btn_contact_list_intl).performClick();
        ContactsActivity foreign = follow(main, ContactsActivity.class);
        ListView foreignList = foreign.findViewById(R.id.contact_list);
        // The international list shows only the number abroad, which the local lists above leave
        // out.
        assertEquals("Fay Oduya 447700900123", rows(foreignList));
        foreignList.performItemClick(foreignList.getAdapter().getView(0, null, foreignList), 0, 0);
        giveBack(foreign);
        assertEquals("447700900123", text(abroad, R.id.cli_reference));

        // a number typed over a picked one is someone else's: the confirmation names nobody
        type(abroad, R.id.cli_reference, "447700900999");
        type(abroad, R.id.tx_amount, "100");
        // An amount typed as "100" is shown on the confirmation as "$ 1.00".
        assertEquals("1000207 +447700900999 $ 1.00", nextShows(abroad));
        main.onBackPressed();
        abroad.findViewById(R.id.btn_back).performClick();
        View kyc = open(R.id.update_kyc, UpdateKYCFragment.class);
        // Row 0 is picked first and then overwritten by the typed reference, so the confirmation
        // must again name nobody.
        pickContact(kyc, 0);
        type(kyc, R.id.tx_reference, "0555 9999");
        choose(kyc, R.id.spinner_kyc, "DRIVING_LICENCE");
        type(kyc, R.id.tx_kyc_value, "DL77");
        pickDate(kyc, R.id.tx_expiry_date, 2029, 11, 31);
        type(kyc, R.id.tx_customer_pin, "3456");
        // The typed "0555 9999" is shown as +6785559999, followed by the licence and its expiry as
        // dd/MM/yyyy.
        assertEquals("+6785559999 Driving licence DL77 31/12/2029", nextShows(kyc));
        main.onBackPressed();
        kyc.findViewById(R.id.btn_back).performClick();
        View address = open(R.id.update_address, UpdateAddressFragment.class);
        pickContact(address, 0);
        type(address, R.id.tx_reference, "0555 9999");
        choose(address, R.id.spinner_address_type, "HOME");
        type(address, R.id.tx_address1, "1 Harbour Road");
        type(address, R.id.tx_region, "Shefa");
        type(address, R.id.tx_postcode, "KP1 1AA");
        type(address, R.id.tx_customer_pin, "3456");
        assertEquals("+6785559999 Home 1 Harbour Road  Shefa KP1 1AA", nextShows(address));
    }

    @Test
    public void formsTappedBeforeTheirListsOrMapHaveComeStay() throws Exception {
        // no gender list has come yet
        new GenderDB(main, null).SyncFromJSON(new JSONArray());
        View form = open(R.id.modify_customer, RegisterUpdateFragment.class);
        type(form, R.id.tx_reference, "0555 9999");
        type(form, R.id.tx_firstname, "Dan");
        type(form, R.id.tx_lastname, "Eze");
        pickDate(form, R.id.tx_date_of_birth, 1990, 4, 17);
        form.findViewById(R.id.tx_next).performClick();
        assertEquals(main.getString(R.string.error_required_field), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.btn_back).performClick();

        // no KYC types kept, so the form asks for them as it opens and Next comes first
        new KYCDefinitionsDB(main, null).SyncFromJSON(new JSONArray());
        View kyc = opening(R.id.update_kyc, UpdateKYCFragment.class);
        type(kyc, R.id.tx_reference, "0555 0303");
        kyc.findViewById(R.id.tx_next).performClick();
        assertEquals(main.getString(R.string.error_required_field), ShadowToast.getTextOfLatestToast());
        // Settling lets the pending fetch finish before the form is left.
        settle();
        kyc.findViewById(R.id.btn_back).performClick();

        // a postcode searched for before the map has come finds nothing yet
        View address = opening(R.id.update_address, UpdateAddressFragment.class);
        type(address, R.id.tx_postcode, "KP2 9ZZ");
        address.findViewById(R.id.find_address).performClick();
        assertEquals("", text(address, R.id.tx_address1));
    }

    // ----------------------------------------------------------------------------------------

    private <F extends Fragment> View open(int tile, Class<F> type) {
        waitFor(() -> main.<View>findViewById(tile)).performClick();
        View form = waitFor(() -> shown(type)).getView();
        settle();
        return form;
    }

    /** The register form in update mode, filled for the customer of this mobile with a driving licence and the PIN given. */
    private View updateForm(String mobile, String firstName, String lastName, String customerPin) {
        View form = open(R.id.modify_customer, RegisterUpdateFragment.class);
        // Switches the form to update mode before filling it, so the fields are typed into the
        // update form.
        form.findViewById(R.id.type_update).performClick();
        type(form, R.id.tx_reference, mobile);
        type(form, R.id.tx_firstname, firstName);
        type(form, R.id.tx_lastname, lastName);
        pickDate(form, R.id.tx_date_of_birth, 1998, 1, 21);
        choose(form, R.id.spinner_gender_type, "2");
        choose(form, R.id.spinner_kyc, "DRIVING_LICENCE");
        type(form, R.id.tx_kyc_value, "DL77");
        pickDate(form, R.id.tx_expiry_date, 2029, 11, 31);
        type(form, R.id.tx_customer_pin, customerPin);
        return form;
    }

    /** Taps the tile and gives the form as soon as it shows, before what it asked for has come. */
    private <F extends Fragment> View opening(int tile, Class<F> type) {
        waitFor(() -> main.<View>findViewById(tile)).performClick();
        // Runs the main looper one task at a time and stops as soon as the fragment is visible,
        // leaving later tasks, such as its fetches or map loading, unrun.
        while (shown(type) == null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        return shown(type).getView();
    }

    /** Picks the contact in this row of the local numbers the form's contact button lists. */
    private void pickContact(View form, int row) {
        form.findViewById(R.id.btn_contact_list).performClick();
        ContactsActivity contacts = follow(main, ContactsActivity.class);
        ListView list = contacts.findViewById(R.id.contact_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        giveBack(contacts);
    }

    /** Taps Next and gives the values the confirmation then shows. */
    private String nextShows(View form) {
        form.findViewById(R.id.tx_next).performClick();
        // Joins the confirmation's shown values with single spaces; the tests compare that one
        // string.
        return String.join(" ", shownRows(waitFor(() -> shown(ConfirmationFragment.class))));
    }

    /**
     * Searches only the main activity's top-level fragments and returns the first visible one of
     * the class, or null when none is visible.
     */
    private <F extends Fragment> F shown(Class<F> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible())
                return type.cast(f);
        return null;
    }

    /** Selects the spinner item whose text (a KYC type's raw name, a gender id …) is the one given. */
    private static void choose(View form, int spinner, String item) {
        Spinner s = form.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            Object value = s.getItemAtPosition(i);
            // KYC types are matched by RawName and every other item by its String.valueOf text.
            // The first match is selected.
            if (item.equals(value instanceof KYCType ? ((KYCType) value).RawName : String.valueOf(value))) {
                s.setSelection(i);
                settle();
                return;
            }
        }
        // Fails the test when no item matches, instead of leaving the previous selection in place.
        throw new AssertionError("No " + item + " in the spinner");
    }

    /** Picks the file in the form's file picker. */
    private void pick(View form, Uri file) {
        form.findViewById(R.id.btn_pick_file).performClick();
        // The file's Uri is delivered as the OK result of the picker the form just started, then
        // the form is let settle.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        settle();
    }

    /** A zip archive of one small text (a Word .docx is one too). */
    private static Uri zipped(String name) throws Exception {
        // The archive is one entry, notes.txt containing "notes", written under the given name in
        // the application's cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write("notes".getBytes());
        }
        return Uri.fromFile(file);
    }

    /** A picture file, red on its left half and blue on its right. */
    private static File picture(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(halves(width, height), "png", file);
        return file;
    }

    /**
     * Pixels with x below width / 2 are red 0xFF0000 and the rest blue 0x0000FF; with an odd width
     * the extra column goes to the blue side.
     */
    private static BufferedImage halves(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, x < width / 2 ? 0xFF0000 : 0x0000FF);
        return image;
    }

    /** In the cropper the app opened: a handle on each corner; drags the top-right one to the middle, then done. */
    private void cropLeftHalf() {
        ImageCropActivity cropper = follow(main, ImageCropActivity.class);
        CropperView view = cropper.findViewById(R.id.cropper_view);
        CropInfo crop = view.getOverlayCropInfo();
        // The cropper view is drawn onto an offscreen canvas of its own size, so the shadow canvas
        // records the ovals it paints.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        Set<String> handles = new HashSet<>();
        // Ovals are collected by their bounds into a set, so a handle drawn more than once counts
        // once; exactly four distinct handles must remain.
        for (int i = 0; i < shadowOf(canvas).getOvalPaintHistoryCount(); i++)
            handles.add(shadowOf(canvas).getDrawnOval(i).oval.toShortString());
        assertEquals(4, handles.size());
        // Dragging the top-right corner from x + width to x + width / 2, at the same y, halves the
        // crop's width and keeps its left half.
        touch(view, MotionEvent.ACTION_DOWN, crop.x + crop.width, crop.y);
        touch(view, MotionEvent.ACTION_MOVE, crop.x + crop.width / 2, crop.y);
        touch(view, MotionEvent.ACTION_UP, crop.x + crop.width / 2, crop.y);
        cropper.findViewById(R.id.btn_crop_done).performClick();
        giveBack(cropper);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, with no modifier keys; the event is recycled once
        // it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Hands the finished activity's result to the main screen, as the system does. */
    private void giveBack(Activity child) {
        // The child must have finished, which means it has set its result.
        assertTrue(child.isFinishing());
        // Robolectric does not pass results between activities, so the child's intent is used as
        // the request and its code and data are delivered to the main screen.
        shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** On the confirmation (listing the upload, if any): the agent's PIN, then the server's message on the Complete or Failed screen. */
    private String confirm(String pin, boolean withUpload) {
        View confirmation = waitFor(() -> shown(ConfirmationFragment.class)).getView();
        if (withUpload) {
            ListView items = confirmation.findViewById(R.id.list);
            // The last row of the confirmation list must name upload file 1.
            View last = items.getAdapter().getView(items.getCount() - 1, null, items);
            assertEquals(main.getString(R.string.txt_upload_file, "1"), text(last, R.id.txt_display_name));
        }
        type(confirmation, R.id.txt_pin, pin);
        confirmation.findViewById(R.id.tx_confirm).performClick();
        // The result is whichever of the Complete or Failed screens becomes visible; both show the
        // server's message in the same field.
        Fragment result = waitFor(() -> shown(CompleteTransactionFragment.class) != null ? shown(CompleteTransactionFragment.class)
                : shown(FailedTransactionFragment.class));
        return text(result.getView(), R.id.txt_confirm_output);
    }

    private static void assertRed(int rgb) {
        // The test is tolerant: red above 200 and blue below 60, so compression and scaling noise
        // pass. A failure shows the pixel in hex.
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xFF) > 200 && (rgb & 0xFF) < 60);
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads "name phone", and rows are separated by ", ", with no separator
            // before the first.
            rows.append(i > 0 ? ", " : "").append(text(row, R.id.txt_name)).append(' ').append(text(row, R.id.txt_phone));
        }
        return rows.toString();
    }

    private static void addContact(String name, String number) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // Inserts go through the content resolver, so they reach whichever provider is registered
        // for the contacts authority.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
    }

    /** The phone's contacts store: one row per number, with the columns of ContactsContract's Phone table. */
    public static class DeviceContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, which is lost when the provider goes.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY, " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " TEXT, "
                    + ContactsContract.CommonDataKinds.Phone.NUMBER + " TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("phone", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the Uri the insert came in on.
            return ContentUris.withAppendedId(uri, db.insert("phone", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The device's geocoder over two known places: a point gives the nearest, a name the places
     * whose postcode it holds (Robolectric's own answers no lookup by name).
     */
    @Implements(Geocoder.class)
    public static class Gazetteer {
        /**
         * The points the map test drags to and searches for; getFromLocation snaps any point to
         * the nearer of the two.
         */
        static final LatLng HARBOUR = new LatLng(-17.7405, 168.3122);
        static final LatLng SHOP = new LatLng(-15.5125, 167.1766);
        /**
         * The two places in list order, harbour first, which is the order both lookups scan.
         */
        private static final List<Address> PLACES = new ArrayList<>();

        static {
            PLACES.add(place(HARBOUR, "1", "Harbour Road", "Port Vila", "Shefa", "KP1 1AA"));
            PLACES.add(place(SHOP, "12", "High Street", "Luganville", "Sanma", "KP2 9ZZ"));
        }

        private static Address place(LatLng at, String number, String street, String town, String region, String postcode) {
            // Fills only the fields the address form reads, together with the point and a country
            // code.
            Address a = new Address(Locale.UK);
            a.setLatitude(at.latitude);
            a.setLongitude(at.longitude);
            a.setFeatureName(number);
            a.setThoroughfare(street);
            a.setLocality(town);
            a.setSubAdminArea(region);
            a.setPostalCode(postcode);
            a.setCountryCode("KP");
            return a;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The nearest place is found by straight-line distance in degrees, starting from the
            // first place. The comparison is strict, so a tie keeps the earlier place, and exactly
            // one address is returned whatever maxResults is.
            Address nearest = PLACES.get(0);
            for (Address a : PLACES)
                if (Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)
                        < Math.hypot(nearest.getLatitude() - latitude, nearest.getLongitude() - longitude))
                    nearest = a;
            List<Address> found = new ArrayList<>();
            found.add(nearest);
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : PLACES)
                if (found.size() < maxResults && locationName.contains(a.getPostalCode()))
                    found.add(a);
            return found;
        }
    }
}
