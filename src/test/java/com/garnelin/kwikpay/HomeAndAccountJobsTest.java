/*
 * Checks the Home and Settings tabs after a log-in. This covers the account spinner and pager
 * moving together, transaction history filters and the detail page, and per-tab back stacks
 * surviving recreation. It also covers the profile avatar from camera or gallery through the
 * cropper, vouchers, resync, the customer-services call and the about dialog. Tests that leave for
 * another app or recreate the screen reopen the main activity under an ActivityController. Results
 * are then delivered by pausing, stopping, receiving and resuming it, as the system does.
 */
package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garnelin.kwikpay.accounts.customer.CustomerFragment;
import com.garnelin.kwikpay.accounts.merchant.MerchantFragment;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.cropper.core.CropShape;
import com.garnelin.kwikpay.data.configuration.TxTypesDB;
import com.garnelin.kwikpay.fragments.main.HomeFragment;
import com.garnelin.kwikpay.fragments.main.SettingsFragment;
import com.garnelin.kwikpay.fragments.subviews.TransactionInfoFragment;
import com.garnelin.kwikpay.fragments.subviews.TransactionsListFragment;
import com.garnelin.kwikpay.fragments.subviews.UserProfileFragment;
import com.garnelin.kwikpay.helpers.FileOperationsHelper;
import com.garnelin.kwikpay.models.CropperOptions;
import com.garnelin.kwikpay.models.ExternalVoucher;
import com.garnelin.kwikpay.models.SecureData;
import com.garnelin.kwikpay.models.TransactionHistory;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The Home and Settings jobs after a log-in: balances and account pages, history, profile and
 * avatar, vouchers, resync, customer services and about; and the tab stacks they are pushed on.
 */
public class HomeAndAccountJobsTest extends AppTestBase {

    @Test
    public void switchingAccountShowsItsBalanceAndTheTilePageOfItsType() {
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        // The bottom bar must have four tabs; tab 3 is the one holding the profile, voucher,
        // resync and about buttons.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.bottom_tab_layout)).getTabCount());
        Spinner accounts = waitFor(() -> main.findViewById(R.id.spinner1));
        // The spinner fills once both accounts have arrived; the index 1 selection below depends
        // on that.
        waitFor(() -> accounts.getCount() == 2);
        // Ann's personal account after the seed's history, as the server reports it
        assertEquals("$", text(main, R.id.txt_symbol));
        assertEquals("1,539.75", text(main, R.id.txt_balance));
        ViewPager pager = main.findViewById(R.id.accounts_pager);

        // the shop: 500.00, Cara's 12.50 and Ann's own 5.00 transfer
        accounts.setSelection(1);
        settle();
        assertEquals("517.50", text(main, R.id.txt_balance));
        // The page comes from the front fragment's child manager by the pager's tag, so it is the
        // page now showing for the selected account.
        Fragment page = page(main, pager);
        assertTrue(page instanceof MerchantFragment);
        // A merchant page shows the selling and service tiles and hides the personal ones checked
        // next.
        assertShown(page, true, R.id.sellgoods, R.id.refund, R.id.deposit, R.id.modify_customer, R.id.prepaid, R.id.paybill, R.id.transfers);
        assertShown(page, false, R.id.airtime, R.id.bankmoney, R.id.atm);

        // paging back to the personal account turns the spinner and balance with it
        pager.setCurrentItem(0);
        settle();
        // Paging the pager must move the spinner back to index 0 and bring back the personal
        // balance.
        assertEquals(0, accounts.getSelectedItemPosition());
        assertEquals("1,539.75", text(main, R.id.txt_balance));
        page = page(main, pager);
        assertTrue(page instanceof CustomerFragment);
        assertShown(page, true, R.id.sendmoney, R.id.airtime, R.id.bankmoney, R.id.atm, R.id.postbox);
    }

