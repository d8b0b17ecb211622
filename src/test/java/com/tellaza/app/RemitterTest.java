/*
 * Drives the remitter side of money transfer through the app's own screens under Robolectric,
 * signed in as the ret5 retailer. Every test starts on the mobile-number screen that open()
 * reaches. check() types a number and submits it. form() then fills the registration dialog for a
 * new number, and messageAfter() waits for the next message dialog. Dialogs are told apart by
 * identity, so a wait for a new message must be handed the message that was already read.
 */
package com.tellaza.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Money transfer: remitter check, registration, OTP verification and KYC. */
@RunWith(RobolectricTestRunner.class)
public class RemitterTest {

    /**
     * Set again before every test; every helper types into and clicks on this screen.
     */
    private MoneyTransferActivity screen;

    @Before
    public void open() {
        // A new sign-in for each test, followed by the home screen's money transfer button, so
        // every test begins at the number check.
        MainActivity home = SessionTest.signInRetailer("ret5", "ret5@123");
        Ui.click(home, R.id.money_transfer_button);
        screen = Ui.follow(home, MoneyTransferActivity.class);
    }

    /** A number no customer has: the backend keeps its state for one suite run only. */
    private static String newMobile() {
        // Puts 7 in front of a zero-padded nine-digit draw, so the result always has ten digits
        // and never starts with 0, which passes both number checks; a draw of 42 gives 7000000042.
        return "7" + String.format("%09d", new Random().nextInt(1_000_000_000));
    }

    private void check(String mobile) {
        Ui.type(screen, R.id.mobile_no_editText, mobile);
        Ui.click(screen, R.id.submit_button);
    }

    /** A new number's check opens the registration form; fills it with a date of birth in January. */
    private Dialog form(String mobile, String email) {
        check(mobile);
        // The form appears only after the server answers the check, so this waits for a dialog
        // that holds the registration submit button.
        Ui.waitUntil(() -> Ui.dialog() != null && Ui.dialog().findViewById(R.id.cutomer_info_submit_button) != null);
        Dialog form = Ui.dialog();
        ((TextView) form.findViewById(R.id.cutomer_info_name_editText)).setText("Neha Singh");
        ((TextView) form.findViewById(R.id.cutomer_info_email_id_editText)).setText(email);
        Ui.click(form, R.id.date_of_birth_button);
        DatePickerDialog picker = (DatePickerDialog) Ui.dialog();
        // DatePicker months count from zero, so 0 here is January.
        picker.updateDate(1990, 0, 15);
        // button1 is the platform's positive button; it applies the chosen date before the form is
        // submitted.
        Ui.click(picker, android.R.id.button1);
        Ui.click(form, R.id.cutomer_info_submit_button);
        return form;
    }

    /**
     * Several steps reuse the same message layout, so without the identity check against before
     * the wait would return the message already read.
     */
    private static Dialog messageAfter(Dialog before) {
        Ui.waitUntil(() -> Ui.dialog() != before && Ui.dialog().findViewById(R.id.otp_message_textView) != null
                && Ui.dialog().isShowing());
        return Ui.dialog();
    }

    private static void submitOtp(EnterOtpValidateUser otp, String code) {
        Ui.type(otp, R.id.enter_otp_edt, code);
        Ui.click(otp, R.id.submit_otp_btn);
    }

