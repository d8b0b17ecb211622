/*
 * Drives the distributor and super-distributor screens end to end in Robolectric: each test signs
 * in through Distributor's home, clicks into a screen, and waits for its list's first page before
 * reading rows. The helpers share one pattern: count blocks until the list has an adapter, row
 * builds a fresh row view from that adapter, and pull triggers the bottom refresh and waits until
 * it stops, so a count after a pull sees the new page. A pull that leaves the layout disabled
 * marks the end of the data, which the screens also report with a toast.
 */
package com.tellaza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.tellaza.app.distributor.AgentChildUserList;
import com.tellaza.app.distributor.AgentListingScreen;
import com.tellaza.app.distributor.ChangePasswordActivity;
import com.tellaza.app.distributor.ChildDetail;
import com.tellaza.app.distributor.DistributorOrderSearch;
import com.tellaza.app.distributor.DistributorWalletHistory;
import com.tellaza.app.distributor.DistributorWalletUpdate;
import com.tellaza.app.distributor.JuniorWalletHistory;
import com.tellaza.app.distributor.ViewDisributorOrders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The distributor screens, from Distributor as a distributor or super distributor signs in. */
@RunWith(RobolectricTestRunner.class)
public class DistributorTest {

    private static final int AGENTS = R.id.agent_listing_lv;

    private static Distributor home(String user) {
        return Ui.start(Distributor.class, SessionTest.signIn(user, user + "@123"));
    }

    /**
     * Returns only after the first page has arrived, so callers can read rows at once.
     */
    private static AgentListingScreen agents(String user) {
        Distributor home = home(user);
        Ui.click(home, R.id.lv1);
        AgentListingScreen agents = Ui.follow(home, AgentListingScreen.class);
        count(agents, AGENTS);
        return agents;
    }

    /** Rows the list shows, once its first page has come. */
    private static int count(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        // Blocks until the screen has set an adapter; reading getCount before that would fail on
        // null.
        Ui.waitUntil(() -> list.getAdapter() != null);
        return list.getAdapter().getCount();
    }

