/*
 * Signs in a retailer and checks the order, wallet and search history lists against the server's
 * fixture data, row by row. open clicks a home button, follows to the screen and waits for its
 * first page; row renders one row and joins the texts of the given view ids with "|", so a whole
 * row is compared in one string; pull drags the list's parent layout from the bottom to fetch the
 * next page. Paging ends with a toast and a disabled layout, after which the count no longer
 * changes.
 */
package com.tellaza.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My orders, wallet history and order search by mobile, with paging. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Column ids of an order row, in the order the expected strings list them: date, time, number,
     * operator, amount, reference, status.
     */
    static final int[] ORDER = {R.id.date_tv_vorder, R.id.time_tv_vorder, R.id.mob_vorder, R.id.operator_vorder,
            R.id.rupee_tv_vorder, R.id.refer_code_vorder, R.id.vorder_status};
    /**
     * Wallet row ids in expected-string order: date, time, operator, number, the "For Rs." label,
     * amount and balance.
     */
    static final int[] WALLET = {R.id.date_tv_wlt, R.id.time_tv_wlt, R.id.tv_wlt_operator, R.id.wallet_phone_number_tv,
            R.id.for_ruppee_wltHis_tv, R.id.tv_wlt_amount, R.id.tv_wlt_balance};

    /** Opens a screen from the retailer's home and waits until its first page is in the list. */
    static ListView open(Activity home, int button, Class<? extends Activity> screen, int listId) {
        Ui.click(home, button);
        ListView list = Ui.follow(home, screen).findViewById(listId);
        Ui.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** Pulls the list up from the bottom: the library hands the layout's direction to the screen's listener. */
    static SwipyRefreshLayout pull(ListView list) throws Exception {
        // Assumes the list sits directly inside the screen's SwipyRefreshLayout; any other parent
        // would fail the cast.
        return Ui.pull((SwipyRefreshLayout) list.getParent());
    }

    /** The texts a row shows, in the order of the ids, joined by "|". */
    static String row(ListView list, int position, int... ids) {
        View view = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) view.findViewById(id)).getText().toString());
        }
        // An empty field still takes its slot, so a credit with no number shows as "By Admin||For
        // Rs.2500.00".
        return String.join("|", texts);
    }

    static int statusColour(ListView list, int position) {
        // The status text's colour, compared with the parsed hex values the screen uses for each
        // status.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.vorder_status)).getCurrentTextColor();
    }

    @Test
    public void myOrdersListsPagesUntilTheEndAndRefreshStartsAgain() throws Exception {
        MainActivity home = SessionTest.signInRetailer("ret1", "ret1@123");
        ListView list = open(home, R.id.my_order_button, MyOrder.class, R.id.wallet_hisory_listView);
        Ui.assertSentOverHttps("history");
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Jun, 03|14:14|3012345678|DISH TV|220.00|1012|Successful", row(list, 0, ORDER));
        // Each status has its own colour: #16a84d for Successful, #f8920d for Pending, #e85151 for
        // Failed.
        assertEquals(Color.parseColor("#16a84d"), statusColour(list, 0));
        assertEquals("Jun, 02|19:20|9810012345|AIRTEL|199.00|1011|Pending", row(list, 1, ORDER));
        assertEquals(Color.parseColor("#f8920d"), statusColour(list, 1));
        assertEquals("May, 21|13:05|9840056789|AIRCEL|250.00|1008|Failed", row(list, 4, ORDER));
        assertEquals(Color.parseColor("#e85151"), statusColour(list, 4));

        SwipyRefreshLayout layout = pull(list);
        // The second page holds only two orders, so the count goes from 10 to 12 and row 11 is the
        // oldest.
        Ui.waitUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("May, 02|09:15|9810012345|AIRTEL|199.00|1001|Successful", row(list, 11, ORDER));
        // The third pull finds nothing: the toast appears, the layout is disabled and the count
        // stays at 12.
        pull(list);
        Ui.waitForToast("No more orders.");
        assertFalse(layout.isEnabled());
        assertEquals(12, list.getAdapter().getCount());

        // list.getContext() is the MyOrder screen itself; its refresh button reopens it, and the
        // list starts again from one page of 10.
        ListView again = open((Activity) list.getContext(), R.id.refresh_button, MyOrder.class, R.id.wallet_hisory_listView);
        assertEquals(10, again.getAdapter().getCount());
    }

    @Test
    public void walletHistoryListsEntriesWithBalancesAndPages() throws Exception {
        MainActivity home = SessionTest.signInRetailer("ret1", "ret1@123");
        ListView list = open(home, R.id.wallet_history_button, WalletHistory.class, R.id.wallet_hisory_new_listView);
        Ui.assertSentOverHttps("wallet_history");
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Jun, 03|14:14|DISH TV|3012345678|For Rs.220.00|220.00|4085.00", row(list, 0, WALLET));
        // An admin credit has no number and 0.00 in the amount column, the credited sum showing
        // only in the "For Rs." label.
        assertEquals("Jun, 01|10:00|By Admin||For Rs.2500.00|0.00|4504.00", row(list, 2, WALLET));

        SwipyRefreshLayout layout = pull(list);
        // Four more entries arrive, taking the count from 10 to 14; the oldest, an admin credit of
        // 3000.00, has a balance equal to its credit.
        Ui.waitUntil(() -> list.getAdapter().getCount() == 14);
        assertEquals("May, 01|10:00|By Admin||For Rs.3000.00|0.00|3000.00", row(list, 13, WALLET));
        pull(list);
        Ui.waitForToast("No more wallet entries.");
        assertFalse(layout.isEnabled());
    }

    @Test
    public void searchListsTheOrdersOfTheTypedNumber() throws Exception {
        MainActivity home = SessionTest.signInRetailer("ret1", "ret1@123");
        Ui.type(home, R.id.search_mobile_editText, "9810012345");
        ListView list = open(home, R.id.search_button, SearchHistory.class, R.id.search_hisory_listView);
        Ui.assertSentOverHttps("status");
        // Only three orders match 9810012345, so they fit in one page; rows 0 and 2 are the same
        // orders My orders shows at positions 1 and 11.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Jun, 02|19:20|9810012345|AIRTEL|199.00|1011|Pending", row(list, 0, ORDER));
        assertEquals("May, 02|09:15|9810012345|AIRTEL|199.00|1001|Successful", row(list, 2, ORDER));

        SwipyRefreshLayout layout = pull(list);
        // Even with fewer than ten rows, a pull asks for more and ends with the number-specific
        // toast.
        Ui.waitForToast("No more orders for 9810012345.");
        assertFalse(layout.isEnabled());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void aNumberWithNoOrdersShowsTheServersMessage() {
        MainActivity home = SessionTest.signInRetailer("ret1", "ret1@123");
        Ui.type(home, R.id.search_mobile_editText, "9999999999");
        Ui.click(home, R.id.search_button);
        SearchHistory search = Ui.follow(home, SearchHistory.class);
        Ui.waitForToast("No orders found for 9999999999.");
        // With no match the screen shows the server's message and never sets an adapter.
        assertNull(((ListView) search.findViewById(R.id.search_hisory_listView)).getAdapter());
    }

    @Test
    public void aRechargeMadeInTheAppShowsInAllThree() {
        // No other test here signs in as ret6, so its histories hold just this one recharge: 10.00
        // taken from a balance that ends at 990.00.
        MainActivity home = SessionTest.signInRetailer("ret6", "ret6@123");
        Ui.click(home, R.id.prepaid_button);
        PrepaidActivity prepaid = Ui.follow(home, PrepaidActivity.class);
        Ui.type(prepaid, R.id.prepaid_phone_editText, "9810055555");
        Ui.type(prepaid, R.id.prepaid_amount_editText, "10");
        Spinner operators = prepaid.findViewById(R.id.prepaid_mobile_operator);
        // Picks AIRTEL by label rather than by position, so the spinner's item order does not
        // matter.
        for (int i = 0; i < operators.getCount(); i++) {
            if ("AIRTEL".equals(operators.getItemAtPosition(i))) {
                operators.setSelection(i);
            }
        }
        Ui.waitUntil(() -> "AIRTEL".equals(operators.getSelectedItem()));
        // Robolectric reports a focused view only once one is set, as RechargeTest.fill also does.
        shadowOf(prepaid).setCurrentFocus(prepaid.findViewById(R.id.prepaid_amount_editText));
        Ui.click(prepaid, R.id.prpaid_recharge_button);
        Ui.click(Ui.dialog(), R.id.btn_ok);
        Ui.waitUntil(() -> Ui.dialog().findViewById(R.id.description_done_button) != null);
        Ui.click(Ui.dialog(), R.id.description_done_button);
        // Done returns to a new MainActivity, which the following opens start from.
        home = Ui.follow(prepaid, MainActivity.class);

        ListView orders = open(home, R.id.my_order_button, MyOrder.class, R.id.wallet_hisory_listView);
        assertEquals(1, orders.getAdapter().getCount());
        assertEquals("9810055555|AIRTEL|10.00|Successful", row(orders, 0, R.id.mob_vorder, R.id.operator_vorder,
                R.id.rupee_tv_vorder, R.id.vorder_status));
        // The reference the order received is read back so the search result can be matched
        // against the same order.
        String orderId = row(orders, 0, R.id.refer_code_vorder);
        ListView wallet = open(home, R.id.wallet_history_button, WalletHistory.class, R.id.wallet_hisory_new_listView);
        assertEquals(1, wallet.getAdapter().getCount());
        assertEquals("AIRTEL|9810055555|For Rs.10.00|10.00|990.00", row(wallet, 0, R.id.tv_wlt_operator,
                R.id.wallet_phone_number_tv, R.id.for_ruppee_wltHis_tv, R.id.tv_wlt_amount, R.id.tv_wlt_balance));
        Ui.type(home, R.id.search_mobile_editText, "9810055555");
        ListView found = open(home, R.id.search_button, SearchHistory.class, R.id.search_hisory_listView);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(orderId + "|9810055555|AIRTEL", row(found, 0, R.id.refer_code_vorder, R.id.mob_vorder, R.id.operator_vorder));
    }
}
