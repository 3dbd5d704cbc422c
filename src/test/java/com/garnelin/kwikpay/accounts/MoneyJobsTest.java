/*
 * Runs each money tile through the main activity. A form is filled, Next is tapped, the PIN is
 * entered on the confirmation, and the text of the completion or failure screen is compared in
 * full. Balances carry over between steps within a test, so each expected balance is the previous
 * one less amount and fee. Every ANN01 test begins from a customer balance of 1539.75. The helpers
 * at the end share the main field, which each test sets by logging in before using them.
 */
package com.garnelin.kwikpay.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.AppTestBase;
import com.garnelin.kwikpay.MainActivity;
import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.data.configuration.ProductsDB;
import com.garnelin.kwikpay.data.configuration.ValidNumberSettingsDB;
import com.garnelin.kwikpay.fragments.special.CompleteTransactionFragment;
import com.garnelin.kwikpay.fragments.special.FailedTransactionFragment;
import com.garnelin.kwikpay.fragments.subviews.ConfirmationFragment;
import com.garnelin.kwikpay.models.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The money jobs from their tiles: each form filled and checked, confirmed with the PIN, and the
 * server's answer and the balances it then reports seen as the user sees them.
 */
public class MoneyJobsTest extends AppTestBase {
    /**
     * Set by each test's login or by openWithdrawConfirmation. The refused, confirmWithPin and
     * homeBalance helpers read the front fragment through it.
     */
    private MainActivity main;

    @Test
    public void sendMoneyToALocalMobile() {
        main = logIn("ann01", "ann-pass", "1234");
        View form = openTile(main, 0, R.id.sendmoney).requireView();
        // Amounts are typed in minor units, so 2500 shows as USD 25.00.
        type(form, R.id.tx_amount, "2500");
        // numbers here are the country's fixed length, so a foreign one is refused as invalid
        type(form, R.id.tx_reference, "+44 7700 900123");
        // The bad number is tried first, and refused also checks that the same form is still in
        // front before the valid number is typed.
        refused(form, R.string.error_required_msidsn);
        type(form, R.id.tx_reference, "555 0303");

        // A fee of 0.25 on 25.00 means 25.25 comes off: 1539.75 - 25.25 = 1514.50.
        assertEquals("Sent USD 25.00 to Cara Diaz (1000306). Fee USD 0.25. Balance USD 1514.50.", confirm(form, "1234"));
        // Repeat goes back to the confirmation, to send the same again
        front(main).requireView().findViewById(R.id.btn_repeat_tx).performClick();
        settle();
        // The repeat charges 25.25 again, so 1514.50 - 25.25 = 1489.25. Home shows the result with
        // a thousands separator.
        assertEquals("Sent USD 25.00 to Cara Diaz (1000306). Fee USD 0.25. Balance USD 1489.25.", confirmWithPin("1234"));
        assertEquals("1,489.25", homeBalance());
    }

    @Test
    public void buyGoodsAtAMerchantsTill() {
        main = logIn("cara01", "cara-pass", "3456");
        View form = openTile(main, 0, R.id.buygoods).requireView();
        type(form, R.id.tx_reference, "1000116");
        type(form, R.id.tx_amount, "1000");
        // The reference 1000116 is refused with the invalid-IWAN message. Next goes on only after
        // switching to 1000115 and choosing the till type with a till reference.
        refused(form, R.string.error_invalid_iwan);
        type(form, R.id.tx_reference, "1000115");
        form.findViewById(R.id.type_till).performClick();
        type(form, R.id.tx_till_ref, "T1");

        // No fee row appears: 10.00 comes off whole from 742.00. Home shows 732.00 with no
        // separator because it is under a thousand.
        assertEquals("Paid USD 10.00 to Ann's Corner Shop (1000115). Balance USD 732.00.", confirm(form, "3456"));
        assertEquals("732.00", homeBalance());
    }

    @Test
    public void withdrawAtAnAgentAfterAWrongPin() {
        openWithdrawConfirmation();
        // A three-digit PIN is refused on the device with the PIN-failure toast. The four-digit
        // wrong PIN goes through to the failure screen with its Wrong PIN message.
        type(front(main).requireView(), R.id.txt_pin, "123");
        front(main).requireView().findViewById(R.id.tx_confirm).performClick();
        assertEquals(main.getString(R.string.error_auth_pin_failure), ShadowToast.getTextOfLatestToast());
        assertEquals("Wrong PIN", confirmWithPin("9999"));
        assertTrue(front(main) instanceof FailedTransactionFragment);
        // Retry reopens the withdraw form with its reference kept, so it can be confirmed again.
        front(main).requireView().findViewById(R.id.btn_retry_tx).performClick();
        settle();
        View form = front(main).requireView();
        assertEquals("1000207", text(form, R.id.tx_reference));

        // The wrong PIN charged nothing, so 742.00 less 20.00 and a 0.50 fee gives 721.50.
        assertEquals("Withdrew USD 20.00 at Ben's Agency (1000207). Fee USD 0.50. Balance USD 721.50.", confirm(form, "3456"));
        assertEquals("721.50", homeBalance());
    }

