// Part of a small stand-in of the app's backend, for local runs and tests (the real server can't be had).
// MoneyTransfer: what the money-transfer screens call (type=moneyTransfer, by service_type): the customer (remitter)
// check, registration and OTP verification; the bank table (banks, states, cities, branches with IFSC); the
// customer's beneficiaries; transfers confirmed by OTP (agent debit, order, wallet entry) and refunds of failed ones.
// Pages: the IFSC lookup (/dev/app/get_ifsc_code.php), the KYC pages and the monthly-limit notice page.
// Its seed lines are the "mt.*" kinds in seed.txt. Every reply is {"record":{"msg":...,...}}, msg "" on success.
package backend;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Store.Order;
import backend.Store.User;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class MoneyTransfer {
    private MoneyTransfer() {}

    static final BigDecimal MONTH_LIMIT = new BigDecimal("25000.00"), MIN_TRANSFER = new BigDecimal("10.00");
    static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2);
    static final int TRIES = 3;
    static final String EXPIRED = "Your session has expired. Please login again.";
    static final String NOTICE_LINK = "http://api.service.example/android_app/mt_limits.php?mobile_number=";

    static final class Branch { String ifsc, bank, state, city, name; }

    /** status "A" registered, mobile not verified / "1" verified; kyc "1" done / "2" pending. */
    static final class Customer { String id, mobile, status, kyc, dob, email, name, otp, kycDoc; int tries; }

    static final class Beneficiary {
        String id, customerId, account, ifsc, mobile, name;
        String alias() { return name + " - " + account; }
    }

    static final class Transfer { Order order; Customer customer; Beneficiary ben; boolean refunded; }

    /** A transfer (or refund) started by service 6 and waiting for its OTP. */
    static final class Pay { String id, agentId, ref, otp; Customer customer; Beneficiary ben; BigDecimal amount; int tries; boolean done; }

    static final Map<String, Branch> branches = new LinkedHashMap<>();
    /** account number → {IFSC, "open"|"closed"}. */
    static final Map<String, String[]> accounts = new HashMap<>();
    static final Map<String, Customer> customers = new LinkedHashMap<>();
    static final Map<String, Beneficiary> beneficiaries = new LinkedHashMap<>();
    static final List<Transfer> transfers = new ArrayList<>();
    static final Map<String, Pay> pays = new HashMap<>();
    static int nextCustomer = 50001, nextBeneficiary = 70001, nextRef = 100001;
    static final SecureRandom RANDOM = new SecureRandom();

    public static void register() {
        for (String line : Store.groupLines) seed(line);
        Backend.on("moneyTransfer", MoneyTransfer::handle);
        Backend.page("/dev/app/get_ifsc_code.php", MoneyTransfer::ifscLookup);
        Backend.page("/kycCompleteApp.php", MoneyTransfer::kycPage);
        Backend.page("/android_app/kyc_app.php", MoneyTransfer::kycPage);
        Backend.page("/android_app/mt_limits.php", MoneyTransfer::limitsPage);
    }

    // ---- seed (format in seed.txt)

    static void seed(String line) {
        String[] f = line.split("\\s+");
        if (!f[0].startsWith("mt.")) return;
        switch (f[0]) {
            case "mt.branch": {
                String[] p = rest(line, 2).split("\\|");
                Branch b = new Branch();
                b.ifsc = f[1]; b.bank = p[0].trim(); b.state = p[1].trim(); b.city = p[2].trim(); b.name = p[3].trim();
                branches.put(b.ifsc, b);
                break;
            }
            case "mt.account":
                if (!branches.containsKey(f[2])) throw new IllegalArgumentException("unknown IFSC in: " + line);
                accounts.put(f[1], new String[] {f[2], f[3]});
                break;
            case "mt.customer": {
                Customer c = new Customer();
                c.id = f[1]; c.mobile = f[2]; c.status = f[3]; c.kyc = f[4]; c.dob = f[5]; c.email = f[6]; c.name = rest(line, 7);
                customers.put(c.id, c);
                nextCustomer = Math.max(nextCustomer, Integer.parseInt(c.id) + 1);
                break;
            }
            case "mt.otp": customers.get(f[1]).otp = f[2]; break;
            case "mt.beneficiary": {
                Beneficiary b = new Beneficiary();
                b.id = f[1]; b.customerId = f[2]; b.account = f[3]; b.ifsc = f[4]; b.mobile = f[5]; b.name = rest(line, 6);
                if (!customers.containsKey(b.customerId) || !branches.containsKey(b.ifsc)) throw new IllegalArgumentException("bad line: " + line);
                beneficiaries.put(b.id, b);
                nextBeneficiary = Math.max(nextBeneficiary, Integer.parseInt(b.id) + 1);
                break;
            }
            default: throw new IllegalArgumentException("unknown seed line kind " + f[0]);
        }
    }

    // ---- type=moneyTransfer

    static String handle(Req r) {
        String st = trim(r.p("service_type"));
        User u = Store.session(r.p("token1"), r.p("token2"), r.p("userid"));
        try {
            if (u == null) {
                if (st.equals("24")) return rec("msg", EXPIRED, "type", "1"); // MoneyTransferActivity: dialog, then home
                throw new Fail(EXPIRED);
            }
            switch (st) {
                case "24": return check(r);
                case "23": return registerCustomer(r);
                case "20": return verify(r);
                case "21": return resendCustomerOtp(r);
                case "8": return rec("msg", "", "bank_name", column("BankName", "Select Bank Name", b -> b.bank, b -> true, null));
                case "9": {
                    String bank = bank(r);
                    return rec("msg", "", "state_name", column("StateName", "Select Bank State", b -> b.state,
                            b -> b.bank.equalsIgnoreCase(bank), "No branches of " + bank + " are listed."));
                }
                case "10": {
                    String bank = bank(r), state = trim(r.p("stateName"));
                    return rec("msg", "", "city_name", column("CityName", "Select Bank City", b -> b.city,
                            b -> b.bank.equalsIgnoreCase(bank) && b.state.equalsIgnoreCase(state), "No branches of " + bank + " in " + state + "."));
                }
                case "11": return branchList(r);
                case "3": return rec("msg", "", "beneficiary_details", beneficiaryList(customer(r)));
                case "4": return addBeneficiary(r);
                case "5": return selectBeneficiary(r, u);
                case "6": return startTransfer(r, u);
                case "18": {
                    Pay p = pay(r, u);
                    transferSms(p);
                    return rec("msg", "OTP sent again to " + p.customer.mobile + ".");
                }
                case "7": return confirm(r, u, false);
                case "16": return confirm(r, u, true);
                default: throw new Fail("Unknown money transfer service: " + st + ".");
            }
        } catch (Fail f) {
            return failure(st, f.getMessage());
        }
    }

    /** A failure in the shape each screen's parser handles: msg (shown) plus the key that stops its next step. */
    static String failure(String st, String msg) {
        switch (st) {
            case "24": return rec("msg", msg, "IMPSAllowed", "2");
            case "23": case "20": return rec("msg", msg, "RegistrationStatus", "0");
            case "21": return rec("msg", msg, "sent_status", "0");
            case "8": return rec("msg", msg, "bank_name", List.of());
            case "9": return rec("msg", msg, "state_name", List.of());
            case "10": return rec("msg", msg, "city_name", List.of());
            case "11": return rec("msg", msg, "ifsc_code", List.of());
            case "3": return rec("msg", msg, "beneficiary_details", "");
            case "4": return rec("msg", msg, "RegistrationStatus", "false");
            case "7": case "16": return rec("msg", msg, "type", "2", "order_number", "");
            default: return rec("msg", msg);
        }
    }

    /** 24: is this mobile a customer, verified, KYC done; the beneficiaries and the monthly-limit notice. */
    static String check(Req r) {
        String m = trim(r.p("mobile_number"));
        if (!m.matches("[1-9]\\d{9}")) throw new Fail("Please enter a valid 10 digit mobile number.");
        Customer c = byMobile(m);
        Map<String, Object> rec;
        if (c == null) {
            rec = Backend.obj("msg", "Mobile number " + m + " is not registered for money transfer.", "IMPSAllowed", "1",
                    "IsRegistered", "false", "beneficiary_details", "");
        } else {
            if (c.status.equals("A")) customerOtp(c);
            rec = Backend.obj("msg", "Customer " + c.name + " (" + c.id + ") found.", "IMPSAllowed", "1", "IsRegistered", "true",
                    "CustomerID", c.id, "CustomerStatus", c.status, "kycStatusDetail", c.kyc, "beneficiary_details", beneficiaryList(c));
        }
        rec.putAll(notice(m, c));
        return Backend.json(Backend.obj("record", rec));
    }

    /** 23: a new customer, mobile not yet verified, KYC pending; sends the OTP. */
    static String registerCustomer(Req r) {
        String m = trim(r.p("mobile_number"));
        if (!m.matches("[1-9]\\d{9}")) throw new Fail("Please enter a valid 10 digit mobile number.");
        Customer old = byMobile(m);
        if (old != null) throw new Fail("Mobile number " + m + " is already registered (customer id " + old.id + ").");
        String name = trim(r.p("customerName"));
        if (!name.matches("[A-Za-z][A-Za-z .']{1,59}")) throw new Fail("Please enter the customer's name (letters only).");
        String dob = trim(r.p("customerDateOfBirth"));
        LocalDate d = null;
        try {
            String[] p = dob.split("/");
            d = LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
        } catch (RuntimeException e) { /* d stays null */ }
        if (d == null || d.getYear() < 1900 || !d.isBefore(LocalDate.now())) {
            throw new Fail("Invalid date of birth: " + dob + " (day/month/year expected).");
        }
        String email = trim(r.p("customerEmailAddress"));
        if (!email.matches("[A-Za-z0-9._-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")) throw new Fail("Invalid email address: " + email + ".");
        Customer c = new Customer();
        c.id = String.valueOf(nextCustomer++); c.mobile = m; c.name = name; c.email = email; c.status = "A"; c.kyc = "2";
        c.dob = d.getDayOfMonth() + "/" + d.getMonthValue() + "/" + d.getYear();
        customers.put(c.id, c);
        customerOtp(c);
        Map<String, Object> rec = Backend.obj("msg", "", "RegistrationStatus", "1", "CustomerID", c.id);
        rec.putAll(notice(m, c));
        return Backend.json(Backend.obj("record", rec));
    }

    /** 20: checks the customer's OTP; 3 wrong ones void it (resend makes a new one). */
    static String verify(Req r) {
        Customer c = customer(r);
        String msg = "";
        if (c.status.equals("1")) {
            msg = "Customer " + c.mobile + " is already verified.";
        } else {
            if (c.otp == null) throw new Fail("No OTP is pending for " + c.mobile + ". Tap resend to get a new OTP.");
            if (!c.otp.equals(trim(r.p("otp")))) {
                if (++c.tries >= TRIES) {
                    c.otp = null;
                    throw new Fail("Wrong OTP entered " + TRIES + " times. Tap resend to get a new OTP.");
                }
                throw new Fail("Wrong OTP. Please try again; tries left: " + (TRIES - c.tries) + ".");
            }
            c.status = "1"; c.otp = null; c.tries = 0;
        }
        Map<String, Object> rec = Backend.obj("msg", msg, "RegistrationStatus", "1", "CustomerID", c.id,
                "kycStatusDetail", c.kyc, "beneficiary_details", beneficiaryList(c));
        rec.putAll(notice(c.mobile, c));
        rec.put("status", "0"); // EnterOtpValidateUser reads text/link only with status "0"
        return Backend.json(Backend.obj("record", rec));
    }

    /** 21: a new OTP (the old one no longer verifies). */
    static String resendCustomerOtp(Req r) {
        Customer c = customer(r);
        if (c.status.equals("1")) throw new Fail("Customer " + c.mobile + " is already verified.");
        String old = c.otp;
        do c.otp = otp(); while (c.otp.equals(old));
        c.tries = 0;
        customerOtp(c);
        return rec("msg", "OTP sent again to " + c.mobile + ".", "sent_status", "1");
    }

    /** 11: the branches of bank, state, city with their IFSC. */
    static String branchList(Req r) {
        String bank = bank(r), state = trim(r.p("stateName")), city = trim(r.p("cityName"));
        List<Object> list = new ArrayList<>();
        list.add(Backend.obj("BranchName", "Select Bank Branch", "IFSCCode", "Select"));
        for (Branch b : branches.values()) {
            if (b.bank.equalsIgnoreCase(bank) && b.state.equalsIgnoreCase(state) && b.city.equalsIgnoreCase(city)) {
                list.add(Backend.obj("BranchName", b.name, "IFSCCode", b.ifsc));
            }
        }
        if (list.size() == 1) throw new Fail("No branches of " + bank + " in " + city + ", " + state + ".");
        return rec("msg", "", "ifsc_code", list);
    }

    /** 4: a new beneficiary; the IFSC must be a branch of the bank (empty: the bank's IFSC of that account). */
    static String addBeneficiary(Req r) {
        Customer c = customer(r);
        if (!c.status.equals("1")) throw new Fail("Customer " + c.mobile + " has not verified the mobile number yet.");
        String bank = bank(r);
        String name = trim(r.p("beneficiaryName")), acc = trim(r.p("accountNumber")), mob = trim(r.p("beneficiaryMobileNumber"));
        String ifsc = trim(r.p("ifscCode")).toUpperCase();
        if (!name.matches("[A-Za-z][A-Za-z .']{1,59}")) throw new Fail("Please enter the beneficiary's name (letters only).");
        if (!acc.matches("\\d{6,20}")) throw new Fail("Please enter a valid account number (6 to 20 digits).");
        if (!mob.matches("[1-9]\\d{9}")) throw new Fail("Please enter the beneficiary's 10 digit mobile number.");
        String[] known = accounts.get(acc);
        if (ifsc.isEmpty() && known != null && branches.get(known[0]).bank.equalsIgnoreCase(bank)) ifsc = known[0];
        if (ifsc.isEmpty()) throw new Fail("Please enter the IFSC code of the account's branch.");
        Branch b = branches.get(ifsc);
        if (b == null) throw new Fail("Unknown IFSC code: " + ifsc + ".");
        if (!b.bank.equalsIgnoreCase(bank)) throw new Fail("IFSC " + ifsc + " is a branch of " + b.bank + ", not of " + bank + ".");
        if (known != null && !known[0].equals(ifsc)) throw new Fail("Account " + acc + " is not held at IFSC " + ifsc + ".");
        for (Beneficiary x : beneficiaries.values()) {
            if (x.customerId.equals(c.id) && x.account.equals(acc) && x.ifsc.equals(ifsc)) {
                throw new Fail("Account " + acc + " is already added for this customer as " + x.alias() + ".");
            }
        }
        Beneficiary x = new Beneficiary();
        x.id = String.valueOf(nextBeneficiary++); x.customerId = c.id; x.account = acc; x.ifsc = ifsc; x.mobile = mob; x.name = name;
        beneficiaries.put(x.id, x);
        return rec("msg", "", "RegistrationStatus", "true", "BeneficiaryID", x.id);
    }

    /** 5: the beneficiary picked by its alias, the most that can be sent now, and this agent's refunds due to the customer. */
    static String selectBeneficiary(Req r, User u) {
        Customer c = ready(r);
        String alias = trim(r.p("BeneficiaryAccountName"));
        if (alias.isEmpty() || alias.equals("Select Bank Account")) throw new Fail("Please select a bank account.");
        Beneficiary b = null;
        for (Beneficiary x : beneficiaries.values()) if (x.customerId.equals(c.id) && x.alias().equals(alias)) b = x;
        if (b == null) throw new Fail("No beneficiary \"" + alias + "\" is saved for customer " + c.mobile + ".");
        List<Object> refunds = new ArrayList<>();
        for (Transfer t : refundable(c, u)) {
            refunds.add(Backend.obj("TransactionDescription", " - failed transfer to " + t.ben.name + " (A/c " + t.ben.account + ") on "
                    + t.order.date.substring(0, 10), "RefundAmount", Store.money(t.order.amount), "ReceiptID", t.order.refid));
        }
        if (!refunds.isEmpty()) refunds.add(0, Backend.obj("TransactionDescription", "Select Amount", "RefundAmount", "", "ReceiptID", ""));
        return rec("msg", "", "max_transfer", "Max transfer Rs." + Store.money(remaining(c).min(u.balance)),
                "beneficiary_id", b.id, "beneficiary_name", b.name, "beneficiary_acc", b.account, "beneficiary_ifsc", b.ifsc,
                "beneficiary_mobile", b.mobile, "RefundBankDetails", refunds.isEmpty() ? "null" : refunds);
    }

    /** 6: checks the amount, opens a session and sends its OTP to the customer. */
    static String startTransfer(Req r, User u) {
        Customer c = ready(r);
        if (!c.mobile.equals(trim(r.p("mobile_number")))) {
            throw new Fail("The mobile number " + trim(r.p("mobile_number")) + " is not that of customer " + c.id + ".");
        }
        Beneficiary b = beneficiaries.get(trim(r.p("beneficiaryID")));
        if (b == null || !b.customerId.equals(c.id)) throw new Fail("Please select the beneficiary again.");
        BigDecimal amt = Store.amount(r.p("remittanceAmount"));
        if (amt == null) throw new Fail("Please enter a valid amount.");
        if (amt.compareTo(MIN_TRANSFER) < 0) throw new Fail("The smallest transfer is Rs." + Store.money(MIN_TRANSFER) + ".");
        BigDecimal left = remaining(c);
        if (amt.compareTo(left) > 0) {
            throw new Fail("Rs." + Store.money(amt) + " is more than the customer's monthly limit left (Rs." + Store.money(left) + ").");
        }
        if (amt.compareTo(u.balance) > 0) {
            throw new Fail("Insufficient balance: Rs." + Store.money(u.balance) + " is less than Rs." + Store.money(amt) + ".");
        }
        Pay p = new Pay();
        p.id = Store.randomHex(8); p.agentId = u.id; p.customer = c; p.ben = b; p.amount = amt;
        p.otp = otp(); p.ref = "MT" + nextRef++;
        pays.put(p.id, p);
        transferSms(p);
        return rec("msg", "", "session_id", p.id);
    }

    /** 7 (transfer) / 16 (refund of refundReceiptID): checks the session's OTP, then moves the money. */
    static String confirm(Req r, User u, boolean refund) {
        Pay p = pay(r, u);
        Customer c = p.customer;
        if (!c.mobile.equals(trim(r.p("mobile_number")))) throw new Fail("The mobile number does not match customer " + c.mobile + ".");
        BigDecimal amt = Store.amount(r.p("remittanceAmount"));
        if (amt == null || amt.compareTo(p.amount) != 0) {
            throw new Fail("The amount Rs." + r.p("remittanceAmount") + " is not the Rs." + Store.money(p.amount) + " this session was started for.");
        }
        Transfer due = null;
        if (refund) {
            String rid = trim(r.p("refundReceiptID"));
            if (rid.isEmpty()) throw new Fail("Please select the failed transfer to refund.");
            for (Transfer t : refundable(c, u)) if (t.order.refid.equals(rid)) due = t;
            if (due == null) throw new Fail("No refund is due to customer " + c.mobile + " for receipt " + rid + ".");
            if (due.order.amount.compareTo(amt) != 0) {
                throw new Fail("The refund of receipt " + rid + " is Rs." + Store.money(due.order.amount) + ", not Rs." + Store.money(amt) + ".");
            }
        }
        String mt = trim(r.p("mtOrderId"));
        if (!mt.isEmpty() && !mt.equals(p.ref)) throw new Fail("Order " + mt + " is not the one of this session (" + p.ref + ").");
        if (!p.otp.equals(trim(r.p("otp")))) {
            if (++p.tries >= TRIES) {
                p.done = true;
                throw new Fail("Wrong OTP entered " + TRIES + " times. The " + (refund ? "refund" : "transfer") + " " + p.ref + " is cancelled.");
            }
            return rec("msg", "Wrong OTP. Please try again; tries left: " + (TRIES - p.tries) + ".", "type", "1", "order_number", p.ref);
        }
        p.done = true;
        if (refund) {
            Store.credit(u, amt);
            due.refunded = true;
            Store.addEntry(u, "1", "credit", ZERO, amt, due.ben.account, due.order.operator,
                    "Refund of failed money transfer " + due.order.refid + " (order " + due.order.id + ") for customer " + c.mobile);
            return rec("msg", "Rs." + Store.money(amt) + " of failed transfer " + due.order.refid + " is refunded to your wallet: please pay it back to "
                    + c.name + " (" + c.mobile + "). Your balance is Rs." + Store.money(u.balance) + ".", "type", "0", "order_number", p.ref);
        }
        if (!Store.debit(u, amt)) {
            throw new Fail("Insufficient balance: Rs." + Store.money(u.balance) + " is less than Rs." + Store.money(amt) + ".");
        }
        String[] acc = accounts.get(p.ben.account);
        boolean closed = acc != null && acc[1].equals("closed");
        Branch br = branches.get(p.ben.ifsc);
        Order o = Store.addOrder(u, "money", "IMPS " + br.bank, p.ben.account, amt, closed ? "Failed" : "Successful");
        o.refid = p.ref;
        Store.addEntry(u, "1", "recharge", amt, amt, p.ben.account, o.operator,
                "Money transfer " + p.ref + " (order " + o.id + ") to " + p.ben.name + " for customer " + c.mobile);
        Transfer t = new Transfer();
        t.order = o; t.customer = c; t.ben = p.ben;
        transfers.add(t);
        if (closed) {
            return rec("msg", "Transfer failed: " + br.bank + " reports account " + p.ben.account + " is closed. Order id " + o.id
                    + ", receipt " + p.ref + ". Rs." + Store.money(amt) + " can be refunded to the customer (Customer wallet).",
                    "type", "2", "order_number", p.ref);
        }
        return rec("msg", "Rs." + Store.money(amt) + " sent to " + p.ben.name + " (A/c " + p.ben.account + ", " + p.ben.ifsc + "). Order id "
                + o.id + ", reference " + p.ref + ". Your balance is Rs." + Store.money(u.balance) + ".", "type", "0", "order_number", p.ref);
    }

    // ---- pages

    /** AddBank's IFSC lookup: the IFSC of a known account of that bank, as plain text ("" if unknown). */
    static String ifscLookup(Req r) {
        String[] a = accounts.get(trim(r.p("acc_num")));
        Branch b = a == null ? null : branches.get(a[0]);
        return b != null && b.bank.equalsIgnoreCase(trim(r.p("bank_name"))) ? b.ifsc : "";
    }

    /** KYC: /kycCompleteApp.php (session + CustomerID, from KYCWebViewActivity) or /android_app/kyc_app.php?mobile_number=. */
    static String kycPage(Req r) {
        boolean app = r.path.equals("/kycCompleteApp.php");
        Customer c;
        String hidden;
        if (app) {
            if (Store.session(r.p("token1"), r.p("token2"), r.p("userid")) == null) return page("KYC", "<p>" + EXPIRED + "</p>");
            c = customers.get(trim(r.p("CustomerID")));
            hidden = hidden("app_req", r.p("app_req")) + hidden("token1", r.p("token1")) + hidden("token2", r.p("token2"))
                    + hidden("userid", r.p("userid")) + hidden("CustomerID", r.p("CustomerID"));
        } else {
            c = byMobile(trim(r.p("mobile_number")));
            hidden = hidden("mobile_number", r.p("mobile_number"));
        }
        if (c == null) return page("KYC", "<p>No money-transfer customer was found.</p>");
        String who = "<p>Customer: " + esc(c.name) + "<br>Mobile: " + c.mobile + "<br>Date of birth: " + esc(c.dob)
                + "<br>Email: " + esc(c.email) + "</p>";
        if (c.kyc.equals("1")) return page("KYC complete", who + "<p>KYC is complete (" + esc(c.kycDoc == null ? "on record" : c.kycDoc) + ").</p>");
        String err = "";
        if ("complete".equals(r.p("action"))) {
            String type = trim(r.p("id_type")), no = trim(r.p("id_number")).toUpperCase().replace(" ", "");
            if (!c.status.equals("1")) err = "The customer has to verify the mobile number first.";
            else if (!(type.equals("PAN") && no.matches("[A-Z]{5}\\d{4}[A-Z]") || type.equals("AADHAAR") && no.matches("\\d{12}"))) {
                err = "Please enter a valid PAN (like ABCDE1234F) or a 12 digit Aadhaar number.";
            } else {
                c.kyc = "1";
                c.kycDoc = type + " " + no;
                return page("KYC complete", who + "<p>KYC is complete (" + esc(c.kycDoc) + "). Go back to the app and check the"
                        + " customer's mobile number again to send money.</p>");
            }
        }
        return page("Complete KYC", who + (err.isEmpty() ? "" : "<p style=\"color:#c00\">" + esc(err) + "</p>")
                + "<form method=\"post\" action=\"" + r.path + "\">" + hidden + hidden("action", "complete")
                + "<p>ID document: <select name=\"id_type\"><option value=\"PAN\">PAN card</option>"
                + "<option value=\"AADHAAR\">Aadhaar</option></select></p>"
                + "<p>ID number: <input name=\"id_number\"></p><p><input type=\"submit\" value=\"Complete KYC\"></p></form>");
    }

    /** The notice link: the customer's monthly limit and this month's transfers. */
    static String limitsPage(Req r) {
        String m = trim(r.p("mobile_number"));
        Customer c = byMobile(m);
        if (c == null) return page("Money transfer limit", "<p>" + esc(m) + " is not registered. A new customer may send up to Rs."
                + Store.money(MONTH_LIMIT) + " a month.</p>");
        StringBuilder rows = new StringBuilder();
        String month = Store.now().substring(0, 7);
        for (Transfer t : transfers) {
            if (t.customer == c && t.order.date.startsWith(month)) {
                rows.append("<tr><td>").append(t.order.date).append("</td><td>").append(esc(t.ben.name)).append("</td><td>Rs.")
                        .append(Store.money(t.order.amount)).append("</td><td>").append(t.order.status).append(t.refunded ? ", refunded" : "")
                        .append("</td></tr>");
            }
        }
        return page("Money transfer limit", "<p>" + esc(c.name) + " (" + c.mobile + ") may send Rs." + Store.money(MONTH_LIMIT)
                + " a month; Rs." + Store.money(remaining(c)) + " is left this month.</p>"
                + (rows.length() == 0 ? "<p>No transfers this month.</p>"
                : "<table border=\"1\"><tr><th>Date</th><th>To</th><th>Amount</th><th>Status</th></tr>" + rows + "</table>"));
    }

    // ---- helpers

    static String rec(Object... kv) { return Backend.json(Backend.obj("record", Backend.obj(kv))); }

    static String trim(String s) { return s == null ? "" : s.trim(); }

    static String rest(String line, int field) { return line.split("\\s+", field + 1)[field]; }

    static String otp() { return String.format("%06d", RANDOM.nextInt(1_000_000)); }

    static Customer byMobile(String m) {
        for (Customer c : customers.values()) if (c.mobile.equals(m)) return c;
        return null;
    }

    static Customer customer(Req r) {
        Customer c = customers.get(trim(r.p("customerId")));
        if (c == null) throw new Fail("Unknown customer id " + trim(r.p("customerId")) + ". Please check the customer's mobile number again.");
        return c;
    }

    /** The customer of customerId, verified, KYC done. */
    static Customer ready(Req r) {
        Customer c = customer(r);
        if (!c.status.equals("1")) throw new Fail("Customer " + c.mobile + " has not verified the mobile number yet.");
        if (!c.kyc.equals("1")) throw new Fail("Customer " + c.mobile + " has to complete KYC first.");
        return c;
    }

    /** The open session sessionID of this agent. */
    static Pay pay(Req r, User u) {
        Pay p = pays.get(trim(r.p("sessionID")));
        if (p == null || !p.agentId.equals(u.id)) throw new Fail("This transfer session is not known. Please start the transfer again.");
        if (p.done) throw new Fail("Transfer session " + p.ref + " is closed. Please start the transfer again.");
        return p;
    }

    static String bank(Req r) {
        String bank = trim(r.p("bankName"));
        if (bank.isEmpty() || bank.equals("Select Bank Name")) throw new Fail("Please select a bank name.");
        for (Branch b : branches.values()) if (b.bank.equalsIgnoreCase(bank)) return b.bank;
        throw new Fail("Unknown bank: " + bank + ".");
    }

    /** Distinct values of one column of the bank table, placeholder first; Fail(none) if there are none. */
    static List<Object> column(String key, String placeholder, Function<Branch, String> col, Predicate<Branch> where, String none) {
        List<Object> list = new ArrayList<>();
        list.add(Backend.obj(key, placeholder));
        Set<String> seen = new HashSet<>();
        for (Branch b : branches.values()) if (where.test(b) && seen.add(col.apply(b))) list.add(Backend.obj(key, col.apply(b)));
        if (list.size() == 1 && none != null) throw new Fail(none);
        return list;
    }

    /** The customer's beneficiaries, "Select Bank Account" first; "" when there are none (AddBank then shows "no account"). */
    static Object beneficiaryList(Customer c) {
        List<Object> list = new ArrayList<>();
        for (Beneficiary b : beneficiaries.values()) {
            if (b.customerId.equals(c.id)) list.add(Backend.obj("BeneficiaryAccountAlias", b.alias(), "BeneficiaryID", b.id));
        }
        if (list.isEmpty()) return "";
        list.add(0, Backend.obj("BeneficiaryAccountAlias", "Select Bank Account", "BeneficiaryID", ""));
        return list;
    }

    /** Monthly limit less this month's successful transfers. */
    static BigDecimal remaining(Customer c) {
        String month = Store.now().substring(0, 7);
        BigDecimal used = ZERO;
        for (Transfer t : transfers) {
            if (t.customer == c && t.order.status.equals("Successful") && t.order.date.startsWith(month)) used = used.add(t.order.amount);
        }
        return MONTH_LIMIT.subtract(used).max(ZERO);
    }

    /** Failed transfers of this customer made (and debited) by this agent, not yet refunded. */
    static List<Transfer> refundable(Customer c, User u) {
        List<Transfer> list = new ArrayList<>();
        for (Transfer t : transfers) {
            if (t.customer == c && t.order.userId.equals(u.id) && t.order.status.equals("Failed") && !t.refunded) list.add(t);
        }
        return list;
    }

    /** status/text/link: AddBank's notice (status "1": opened in WebViewActivity). */
    static Map<String, Object> notice(String mobile, Customer c) {
        String text = c == null ? "A new customer may send up to Rs." + Store.money(MONTH_LIMIT) + " a month. Tap for details."
                : "Monthly limit left for " + c.name + ": Rs." + Store.money(remaining(c)) + " of Rs." + Store.money(MONTH_LIMIT) + ". Tap for details.";
        return Backend.obj("status", "1", "text", text, "link", NOTICE_LINK + mobile);
    }

    static void customerOtp(Customer c) {
        if (c.otp == null) { c.otp = otp(); c.tries = 0; }
        Store.sms(c.mobile, "Your OTP to verify your mobile number for money transfer is " + c.otp);
    }

    static void transferSms(Pay p) {
        Store.sms(p.customer.mobile, "OTP for the transfer of Rs." + Store.money(p.amount) + " to " + p.ben.name + " (A/c "
                + p.ben.account + ") is " + p.otp);
    }

    static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    static String page(String title, String body) {
        return "<html><head><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