    private static View row(Activity screen, int listId, int i) {
        ListView list = screen.findViewById(listId);
        // A null convertView makes the adapter build a standalone row view for position i from its
        // data, independent of what the list has laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A pull at the bottom of the list, through the listener the screen set on its SwipyRefreshLayout. */
    private static SwipyRefreshLayout pull(Activity screen, int layoutId) throws Exception {
        SwipyRefreshLayout layout = Ui.pull(screen.findViewById(layoutId));
        // Waiting for the spinner to stop means the next page has been merged before count is read
        // again.
        Ui.waitUntil(() -> !layout.isRefreshing());
        return layout;
    }

    @Test
    public void agentsArePagedByPullingToTheEnd() throws Exception {
        // The dist1 fixture has eleven agents: ten on the first page, one on the second, then a
        // third pull that disables the layout and toasts.
        AgentListingScreen agents = agents("dist1");
        assertEquals("Agent List", Ui.text(agents, R.id.textView_wallet));
        assertEquals(10, count(agents, AGENTS));
        pull(agents, R.id.swipyrefreshlayout_agent_listing);
        Ui.assertSentOverHttps("user_list");
        assertEquals(11, count(agents, AGENTS));
        assertEquals("Retailer Eleven", text(row(agents, AGENTS, 10), R.id.name_tv));
        assertFalse(pull(agents, R.id.swipyrefreshlayout_agent_listing).isEnabled());
        assertEquals("No more agents.", Ui.toast());
    }

    /** The result dialog of a wallet update, once the server has answered (the "Waiting..." one is shown first). */
    private static AlertDialog result() {
        // A one-element array lets the lambda store the dialog it found, since a captured local
        // must be effectively final.
        AlertDialog[] dialog = new AlertDialog[1];
        // ProgressDialog is a subclass of AlertDialog, so the "Waiting..." dialog must be skipped
        // explicitly to reach the result.
        Ui.waitUntil(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && !(dialog[0] instanceof ProgressDialog));
        return dialog[0];
    }

    @Test
    public void aCreditMovesBothBalancesAndShowsInTheWalletHistory() {
        AgentListingScreen agents = agents("dist1");
        // BigDecimal keeps the shown scale, so "1000.00" plus 100 gives "1100.00", matching the
        // screen's two-decimal strings exactly.
        BigDecimal child = new BigDecimal(text(row(agents, AGENTS, 8), R.id.balance_tv));
        BigDecimal mine = new BigDecimal(SessionTest.prefs().getString("balance", null));
        row(agents, AGENTS, 8).findViewById(R.id.update_layout).performClick();
        DistributorWalletUpdate update = Ui.follow(agents, DistributorWalletUpdate.class);
        Ui.waitUntil(() -> "Retailer Nine".equals(Ui.text(update, R.id.name_txtview)));
        assertEquals(child.toString(), Ui.text(update, R.id.ruppee_txtview));

        // Pressing update with no type, amount or comment must be refused with a toast.
        Ui.click(update, R.id.update_layout);
        assertEquals("All fields are mandatory !!", Ui.toast());
        ((Spinner) update.findViewById(R.id.payment_type_spinner)).setSelection(1);
        // Position 1 of the payment type spinner, chosen just above, is the credit, as the
        // "credited" message below shows.
        Ui.type(update, R.id.amount_edt, "100");
        Ui.type(update, R.id.comments_edt, "float");
        Ui.click(update, R.id.update_layout);
        AlertDialog result = result();
        // For example, with mine 5000.00 and child 1000.00 the expected text reads "Your balance
        // is Rs.4900.00, ret9's is Rs.1100.00."
        assertEquals("Rs.100.00 credited to Retailer Nine (ret9). Your balance is Rs." + mine.subtract(new BigDecimal(100))
                + ", ret9's is Rs." + child.add(new BigDecimal(100)) + ".", shadowOf(result).getMessage().toString());

        // The positive button leads back to a newly started agent list, whose row 8 must already
        // show the credited balance.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AgentListingScreen again = Ui.follow(update, AgentListingScreen.class);
        count(again, AGENTS);
        assertEquals(child.add(new BigDecimal(100)).toString(), text(row(again, AGENTS, 8), R.id.balance_tv));
        Ui.click(again, R.id.back_button_wallet_new_history);
        // Going back home must show the distributor's own balance lowered by the same 100.
        Distributor home = Ui.follow(again, Distributor.class);
        assertEquals(mine.subtract(new BigDecimal(100)).toString(), Ui.text(home, R.id.balance_textView));
        Ui.click(home, R.id.lv3);
        DistributorWalletHistory history = Ui.follow(home, DistributorWalletHistory.class);
        count(history, R.id.distri_wlt_his_lv);
        // The newest wallet entry is first, so the credit just made is row 0, with its comment
        // built from the child's id and the typed comment.
        View newest = row(history, R.id.distri_wlt_his_lv, 0);
        assertEquals("100.00", text(newest, R.id.rupee_tv));
        assertEquals("Transfer to retailer ret9: credit float", text(newest, R.id.comment_tv));
    }

    @Test
    public void aDebitBeyondTheChildsBalanceIsRefused() {
        AgentListingScreen agents = agents("dist1");
        // Row 9's balance text is quoted verbatim in the message, while the requested amount is
        // formatted with two decimals ("999999" becomes "999999.00").
        String child = text(row(agents, AGENTS, 9), R.id.balance_tv);
        row(agents, AGENTS, 9).findViewById(R.id.update_layout).performClick();
        DistributorWalletUpdate update = Ui.follow(agents, DistributorWalletUpdate.class);
        ((Spinner) update.findViewById(R.id.payment_type_spinner)).setSelection(2);
        // Position 2 of the payment type, set just above, is the debit.
        Ui.type(update, R.id.amount_edt, "999999");
        Ui.click(update, R.id.update_layout);
        assertEquals("Retailer Ten's balance Rs." + child + " is less than Rs.999999.00.",
                shadowOf(result()).getMessage().toString());
    }

    @Test
    public void aChildsOrdersArePaged() throws Exception {
        AgentListingScreen agents = agents("dist1");
        row(agents, AGENTS, 0).findViewById(R.id.view_order_layout).performClick();
        ViewDisributorOrders orders = Ui.follow(agents, ViewDisributorOrders.class);
        assertEquals(10, count(orders, R.id.view_order_lv));
        pull(orders, R.id.swipyrefreshlayout_vieworder_list);
        assertTrue(count(orders, R.id.view_order_lv) > 10);
        // Keeps pulling while pages still come; every intermediate count stays above the first
        // page's ten, and the loop ends on the pull that disables the layout.
        while (pull(orders, R.id.swipyrefreshlayout_vieworder_list).isEnabled()) {
            assertTrue(count(orders, R.id.view_order_lv) > 10);
        }
        assertEquals("No more orders of ret1.", Ui.toast());
    }

    @Test
    public void theWalletHistoryIsPagedToItsEnd() throws Exception {
        Distributor home = home("dist1");
        Ui.click(home, R.id.lv3);
        DistributorWalletHistory history = Ui.follow(home, DistributorWalletHistory.class);
        int rows = count(history, R.id.distri_wlt_his_lv);
        View oldest = row(history, R.id.distri_wlt_his_lv, rows - 1);
        assertEquals("April, 20", text(oldest, R.id.date_tv));
        assertEquals("60000.00", text(oldest, R.id.rupee_tv));
        assertEquals("Credit by super distributor sdist", text(oldest, R.id.comment_tv));
        assertFalse(pull(history, R.id.swipyrefresh_wallet_his_distri).isEnabled());
        assertEquals("No more wallet entries.", Ui.toast());
    }

    @Test
    public void orderSearchShowsTheNumbersOrdersToTheEnd() throws Exception {
        Distributor home = home("dist1");
        // lv4 opens a dialog, not a screen; the number typed there is what the search screen
        // queries.
        Ui.click(home, R.id.lv4);
        ((TextView) Ui.dialog().findViewById(R.id.mob_or_order_edt)).setText("9810012345");
        Ui.click(Ui.dialog(), R.id.search_layout);
        DistributorOrderSearch search = Ui.follow(home, DistributorOrderSearch.class);
        assertTrue(count(search, R.id.order_search_lv) >= 3);
        // The end is awaited through the toast rather than the layout's state, so pulling repeats
        // until that exact text appears.
        do {
            pull(search, R.id.swipyrefreshlayout_order_search_list);
        } while (!"No More Orders !".equals(Ui.toast()));
        // count is re-read on each pass, and every loaded row, across all pages, must carry the
        // searched number.
        for (int i = 0; i < count(search, R.id.order_search_lv); i++) {
            assertEquals("9810012345", text(row(search, R.id.order_search_lv, i), R.id.mob_vorder));
        }
    }

    /** dist2 is this test's own: its password is changed, proved, and changed back. */
    @Test
    public void changePasswordChecksItsFieldsAndTheNewOneSignsIn() {
        ChangePasswordActivity change = changePassword(home("dist2"));
        // The checks run in order: empty fields, then a mismatched confirmation, both refused with
        // immediate toasts, then a wrong current password that only the server's reply rejects,
        // hence the wait.
        Ui.click(change, R.id.updatebtn);
        assertEquals("All fields are mandatory !", Ui.toast());
        submit(change, "dist2@123", "dist2@456", "dist2@789");
        assertEquals("Confirm Password is not same as New Password!", Ui.toast());
        submit(change, "wrong", "dist2@456", "dist2@456");
        Ui.waitForToast("Your current password is not correct.");
        submit(change, "dist2@123", "dist2@456", "dist2@456");
        Ui.waitForToast("Your password has been changed.");
        assertTrue(change.isFinishing());

        // Clearing the stored session makes the next sign-in start from scratch with the new
        // password.
        SessionTest.prefs().edit().clear().commit();
        Distributor home = Ui.start(Distributor.class, SessionTest.signIn("dist2", "dist2@456"));
        SessionTest.prefs().edit().remove("usertype").commit(); // a change works without a stored user type too
        ChangePasswordActivity back = changePassword(home);
        // Setting dist2's password back to "dist2@123" keeps home("dist2") working on later runs.
        submit(back, "dist2@456", "dist2@123", "dist2@123");
        Ui.waitForToast("Your password has been changed.");
    }

    private static ChangePasswordActivity changePassword(Distributor home) {
        Ui.click(home, R.id.lv_change_pwd);
        return Ui.follow(home, ChangePasswordActivity.class);
    }

    private static void submit(ChangePasswordActivity change, String current, String password, String confirm) {
        Ui.type(change, R.id.edt_current_pwd, current);
        Ui.type(change, R.id.edt_new_pwd, password);
        Ui.type(change, R.id.edt_confirm_pwd, confirm);
        Ui.click(change, R.id.updatebtn);
    }

    @Test
    public void aPickedDistributorsDetailWalletAndUsersShow() throws Exception {
        // Signed in as sdist, the same list screen shows distributors, with its title changed to
        // match.
        AgentListingScreen distributors = agents("sdist");
        assertEquals("Distributor List", Ui.text(distributors, R.id.textView_wallet));
        View dist2 = row(distributors, AGENTS, 1);
        assertEquals("Distributor Two", text(dist2, R.id.name_tv));

        // Each of the row's layouts opens a different screen; the same row view is reused for all
        // three clicks.
        dist2.findViewById(R.id.detail_layout).performClick();
        ChildDetail detail = Ui.follow(distributors, ChildDetail.class);
        Ui.waitUntil(() -> "Distributor Two".equals(Ui.text(detail, R.id.name_txtview)));
        assertEquals("9800000014", Ui.text(detail, R.id.mob_num_txtview));
        assertEquals(text(dist2, R.id.balance_tv), Ui.text(detail, R.id.ruppee_txtview));

        dist2.findViewById(R.id.wallet_layout).performClick();
        JuniorWalletHistory wallet = Ui.follow(distributors, JuniorWalletHistory.class);
        assertEquals(3, count(wallet, R.id.distributor_wlt_his_lv));
        View newest = row(wallet, R.id.distributor_wlt_his_lv, 0);
        assertEquals("May, 06", text(newest, R.id.date_tv));
        assertEquals("12:30", text(newest, R.id.time_tv));
        assertEquals("1000.00", text(newest, R.id.rupee_tv));
        assertEquals("Transfer to retailer ret13", text(newest, R.id.comment_tv));
        assertFalse(pull(wallet, R.id.swipyrefreshlayout_wallet_his).isEnabled());
        assertEquals("No more wallet entries of dist2.", Ui.toast());

        // The child-users layout opens SuperDistributor for the picked distributor, whose
        // agentChildBtn then lists dist2's two retailers.
        dist2.findViewById(R.id.child_users_layout).performClick();
        SuperDistributor picked = Ui.follow(distributors, SuperDistributor.class);
        Ui.click(picked, R.id.agentChildBtn);
        AgentChildUserList users = Ui.follow(picked, AgentChildUserList.class);
        assertEquals(2, count(users, R.id.child_user_lv));
        View ret12 = row(users, R.id.child_user_lv, 0);
        assertEquals("Retailer Twelve", text(ret12, R.id.name_tv));
        assertEquals("9800000015", text(ret12, R.id.mobile_no_tv));
        assertEquals("1501.00", text(ret12, R.id.balance_tv));
    }
}
