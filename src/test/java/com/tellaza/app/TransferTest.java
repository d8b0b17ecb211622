/*
 * Covers beneficiaries, IFSC lookup, OTP-confirmed transfers, refunds and the maximum amount for
 * the customer CUSTOMER, signed in as the ret7 retailer. Each test starts on the home screen with
 * the agent balance read into before. addBank(), fillAmount(), confirm() and otp() chain the
 * screens in that order, and otp() replaces home with the MainActivity it reaches. shown() finds
 * dialogs, and items() and select() read and choose spinner entries. assertBalance() clears the
 * stored session and signs in again, so it reads the server's current balance and belongs at the
 * end of a test.
 */
package com.tellaza.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Money transfer: beneficiaries, IFSC, transfer with OTP and refunds. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * The two beneficiaries as their spinner entries read: name and account number joined by " -
     * ".
     */
    static final String CUSTOMER = "9811100001", RAVI = "Ravi Verma - 30012345678", MEENA = "Meena Verma - 30098765432";

    private MainActivity home;
    /**
     * Kept as BigDecimal because assertBalance compares with equals, which also compares scale.
     */
    private BigDecimal before;

    @Before
    public void signIn() {
        home = SessionTest.signInRetailer("ret7", "ret7@123");
        // Parsed from the home screen text, so a balance shown as 1000.00 has scale 2.
        before = new BigDecimal(Ui.text(home, R.id.main_balance_textView));
    }

    /** Home → money transfer → the customer's mobile → AddBank. */
    private AddBank addBank() {
        Ui.click(home, R.id.money_transfer_button);
        MoneyTransferActivity check = Ui.follow(home, MoneyTransferActivity.class);
        Ui.type(check, R.id.mobile_no_editText, CUSTOMER);
        Ui.click(check, R.id.submit_button);
        return Ui.follow(check, AddBank.class);
    }

    private FillAmount fillAmount(String beneficiary) {
        AddBank bank = addBank();
        // Selects the beneficiary and submits; the result is the FillAmount screen for that
        // beneficiary.
        select(bank.findViewById(R.id.add_bank_spinner), beneficiary);
        Ui.click(bank, R.id.add_bank_submit_button);
        return Ui.follow(bank, FillAmount.class);
    }

    /** Submits the wallet choice, checks the amount the confirm dialog shows and confirms it. */
    private static EnterOtp confirm(FillAmount fill, String amount) {
        Ui.click(fill, R.id.fill_amount_submit_button);
        // The newest showing dialog that has the OK button.
        Dialog confirm = shown(R.id.btn_ok, null);
        // The dialog repeats the amount exactly as given after Rs.: 150 typed gives Rs.150, while
        // a refund gives Rs.100.00.
        assertEquals("Rs." + amount, Ui.text(confirm, R.id.txt_amnt));
        Ui.click(confirm, R.id.btn_ok);
        return Ui.follow(fill, EnterOtp.class);
    }

    /** Enters the OTP the customer got; returns the server's answer once OK leads home. */
    private String otp(EnterOtp screen) throws Exception {
        // Uses the code last sent to CUSTOMER, so this must follow the step that sent the
        // transfer's OTP.
        Ui.type(screen, R.id.enter_otp_editText, Ui.sms(CUSTOMER));
        Ui.click(screen, R.id.submit_button_otp);
        Dialog answer = shown(R.id.otp_message_textView, null);
        String message = Ui.text(answer, R.id.otp_message_textView);
        Ui.click(answer, R.id.otp_message_button);
        // home is replaced with the screen that OK leads to, so later steps work on the current
        // MainActivity.
        home = Ui.follow(screen, MainActivity.class);
        return message;
    }

    private void assertBalance(BigDecimal expected) {
        // Clearing prefs forces a full sign-in instead of reusing the stored session, so the
        // balance shown is the server's current one.
        SessionTest.prefs().edit().clear().commit();
        // Because equals compares scale, 1000.00 minus 150 gives 850.00, which matches the screen
        // text 850.00, whereas a value of 850 would fail.
        assertEquals(expected, new BigDecimal(Ui.text(SessionTest.signInRetailer("ret7", "ret7@123"), R.id.main_balance_textView)));
    }

    /** The latest dialog on screen that holds the view id, once there is one other than old. */
    private static Dialog shown(int id, Dialog old) {
        // A one-element array, so the lambda, which may only capture effectively final locals, can
        // hand back the dialog.
        Dialog[] found = new Dialog[1];
        Ui.waitUntil(() -> {
            List<Dialog> all = ShadowDialog.getShownDialogs();
            // Walks from the newest dialog backwards and stops at the first match; hidden dialogs
            // and old are skipped, and a null old excludes nothing.
            for (int i = all.size() - 1; i >= 0 && found[0] == null; i--) {
                if (all.get(i).isShowing() && all.get(i).findViewById(id) != null && all.get(i) != old) {
                    found[0] = all.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Picks the first entry starting with the text, once the list has it. */
    private static void select(Spinner spinner, String start) {
        // Waits until some entry starts with the text, because the lists may fill after the screen
        // or dialog opens.
        Ui.waitUntil(() -> items(spinner).stream().anyMatch(s -> s.startsWith(start)));
        List<String> items = items(spinner);
        // Walking from the end and selecting every match leaves the lowest matching index
        // selected: for A, HDFC 1, HDFC 2 with the prefix HDFC it selects 2, then 1, and 1 stays.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).startsWith(start)) {
                spinner.setSelection(i);
            }
        }
        Ui.waitUntil(() -> true);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Opens the bank details form and waits for the bank list. */
    private static Dialog form(AddBank bank) {
        Ui.click(bank, R.id.add_bank_button);
        Dialog form = shown(R.id.bank_detail_submit_button, null);
        Spinner banks = form.findViewById(R.id.ifsc_bank_name_spinner_bank_detail);
        // The bank list fills after the form opens; reading it earlier could find it empty.
        Ui.waitUntil(() -> banks.getCount() > 0);
        return form;
    }

    private static String added(AddBank bank, Dialog form) {
        Ui.click(form, R.id.bank_detail_submit_button);
        Dialog done = shown(R.id.otp_message_textView, null);
        assertEquals("Account is added Successfully", Ui.text(done, R.id.otp_message_textView));
        Ui.click(done, R.id.otp_message_button);
        // The list's text, such as [Select Bank Account, X - 123], lets callers test for an entry
        // with contains.
        return items(Ui.follow(bank, AddBank.class).findViewById(R.id.add_bank_spinner)).toString();
    }

    @Test
    public void aBeneficiaryIsAddedWithItsIfscLookedUpOrFoundAndIsListed() throws Exception {
        AddBank bank = addBank();
        Dialog form = form(bank);
        // Closing with back and opening again checks that a second form still loads the bank list.
        Ui.click(form, R.id.back_button_bank_detail);
        form = form(bank);
        Spinner banks = form.findViewById(R.id.ifsc_bank_name_spinner_bank_detail);
        // Position 0 is the prompt, followed by the three banks the server lists.
        assertEquals(Arrays.asList("Select Bank Name", "STATE BANK OF INDIA", "PUNJAB NATIONAL BANK", "HDFC BANK"), items(banks));
        Ui.click(form, R.id.bank_detail_submit_button);
        // Submitting with nothing filled in is refused with this toast.
        assertEquals("All fileds are mandatiory", Ui.toast());

        select(banks, "HDFC BANK");
        EditText account = form.findViewById(R.id.bank_detail_recepteint_ac_number_editText);
        // Focus goes into the account field and then moves to the confirm field; the wait below
        // shows that leaving the account field fills in the IFSC.
        account.requestFocus();
        account.setText("50100087654321");
        form.findViewById(R.id.confirm_bank_detail_recepteint_ac_number_editText).requestFocus();
        TextView ifsc = form.findViewById(R.id.bank_detail_recepteint_ifsc_code_editText);
        Ui.waitUntil(() -> "HDFC0001456".equals(ifsc.getText().toString()));

        type(form, R.id.bank_detail_recepteint_name_editText, "Kiran Rao");
        type(form, R.id.confirm_bank_detail_recepteint_ac_number_editText, "50100087654321");
        // Nine digits, so the mobile length check refuses it.
        type(form, R.id.bank_detail_recepteint_mobile_no_editText, "981120000");
        Ui.click(form, R.id.bank_detail_submit_button);
        assertEquals("Please enter 10 digit Mobile Number", Ui.toast());
        type(form, R.id.bank_detail_recepteint_mobile_no_editText, "9811200003");
        // Ten characters, one short of eleven, so the IFSC length check refuses it.
        ifsc.setText("HDFC000145");
        Ui.click(form, R.id.bank_detail_submit_button);
        assertEquals("Please enter 11 digit IFSC code", Ui.toast());

        // The IFSC finder: bank, state, city, branch.
        Ui.click(form, R.id.ifsc_code_button);
        Dialog finder = shown(R.id.ifsc_code_submit_button, null);
        // Bank, state, city and branch are chosen in order, and each select waits until its list
        // holds the wanted entry.
        select(finder.findViewById(R.id.ifsc_bank_state_spinner), "DELHI");
        select(finder.findViewById(R.id.ifsc_bank_city_spinner), "NEW DELHI");
        select(finder.findViewById(R.id.ifsc_bank_branch_spinner), "NEHRU PLACE");
        Ui.click(finder, R.id.ifsc_code_submit_button);
        // The finder writes the chosen branch's code back into the form's IFSC field.
        assertEquals("HDFC0001456", ifsc.getText().toString());
        assertTrue(added(bank, form).contains("Kiran Rao - 50100087654321"));
        Ui.assertSentOverHttps("moneyTransfer");
    }

    @Test
    public void mismatchedAccountNumbersAreRefusedUnsentAndAStateBankAccountNeedsNoIfsc() {
        AddBank bank = addBank();
        Dialog form = form(bank);
        select(form.findViewById(R.id.ifsc_bank_name_spinner_bank_detail), "STATE BANK OF INDIA");
        // Choosing this bank hides the IFSC field, and the form is later accepted without one.
        assertEquals(View.GONE, form.findViewById(R.id.bank_detail_recepteint_ifsc_code_editText).getVisibility());
        type(form, R.id.bank_detail_recepteint_name_editText, "Sunita Verma");
        type(form, R.id.bank_detail_recepteint_ac_number_editText, "30055511122");
        // Differs from the account number only in its last digit.
        type(form, R.id.confirm_bank_detail_recepteint_ac_number_editText, "30055511123");
        type(form, R.id.bank_detail_recepteint_mobile_no_editText, "9811200004");
        // The dialog count before submitting; an unchanged count afterwards shows that the refusal
        // opened no request dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Ui.click(form, R.id.bank_detail_submit_button);
        assertEquals("Account number not matches", Ui.toast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        type(form, R.id.confirm_bank_detail_recepteint_ac_number_editText, "30055511122");
        assertTrue(added(bank, form).contains("Sunita Verma - 30055511122"));
    }

    @Test
    public void aTransferIsConfirmedWithTheOtpAfterAWrongOneAndDebitsTheAgent() throws Exception {
        FillAmount fill = fillAmount(RAVI);
        assertEquals("Ravi Verma", Ui.text(fill, R.id.name_set_textView));
        assertEquals("30012345678", Ui.text(fill, R.id.ac_no_set_textView));
        // The agent wallet is chosen, so the transfer is expected to come off the retailer's
        // balance, which is checked at the end.
        Ui.click(fill, R.id.agent_radioButton);
        Ui.type(fill, R.id.agent_editText, "150");
        EnterOtp screen = confirm(fill, "150");

        // A wrong code first; it must leave the OTP screen in place and start nothing.
        Ui.type(screen, R.id.enter_otp_editText, "12345");
        Ui.click(screen, R.id.submit_button_otp);
        Dialog wrong = shown(R.id.otp_message_textView, null);
        assertTrue(Ui.text(wrong, R.id.otp_message_textView).startsWith("Wrong OTP. Please try again"));
        Ui.assertSentOverHttps("moneyTransfer");
        Ui.click(wrong, R.id.otp_message_button);
        assertNull(shadowOf(screen).getNextStartedActivity());

        String message = otp(screen);
        // The message is passed as the assertion text, so a failure shows the server's words.
        assertTrue(message, message.startsWith("Rs.150.00 sent to Ravi Verma (A/c 30012345678, SBIN0000691)"));
        // Exactly 150 leaves the balance; any other change fails the equals check.
        assertBalance(before.subtract(new BigDecimal("150")));
    }

    @Test
    public void aFailedTransferToAClosedAccountIsRefundedFromTheCustomerWallet() throws Exception {
        FillAmount fill = fillAmount(MEENA);
        Ui.click(fill, R.id.agent_radioButton);
        Ui.type(fill, R.id.agent_editText, "100");
        // The transfer to this beneficiary fails, which leaves a refund entry in the customer
        // wallet for the steps below.
        String failed = otp(confirm(fill, "100"));
        assertTrue(failed, failed.startsWith("Transfer failed"));

        fill = fillAmount(MEENA);
        Ui.click(fill, R.id.customer_radioButton);
        Spinner refunds = fill.findViewById(R.id.fill_amount_spinner);
        assertEquals(View.VISIBLE, refunds.getVisibility());
        select(refunds, "100.00 - failed transfer to Meena Verma (A/c 30098765432)");
        // Exactly two entries: the failed transfer's refund and one other.
        assertEquals(2, refunds.getCount());
        // A typed Agent amount, confirmed and then cancelled, does not go with the refund.
        Ui.click(fill, R.id.agent_radioButton);
        Ui.type(fill, R.id.agent_editText, "20");
        Ui.click(fill, R.id.fill_amount_submit_button);
        // Cancelling the confirm dialog leaves FillAmount showing, with 20 still typed under
        // Agent.
        Ui.click(shown(R.id.btn_cncl, null), R.id.btn_cncl);
        Ui.click(fill, R.id.customer_radioButton);
        // The confirm dialog shows 100.00, the refund's amount, not the 20 typed under Agent.
        String refunded = otp(confirm(fill, "100.00"));
        assertTrue(refunded, refunded.startsWith("Rs.100.00 of failed transfer"));
        // After the failed transfer and the refund, the agent balance is back at its starting
        // value.
        assertBalance(before);
    }

    @Test
    public void aBeneficiaryStoredWithNoRefundDetailsOpensAndTheCustomerWalletShowsNoTransactions() {
        AddBank bank = addBank();
        select(bank.findViewById(R.id.add_bank_spinner), RAVI);
        Ui.click(bank, R.id.add_bank_submit_button);
        // The intent is started by hand so that the refund details can be removed from prefs
        // first.
        Intent next = Ui.nextStarted(bank);
        SessionTest.prefs().edit().remove("RefundBankDetails").commit();
        FillAmount fill = Ui.start(FillAmount.class, next);
        Ui.click(fill, R.id.customer_radioButton);
        // With RefundBankDetails gone, FillAmount still opens and shows the no-transactions view
        // for the customer wallet.
        assertEquals(View.VISIBLE, fill.findViewById(R.id.no_transaction_layout).getVisibility());
    }

    @Test
    public void anAmountOverTheMaximumTransferIsRefused() {
        FillAmount fill = fillAmount(RAVI);
        String max = Ui.text(fill, R.id.fill_amount_header_textView);
        // The header ends with the maximum after Rs., and adding one gives the smallest amount
        // over it: Rs.25000 gives 25001. toPlainString keeps the number out of exponent notation.
        String over = new BigDecimal(max.substring(max.indexOf("Rs.") + 3)).add(BigDecimal.ONE).toPlainString();
        Ui.click(fill, R.id.agent_radioButton);
        Ui.type(fill, R.id.agent_editText, over);
        Ui.click(fill, R.id.fill_amount_submit_button);
        // The confirm dialog still appears; the refusal is the message shown after it, which names
        // the amount.
        Ui.click(shown(R.id.btn_ok, null), R.id.btn_ok);
        String message = Ui.text(shown(R.id.otp_message_textView, null), R.id.otp_message_textView);
        assertTrue(message, message.contains("Rs." + over));
        // No OTP screen is started.
        assertNull(shadowOf(fill).getNextStartedActivity());
    }
}
