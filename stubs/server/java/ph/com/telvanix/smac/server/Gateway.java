/*
 * Stand-in backend (stubs/server) for the SMAC API that can't be had here: the POST /v1/loyalty/form
 * gateway, dispatched on FunctionCode.value.
 */
package ph.com.telvanix.smac.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import ph.com.telvanix.smac.server.Store.Card;
import ph.com.telvanix.smac.server.Store.Member;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Every request field is {"value","encrypted","hash"} (values in plain text); every reply is flat
 * JSON with FunctionCode, MessageCode (SMACAPI-0000 or, for one-time codes, OLS-0000 on success)
 * and MessageText ("Success", or the error catalogue's text for the code). HTTP status is 200.
 */
final class Gateway {
    /**
     * ok() always writes OK. OTP-GEN and OTP-VAL then overwrite MessageCode with OK_OTP, so their
     * success replies pair OLS-0000 with the MessageText "Success".
     */
    static final String OK = "SMACAPI-0000", OK_OTP = "OLS-0000";
    /** Co-brand cards whose holders must use the bank's own site: LOG succeeds without MemberDetails. */
    static final String EXCLUDED_LOGIN_PREFIX = "88805128";
    /**
     * Two-digit month and day and a four-digit year joined by dashes. MEMDATA writes CardExpiry in
     * this form, and UPDINFO stores a normalised DOB in it.
     */
    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM-dd-yyyy", Locale.US);
    /**
     * Turns a transaction time stored in the Store.TS format into this form for each TRANS and
     * PTHIST record.
     */
    private static final DateTimeFormatter TXN = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss", Locale.US);
    /**
     * login counts consecutive wrong passwords. The first two misses answer SMACAPI-2005, and the
     * third sets locked and answers SMACAPI-2020. A correct password, register, CPW or RESPW
     * resets the count.
     */
    private static final int MAX_FAILED_LOGINS = 3;

    /**
     * Handlers read and change the Store's members, cards and lists in place, so each reply
     * reflects every earlier call.
     */
    private final Store s;

    Gateway(Store s) {
        this.s = s;
    }

    /**
     * The function code is read through f and upper-cased, so {"FunctionCode":{"value":"log"}}
     * reaches login. Every reply starts with FunctionCode and ReferenceNo echoed back. The handler
     * adds its fields, and ok or fail appends MessageCode and MessageText.
     */
    ObjectNode handle(JsonNode q) {
        String fc = f(q, "FunctionCode").toUpperCase(Locale.ROOT);
        ObjectNode r = Store.JSON.createObjectNode();
        r.put("FunctionCode", fc);
        r.put("ReferenceNo", f(q, "ReferenceNo"));
        // An unknown or missing code falls to default and gets SMACAPI-9999, with only the echoed
        // fields.
        switch (fc) {
            case "LOG": return login(q, r);
            case "LOGSOCNET": return socialLogin(q, r);
            case "ACC": return account(q, r);
            case "MEMDATA": return memberData(q, r);
            case "CARDVER": return cardVerification(q, r);
            case "REGVER": return nameVerification(q, r);
            case "OTP-GEN": return otpGenerate(q, r);
            case "OTP-VAL": return otpValidate(q, r);
            case "REG": return register(q, r);
            case "UPDINFO": return updateInfo(q, r);
            case "NSCONS": return consent(q, r);
            case "TRANS": return transactions(q, r);
            case "PTHIST": return transferHistory(q, r);
            // Paired codes share one handler, and a boolean picks the acting code. For this pair
            // AC moves the card and ACVAL only checks it. In the pairs below, PT moves points,
            // FGPW looks the member up by e-mail and RESPW checks the current password.
            case "AC": case "ACVAL": return addCard(q, r, fc.equals("AC"));
            case "UC": return removeCard(q, r);
            case "LC": return blockCard(q, r);
            case "PTCHKR": case "PT": return transfer(q, r, fc.equals("PT"));
            case "FGPW": case "FGEMAIL": return recovery(q, r, fc.equals("FGPW"));
            case "CPW": case "RESPW": return password(q, r, fc.equals("RESPW"));
            case "ACCREG": return activateEmail(q, r);
            case "CEMAIL": return changeEmail(q, r);
            case "UPDMOB": return changeMobile(q, r);
            case "SECPREF": return securityPreference(q, r);
            case "SECLISTS": return questionList(r);
            case "SECRAN": return randomQuestion(q, r);
            case "SECANS": return answer(q, r);
            case "SECNEW": return newQuestions(q, r);
            case "NOTIF": return notificationFlags(q, r);
            case "GETSOCEML": case "SOCNETLNK": case "SOCNETULNK": return socialLinks(q, r, fc);
            default: return fail(r, "SMACAPI-9999");
        }
    }

    // ---- sign-in and profile --------------------------------------------------------------------

    private ObjectNode login(JsonNode q, ObjectNode r) {
        // Checks run in a fixed order. An unknown e-mail answers SMACAPI-2004 before anything
        // else, and the empty-password probe answers before the lock check. A locked member gets
        // SMACAPI-2020 even with the right password.
        String password = f(q, "Password");
        Member m = s.member(f(q, "Email"));
        r.put("Email", f(q, "Email").toLowerCase(Locale.ROOT));
        if (m == null) return fail(r, "SMACAPI-2004");
        if (password.isEmpty()) return fail(r, "SMACAPI-2058");   // the "is this e-mail free?" probe
        if (m.locked) return fail(r, "SMACAPI-2020");
        if (!password.equals(m.password)) {
            // The pre-increment counts this miss. At a count of 3 the member is locked, and every
            // later login answers SMACAPI-2020 until CPW or RESPW clears locked.
            if (++m.failedLogins >= MAX_FAILED_LOGINS) {
                m.locked = true;
                return fail(r, "SMACAPI-2020");
            }
            return fail(r, "SMACAPI-2005");
        }
        m.failedLogins = 0;
        r.put("EmailVerify", m.emailVerified ? 1 : 0);
        ObjectNode d = r.putObject("LoginDetails");
        Card primary = m.primary();
        d.put("LoginStatus", 1);
        // The stored mobile gets the +63 prefix. An empty mobile stays "" rather than becoming a
        // bare "+63".
        d.put("MobileNo", m.mobile.isEmpty() ? "" : "+63" + m.mobile);
        d.put("PrimaryCard", primary == null ? "" : primary.number);
        d.put("SecPreference", m.secPreference);
        // WithSQ is 1 as soon as any security answer is stored, whatever the SecPreference.
        d.put("WithSQ", m.securityAnswers.isEmpty() ? 0 : 1);
        d.put("Consent", m.consent ? 1 : 0);
        if (m.tcVersion != null) d.put("TCVersion", m.tcVersion);
        // Flags are joined in the order NOTIF stored them, so flags A and B give "A;B" and no
        // flags give "".
        d.put("Notification", String.join(";", m.notificationFlags));
        // A member with no primary card also gets a success reply without Password and
        // MemberDetails, the same as a card under the excluded prefix.
        if (primary != null && !primary.number.startsWith(EXCLUDED_LOGIN_PREFIX)) {
            r.put("Password", password);
            r.set("MemberDetails", cards(m));
        }
        return ok(r);
    }

    private ObjectNode socialLogin(JsonNode q, ObjectNode r) {
        // The first registered member whose link for that network equals the e-mail, ignoring
        // case, wins. Its stored e-mail and password come back as RegEmail and RegPass.
        String network = f(q, "SocNetLink"), email = f(q, "Email");
        for (Member m : s.members) {
            if (m.registered() && email.equalsIgnoreCase(m.socialLinks.getOrDefault(network, ""))) {
                ObjectNode d = r.putObject("LoginDetails");
                d.put("RegEmail", m.email);
                d.put("RegPass", m.password);
                return ok(r);
            }
        }
        return fail(r, "SMACAPI-2037");
    }

    /**
     * Gives the same card list as a successful login, but needs no password and applies no prefix
     * exclusion.
     */
    private ObjectNode account(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        r.put("Email", f(q, "Email").toLowerCase(Locale.ROOT));
        if (m == null) return fail(r, "SMACAPI-2004");
        r.put("EmailVerify", m.emailVerified ? 1 : 0);
        // VirtualCard is the string "1" or "0", while EmailVerify is a number.
        r.put("VirtualCard", m.virtualCard ? "1" : "0");
        r.set("MemberDetails", cards(m));
        return ok(r);
    }

    /**
     * Makes one object per card, in the order of m.cards. The member's name, gender and DOB are
     * repeated in each object.
     */
    private ArrayNode cards(Member m) {
        ArrayNode a = Store.JSON.createArrayNode();
        for (Card c : m.cards) {
            ObjectNode n = a.addObject();
            n.put("CardStatus", c.status);
            n.put("CardType", c.type);
            n.put("CardNumber", c.number);
            n.put("NameOnCard", c.nameOnCard);
            n.put("FirstName", m.firstName);
            // LocalDate.parse without a formatter needs ISO year-month-day text. A stored expiry
            // or MemberSince in any other form throws DateTimeParseException here.
            n.put("CardExpiry", LocalDate.parse(c.expiry).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
            n.put("MemberSince", LocalDate.parse(c.memberSince).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
            // Spending, Earned and Balance go out as formatted text through points, not as
            // numbers.
            n.put("Spending", points(c.spending));
            n.put("Earned", points(c.earned));
            n.put("Balance", points(c.balance));
            n.put("Gender", m.gender);
            n.put("SeqNo", c.seqNo);
            // Only the dashes are dropped, so a DOB stored as MM-dd-yyyy becomes MMddyyyy.
            n.put("DOB", m.birthDate.replace("-", ""));
        }
        return a;
    }

    /**
     * Looked up by card alone, with no e-mail or password. EmailAddress is filled only for a
     * registered holder. Citizenship and Country are fixed values, and Address1, Zip and LandLine
     * are always empty.
     */
    private ObjectNode memberData(JsonNode q, ObjectNode r) {
        Card c = s.card(f(q, "CardNumber"));
        if (c == null) return fail(r, "SMACAPI-1002");
        Member m = c.holder;
        // The key casing is exact and differs between replies, such as Cardnumber here and
        // Srccardnumber in PTCHKR.
        r.put("Cardnumber", c.number);
        ObjectNode d = r.putObject("MemberDetails");
        d.put("FirstName", m.firstName);
        d.put("MI", m.middleInitial);
        d.put("LastName", m.lastName);
        d.put("CardExpiry", c.expiryDate().format(MDY));
        d.put("BirthDate", m.birthDate);
        d.put("Gender", m.gender);
        d.put("Citizenship", "Filipino");
        d.put("Mobile", m.mobile.isEmpty() ? "" : "+63" + m.mobile);
        d.put("LandLine", "");
        d.put("EmailAddress", m.registered() ? m.email : "");
        ObjectNode a = r.putObject("MailingAddress");
        a.put("Address1", "");
        a.put("Address2", m.address2);
        a.put("Address3", m.address3);
        a.put("Address4", m.address4);
        a.put("Country", "Philippines");
        a.put("Zip", "");
        ObjectNode i = r.putObject("MemberInfo");
        i.put("CivilStatus", m.civilStatus);
        i.put("Occupation", m.occupation);
        return ok(r);
    }

    // ---- registration ---------------------------------------------------------------------------

    private ObjectNode cardVerification(JsonNode q, ObjectNode r) {
        Card c = s.card(f(q, "CardNumber"));
        // Picks the two-letter code whose first letter becomes CardStatus and second ActivityCode.
        // An unknown card gives two spaces, so both fields are "". A registered holder gives AA,
        // status 3 BL and status 2 BE. Otherwise the stored cardVer is padded to two characters,
        // so "B" gives CardStatus "B" and ActivityCode "".
        String ver = c == null ? "  " : c.holder.registered() ? "AA" : c.status == 3 ? "BL" : c.status == 2 ? "BE"
                : (c.cardVer + "  ").substring(0, 2);
        // Both status fields are written before the error checks, so failure replies carry them
        // too.
        r.put("CardStatus", ver.substring(0, 1).trim());
        r.put("ActivityCode", ver.substring(1, 2).trim());
        if (c == null) return fail(r, "SMACAPI-1002");
        if (c.holder.registered()) return fail(r, "SMACAPI-1001");
        if (c.status == 3) return fail(r, "SMACAPI-1007");
        if (c.status == 2) return fail(r, "SMACAPI-1006");
        // Only a card that passed every earlier check reaches this test. A code of BP in any case
        // then fails with SMACAPI-1008.
        if (ver.equalsIgnoreCase("BP")) return fail(r, "SMACAPI-1008");
        return ok(r);
    }

    private ObjectNode nameVerification(JsonNode q, ObjectNode r) {
        Card c = s.card(f(q, "CardNumber"));
        if (c == null) return fail(r, "SMACAPI-1002");
        if (c.holder.registered()) return fail(r, "SMACAPI-1001");
        return nameMatches(c, f(q, "CardName")) ? ok(r) : fail(r, "SMACAPI-1003");
    }

    /**
     * The name may match the printed name, first plus last name, or first name, middle initial and
     * last name, all compared after plain(). An empty name never matches.
     */
    private static boolean nameMatches(Card c, String name) {
        Member m = c.holder;
        String n = plain(name);
        return !n.isEmpty() && (n.equals(plain(c.nameOnCard)) || n.equals(plain(m.firstName + " " + m.lastName))
                || n.equals(plain(m.firstName + " " + m.middleInitial + " " + m.lastName)));
    }

    private static String plain(String s) {
        // Dots become spaces, the ends are trimmed, runs of whitespace shrink to one space, and
        // the result is upper-cased. So " a.  b. c" becomes "A B C".
        return s == null ? "" : s.replace(".", " ").trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    /**
     * The card must exist and the mobile must pass Store.mobile10. The code is then issued for
     * that mobile and card number.
     */
    private ObjectNode otpGenerate(JsonNode q, ObjectNode r) {
        Card c = s.card(f(q, "CardNumber"));
        if (c == null) return fail(r, "SMACAPI-1002");
        String mobile = Store.mobile10(f(q, "Mobile"));
        if (mobile == null) return fail(r, "SMACAPI-2010");
        s.issueCode(mobile, c.number);
        return ok(r).put("MessageCode", OK_OTP);
    }

    /**
     * The card number only goes through Store.digits and is not looked up. Any check result other
     * than OK answers SMACAPI-2011.
     */
    private ObjectNode otpValidate(JsonNode q, ObjectNode r) {
        String mobile = Store.mobile10(f(q, "Mobile"));
        if (mobile == null) return fail(r, "SMACAPI-2010");
        if (s.checkCode(mobile, Store.digits(f(q, "CardNumber")), f(q, "PinCode")) != Store.CodeCheck.OK)
            return fail(r, "SMACAPI-2011");
        return ok(r).put("MessageCode", OK_OTP);
    }

    /**
     * The first failing check decides the code. Card state comes first, then e-mail format, e-mail
     * taken, password length, mobile, birth date and expiry.
     */
    private ObjectNode register(JsonNode q, ObjectNode r) {
        Card c = s.card(f(q, "CardNumber"));
        if (c == null) return fail(r, "SMACAPI-1002");
        Member m = c.holder;
        String email = f(q, "Email").toLowerCase(Locale.ROOT), password = f(q, "Password");
        String mobile = Store.mobile10(f(q, "Mobile"));
        if (m.registered()) return fail(r, "SMACAPI-1001");
        if (c.status == 3) return fail(r, "SMACAPI-1007");
        if (c.status == 2) return fail(r, "SMACAPI-1006");
        if (!Store.EMAIL.matcher(email).matches()) return fail(r, "SMACAPI-2015");
        if (s.member(email) != null) return fail(r, "SMACAPI-2058");
        // A new password needs at least 6 characters, here and in CPW and RESPW.
        if (password.length() < 6) return fail(r, "SMACAPI-2012");
        if (mobile == null) return fail(r, "SMACAPI-2010");
        // The birth date is compared only when one is stored. A stored value that date() cannot
        // read makes every entry fail with SMACAPI-0046.
        if (!m.birthDate.isEmpty() && !sameDate(m.birthDate, f(q, "BirthDate"))) return fail(r, "SMACAPI-0046");
        // The expiry must be typed exactly as a two-digit month, a dash and a four-digit year. A
        // one-digit month fails with SMACAPI-1005.
        if (!c.expiryDate().format(DateTimeFormatter.ofPattern("MM-yyyy")).equals(f(q, "ExpiryDate")))
            return fail(r, "SMACAPI-1005");
        // The credentials go onto the card's existing holder. This card becomes primary, the
        // e-mail stays unverified until ACCREG, and any earlier lock is cleared.
        m.email = email;
        m.password = password;
        m.mobile = mobile;
        m.primaryCard = c.number;
        m.emailVerified = false;
        m.failedLogins = 0;
        m.locked = false;
        return ok(r);
    }

    private static boolean sameDate(String a, String b) {
        // False when the first date cannot be read. When only the second cannot be read,
        // equals(null) is false too.
        LocalDate d = date(a);
        return d != null && d.equals(date(b));
    }

    /** A month-day-year date, with or without leading zeros ("03-05-1985", "3-5-1985"); null if it is not one. */
    private static LocalDate date(String s) {
        try {
            // The single-letter pattern accepts padded and unpadded month and day. Catching
            // NullPointerException covers a null argument reaching s.trim().
            return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern("M-d-uuuu", Locale.US));
        } catch (DateTimeParseException | NullPointerException e) {
            return null;
        }
    }

    /** Fields "A;B;..." with New "a;b;..." in the same order; empty or "null" values leave a field as it is. */
    private ObjectNode updateInfo(JsonNode q, ObjectNode r) {
        // The card must exist and have status other than 2 or 3. The changes go to whoever holds
        // the card.
        Card c = s.card(f(q, "CardNumber"));
        if (c == null) return fail(r, "SMACAPI-1002");
        if (c.status == 3) return fail(r, "SMACAPI-1007");
        if (c.status == 2) return fail(r, "SMACAPI-1006");
        Member m = c.holder;
        // The limit -1 keeps trailing empty values. Fields "FirstName;LastName" with New "x;"
        // count 2 against 2, and the empty LastName is skipped rather than failing.
        String[] names = f(q, "Fields").split(";", -1), values = f(q, "New").split(";", -1);
        if (names.length != values.length) return fail(r, "SMACAPI-2013");
        Map<String, String> set = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            String v = values[i].trim();
            // Values that are empty or the text "null" are skipped. A repeated field name keeps
            // its first position but takes the later value.
            if (!v.isEmpty() && !v.equals("null")) set.put(names[i].trim(), v);
        }
        // The mobile is validated only when it is being changed. Otherwise the current one, even
        // "", passes the null check.
        String mobile = set.containsKey("Mobile") ? Store.mobile10(set.get("Mobile")) : m.mobile;
        // Without a new EmailAddress, the current e-mail (or "" for an unregistered holder) is
        // still checked for format and for being taken.
        String email = set.getOrDefault("EmailAddress", m.registered() ? m.email : "").toLowerCase(Locale.ROOT);
        if (mobile == null) return fail(r, "SMACAPI-2010");
        if (m.registered() && !Store.EMAIL.matcher(email).matches()) return fail(r, "SMACAPI-2015");
        Member other = s.member(email);
        // An address held by the member itself passes, unlike CEMAIL, where it counts as taken.
        if (other != null && other != m) return fail(r, "SMACAPI-2058");
        if (set.containsKey("DOB")) {
            if (date(set.get("DOB")) == null) return fail(r, "SMACAPI-2013");
            // A DOB is stored normalised, so "3-5-1985" is kept as "03-05-1985".
            set.put("DOB", date(set.get("DOB")).format(MDY));
        }
        // Gender must be exactly "1" or "2".
        if (set.containsKey("Gender") && !set.get("Gender").matches("[12]")) return fail(r, "SMACAPI-2013");
        // Fields are applied in request order. An unknown field name answers SMACAPI-2013 after
        // the fields before it have already been stored.
        for (Map.Entry<String, String> e : set.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "FirstName": m.firstName = v; break;
                case "MiddleInitial": m.middleInitial = v; break;
                case "LastName": m.lastName = v; break;
                case "Mobile": m.mobile = mobile; break;
                case "Gender": m.gender = v; break;
                case "CivilStatus": m.civilStatus = v; break;
                case "Address2": m.address2 = v; break;
                case "Address3": m.address3 = v; break;
                case "Address4": m.address4 = v; break;
                case "DOB": m.birthDate = v; break;
                case "Occupation": m.occupation = v; break;
                // A new EmailAddress is ignored for an unregistered holder.
                case "EmailAddress": if (m.registered()) m.email = email; break;
                default: return fail(r, "SMACAPI-2013");
            }
        }
        return ok(r);
    }

    private ObjectNode consent(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        m.consent = true;
        // This reads the request field "TCversion", with a lower-case v. Each NSCONS call also
        // appends one record to s.consents, so repeated consents pile up.
        m.tcVersion = f(q, "TCversion");
        s.consents.add(Map.of("email", m.email, "card", Store.digits(f(q, "CardNumber")), "channel", f(q, "Channel"),
                "version", m.tcVersion, "time", Store.now()));
        return ok(r);
    }

    // ---- points ---------------------------------------------------------------------------------

    private ObjectNode transactions(JsonNode q, ObjectNode r) {
        // Works on a copy of the card's transactions, so sorting leaves the stored order alone.
        Card c = s.card(f(q, "CardNumber"));
        if (c == null) return fail(r, "SMACAPI-1002");
        List<Store.Txn> list = new ArrayList<>(c.transactions);
        // Sorting compares the stored time strings as text, newest first unless Sort is A.
        list.sort(order(q, t -> t.time));
        ArrayNode a = r.putObject("TransHistory").putArray("TransactionRecord");
        // Takes at most MaxTranCount records after sorting. A value of 0 gives an empty
        // TransactionRecord array that still succeeds.
        for (Store.Txn t : list.subList(0, Math.min(max(q), list.size()))) {
            ObjectNode n = a.addObject();
            n.put("BranchName", t.branch);
            n.put("TransactionDateTime", LocalDateTime.parse(t.time, Store.TS).format(TXN));
            // Trailing zeros are dropped, so 150.50 prints as "150.5" and 100.00 as "100".
            n.put("TransactionAmount", t.amount.stripTrailingZeros().toPlainString());
        }
        return ok(r);
    }

    private ObjectNode transferHistory(JsonNode q, ObjectNode r) {
        Card c = s.card(f(q, "CardNumber"));
        if (c == null) return fail(r, "SMACAPI-1002");
        List<Store.Transfer> list = new ArrayList<>();
        // Includes transfers in both directions, so the same PTHIST list shows both sent and
        // received points.
        for (Store.Transfer t : s.transfers) if (t.src.equals(c.number) || t.dest.equals(c.number)) list.add(t);
        list.sort(order(q, t -> t.time));
        ArrayNode a = r.putObject("TransHistory").putArray("TransactionRecord");
        for (Store.Transfer t : list.subList(0, Math.min(max(q), list.size()))) {
            ObjectNode n = a.addObject();
            n.put("DestFirstName", t.destFirstName);
            n.put("EstablishmentName", t.establishment);
            n.put("PtsTransfer", t.points.stripTrailingZeros().toPlainString());
            n.put("SrcCardnumber", t.src);
            n.put("DestCardnumber", t.dest);
            n.put("TransactionDateTime", LocalDateTime.parse(t.time, Store.TS).format(TXN));
        }
        return ok(r);
    }

    private static int max(JsonNode q) {
        String v = f(q, "MaxTranCount");
        // Digits only, with 5 otherwise, so "abc", "-1" or a missing field give 5. More digits
        // than an int holds make parseInt throw NumberFormatException out of handle.
        return v.matches("\\d+") ? Integer.parseInt(v) : 5;
    }

    private static <T> Comparator<T> order(JsonNode q, java.util.function.Function<T, String> time) {
        Comparator<T> asc = Comparator.comparing(time);
        // Only "A", in any case, sorts oldest first. A missing or other Sort gives newest first.
        return f(q, "Sort").equalsIgnoreCase("A") ? asc : asc.reversed();
    }

    /** PTCHKR checks a transfer and names the destination; PT moves the points. */
    private ObjectNode transfer(JsonNode q, ObjectNode r, boolean move) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        // PT reads SrcCardNumber and DestCardNumber, while PTCHKR reads SrcCardnumber and
        // DestCardnumber.
        Card src = s.card(f(q, move ? "SrcCardNumber" : "SrcCardnumber"));
        Card dest = s.card(f(q, move ? "DestCardNumber" : "DestCardnumber"));
        // The source must be the caller's card with status 1. The destination may belong to anyone
        // but must differ from the source and have status 1.
        if (src == null || src.holder != m) return fail(r, "SMACAPI-1004");
        if (src.status != 1) return fail(r, "SMACAPI-2032");
        if (dest == null) return fail(r, "SMACAPI-2031");
        if (dest == src || dest.status != 1) return fail(r, "SMACAPI-2033");
        if (!move) {
            r.put("Srccardnumber", src.number);
            r.put("SrcName", src.nameOnCard);
            // Balances are written as numbers here, unlike the points-formatted text elsewhere.
            r.put("SrcCurrentBalance", src.balance);
            r.put("SrcCardStatus", src.status);
            r.put("Destcardnumber", dest.number);
            r.put("DestName", dest.nameOnCard);
            r.put("DestCurrentBalance", dest.balance);
            r.put("DestCardStatus", dest.status);
            return ok(r);
        }
        BigDecimal amount;
        try {
            // Commas are stripped first, so "1,250.50" reads as 1250.50. Any other text that
            // BigDecimal rejects answers SMACAPI-2029.
            amount = new BigDecimal(f(q, "AmountToTransfer").replace(",", ""));
        } catch (NumberFormatException e) {
            return fail(r, "SMACAPI-2029");
        }
        if (amount.signum() <= 0) return fail(r, "SMACAPI-2029");
        // Zero or less fails with SMACAPI-2029, and more than the balance with SMACAPI-2028. With
        // a balance of 100, moving 100 succeeds and leaves 0.
        if (amount.compareTo(src.balance) > 0) return fail(r, "SMACAPI-2028");
        // No check follows this point, so both balances, both card histories and the transfer
        // record always change together.
        src.balance = src.balance.subtract(amount);
        dest.balance = dest.balance.add(amount);
        src.transactions.add(new Store.Txn("Points Transfer to " + last4(dest), amount.negate()));
        dest.transactions.add(new Store.Txn("Points Transfer from " + last4(src), amount));
        Store.Transfer t = new Store.Transfer();
        t.src = src.number;
        t.dest = dest.number;
        t.destFirstName = dest.holder.firstName;
        t.establishment = "SMAC Mobile App";
        t.points = amount;
        t.time = Store.now();
        s.transfers.add(t);
        return ok(r);
    }

    private static String last4(Card c) {
        // The card number needs at least four characters, or substring throws. For example
        // "1234567890" becomes "****7890".
        return "****" + c.number.substring(c.number.length() - 4);
    }

    // ---- cards ----------------------------------------------------------------------------------

    /** ACVAL checks that an unregistered card is the caller's (name and birthdate); AC adds it to the account. */
    private ObjectNode addCard(JsonNode q, ObjectNode r, boolean add) {
        // The caller must exist, and the card must exist, have an unregistered holder and not have
        // status 3. Status 2 is not checked here.
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        Card c = s.card(f(q, "CardNumber"));
        if (c == null) return fail(r, "SMACAPI-1002");
        if (c.holder.registered()) return fail(r, "SMACAPI-1001");
        if (c.status == 3) return fail(r, "SMACAPI-1007");
        if (!nameMatches(c, f(q, "CardName"))) return fail(r, "SMACAPI-1003");
        // The birth date is checked only for ACVAL. AC repeats the name check but trusts that
        // ACVAL was called first.
        if (!add && !sameDate(c.holder.birthDate, f(q, "DOB"))) return fail(r, "SMACAPI-0046");
        if (add) {
            // Moves the card to the caller. The previous holder is dropped from s.members once it
            // holds no cards.
            Member old = c.holder;
            old.cards.remove(c);
            if (old.cards.isEmpty()) s.members.remove(old);
            m.cards.add(c);
            c.holder = m;
        }
        return ok(r);
    }

    private ObjectNode removeCard(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        Card c = s.card(f(q, "CardNumber"));
        if (c == null || c.holder != m) return fail(r, "SMACAPI-1004");
        // The last remaining card cannot be removed and answers SMACAPI-2040.
        if (m.cards.size() == 1) return fail(r, "SMACAPI-2040");
        m.cards.remove(c);
        // The removed card gets a new holder copied from the member through a Jackson tree. The
        // copy's lists are separate objects, so the clears below touch only the copy, and it keeps
        // the member's profile fields.
        Member holder = Store.JSON.convertValue(Store.JSON.valueToTree(m), Member.class);
        holder.email = null;
        holder.password = null;
        holder.cards = new ArrayList<>(List.of(c));
        holder.wishlist.clear();
        holder.socialLinks.clear();
        c.holder = holder;
        s.members.add(holder);
        // When the removed card was primary, the first remaining card becomes primary.
        if (c.number.equals(m.primaryCard)) m.primaryCard = m.cards.get(0).number;
        return ok(r);
    }

    private ObjectNode blockCard(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        Card c = s.card(f(q, "CardNumber"));
        if (c == null || c.holder != m) return fail(r, "SMACAPI-1004");
        if (c.status == 3) return fail(r, "SMACAPI-1007");
        // Status 3 is what CARDVER reports as BL. It makes REG, UPDINFO and ACVAL answer
        // SMACAPI-1007 and stops the card from sending or receiving transfers.
        c.status = 3;
        return ok(r);
    }

    // ---- recovery and security ------------------------------------------------------------------

    private ObjectNode recovery(JsonNode q, ObjectNode r, boolean byEmail) {
        Member m;
        // byEmail is true for FGPW, which finds the member by e-mail. FGEMAIL finds the member by
        // card and requires a registered holder.
        if (byEmail) {
            m = s.member(f(q, "Email"));
            if (m == null) return fail(r, "SMACAPI-2004");
        } else {
            Card c = s.card(f(q, "CardNumber"));
            if (c == null) return fail(r, "SMACAPI-1002");
            m = c.holder;
            if (!m.registered()) return fail(r, "SMACAPI-2006");
        }
        ObjectNode a = r.putObject("AccountDetails");
        // AccountStatus is 1 when the account is locked.
        a.put("AccountStatus", m.locked ? 1 : 0);
        a.put("SecPreference", m.secPreference);
        a.put("WithSQ", m.securityAnswers.isEmpty() ? 0 : 1);
        ObjectNode d = r.putObject("MemberDetails");
        d.put("FName", m.firstName);
        d.put("Email", m.email);
        d.put("MobileNo", m.mobile.isEmpty() ? "" : "+63" + m.mobile);
        d.put("PrimaryCard", m.primary() == null ? "" : m.primary().number);
        return ok(r);
    }

    /** CPW sets a new password after recovery (and unlocks the account); RESPW changes it, given the current one. */
    private ObjectNode password(JsonNode q, ObjectNode r, boolean checkCurrent) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        // CPW skips this check and sets the password for any known e-mail. Both codes unlock the
        // account and reset the miss count.
        if (checkCurrent && !f(q, "CurrentPassword").equals(m.password)) return fail(r, "SMACAPI-2005");
        String pw = f(q, "NewPassword");
        if (pw.length() < 6) return fail(r, "SMACAPI-2012");
        m.password = pw;
        m.locked = false;
        m.failedLogins = 0;
        return ok(r);
    }

    private ObjectNode activateEmail(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        // Any known e-mail is marked verified, with no code asked for.
        m.emailVerified = true;
        return ok(r);
    }

    private ObjectNode changeEmail(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        String email = f(q, "NewEmail").toLowerCase(Locale.ROOT);
        if (!Store.EMAIL.matcher(email).matches()) return fail(r, "SMACAPI-2015");
        // Here the member's own current address counts as taken, so changing to the same e-mail
        // answers SMACAPI-2058.
        if (s.member(email) != null) return fail(r, "SMACAPI-2058");
        m.email = email;
        // The new address stays unverified until ACCREG.
        m.emailVerified = false;
        return ok(r);
    }

    private ObjectNode changeMobile(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        String mobile = Store.mobile10(f(q, "Mobile"));
        if (mobile == null) return fail(r, "SMACAPI-2010");
        m.mobile = mobile;
        return ok(r);
    }

    private ObjectNode securityPreference(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        String p = f(q, "SecPreference");
        // Only "1", "2" or "3" are accepted. Preference 1 also needs stored security answers, or
        // it answers SMACAPI-2022.
        if (!p.matches("[123]")) return fail(r, "SMACAPI-2016");
        if (p.equals("1") && m.securityAnswers.isEmpty()) return fail(r, "SMACAPI-2022");
        m.secPreference = Integer.parseInt(p);
        return ok(r);
    }

    /** SECLISTS: "SecQuestionList": [{"SQId": 1, "Question": "..."}] (the accounts module's SecQuestionListResponse). */
    private ObjectNode questionList(ObjectNode r) {
        ArrayNode a = r.putArray("SecQuestionList");
        // A question missing its id gives SQId 0, and one missing its text gives "".
        for (JsonNode n : s.securityQuestions) a.addObject().put("SQId", n.path("id").asInt()).put("Question", n.path("question").asText());
        return ok(r);
    }

    private ObjectNode randomQuestion(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        List<String> ids = new ArrayList<>(m.securityAnswers.keySet());
        if (ids.isEmpty()) return fail(r, "SMACAPI-2022");
        // remove takes the String as an object, so the last question asked is dropped by value.
        // With two or more answers the same question is never asked twice in a row. With one
        // answer it is always that one.
        if (ids.size() > 1) ids.remove(m.lastQuestion);
        m.lastQuestion = ids.get(ThreadLocalRandom.current().nextInt(ids.size()));
        r.put("SQId", m.lastQuestion);
        r.put("RandomQuestion", s.securityQuestion(m.lastQuestion));
        return ok(r);
    }

    private ObjectNode answer(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        if (m.securityAnswers.isEmpty()) return fail(r, "SMACAPI-2022");
        String expected = m.securityAnswers.get(f(q, "SQId"));
        // The SQId is looked up as text. Answers are compared after plain(), so "a. b" matches "A
        // B".
        return expected != null && plain(expected).equals(plain(f(q, "SecAnswer"))) ? ok(r) : fail(r, "SMACAPI-2023");
    }

    private ObjectNode newQuestions(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        // Ranks and ids drop trailing empty parts while answers keep them. With QId "7;9", a QRank
        // of two parts and Answer "x;", the counts match but the blank answer fails with
        // SMACAPI-2025. Answer "x;y;" counts 3 against 2 and fails with SMACAPI-2013.
        String[] rank = f(q, "QRank").split(";"), ids = f(q, "QId").split(";"), answers = f(q, "Answer").split(";", -1);
        if (rank.length != ids.length || ids.length != answers.length) return fail(r, "SMACAPI-2013");
        Integer[] order = new Integer[ids.length];
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < ids.length; i++) {
            order[i] = i;
            // Each id must name a known question, appear once and have a non-blank answer.
            if (s.securityQuestion(ids[i].trim()) == null || !seen.add(ids[i].trim()) || answers[i].isBlank())
                return fail(r, "SMACAPI-2025");
        }
        // Ranks are compared as text, so "10" sorts before "2". Answers are put in that order only
        // after every check has passed, so a failed request leaves the old answers in place.
        Arrays.sort(order, Comparator.comparing(i -> rank[i].trim()));
        m.securityAnswers.clear();
        for (int i : order) m.securityAnswers.put(ids[i].trim(), answers[i].trim());
        return ok(r);
    }

    private ObjectNode notificationFlags(JsonNode q, ObjectNode r) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        m.notificationFlags.clear();
        // NOTIF replaces every flag. Blank parts are dropped, so an empty NotifDetails clears them
        // all.
        for (String flag : f(q, "NotifDetails").split(";")) if (!flag.isBlank()) m.notificationFlags.add(flag.trim());
        return ok(r);
    }

    /** GETSOCEML lists the linked networks ("01" Facebook, "02" Google); SOCNETLNK links one, SOCNETULNK unlinks it. */
    private ObjectNode socialLinks(JsonNode q, ObjectNode r, String fc) {
        Member m = s.member(f(q, "Email"));
        if (m == null) return fail(r, "SMACAPI-2004");
        String network = f(q, "SocialLink");
        if (fc.equals("GETSOCEML")) {
            // GETSOCEML ignores SocialLink and fails with SMACAPI-2037 when nothing is linked.
            if (m.socialLinks.isEmpty()) return fail(r, "SMACAPI-2037");
            ArrayNode a = r.putArray("SocialEmailDetails");
            m.socialLinks.forEach((k, v) -> a.addObject().put("SocialLink", k).put("SocialEmail", v));
            return ok(r);
        }
        if (!network.equals("01") && !network.equals("02")) return fail(r, "SMACAPI-2039");
        // Unlinking a network that is not linked answers SMACAPI-2037.
        if (fc.equals("SOCNETULNK")) return m.socialLinks.remove(network) == null ? fail(r, "SMACAPI-2037") : ok(r);
        String email = f(q, "SocialNetEmail").toLowerCase(Locale.ROOT);
        if (email.isEmpty()) return fail(r, "SMACAPI-2015");
        // An address already linked on the same network by another member answers SMACAPI-2038.
        // Linking again under the member's own account replaces the stored address.
        for (Member o : s.members)
            if (o != m && email.equalsIgnoreCase(o.socialLinks.getOrDefault(network, ""))) return fail(r, "SMACAPI-2038");
        m.socialLinks.put(network, email);
        return ok(r);
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** A request field's value: {"value": ...} or a bare value; "" when absent. */
    static String f(JsonNode q, String name) {
        JsonNode n = q.get(name);
        if (n == null || n.isNull()) return "";
        // Takes the inner "value" of an object, or the text of a bare value, trimmed. A missing
        // field, a JSON null or an object without "value" all give "".
        return (n.isObject() ? n.path("value").asText("") : n.asText("")).trim();
    }

    private static ObjectNode ok(ObjectNode r) {
        return r.put("MessageCode", OK).put("MessageText", "Success");
    }

    /**
     * The text comes from the Store's error catalogue for the code.
     */
    private ObjectNode fail(ObjectNode r, String code) {
        return r.put("MessageCode", code).put("MessageText", s.errorText(code));
    }

    static String points(BigDecimal v) {
        // Uses US symbols, grouping commas and at most two decimals, rounded half-even. So 1234.5
        // gives "1,234.5", 1000 gives "1,000" and 2.345 gives "2.34".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }
}
