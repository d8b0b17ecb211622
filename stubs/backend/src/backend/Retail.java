// Part of a small stand-in of the app's backend, for local runs and tests (the real server can't be had).
// Retail: sign-in (login, fpwd, logout), recharges of the five recharge screens, operator lookup,
// DishTV connections and their plan page, and the retailer's order, search and wallet histories.
package backend;

import backend.Backend.Req;
import backend.Store.Order;
import backend.Store.User;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class Retail {
    private Retail() {}

    public static void register() {
        Backend.on("login", Retail::login);
        Backend.on("fpwd", Retail::forgotPassword);
        Backend.on("logout", Retail::logout);
        Backend.on("recharge", Retail::recharge);
        Backend.on("selOpr", Retail::operatorOf);
        Backend.on("stbconnection", Retail::stbConnection);
        Backend.on("history", Retail::history);
        Backend.on("status", Retail::search);
        Backend.on("wallet_history", Retail::walletHistory);
        Backend.page("/android_app/dishtv_plan.php", Retail::planPage);
    }

    /** usern is the username. */
    static String login(Req r) {
        String name = r.p("usern") == null ? "" : r.p("usern").trim();
        User u = Store.byUsername(name);
        if (u == null || !u.password.equals(r.p("passd")) || !"1".equals(u.status)) {
            return Backend.fail("Invalid username or password.");
        }
        String[] t = Store.login(u);
        return Backend.record("1", "Welcome " + u.name + ", you are logged in.", Backend.obj("token_1", t[0], "token_2", t[1],
                "user_id", u.id, "balance", Store.money(u.balance), "utype", u.utype), null);
    }

    static String forgotPassword(Req r) {
        String mobile = r.need("mobile", "Please enter your registered mobile number.");
        User u = Store.byMobile(mobile);
        if (u == null) return Backend.fail("The mobile number " + mobile + " is not registered.");
        u.password = Store.randomPassword();
        Store.sms(u.mobile, "your new password is " + u.password);
        return Backend.record("1", "A new password has been sent by SMS to " + u.mobile + ".", null, null);
    }

    static String logout(Req r) {
        User u = r.user();
        Store.logout(r.p("token1"), r.p("token2"), r.p("userid"));
        return Backend.record("1", "Logout Successfully !!!",
                Backend.obj("token_1", "", "token_2", "", "user_id", u.id, "balance", Store.money(u.balance)), null);
    }

    /** One handler for the five recharge screens; the screen is told by the host and path it posts to. */
    static String recharge(Req r) {
        User u = r.user();
        Store.Screen s = null;
        for (Store.Screen x : Store.screens.values()) if (x.hostPath.equals(r.host + r.path)) s = x;
        if (s == null) return Backend.fail("Recharge is not offered at " + r.host + r.path + ".");
        String op = r.p("operator");
        if (op == null || !s.codes.contains(op)) return Backend.fail("Invalid operator: " + op + ".");
        String mobile = r.need("mobile", "Please enter the number to recharge.");
        if (s.digits > 0 ? !mobile.matches("\\d{" + s.digits + "}") : !mobile.matches("[0-9A-Za-z]{1,30}")) {
            return Backend.fail("Invalid number: " + mobile + (s.digits > 0 ? " (it must have " + s.digits + " digits)." : "."));
        }
        BigDecimal amount = Store.amount(r.p("amount"));
        if (amount == null) return Backend.fail("Please enter a valid amount.");
        if (!Store.debit(u, amount)) {
            return Backend.fail("Insufficient balance: Rs." + Store.money(u.balance) + " is less than Rs." + Store.money(amount) + ".");
        }
        Order o = Store.addOrder(u, s.name, op, mobile, amount, "Successful");
        Store.addEntry(u, "1", "recharge", amount, amount, mobile, op, "Order " + o.id);
        return Backend.ok(u, "Recharge of Rs." + Store.money(amount) + " for " + mobile + " (" + op + ") is successful. Order id "
                + o.id + ". Your balance is Rs." + Store.money(u.balance) + ".", Backend.rows(List.of(Backend.orderRow(o))));
    }

    static String operatorOf(Req r) {
        String m = r.p("mob_str") == null ? "" : r.p("mob_str").trim();
        if (!m.matches("\\d{4,10}")) return Backend.fail("Enter at least the first 4 digits of the mobile number.");
        String op = Store.prefixes.get(m.substring(0, 4));
        if (op == null) return Backend.fail("No operator is known for numbers starting " + m.substring(0, 4) + ".");
        return Backend.record("1", "Operator found: " + op + ".", null, op);
    }

    static String stbConnection(Req r) {
        User u = r.user();
        Store.Plan p = Store.plans.get(r.p("operator"));
        if (p == null) return Backend.fail("Please select a valid plan.");
        String name = r.need("name", "Please enter the customer's name.");
        String mobile = r.need("mobile", "Please enter the customer's mobile number.");
        if (!mobile.matches("\\d{10}")) return Backend.fail("Mobile number must be of 10 digits.");
        String pin = r.need("pin", "Please enter the pincode.");
        if (!pin.matches("\\d{6}")) return Backend.fail("Pincode must be of 6 digits.");
        if (!Store.debit(u, p.price)) {
            return Backend.fail("Insufficient balance: Rs." + Store.money(u.balance) + " is less than Rs." + Store.money(p.price) + ".");
        }
        Order o = Store.addOrder(u, "dishtv", p.name, mobile, p.price, "Successful");
        Store.addEntry(u, "1", "recharge", p.price, p.price, mobile, p.name, "New connection for " + name + ", pincode " + pin + ", order " + o.id);
        return Backend.ok(u, "New connection booked for " + name + " (" + p.name + ", Rs." + Store.money(p.price) + "). Order id " + o.id
                + ". It will be installed at pincode " + pin + "; we will call " + mobile + " first.", Backend.rows(List.of(Backend.orderRow(o))));
    }

    static String planPage(Req r) {
        Store.Plan p = Store.plans.get(r.p("id"));
        if (p == null) return "<html><body><h3>Plan not found</h3><p>There is no plan with id " + esc(r.p("id")) + ".</p></body></html>";
        return "<html><head><title>" + esc(p.name) + "</title></head><body><h3>" + esc(p.name) + "</h3>"
                + "<p>Plan id: " + esc(p.id) + "</p><p>Price: Rs." + Store.money(p.price) + "</p></body></html>";
    }

    static String history(Req r) {
        User u = r.user();
        return Backend.paged(u, Store.ordersOf(u), r.page(), Backend::orderRow, "orders", "No orders found.");
    }

    static String search(Req r) {
        User u = r.user();
        String mobile = r.need("mobile", "Please enter a mobile number to search.");
        List<Order> found = new ArrayList<>();
        for (Order o : Store.ordersOf(u)) if (o.mobile.equals(mobile)) found.add(o);
        return Backend.paged(u, found, r.page(), Backend::orderRow, "orders for " + mobile, "No orders found for " + mobile + ".");
    }

    static String walletHistory(Req r) {
        User u = r.user();
        return Backend.paged(u, Store.entriesOf(u), r.page(), Backend::entryRow, "wallet entries", "No wallet history found.");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
