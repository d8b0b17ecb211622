// Part of a small stand-in of the app's backend, for local runs and tests (the real server can't be had).
// Distributors: what the distributor screens call: the signed-in user's children (user_list, getUserDetail,
// child_user_list), wallet updates between parent and child (update_wallet), the children's orders and wallet
// histories (user_order_search, mob_order_search, user_wallet_history) and changepassword. wallet_history is
// Retail's: its rows carry every key DistributorWalletHistory reads.
package backend;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Store.Order;
import backend.Store.User;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Distributors {
    private Distributors() {}

    public static void register() {
        Backend.on("user_list", Distributors::userList);
        // DistributorWalletUpdate reads request_data as an object, ChildDetail as an array.
        Backend.on("getUserDetail", "rc.example/android_app/app.php", r -> userDetail(r, false));
        Backend.on("getUserDetail", "rc.backend.example/android_app/app_main.php", r -> userDetail(r, true));
        Backend.on("update_wallet", Distributors::updateWallet);
        Backend.on("user_order_search", Distributors::userOrders);
        Backend.on("mob_order_search", Distributors::mobileOrders);
        Backend.on("user_wallet_history", Distributors::userWallet);
        Backend.on("child_user_list", Distributors::childUsers);
        Backend.on("changepassword", Distributors::changePassword);
    }

    /** AgentListingScreen's rows: the signed-in user's children, balance under "bal". */
    static String userList(Req r) {
        User u = r.user();
        String what = "1".equals(u.utype) ? "distributors" : "agents";
        return page(r, u, Store.children(u), c -> userRow(c, "bal"), what, "You have no " + what + ".", false);
    }

    /** One user below the signed-in one; request_data is one row, or (asArray) a list of it. */
    static String userDetail(Req r, boolean asArray) {
        User u = r.user();
        User c = child(r, u, false);
        Map<String, Object> row = userRow(c, "balance");
        return Backend.record("1", c.name + " (" + c.username + "), balance Rs." + Store.money(c.balance) + ".", detail(r, u),
                Backend.obj("request_data", asArray ? List.of(row) : row));
    }

    /** trans_type "3": the amount goes from the signed-in user to his child; "4": back from the child. */
    static String updateWallet(Req r) {
        User u = r.user();
        User c = child(r, u, true);
        String t = r.p("trans_type");
        boolean credit = "3".equals(t);
        if (!credit && !"4".equals(t)) return Backend.fail("Please select Credit or Debit.");
        BigDecimal amount = Store.amount(r.p("amount"));
        if (amount == null) return Backend.fail("Please enter a valid amount.");
        User from = credit ? u : c;
        if (!Store.debit(from, amount)) {
            return Backend.fail((credit ? "Your balance" : c.name + "'s balance") + " Rs." + Store.money(from.balance)
                    + " is less than Rs." + Store.money(amount) + ".");
        }
        Store.credit(credit ? c : u, amount);
        String note = r.p("comments") == null ? "" : r.p("comments").trim();
        note = note.isEmpty() ? "" : ": " + note;
        BigDecimal zero = BigDecimal.ZERO;
        Store.addEntry(c, "2", credit ? "credit" : "debit", credit ? zero : amount, amount, u.mobile, "",
                (credit ? "Credit by " : "Debit by ") + role(u) + u.username + note);
        Store.addEntry(u, "2", credit ? "debit" : "credit", credit ? amount : zero, amount, c.mobile, "",
                (credit ? "Transfer to " : "Taken back from ") + role(c) + c.username + note);
        return Backend.record("1", "Rs." + Store.money(amount) + (credit ? " credited to " : " debited from ") + c.name
                + " (" + c.username + "). Your balance is Rs." + Store.money(u.balance) + ", " + c.username + "'s is Rs."
                + Store.money(c.balance) + ".", detail(r, u), "true");
    }

    /** ViewDisributorOrders: a child's orders, newest first. */
    static String userOrders(Req r) {
        User u = r.user();
        User c = child(r, u, false);
        return page(r, u, Store.ordersOf(c), Backend::orderRow, "orders of " + c.username,
                c.name + " has no orders yet.", false);
    }

    /** DistributorOrderSearch: orders for a number (or with that order id) of the user and everyone below him. */
    static String mobileOrders(Req r) {
        User u = r.user();
        String m = r.need("mobile_number", "Please enter a mobile number or an order id.");
        List<Order> found = new ArrayList<>();
        for (Order o : Store.orders) {
            if ((o.mobile.equals(m) || o.id.equals(m)) && below(u, Store.user(o.userId), false)) found.add(o);
        }
        Collections.reverse(found);
        return page(r, u, found, Backend::orderRow, "orders for " + m, "No orders found for " + m + ".", true);
    }

    /** JuniorWalletHistory: a child's wallet entries, newest first. */
    static String userWallet(Req r) {
        User u = r.user();
        User c = child(r, u, false);
        return page(r, u, Store.entriesOf(c), Backend::entryRow, "wallet entries of " + c.username,
                c.name + " has no wallet history.", false);
    }

    /** AgentChildUserList: the children of one of the signed-in user's children (or deeper). */
    static String childUsers(Req r) {
        User u = r.user();
        User c = child(r, u, false);
        return page(r, u, Store.children(c), x -> userRow(x, "balance"), "users under " + c.username,
                c.name + " has no users under him.", false);
    }

    /** The new password signs in (type=login) from now on; this session stays live. */
    static String changePassword(Req r) {
        User u = r.user();
        String current = r.p("current_password"), password = r.p("password"), confirm = r.p("confirm_password");
        for (String s : new String[] {current, password, confirm}) {
            if (s == null || s.trim().isEmpty()) return Backend.fail("All fields are mandatory.");
        }
        if (!u.password.equals(current)) return Backend.fail("Your current password is not correct.");
        if (!password.equals(confirm)) return Backend.fail("Confirm Password is not same as New Password.");
        u.password = password;
        return Backend.record("1", "Your password has been changed.", detail(r, u), null);
    }

    // ---- helpers

    /** login_detail with all four keys AgentListingScreen and ChangePasswordActivity read: this session's tokens. */
    private static Map<String, Object> detail(Req r, User u) {
        return Backend.obj("token_1", r.p("token1"), "token_2", r.p("token2"), "user_id", u.id, "balance", Store.money(u.balance));
    }

    private static String role(User u) {
        return "1".equals(u.utype) ? "super distributor " : "2".equals(u.utype) ? "distributor " : "retailer ";
    }

    private static Map<String, Object> userRow(User c, String balanceKey) {
        return Backend.obj("id", c.id, "name", c.name, "mobile", c.mobile, "email", c.email(), "type", c.utype,
                "status", c.status, balanceKey, Store.money(c.balance));
    }

    /** True if c is u or below u; with direct only a child of u itself. */
    private static boolean below(User u, User c, boolean direct) {
        if (c == u) return !direct;
        for (User p = c == null ? null : Store.user(c.parent); p != null; p = direct ? null : Store.user(p.parent)) {
            if (p == u) return true;
        }
        return false;
    }

    /** The user named by childuserid, who must be below u (a direct child when direct); else Fail (status "2"). */
    private static User child(Req r, User u, boolean direct) {
        String id = r.need("childuserid", "Please select a user.");
        User c = Store.user(id);
        if (c == u || !below(u, c, direct)) {
            throw new Fail("User " + id + " is not one of your " + (direct ? "own agents." : "users."));
        }
        return c;
    }

    /**
     * One page (Backend.PAGE_SIZE) of items as status "1" with request_data rows and detail(...) as login_detail.
     * Past the end (or nothing at all): status "2", or with endFalse status "1" and data "false"
     * (DistributorOrderSearch's end).
     */
    private static <T> String page(Req r, User u, List<T> items, Function<T, Object> row, String what, String empty,
                                   boolean endFalse) {
        int page = r.page(), size = Backend.PAGE_SIZE, from = (page - 1) * size;
        if (from >= items.size()) {
            String msg = items.isEmpty() ? empty : "No more " + what + ".";
            return endFalse ? Backend.record("1", msg, detail(r, u), "false") : Backend.fail(msg);
        }
        List<Object> out = new ArrayList<>();
        for (T t : items.subList(from, Math.min(items.size(), from + size))) out.add(row.apply(t));
        return Backend.record("1", items.size() + " " + what + ", page " + page + " of " + ((items.size() + size - 1) / size)
                + ".", detail(r, u), Backend.rows(out));
    }
}