    @Test
    public void aNewRemitterRegistersVerifiesTheResentOtpAndIsSentToKyc() throws Exception {
        String mobile = newMobile();
        // The registration form is passed as before, so the wait skips it and returns the success
        // message.
        Dialog registered = messageAfter(form(mobile, "neha.singh@mail.example"));
        assertEquals("Registration Successfull", Ui.text(registered, R.id.otp_message_textView));
        Ui.click(registered, R.id.otp_message_button);
        EnterOtpValidateUser otp = Ui.follow(screen, EnterOtpValidateUser.class);
        assertEquals(mobile, Ui.text(otp, R.id.otp_mobile_set_tv));
        // Kept to show that the resend below delivers a new code rather than the first one again.
        String first = Ui.sms(mobile);
        Ui.click(otp, R.id.otp_click_here_tv);
        // Passing the registration message as before makes the wait return the resend notice
        // instead.
        assertEquals("OTP sent again to " + mobile + ".", Ui.text(messageAfter(registered), R.id.otp_message_textView));
        assertNotEquals(first, Ui.sms(mobile));
        submitOtp(otp, Ui.sms(mobile));
        // A one-element array, because the lambda may only capture effectively final locals but
        // must hand back the dialog it found.
        AlertDialog[] kyc = new AlertDialog[1];
        // ProgressDialog is also an AlertDialog, so it is excluded to skip a loading dialog that
        // shows while the OTP is checked.
        Ui.waitUntil(() -> (kyc[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && !(kyc[0] instanceof ProgressDialog));
        assertEquals("You need to complete KYC to transfer money for number " + mobile, shadowOf(kyc[0]).getMessage());
        Ui.click(kyc[0], android.R.id.button1);
        KYCWebViewActivity page = Ui.follow(otp, KYCWebViewActivity.class);
        assertEquals("Complete Your Kyc", Ui.text(page, R.id.webview_textView_back_btn_text));
    }

    @Test
    public void aVerifiedRemitterWithKycGoesToHisBeneficiariesAndTheNotice() {
        // The check for this number leads straight to AddBank, with no registration form or OTP
        // screen.
        check("9811100001");
        AddBank bank = Ui.follow(screen, AddBank.class);
        Spinner accounts = (Spinner) bank.findViewById(R.id.add_bank_spinner);
        // Position 0 is the prompt; saved beneficiaries follow as name and account number joined
        // by " - ".
        assertEquals("Select Bank Account", accounts.getItemAtPosition(0));
        assertEquals("Ravi Verma - 30012345678", accounts.getItemAtPosition(1));
        assertEquals("Meena Verma - 30098765432", accounts.getItemAtPosition(2));
        // Only the visibility and the fixed prefix are checked, because the amount after it is not
        // fixed here.
        assertEquals(View.VISIBLE, bank.findViewById(R.id.webview_textView).getVisibility());
        assertTrue(Ui.text(bank, R.id.webview_textView).startsWith("Monthly limit left for Asha Verma: Rs."));
        Ui.click(bank, R.id.webview_textView);
        WebViewActivity notice = Ui.follow(bank, WebViewActivity.class);
        assertEquals("http://api.service.example/android_app/mt_limits.php?mobile_number=9811100001",
                shadowOf((WebView) notice.findViewById(R.id.webview_webview)).getLastLoadedUrl());
    }

    @Test
    public void theChecksStopBadNumbersEmailsAndOtps() {
        // Three numbers are refused in turn (empty, nine digits, ten digits starting with 0), each
        // with its own toast.
        check("");
        assertEquals("Please Enter Mobile Number", Ui.toast());
        check("981110000");
        assertEquals("Please Enter 10 digit Mobile Number", Ui.toast());
        check("0811100001");
        assertEquals("Mobile number cannot start with 0", Ui.toast());
        // None of the three refused checks started an activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // This address is refused with a toast while the form stays showing; the back button then
        // closes it before the next check.
        Dialog form = form(newMobile(), "neha@mail");
        assertEquals("Invalid email address", Ui.toast());
        assertTrue(form.isShowing());
        Ui.click(form, R.id.back_button_customer_information);

        // The check for this number opens the OTP screen directly, with no registration form.
        check("9811100002");
        EnterOtpValidateUser otp = Ui.follow(screen, EnterOtpValidateUser.class);
        submitOtp(otp, "");
        assertEquals("Please enter OTP", Ui.text(Ui.dialog(), R.id.otp_message_textView));
        // The empty-OTP message is kept so that the wait after the wrong code returns the next
        // message, not this one.
        Dialog empty = Ui.dialog();
        submitOtp(otp, "12345");
        // A wrong five-digit code is refused, and the OTP screen starts nothing.
        assertTrue(Ui.text(messageAfter(empty), R.id.otp_message_textView).startsWith("Wrong OTP."));
        assertNull(shadowOf(otp).getNextStartedActivity());
    }
}