    @Test
    public void aConfirmationThatDidNotReachTheServerCanBeSentAgain() {
        openWithdrawConfirmation();
        // The server is stopped after the confirmation opened. Each of two taps must show the
        // not-processed toast and leave the confirmation in front, ready to send again.
        server.stop();
        String notProcessed = main.getString(R.string.problem_transaction_no_process);
        for (int tap = 0; tap < 2; tap++) {
            // Resetting the toasts makes the wait see this tap's toast rather than the earlier
            // one.
            ShadowToast.reset();
            type(front(main).requireView(), R.id.txt_pin, "3456");
            front(main).requireView().findViewById(R.id.tx_confirm).performClick();
            waitFor(() -> notProcessed.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(front(main) instanceof ConfirmationFragment);
        }
    }

    @Test
    public void sendMoneyAbroad() {
        main = logIn("ann01", "ann-pass", "1234");
        View form = openTile(main, 0, R.id.international).requireView();
        type(form, R.id.cli_reference, "6785550303");
        type(form, R.id.tx_amount, "5000");
        // The number 6785550303 is refused on the international form as a local one.
        refused(form, R.string.error_mobile_local_not_allowed);
        type(form, R.id.cli_reference, "447700900123");

        // 50.00 with a 2.00 fee gives 1539.75 - 52.00 = 1487.75.
        assertEquals("Sent USD 50.00 abroad to 447700900123. Fee USD 2.00. Balance USD 1487.75.", confirm(form, "1234"));
        assertEquals("1,487.75", homeBalance());
    }

    @Test
    public void transferToAnotherAccountAndToAnOwnOne() {
        main = logIn("ann01", "ann-pass", "1234");
        View form = openTile(main, 0, R.id.transfers).requireView();
        form.findViewById(R.id.type_external).performClick();
        type(form, R.id.tx_amount, "1000");
        type(form, R.id.tx_account_reference, "1000108");
        // The own account 1000108 gives the same-account message and 1000115 gives the
        // external-transfer message; only 1000306 passes.
        refused(form, R.string.error_same_account);
        type(form, R.id.tx_account_reference, "1000115");
        refused(form, R.string.error_transfer_external_bad);
        type(form, R.id.tx_account_reference, "1000306");
        type(form, R.id.tx_optional_reference, "rent");
        // A 0.10 fee on 10.00 gives 1539.75 - 10.10 = 1529.65.
        assertEquals("Transferred USD 10.00 to Cara Diaz (1000306). Fee USD 0.10. Balance USD 1529.65.", confirm(form, "1234"));
        assertEquals("1,529.65", homeBalance());

        // The second transfer skips choosing the external type. It goes to 1000115 with no fee,
        // and 29.65 brings the balance to exactly 1500.00.
        form = openTile(main, 0, R.id.transfers).requireView();
        type(form, R.id.tx_amount, "2965");
        assertEquals("Transferred USD 29.65 to Ann's Corner Shop (1000115). Balance USD 1500.00.", confirm(form, "1234"));
        assertEquals("1,500.00", homeBalance());
    }

    @Test
    public void payABillWithAFixedPricePlan() throws Exception {
        main = logIn("ann01", "ann-pass", "1234");
        // the plan's fixed price is what is paid, also where the product has a cost of its own
        new ProductsDB(main, null).SyncFromJSON(new JSONArray("[{ProductID:4,ProductIdentifier:'TV-C',ProductType:BILLPAY,TargetType:CUSTOMER,"
                + "RateType:FIXED,Description:TV,Cost:2000,CostPrice:'2000',Currency:USD,InputParameters:[CUSTOMER_REF,PLAN],ValidAmounts:[],Active:true,TempUnavailable:false}]"));
        // Product 4 is synced with a cost of 2000, yet 15.00 is what comes off: 1539.75 - 15.00 =
        // 1524.75.
        View form = openTile(main, 0, R.id.paybill).requireView();
        chooseProduct(form, "TV-C");
        // Without the customer reference the form is refused as missing a required field.
        refused(form, R.string.error_required_field);
        type(form, R.id.bill_input, "ACC123");

        assertEquals("Paid USD 15.00 for TV-C ACC123. Balance USD 1524.75.", confirm(form, "1234"));
        assertEquals("1,524.75", homeBalance());
    }

    @Test
    public void prepaidAirtimeBankAndAtmTilesPayTheirProducts() {
        main = logIn("ann01", "ann-pass", "1234");
        View form = openTile(main, 0, R.id.prepaid).requireView();
        type(form, R.id.bill_input, "12345678901");
        type(form, R.id.tx_amount, "3000");
        // Voucher codes differ from run to run, so these results are matched by pattern: 19
        // characters of digits and dashes.
        assertTrue(confirm(form, "1234").matches("Paid USD 30.00 for ELEC-C 12345678901\\. Voucher [0-9-]{19}\\. Balance USD 1509.75\\."));
        // homeBalance is called between tiles only to get back to Home from the completion screen.
        // The balance is checked only at the end.
        homeBalance();

        form = openTile(main, 0, R.id.airtime).requireView();
        type(form, R.id.bill_input, "5550303");
        // No amount is typed for airtime or ATM, yet 5.00 and 20.00 are paid. None of these four
        // tiles shows a fee, so 1500.00 - 20.00 = 1480.00.
        assertEquals("Paid USD 5.00 for AIR-C 5550303. Balance USD 1504.75.", confirm(form, "1234"));
        homeBalance();

        form = openTile(main, 0, R.id.bankmoney).requireView();
        type(form, R.id.bill_input, "12345678");
        type(form, R.id.tx_amount, "475");
        assertEquals("Paid USD 4.75 for BANK-C 12345678. Balance USD 1500.00.", confirm(form, "1234"));
        homeBalance();

        form = openTile(main, 0, R.id.atm).requireView();
        assertTrue(confirm(form, "1234").matches("Paid USD 20.00 for ATM-C\\. Voucher [0-9-]{19}\\. Balance USD 1480.00\\."));
        assertEquals("1,480.00", homeBalance());
    }

    @Test
    public void postBoxDuesAskedThenPaid() {
        main = logIn("ann01", "ann-pass", "1234");
        View form = openTile(main, 0, R.id.postbox).requireView();
        // The balance type asks what is due and moves no money. The payment below therefore still
        // starts from 1539.75: 1539.75 - 45.00 = 1494.75.
        form.findViewById(R.id.type_balance).performClick();
        type(form, R.id.bill_input, "PB100");
        assertEquals("PB100: USD 45.00 due.", confirm(form, "1234"));
        homeBalance();

        form = openTile(main, 0, R.id.postbox).requireView();
        type(form, R.id.bill_input, "PB100");
        type(form, R.id.tx_amount, "4500");
        assertEquals("Paid USD 45.00 for POSTPAY PB100. Balance USD 1494.75.", confirm(form, "1234"));
        assertEquals("1,494.75", homeBalance());
    }

    @Test
    public void agentDepositsForAMobileAndForAnAccount() throws Exception {
        main = logIn("ben01", "ben-pass", "2345");
        // Where numbers have no fixed length, an empty number must still be refused.
        new ValidNumberSettingsDB(main, null).SyncFromJSON(new JSONObject("{Identifier:KP,CountryCode:'678',DialingPrefix:'00',"
                + "TrunkPrefix:'0',ValidLength:10,FixedLength:false,ValidPrefixes:['5','7'],IsDefault:true,Active:true}"));
        View form = openTile(main, 0, R.id.deposit).requireView();
        type(form, R.id.tx_amount, "10000");
        refused(form, R.string.error_required_msidsn);
        // With trunk prefix 0 in the synced settings, 0555 0303 is accepted and the deposit lands
        // on 1000306.
        type(form, R.id.tx_mobile, "0555 0303");
        assertEquals("Deposited USD 100.00 for Cara Diaz (1000306). Balance USD 4820.40.", confirm(form, "2345"));
        homeBalance();

        form = openTile(main, 0, R.id.deposit).requireView();
        form.findViewById(R.id.type_iwan).performClick();
        type(form, R.id.tx_amount, "5000");
        type(form, R.id.tx_account_reference, "1000207");
        // The agent's own account 1000207 is refused as the same account.
        refused(form, R.string.error_same_account);
        type(form, R.id.tx_account_reference, "1000108");
        assertEquals("Deposited USD 50.00 for Ann Lee (1000108). Balance USD 4770.50.", confirm(form, "2345"));
        assertEquals("4,770.50", homeBalance());
    }

    @Test
    public void merchantRefundsAPayment() {
        main = logIn("ann01", "ann-pass", "1234");
        View form = openTile(main, 1, R.id.refund).requireView();
        // A reference containing a space is refused as a missing required field; the compact
        // TX1002 passes.
        type(form, R.id.tx_reference, "TX 1002");
        refused(form, R.string.error_required_field);
        type(form, R.id.tx_reference, "TX1002");

        assertEquals("Refunded USD 12.50 of TX1002 to Cara Diaz (1000306). Balance USD 505.00.", confirm(form, "1234"));
        assertEquals("505.00", homeBalance());
    }

    @Test
    public void agentChecksItsCommissionForAPeriod() {
        main = logIn("ben01", "ben-pass", "2345");
        View form = openTile(main, 0, R.id.checkfeecomm).requireView();
        form.findViewById(R.id.type_commission).performClick();
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        // An end date two months back is refused with the start/end date message. Dates are passed
        // as Calendar gives them, with months counted from zero.
        pickDate(form, R.id.tx_end_date, twoMonthsAgo.get(Calendar.YEAR), twoMonthsAgo.get(Calendar.MONTH), twoMonthsAgo.get(Calendar.DAY_OF_MONTH));
        refused(form, R.string.error_invalid_date_start_end);
        Calendar today = Calendar.getInstance();
        pickDate(form, R.id.tx_end_date, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        // Ben's commission of the seed: a deposit 3 days ago and a withdrawal 10 days ago
        assertTrue(confirm(form, "2345").endsWith(": USD 0.30 on 2 transactions."));
    }

    /** Taps Next and expects the form to stay, saying why. */
    private void refused(View form, int message) {
        // Resetting the toasts first keeps an older message from passing the check. assertSame
        // then proves the very same form view is still in front.
        ShadowToast.reset();
        form.findViewById(R.id.tx_next).performClick();
        settle();
        assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
        assertSame(form, front(main).requireView());
    }

    /** Cara asks to withdraw USD 20.00 at Ben's agency, up to its confirmation. */
    private void openWithdrawConfirmation() {
        main = logIn("cara01", "cara-pass", "3456");
        View form = openTile(main, 0, R.id.withdraw).requireView();
        type(form, R.id.tx_reference, "1000207");
        type(form, R.id.tx_amount, "2000");
        // Stops at the confirmation without a PIN, leaving main set to CARA01's activity for the
        // caller to go on.
        form.findViewById(R.id.tx_next).performClick();
        settle();
    }
    /** Taps Next, enters the PIN in the confirmation and confirms; answers the server's message on the result screen. */
    private String confirm(View form, String pin) {
        form.findViewById(R.id.tx_next).performClick();
        settle();
        return confirmWithPin(pin);
    }

    private String confirmWithPin(String pin) {
        // The location prompt of the first confirmation stays unanswered, so the system refuses
        // the next one's at once: the confirmation must not then ask again and again.
        Fragment confirmation = front(main);
        // The front must be the confirmation, and the PIN is typed into it before the click.
        assertTrue(confirmation instanceof ConfirmationFragment);
        type(confirmation.requireView(), R.id.txt_pin, pin);
        confirmation.requireView().findViewById(R.id.tx_confirm).performClick();
        // Waits for either result screen, since a refused confirmation ends on the failure screen.
        // The settle after it lets the output text be filled before it is read.
        Fragment result = waitFor(() -> front(main) instanceof CompleteTransactionFragment
                || front(main) instanceof FailedTransactionFragment ? front(main) : null);
        settle();
        return text(result.requireView(), R.id.txt_confirm_output);
    }

    /** From the completion screen back to Home; answers the balance it shows. */
    private String homeBalance() {
        // Valid only from the completion screen. Its back button returns to Home, whose balance is
        // read inside the content frame.
        assertTrue(front(main) instanceof CompleteTransactionFragment);
        front(main).requireView().findViewById(R.id.btn_back_main).performClick();
        settle();
        return text(main.findViewById(R.id.content_frame), R.id.txt_balance);
    }

    private void chooseProduct(View form, String identifier) {
        Spinner products = form.findViewById(R.id.product_list);
        // Selects the product whose identifier matches. If several match, the last one wins; if
        // none match, the selection stays as it was.
        for (int i = 0; i < products.getCount(); i++)
            if (((Product) products.getItemAtPosition(i)).ProductIdentifier.equals(identifier))
                products.setSelection(i);
        settle();
    }
}
