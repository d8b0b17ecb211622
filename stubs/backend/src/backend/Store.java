// Part of a small stand-in of the app's backend, for local runs and tests (the real server can't be had).
// Store: the backend's state (users, sessions, orders, wallet entries, operator tables, plans), loaded from the seed file.
package backend;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    private Store() {}

    /** Held by the server around every request, so handlers see and change the state one at a time. */
    public static final Object LOCK = new Object();

    public static final class User {
        public String id, utype, parent, username, mobile, password, name, status = "1";
        public BigDecimal balance;
        public String email() { return username + "@mail.example"; }
    }

    public static final class Order {
        public String id, userId, rcType, operator, mobile, date, status, refid;
        public BigDecimal amount;
    }

    /** A wallet entry. rcRecord "1": recharge/transfer debit; "2": credit or debit by parent or admin. */
    public static final class Entry {
        public String id, userId, date, rcRecord, type, mobile, op, comments;
        public BigDecimal amount, deducted, comm = BigDecimal.ZERO.setScale(2), balance;
    }

    public static final class Screen {
        public String name, hostPath;
        public int digits;
        public final List<String> codes = new ArrayList<>();
    }

    public static final class Plan { public String id, name; public BigDecimal price; }

    private static final class Session { String token2, userId; }

    public static final Map<String, User> users = new LinkedHashMap<>();
    /** Oldest first; new ones are appended. */
    public static final List<Order> orders = new ArrayList<>();
    /** Oldest first; new ones are appended. */
    public static final List<Entry> wallet = new ArrayList<>();
    public static final Map<String, String> prefixes = new LinkedHashMap<>();
    public static final Map<String, Screen> screens = new LinkedHashMap<>();
    public static final Map<String, Plan> plans = new LinkedHashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    /** Seed lines of kinds named "<group>.<kind>" (e.g. mt.bank), kept for that group's register() to read. */
    public static final List<String> groupLines = new ArrayList<>();
    private static int nextOrder = 1001, nextEntry = 1;
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- users and sessions

    public static User user(String id) { return id == null ? null : users.get(id); }

    public static User byUsername(String name) {
        for (User u : users.values()) if (u.username.equals(name)) return u;
        return null;
    }

    public static User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    public static List<User> children(User parent) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (parent.id.equals(u.parent)) list.add(u);
        return list;
    }

    /** Starts a session; returns {token1, token2}. */
    public static String[] login(User u) {
        Session s = new Session();
        s.token2 = randomHex(16);
        s.userId = u.id;
        String token1 = randomHex(16);
        sessions.put(token1, s);
        return new String[] {token1, s.token2};
    }

    /** The user of the live session (token1, token2, userid), or null. */
    public static User session(String token1, String token2, String userId) {
        Session s = token1 == null ? null : sessions.get(token1);
        if (s == null || !s.token2.equals(token2) || !s.userId.equals(userId)) return null;
        return users.get(s.userId);
    }

    /** Ends a live session; false if it was not live. */
    public static boolean logout(String token1, String token2, String userId) {
        if (session(token1, token2, userId) == null) return false;
        sessions.remove(token1);
        return true;
    }

    // ---- money, orders, wallet

    /** Takes amount off the balance; false (and no change) if the balance is too low. */
    public static boolean debit(User u, BigDecimal amount) {
        if (u.balance.compareTo(amount) < 0) return false;
        u.balance = u.balance.subtract(amount);
        return true;
    }

    public static void credit(User u, BigDecimal amount) { u.balance = u.balance.add(amount); }

    public static Order addOrder(User u, String rcType, String operator, String mobile, BigDecimal amount, String status) {
        Order o = new Order();
        o.id = String.valueOf(nextOrder++);
        o.userId = u.id;
        o.rcType = rcType;
        o.operator = operator;
        o.mobile = mobile;
        o.amount = amount.setScale(2);
        o.date = now();
        o.status = status;
        o.refid = "RF" + o.id + String.format("%04d", RANDOM.nextInt(10000));
        orders.add(o);
        return o;
    }

    /** Records a wallet entry with the user's current balance as the balance after it. */
    public static Entry addEntry(User u, String rcRecord, String type, BigDecimal deducted, BigDecimal amount,
                                 String mobile, String op, String comments) {
        Entry e = new Entry();
        e.id = String.valueOf(nextEntry++);
        e.userId = u.id;
        e.date = now();
        e.rcRecord = rcRecord;
        e.type = type;
        e.deducted = deducted.setScale(2);
        e.amount = amount.setScale(2);
        e.mobile = mobile == null ? "" : mobile;
        e.op = op == null ? "" : op;
        e.comments = comments == null ? "" : comments;
        e.balance = u.balance;
        wallet.add(e);
        return e;
    }

    public static List<Order> ordersOf(User u) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) if (o.userId.equals(u.id)) list.add(o);
        Collections.reverse(list);
        return list;
    }

    public static List<Entry> entriesOf(User u) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : wallet) if (e.userId.equals(u.id)) list.add(e);
        Collections.reverse(list);
        return list;
    }

    /** Writes what the real backend would send by SMS to the log; the code is the text's last word. */
    public static void sms(String mobile, String text) {
        System.out.println("SMS to " + mobile + ": " + text);
        System.out.flush();
    }

    // ---- small helpers

    /** A positive amount with at most 2 decimals, or null. */
    public static BigDecimal amount(String s) {
        if (s == null || !s.trim().matches("\\d{1,9}(\\.\\d{1,2})?")) return null;
        BigDecimal a = new BigDecimal(s.trim()).setScale(2);
        return a.signum() > 0 ? a : null;
    }

    public static String money(BigDecimal b) { return b.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static String randomPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- seed file (format described at the top of seed.txt)

    public static void load(Path seed) throws IOException {
        int n = 0;
        for (String raw : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            try {
                switch (f[0]) {
                    case "user": {
                        User u = new User();
                        u.id = f[1]; u.utype = f[2]; u.parent = f[3].equals("-") ? null : f[3];
                        u.username = f[4]; u.mobile = f[5]; u.password = f[6];
                        u.balance = new BigDecimal(f[7]).setScale(2); u.name = rest(line, 8);
                        users.put(u.id, u);
                        break;
                    }
                    case "prefix": prefixes.put(f[1], rest(line, 2)); break;
                    case "screen": {
                        Screen s = new Screen();
                        s.name = f[1]; s.digits = Integer.parseInt(f[2]); s.hostPath = f[3];
                        screens.put(s.name, s);
                        break;
                    }
                    case "op": screens.get(f[1]).codes.add(rest(line, 2)); break;
                    case "plan": {
                        Plan p = new Plan();
                        p.id = f[1]; p.price = new BigDecimal(f[2]).setScale(2); p.name = rest(line, 3);
                        plans.put(p.id, p);
                        break;
                    }
                    case "order": {
                        User u = users.get(f[1]);
                        BigDecimal amt = new BigDecimal(f[6]);
                        Order o = addOrder(u, f[4], rest(line, 8), f[5], amt, f[7]);
                        o.date = f[2] + " " + f[3];
                        if (!f[7].equals("Failed")) {
                            Entry e = addEntry(u, "1", "recharge", amt, amt, o.mobile, o.operator, "Order " + o.id);
                            e.date = o.date;
                        }
                        break;
                    }
                    case "wallet": {
                        User u = users.get(f[1]);
                        BigDecimal amt = new BigDecimal(f[5]);
                        boolean credit = f[4].equals("credit");
                        Entry e = addEntry(u, "2", f[4], credit ? BigDecimal.ZERO : amt, amt, "", "", rest(line, 6));
                        e.date = f[2] + " " + f[3];
                        break;
                    }
                    default:
                        if (!f[0].contains(".")) throw new IllegalArgumentException("unknown line kind " + f[0]);
                        groupLines.add(line);
                }
            } catch (RuntimeException e) {
                throw new IOException(seed + ":" + n + ": " + e, e);
            }
        }
        // The seed gives each user's current balance; the balance after each seeded entry is worked
        // out backwards from it (newest entry = current balance).
        for (User u : users.values()) {
            BigDecimal after = u.balance;
            for (Entry e : entriesOf(u)) {
                e.balance = after;
                after = e.type.equals("credit") ? after.subtract(e.amount) : after.add(e.deducted);
            }
        }
    }

    private static String rest(String line, int field) {
        return line.split("\\s+", field + 1)[field];
    }
}
