/*
 * Exercises each recharge and bill screen of the retailer home against the server, using ret3's
 * account. signIn runs before every test and records the balance the home shows; confirm drives a
 * screen's button through the confirmation dialog and the response dialog, returns the server's
 * message, and stores the MainActivity that Done opens in after. assertDebited then compares
 * after's balance with the one recorded at sign-in, so each test may debit only once through
 * confirm.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharges and bill payments from the retailer's home. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    private MainActivity home;
    /**
     * Set by confirm, or by a fresh sign-in when a screen keeps no login_detail; assertDebited
     * reads it.
     */
    private MainActivity after;
    /**
     * Parsed from the home's text at sign-in, so it keeps the shown scale, which assertDebited
     * depends on.
     */
    private BigDecimal before;

    @Before
    public void signIn() {
        home = SessionTest.signInRetailer("ret3", "ret3@123");
        before = new BigDecimal(Ui.text(home, R.id.main_balance_textView));
    }

    private <T extends Activity> T open(int button, Class<T> screen) {
        // Clicks on the retailer home from sign-in, so each call starts the screen anew from that
        // home.
        Ui.click(home, button);
        return Ui.follow(home, screen);
    }

    /** Types into a field the user has tapped (Robolectric's getCurrentFocus knows only what it is told). */
    private static void fill(Activity screen, int field, String text) {
        shadowOf(screen).setCurrentFocus(screen.findViewById(field));
        Ui.type(screen, field, text);
    }

    private static void select(Activity screen, int spinner, String label) {
        Spinner s = (Spinner) screen.findViewById(spinner);
        // Compares labels so the test does not depend on item order; a missing label leaves the
        // selection unchanged and the wait below then does not pass.
        for (int i = 0; i < s.getCount(); i++) {
            if (label.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
            }
        }
        Ui.waitUntil(() -> label.equals(s.getSelectedItem()));
    }

    /** Presses the screen's button, checks and confirms the dialog; returns the server's answer once Done leads home. */
    private String confirm(Activity screen, int button, String operator, String amount) {
        Ui.click(screen, button);
        Dialog confirm = Ui.dialog();
        assertEquals(operator, Ui.text(confirm, R.id.txt_name));
        // The amount label begins with a space and has no decimals, e.g. " Rs.50" for "50".
        assertEquals(" Rs." + amount, Ui.text(confirm, R.id.txt_amnt));
        Ui.click(confirm, R.id.btn_ok);
        // The confirm dialog stays current until the reply arrives, so the wait needs both a
        // different dialog and its response text view.
        Ui.waitUntil(() -> Ui.dialog() != confirm && Ui.dialog().findViewById(R.id.description_response_textView) != null);
        String message = Ui.text(Ui.dialog(), R.id.description_response_textView);
        Ui.click(Ui.dialog(), R.id.description_done_button);
        // Done starts the home again; its onCreate reads login_detail, which is how after shows
        // the balance after the debit.
        after = Ui.follow(screen, MainActivity.class);
        return message;
    }

    /** The home that Done opens shows the balance the server's reply reported: the one before less the amount. */
    private void assertDebited(String amount) {
        // BigDecimal.equals compares scale too: 4085.00 less 50 gives 4035.00, which matches only
        // if the screen shows "4035.00", not "4035".
        assertEquals(before.subtract(new BigDecimal(amount)), new BigDecimal(Ui.text(after, R.id.main_balance_textView)));
    }

    @Test
    public void prepaidFindsTheOperatorByPrefixAndRechargesSpecial() throws Exception {
        PrepaidActivity screen = open(R.id.prepaid_button, PrepaidActivity.class);
        Spinner operator = (Spinner) screen.findViewById(R.id.prepaid_mobile_operator);
        // A four-digit prefix is enough to set the operator: "9015" selects VIRGIN GSM and "9868"
        // MTNL, before the number is complete.
        fill(screen, R.id.prepaid_phone_editText, "9015");
        Ui.waitUntil(() -> "VIRGIN GSM".equals(operator.getSelectedItem()));
        fill(screen, R.id.prepaid_phone_editText, "9868");
        Ui.waitUntil(() -> "MTNL".equals(operator.getSelectedItem()));
        fill(screen, R.id.prepaid_phone_editText, "9868012345");
        fill(screen, R.id.prepaid_amount_editText, "50");
        // The special option adds SPECIAL to the operator in the server's reply, as "(MTNL
        // SPECIAL)" below shows.
        Ui.click(screen, R.id.special_radioButton);
        String message = confirm(screen, R.id.prpaid_recharge_button, "MTNL", "50");
        Ui.assertSentOverHttps("recharge");
        assertTrue(message, message.startsWith("Recharge of Rs.50.00 for 9868012345 (MTNL SPECIAL) is successful"));
        assertDebited("50");
    }

    @Test
    public void prepaidRefusesMissingFieldsShortNumbersAndUnknownPrefixes() {
        PrepaidActivity screen = open(R.id.prepaid_button, PrepaidActivity.class);
        Spinner operator = (Spinner) screen.findViewById(R.id.prepaid_mobile_operator);
        fill(screen, R.id.prepaid_phone_editText, "9810");
        Ui.waitUntil(() -> "AIRTEL".equals(operator.getSelectedItem()));
        // The amount is still empty here, so the check for empty fields fires first.
        Ui.click(screen, R.id.prpaid_recharge_button);
        assertEquals("All fields are mandatory", Ui.toast());
        fill(screen, R.id.prepaid_phone_editText, "9999");
        // An unknown prefix resets the spinner to position 0, which the later refusal treats as no
        // operator chosen.
        Ui.waitUntil(() -> operator.getSelectedItemPosition() == 0);
        fill(screen, R.id.prepaid_phone_editText, "999901234");
        fill(screen, R.id.prepaid_amount_editText, "10");
        Ui.click(screen, R.id.prpaid_recharge_button);
        // Nine digits are refused by length before the operator is checked.
        assertEquals("Mobile number should be 10 digit long", Ui.toast());
        fill(screen, R.id.prepaid_phone_editText, "9999012345");
        Ui.click(screen, R.id.prpaid_recharge_button);
        assertEquals("Please Select Operator", Ui.toast());
        // None of the refusals opened a confirmation dialog.
        assertNull(Ui.dialog().findViewById(R.id.btn_ok));
    }

    @Test
    public void postpaidBillIsPaidAndABillAboveTheBalanceIsRefused() {
        PostPaidActivity screen = open(R.id.postpaid_button, PostPaidActivity.class);
        fill(screen, R.id.postpaid_phone_editText, "9830012345");
        fill(screen, R.id.postpaid_amount_editText, "99999");
        select(screen, R.id.postpaid_mobile_operator, "LOOP MOBILE");
        // The server refuses a bill above ret3's balance, but the flow still ends at Done, so
        // confirm works unchanged and returns the refusal text.
        String refused = confirm(screen, R.id.postpaid_recharge_button, "LOOP MOBILE", "99999");
        assertTrue(refused, refused.startsWith("Insufficient balance"));

        // A new screen is opened because confirm left the previous one for home; the balance
        // recorded at sign-in is still the right base, since the refusal debited nothing.
        screen = open(R.id.postpaid_button, PostPaidActivity.class);
        fill(screen, R.id.postpaid_phone_editText, "9830012345");
        fill(screen, R.id.postpaid_amount_editText, "380");
        select(screen, R.id.postpaid_mobile_operator, "VODAFONE");
        String message = confirm(screen, R.id.postpaid_recharge_button, "VODAFONE", "380");
        assertTrue(message, message.startsWith("Recharge of Rs.380.00 for 9830012345 (VODAFONE) is successful"));
        assertDebited("380");
    }

    @Test
    public void dthIsRecharged() {
        DthActivity screen = open(R.id.dth_button, DthActivity.class);
        fill(screen, R.id.dth_phone_editText, "1120334455");
        fill(screen, R.id.dth_amount_editText, "300");
        select(screen, R.id.dth_mobile_operator, "TATA SKY");
        String message = confirm(screen, R.id.dth_recharge_button, "TATA SKY", "300");
        assertTrue(message, message.startsWith("Recharge of Rs.300.00 for 1120334455 (TATA SKY) is successful"));
        assertDebited("300");
    }

    @Test
    public void dataCardSendsOnlyTheMappedOperatorCode() {
        DataCardActivity screen = open(R.id.datacard_button, DataCardActivity.class);
        fill(screen, R.id.data_phone_editText, "9716012345");
        fill(screen, R.id.data_amount_editText, "250");
        // The spinner's label differs from what is sent: "MTS (M Blaze)" appears as MTS in the
        // reply.
        select(screen, R.id.data_mobile_operator, "MTS (M Blaze)");
        String message = confirm(screen, R.id.data_recharge_button, "MTS (M Blaze)", "250");
        assertTrue(message, message.startsWith("Recharge of Rs.250.00 for 9716012345 (MTS) is successful"));
        assertDebited("250");
    }

    @Test
    public void electricityBillIsPaidUnderTheBoardsOwnCode() {
        ElectricityActivity screen = open(R.id.electricity_button, ElectricityActivity.class);
        // The phone and consumer account fields both need values; the reply names the number from
        // the phone field.
        fill(screen, R.id.electricity_phone_editText, "1234567890");
        fill(screen, R.id.electricity_consumer_acount_editText, "9800000005");
        fill(screen, R.id.electricity_amount_editText, "1250");
        String label = "BSES Rajdhani Delhi Bill";
        // The board's long label is sent under its own code, "BSES BILL" in the reply.
        select(screen, R.id.electricity_mobile_operator, label);
        String message = confirm(screen, R.id.electricity_recharge_button, label, "1250");
        assertTrue(message, message.startsWith("Recharge of Rs.1250.00 for 1234567890 (BSES BILL) is successful"));
        assertDebited("1250");
    }

    @Test
    public void dishTvPlanIsShownLinkedAndBought() {
        DishTvActivity screen = open(R.id.dishtv_button, DishTvActivity.class);
        // With no plan chosen and no details typed, buying is refused at once.
        Ui.click(screen, R.id.buy_dishtv_lin_layout);
        assertEquals("All fields are mandatory!", Ui.toast());
        select(screen, R.id.dishtv_type_spinner, "Basic Plan");
        // Choosing a plan shows its text from the lists DishTvActivity received from the home's
        // four plan arrays.
        assertEquals("Basic Plan: 150 channels, Rs. 1490 for 12 months.", Ui.text(screen, R.id.plan_related_text));
        Ui.click(screen, R.id.go_to_web_layout);
        GoToWebActivity web = Ui.follow(screen, GoToWebActivity.class);
        // The plan's id, 1 for Basic Plan, is what the linked page is loaded with.
        assertEquals("http://api.service.example/android_app/dishtv_plan.php?id=1",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        fill(screen, R.id.name_edt_txt, "Asha Rao");
        fill(screen, R.id.mobile_edt_txt, "9812345678");
        fill(screen, R.id.pincode_edt_txt, "110001");
        Ui.click(screen, R.id.buy_dishtv_lin_layout);
        Dialog confirm = Ui.dialog();
        assertEquals("Basic Plan", Ui.text(confirm, R.id.tv_plan));
        // The confirm dialog echoes the chosen plan and the typed pincode.
        assertEquals("DTH will be installed at Pincode 110001.", Ui.text(confirm, R.id.tv_msg));
        Ui.click(confirm, R.id.edit_ok_button);
        Ui.waitUntil(() -> Ui.dialog().findViewById(R.id.description_response_tv) != null);
        assertTrue(Ui.text(Ui.dialog(), R.id.description_response_tv).startsWith("New connection booked for Asha Rao (Basic Plan, Rs.1490.00)"));
        Ui.click(Ui.dialog(), R.id.description_done_btn);
        // Done here starts MainActivity without the test following it, so only the started intent
        // is checked.
        assertEquals(MainActivity.class.getName(), Ui.nextStarted(screen).getComponent().getClassName());
        // DishTvActivity keeps no login_detail, so the server's balance is read on a new sign-in.
        SessionTest.prefs().edit().clear().commit();
        after = SessionTest.signInRetailer("ret3", "ret3@123");
        // The plan's price, Rs.1490.00, is what the booking took from the balance.
        assertDebited("1490");
    }
}