    @Test
    public void historyListsTheServersLinesByDaysFindsAndOpensOne() {
        MainActivity main = logIn("cara01", "cara-pass", "3456");
        Spinner accounts = waitFor(() -> main.findViewById(R.id.spinner1));
        waitFor(() -> accounts.getCount() == 1);
        main.findViewById(R.id.but_transactions).performClick();
        ListView list = waitFor(() -> main.findViewById(R.id.list));

        // 30 days, newest first: the ATM voucher, the withdrawal and its fee, the shop payment (not Ann's payment of 40 days ago)
        waitFor(() -> list.getCount() == 4);
        assertEquals(Arrays.asList("TX1006", "TX1003", "TX1003", "TX1002"), references(list));
        ((Spinner) main.findViewById(R.id.days_spinner)).setSelection(0);
        settle();
        assertEquals(Arrays.asList("TX1006"), references(list));
        // The search matches the typed "tx1003" against the upper-case reference, so it ignores
        // case.
        type(main, R.id.edit_search, "tx1003");
        assertEquals(Arrays.asList("TX1003", "TX1003"), references(list));

        // the fee line: a fee (from the types MainActivity synced), so no payee is shown
        int fee = "FEE".equals(((TransactionHistory) list.getItemAtPosition(0)).getType()) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(fee, null, list), fee, fee);
        settle();
        assertTrue(front(main) instanceof TransactionInfoFragment);
        assertEquals("TX1003", text(main, R.id.tx_reference));
        assertEquals("Fee", text(main, R.id.tx_identifier));
        assertEquals("-0.50", text(main, R.id.tx_from_amount));
        // A fee line has no payee, so the pay-reference segment is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.segment_pay_ref).getVisibility());
        main.findViewById(R.id.btn_back).performClick();
        settle();
        assertTrue(front(main) instanceof TransactionsListFragment);
    }

    @Test
    public void eachTabKeepsItsStackThroughBackAndRecreation() {
        ActivityController<MainActivity> controller = reopened(logIn("ann01", "ann-pass", "1234"));
        MainActivity main = controller.get();
        main.findViewById(R.id.but_transactions).performClick();
        // tab() selects the tab and returns the same activity. Selecting tab 3 here leaves the
        // list on Home's stack while the profile is pushed on Settings.
        tab(main, 3).findViewById(R.id.btn_user_profile).performClick();
        settle();
        assertTrue(front(main) instanceof UserProfileFragment);

        // recreated (as on rotation): back on Home's top, each stack restored, nothing added twice
        MainActivity again = controller.recreate().get();
        settle();
        // Exactly one top-level fragment after recreation, so nothing is added twice.
        assertEquals(1, again.getSupportFragmentManager().getFragments().size());
        assertTrue(front(again) instanceof TransactionsListFragment);
        // Selecting tab 3 as a side effect of this check makes the next back press pop the
        // profile.
        assertTrue(front(tab(again, 3)) instanceof UserProfileFragment);
        again.findViewById(R.id.btn_back).performClick();
        settle();
        assertTrue(front(again) instanceof SettingsFragment);
        // Home's stack was left untouched by the back press on Settings.
        assertTrue(front(tab(again, 0)) instanceof TransactionsListFragment);
        again.findViewById(R.id.btn_back).performClick();
        settle();
        assertTrue(front(again) instanceof HomeFragment);
        // Home's balance is loaded again after the stacks are unwound.
        waitFor(() -> "1,539.75".equals(text(again, R.id.txt_balance)));
    }

    @Test
    public void profileShowsTheCustomerAndAPhotoBecomesTheCroppedAvatarUntilRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // "remember me" kept Ann's log-in on this device
        rememberLogin("ANN01", "ann-pass", "1234");
        SecureData stored = new SecureData(AppManager.getSharedPreferences());
        ActivityController<MainActivity> controller = reopened(logIn("ann01", "ann-pass", "1234"));
        MainActivity main = controller.get();
        tab(main, 3).findViewById(R.id.btn_user_profile).performClick();
        settle();
        assertEquals("ANN01", text(main, R.id.customer_ref));
        assertEquals("Ms Ann Lee", text(main, R.id.customer_name));
        assertEquals("14-05-1990", text(main, R.id.customer_dob));
        assertEquals("Female", text(main, R.id.customer_gender));

        // the camera app writes its 500x700 photo into the file it was handed
        menu(main, R.string.menu_take_photo);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The 500x700 photo is written into the output file the app handed the camera.
        ImageIO.write(new BufferedImage(500, 700, BufferedImage.TYPE_INT_RGB), "jpg", FileOperationsHelper.getLastStoredFile());
        // The main screen is paused and stopped while the camera runs, then receives its result
        // and resumes.
        returnResult(controller, camera, Activity.RESULT_OK, null);
        Intent cropping = shadowOf(main).getNextStartedActivity();
        // The profile asks the cropper for a circle.
        assertEquals(CropShape.Circle, ((CropperOptions) cropping.getParcelableExtra(ImageCropActivity.OPTION_KEY)).shape());
        // The cropper is built from the app's own intent, so it runs with the options the app
        // passed.
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropping).setup().get();
        crop.findViewById(R.id.btn_crop_done).performClick();
        returnResult(controller, cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // load() is called again so the path saved after cropping is read.
        stored.load();
        File avatar = new File(stored.getImagePath());
        assertEquals("Avatar", avatar.getParentFile().getName());
        // the circle keeps the photo's whole width, square
        assertEquals(500, ImageIO.read(avatar).getWidth());
        assertEquals(500, ImageIO.read(avatar).getHeight());
        assertEquals(500, avatarWidth(main));

        // the PIN screen shows it too (at 0.7), and logs back in
        tab(main, 3).findViewById(R.id.btn_logout).performClick();
        ShortLoginActivity pinScreen = follow(main, ShortLoginActivity.class);
        // The PIN screen shows the avatar at 0.7 scale: 500 * 0.7 = 350.
        assertEquals(350, avatarWidth(pinScreen));
        type(pinScreen, R.id.txtPin, "1234");
        pinScreen.findViewById(R.id.btn_login).performClick();
        MainActivity back = follow(pinScreen, MainActivity.class);
        settle();
        tab(back, 3).findViewById(R.id.btn_user_profile).performClick();
        settle();
        // Removing the picture clears the stored path and puts back the default profile drawable.
        menu(back, R.string.menu_remove_picture);
        stored.load();
        assertFalse(stored.hasImagePathSet());
        assertEquals(R.drawable.ic_profile_back, shadowOf(((ImageView) back.findViewById(R.id.user_profile)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPickedFileThatIsNotAPictureIsRefused() throws Exception {
        // Non-image bytes must fail decoding here, as they would on a device, so the ".jpg" name
        // alone cannot pass.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        tab(main, 3).findViewById(R.id.btn_user_profile).performClick();
        settle();
        menu(main, R.string.menu_pick_picture);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

        File notes = new File(main.getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), "not a picture".getBytes());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        settle();
        // No activity started after the result means the cropper never opened, and no avatar path
        // was saved.
        assertNull(shadowOf(main).getNextStartedActivity());
        SecureData stored = new SecureData(AppManager.getSharedPreferences());
        stored.load();
        assertFalse(stored.hasImagePathSet());
    }

    @Test
    public void vouchersListTheCustomersOwnSearchAndCopyTheTappedCode() {
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        tab(main, 3).findViewById(R.id.btn_user_voucher).performClick();
        ListView list = waitFor(() -> main.findViewById(R.id.list));
        // Ann's electricity voucher only (Cara's ATM voucher is not hers)
        waitFor(() -> list.getCount() == 1);
        ExternalVoucher voucher = (ExternalVoucher) list.getItemAtPosition(0);
        assertEquals("TX1004", voucher.getTransactionReference());

        // Searching "atm" finds nothing, and "ELEC" finds the voucher.
        type(main, R.id.edit_search, "atm");
        assertEquals(0, list.getCount());
        type(main, R.id.edit_search, "ELEC");
        assertEquals(1, list.getCount());
        // Tapping a voucher copies its code to the clipboard and shows a toast.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(voucher.getVoucherCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.toast_voucher_copy_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resyncFetchesEveryTableAgainAndClosesItsDialog() throws Exception {
        MainActivity main = logIn("cara01", "cara-pass", "3456");
        // as if the last fetch had brought no transaction types
        TxTypesDB types = new TxTypesDB(main, null);
        // Emptying the local types table first makes the count below prove that resync refetched
        // them.
        types.SyncFromJSON(new JSONArray());
        tab(main, 3).findViewById(R.id.btn_resync).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog closes when the fetch ends, and only then is the table counted.
        waitFor(() -> !progress.isShowing());
        settle();

        // The expected count is read from the stub server's seed file, relative to the test's
        // working directory.
        int seeded = JsonParser.parseString(Files.readString(Paths.get("stubs/server/seed.json")))
                .getAsJsonObject().getAsJsonArray("TransactionTypes").size();
        assertEquals(seeded, types.getRowCount());
    }

    @Test
    public void customerServicesCallsTheNumberFromTheSyncedSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        tab(main, 3).findViewById(R.id.btn_customer_services).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number comes from the settings synced from the server.
        assertEquals("tel:+6785550100", call.getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndTheAboutText() {
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        tab(main, 3).findViewById(R.id.btn_about).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0", shadowOf(about).getTitle().toString());
        // The year is read from Calendar at run time, so the expected text changes with the year.
        assertEquals("KwikPay\nCopyright " + Calendar.getInstance().get(Calendar.YEAR), shadowOf(about).getMessage().toString());
    }

    /** The logged-in main screen opened again from its start, under a controller the test drives. */
    private static ActivityController<MainActivity> reopened(MainActivity main) {
        main.finish();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        settle();
        return controller;
    }

    /** The main screen leaves for another app and comes back with its result. */
    private static void returnResult(ActivityController<MainActivity> controller, Intent request, int code, Intent result) {
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(request, code, result);
        controller.restart().resume();
        settle();
    }

    /**
     * Selects the tab, lets the stack switch settle, and returns the same activity for chaining.
     */
    private static MainActivity tab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.bottom_tab_layout)).getTabAt(index).select();
        settle();
        return main;
    }

    private static Fragment page(MainActivity main, ViewPager pager) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages.
        return front(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.accounts_pager + ":" + pager.getCurrentItem());
    }

    private static void assertShown(Fragment page, boolean shown, int... tiles) {
        // Each tile's resource entry name is the failure message, so the wrong tile is named.
        for (int tile : tiles)
            assertEquals(page.getResources().getResourceEntryName(tile), shown, page.requireView().findViewById(tile).getVisibility() == View.VISIBLE);
    }

    private static List<String> references(ListView list) {
        List<String> references = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            references.add(((TransactionHistory) list.getItemAtPosition(i)).getTxReference());
        return references;
    }

    private static int avatarWidth(Activity activity) {
        // The profile image must be a BitmapDrawable when this is called; a non-bitmap drawable
        // fails the cast.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.user_profile)).getDrawable()).getBitmap();
        return shown.getWidth();
    }

    /** Taps the item of the profile's menu (a popup list) that has this title. */
    private static void menu(MainActivity main, int title) {
        main.findViewById(R.id.btn_menu).performClick();
        // The menu opens as a popup window; its items are the first ListView found in its content.
        ListView items = firstList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getCount(); i++)
            if (main.getString(title).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                settle();
                return;
            }
        throw new AssertionError("No menu item " + main.getString(title));
    }

    /**
     * Depth-first search returning the view itself when it is a ListView, otherwise the first one
     * among its children in order, or null.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
