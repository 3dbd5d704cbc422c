/*
 * Drives the QR flows through the UI. Codes are drawn either on Home's my-QR screen or on a
 * payment-request tile, then read back from the ImageView bitmap with zxing. The decoded text is
 * passed to ScannerActivity's read callback, and the scanner's result is delivered to the main
 * activity by hand. Helpers return to Home before opening any tile, so screens from earlier steps
 * never stack under the one being tested. Balances are checked by calling the server directly with
 * fresh sessions, apart from the app's own state.
 */
package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.accounts.shared.BuyGoodsFragment;
import com.garnelin.kwikpay.accounts.shared.WithdrawFragment;
import com.garnelin.kwikpay.fragments.main.HomeFragment;
import com.garnelin.kwikpay.fragments.special.CompleteTransactionFragment;
import com.garnelin.kwikpay.fragments.subviews.ConfirmationFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The QR jobs: my account's code, a payment request's code, and scanning either into a form. Codes
 * are read off the screen that drew them and handed to the scanner's camera callback.
 * The helpers package follows the test clock, so a drawn code can be let expire.
 */
@Config(instrumentedPackages = "com.garnelin.kwikpay.helpers")
public class QRJobsTest extends AppTestBase {

    /**
     * Runs before each test. It grants the camera permission, reports the camera system feature
     * and registers one back-facing camera at index 0, so the scanner that scan opens has a
     * device.
     */
    @Before
    public void giveTheDeviceACamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * Index 0 of the account selector gives the customer payload and index 1 the merchant payload.
     * The fields are joined with spaces so that a single assertEquals checks all of them at once.
     */
    @Test
    public void myQrShowsTheChosenAccountsCode() throws Exception {
        MainActivity main = logIn("ANN01", "ann-pass", "1234");
        JSONObject mine = new JSONObject(myQR(main, 0));
        assertEquals("CUSTOMER 1000108 6785550101 Ms Ann Lee", mine.getString("AccountType") + " "
                + mine.getString("AccountReference") + " " + mine.getString("PrimaryCLI") + " " + mine.getString("FullName"));
        JSONObject shop = new JSONObject(myQR(main, 1));
        assertEquals("MERCHANT 1000115", shop.getString("AccountType") + " " + shop.getString("AccountReference"));
    }

    @Test
    public void paymentRequestQrCarriesTheAmountAndCommand() throws Exception {
        MainActivity main = logIn("ANN01", "ann-pass", "1234");
        Fragment request = tile(main, 1, R.id.sellgoods);

        // An amount of 0 is refused with the invalid-amount toast, and no code is drawn, so the
        // ImageView keeps no drawable.
        type(request.requireView(), R.id.tx_amount, "0");
        request.requireView().findViewById(R.id.tx_generate).performClick();
        assertEquals(main.getString(R.string.error_invalid_amount), ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) request.requireView().findViewById(R.id.qrcode)).getDrawable());

        // Typing 12.50 gives TxAmount 1250, so the payload carries the amount in minor units,
        // together with the PM command, the currency and the merchant's reference 1000115.
        JSONObject qr = new JSONObject(requestQR(request, "12.50"));
        assertEquals("true PM USD 1250 1000115", qr.getBoolean("IsATransaction") + " " + qr.getString("TxCommand")
                + " " + qr.getString("TxCurrency") + " " + qr.getLong("TxAmount") + " " + qr.getString("AccountReference"));
    }

    @Test
    public void scanningAnAccountQrFillsTheForms() throws Exception {
        // Each other user's code is collected under that user's own login first. The last login is
        // ANN01, so every form below belongs to that user.
        String cara = myQR(logIn("CARA01", "cara-pass", "3456"), 0);
        String ben = myQR(logIn("BEN01", "ben-pass", "2345"), 0);
        MainActivity main = logIn("ANN01", "ann-pass", "1234");
        String shop = myQR(main, 1);

        View send = tile(main, 0, R.id.sendmoney).requireView();
        // The scanned customer code fills the reference in the local form the field expects, as
        // the asserted 5550303 shows.
        scan(main, cara);
        assertEquals("5550303", text(send, R.id.tx_reference));
        // a number typed over the scanned one is someone else's: the confirmation names nobody
        type(send, R.id.tx_reference, "555 0202");
        type(send, R.id.tx_amount, "100");
        send.findViewById(R.id.tx_next).performClick();
        settle();
        // The rows are the sender's account 1000108, the typed number in international form (555
        // 0202 becomes +6785550202) and 100 minor units shown as $ 1.00. No name row appears.
        assertEquals(List.of("1000108", "+6785550202", "$ 1.00"), shownRows(front(main)));
        View goods = tile(main, 0, R.id.buygoods).requireView();
        scan(main, shop);
        assertEquals("1000115", text(goods, R.id.tx_reference));
        View withdraw = tile(main, 0, R.id.withdraw).requireView();
        scan(main, ben);
        assertEquals("1000207", text(withdraw, R.id.tx_reference));
        View transfer = tile(main, 0, R.id.transfers).requireView();
        // The transfer form is switched to the external type before scanning, so that the
        // reference lands in tx_account_reference.
        transfer.findViewById(R.id.type_external).performClick();
        scan(main, cara);
        assertEquals("1000306", text(transfer, R.id.tx_account_reference));
        View deposit = tile(main, 1, R.id.deposit).requireView();
        // One customer code fills both the mobile field and the IWAN field. The expected IWAN is
        // taken from the payload rather than written out.
        scan(main, cara);
        assertEquals("5550303", text(deposit, R.id.tx_mobile));
        assertEquals(new JSONObject(cara).getString("IWAN"), text(deposit, R.id.tx_account_reference));
    }

    @Test
    public void customerPaysAScannedPaymentRequestAndBothBalancesMove() throws Exception {
        // The request is drawn by ANN01's merchant account (index 1) and paid by CARA01. Balances
        // of accounts 11 and 30 are read before and after through direct server calls.
        String request = requestQR(tile(logIn("ANN01", "ann-pass", "1234"), 1, R.id.sellgoods), "12.50");
        long shopBefore = balance("ANN01", "ann-pass", "1234", 11), caraBefore = balance("CARA01", "cara-pass", "3456", 30);

        MainActivity main = logIn("CARA01", "cara-pass", "3456");
        tile(main, 0, R.id.buygoods);
        // A payment-request code scanned into Buy Goods skips the form and opens the confirmation
        // straight away, with the merchant reference and the amount.
        scan(main, request);
        Fragment confirm = front(main);
        assertTrue(confirm instanceof ConfirmationFragment);
        assertEquals(List.of("1000115", "$ 12.50"), shownRows(confirm));
        type(confirm.requireView(), R.id.txt_pin, "3456");
        confirm.requireView().findViewById(R.id.tx_confirm).performClick();

        // Completion happens asynchronously, so the balances are read only once the completion
        // screen is in front. The 12.50 moves exactly 1250 minor units from one balance to the
        // other, with no fee on either side.
        waitFor(() -> front(main) instanceof CompleteTransactionFragment);
        assertEquals(shopBefore + 1250, balance("ANN01", "ann-pass", "1234", 11));
        assertEquals(caraBefore - 1250, balance("CARA01", "cara-pass", "3456", 30));
    }

    @Test
    public void withdrawScanOfACashOutQrGoesToTheConfirmation() throws Exception {
        // The cash-out code comes from BEN01's account-0 tile. Scanned into Withdraw, it leads
        // straight to the confirmation naming 1000207 and the USD 20.00 amount.
        String cashOut = requestQR(tile(logIn("BEN01", "ben-pass", "2345"), 0, R.id.cashout), "20.00");

        MainActivity main = logIn("CARA01", "cara-pass", "3456");
        tile(main, 0, R.id.withdraw);
        scan(main, cashOut);
        assertTrue(front(main) instanceof ConfirmationFragment);
        assertEquals(List.of("1000207", "$ 20.00"), shownRows(front(main)));
    }

    @Test
    public void expiredOrMismatchedCodesAreRefused() {
        MainActivity main = logIn("ANN01", "ann-pass", "1234");
        String mine = myQR(main, 0);
        // Every code here comes from ANN01: the customer code, a payment request for 5 and a
        // cash-out request for 5.
        String pay = requestQR(tile(main, 1, R.id.sellgoods), "5");
        String cashOut = requestQR(tile(main, 1, R.id.cashout), "5");

        tile(main, 0, R.id.buygoods);
        // A cash-out code scanned into Buy Goods is refused with the mismatch toast, and the Buy
        // Goods form stays in front.
        scan(main, cashOut);
        assertRefused(main, BuyGoodsFragment.class, R.string.error_qr_mismatch);
        tile(main, 0, R.id.withdraw);
        scan(main, mine);   // a customer's account is no agent
        assertRefused(main, WithdrawFragment.class, R.string.error_invalid_iwan);
        // A payment-request code is equally a mismatch for Withdraw.
        scan(main, pay);
        assertRefused(main, WithdrawFragment.class, R.string.error_qr_mismatch);
        tile(main, 0, R.id.sendmoney);
        // Send Money refuses request codes by type, with its own message. The front screen is not
        // checked here.
        scan(main, pay);
        assertEquals(main.getString(R.string.error_qr_type_not_allowed), ShadowToast.getTextOfLatestToast());

        // Idling the main looper for 11 minutes advances the clock that the instrumented helpers
        // package follows. This takes the payment code past its lifetime, so Buy Goods now refuses
        // it as expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        tile(main, 0, R.id.buygoods);
        scan(main, pay);
        assertRefused(main, BuyGoodsFragment.class, R.string.error_qr_expired);
    }

    /**
     * Checks the latest toast and that the front fragment's class is exactly the given form, so
     * neither the confirmation nor a subclass passes.
     */
    private static void assertRefused(MainActivity main, Class<?> form, int message) {
        assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(form, front(main).getClass());
    }

    /**
     * Presses back until Home is in front, settling after every press so that each fragment
     * transaction lands before the next check. There is no cap on presses, so Home must be
     * reachable by going back.
     */
    private static void backToHome(MainActivity main) {
        settle();
        while (!(front(main) instanceof HomeFragment)) {
            main.onBackPressed();
            settle();
        }
    }

    /** Goes back to Home, chooses the account, clicks a tile of its page and gives the screen it opens. */
    private static Fragment tile(MainActivity main, int account, int tileId) {
        // Starting from Home every time keeps screens from earlier steps out of the back stack of
        // the new tile.
        backToHome(main);
        return openTile(main, account, tileId);
    }

    /** The code on Home's "my QR" screen for the account chosen there. */
    private static String myQR(MainActivity main, int account) {
        backToHome(main);
        // The account is chosen after the QR screen opens. The settle after setSelection lets the
        // screen redraw the code for that account before it is read.
        main.findViewById(R.id.but_qr).performClick();
        settle();
        ((Spinner) main.findViewById(R.id.account_selector)).setSelection(account);
        settle();
        return shownQR(front(main));
    }

    /** Types the amount on a payment request screen, draws its code and reads it. */
    private static String requestQR(Fragment request, String amount) {
        // The result is whatever text the screen encoded, so amount formats are checked by the
        // callers on the decoded JSON.
        type(request.requireView(), R.id.tx_amount, amount);
        request.requireView().findViewById(R.id.tx_generate).performClick();
        return shownQR(request);
    }

    /** Reads the code drawn on the screen, as a camera would. */
    private static String shownQR(Fragment screen) {
        // Copies the drawable's bitmap into ARGB ints row by row, using the bitmap width as the
        // stride, which is the layout RGBLuminanceSource takes.
        Bitmap b = ((BitmapDrawable) ((ImageView) screen.requireView().findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            // The bitmap is the bare code, which zxing reads module by module.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                    b.getWidth(), b.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        } catch (Exception e) {
            // Any decode failure becomes a test failure that keeps the zxing cause.
            throw new AssertionError("No readable code on the screen", e);
        }
    }

    /** The user taps the form's QR button and the scanner's camera reads the text. */
    private static void scan(MainActivity main, String text) {
        // The front form must have a QR button. Clicking it starts the scanner, which follow
        // returns as the started activity.
        front(main).requireView().findViewById(R.id.btn_qr_code).performClick();
        ScannerActivity scanner = follow(main, ScannerActivity.class);
        // Calls the read callback directly with the text and an empty array of points.
        scanner.onQRCodeRead(text, new PointF[0]);
        // The scanner must finish itself after a single read. Its result code and intent are then
        // delivered to main with receiveResult, and settle lets the form apply them.
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle();
    }

    /** The account's balance (minor units) as the server reports it to its owner. */
    private long balance(String uid, String password, String pin, long accountID) throws Exception {
        // Logs in on the server, takes Token and CustomerID from the first session object, lists
        // every account and returns the MathBalance of the account whose ID matches. The token is
        // URL-encoded because it travels inside an &-separated field string.
        JSONObject session = reply("authenticateuser", "UniqueID=" + uid + "&Password=" + password + "&PIN=" + pin).getJSONObject(0);
        JSONArray accounts = reply("getaccountlistall", "Token=" + URLEncoder.encode(session.getString("Token"), "UTF-8")
                + "&CustomerID=" + session.getLong("CustomerID"));
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getLong("ID") == accountID)
                return accounts.getJSONObject(i).getLong("MathBalance");
        // An ID missing from the list fails the test instead of yielding a default balance.
        throw new AssertionError("No account " + accountID);
    }

    private static JSONArray reply(String call, String fields) throws Exception {
        // Reads the whole response as UTF-8 and parses it as a JSON array, so both calls made here
        // must answer with an array.
        return new JSONArray(new String(post(call, fields).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
