/*
 * Stand-in backend (stubs/server) for the SMAC API that can't be had here: the server's whole state.
 * Loaded fresh from the seed JSON at every start and kept in memory only.
 */
package ph.com.telvanix.smac.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Members with their cards, points and settings, points transfers, redemptions, the mail and SMS
 * outboxes, one-time codes, subscriptions, consents and the seed catalogue (malls, brands,
 * categories, sections, perks, FAQ, error texts, e-mail templates, content, notifications).
 * The lists are live: tests may read them (or add to them) between requests.
 */
public final class Store {
    static final ObjectMapper JSON = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA, JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS,
                    JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .build()
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    static final Pattern MOBILE = Pattern.compile("(?:\\+?63|0)?(9\\d{9})");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    private static final int CODE_ATTEMPTS = 3;

    public final String baseUrl;
    public final List<Member> members = new ArrayList<>();
    public final List<Transfer> transfers = new ArrayList<>();
    public final List<Redemption> redemptions = new ArrayList<>();
    /** Every e-mail the server sent or relayed (emails/send, contact/email, e-mail one-time codes). */
    public final List<Mail> outbox = new ArrayList<>();
    /** Every text message sent to a mobile (mobile one-time codes). */
    public final List<Sms> sms = new ArrayList<>();
    /** The last one-time code sent to each mobile (10 digits, 9xxxxxxxxx) or e-mail (lower case). */
    public final Map<String, String> lastCodes = new LinkedHashMap<>();
    public final List<Map<String, String>> subscriptions = new ArrayList<>();
    public final List<Map<String, String>> consents = new ArrayList<>();
    public final List<String> referenceNumbers = new ArrayList<>();
    public final List<ObjectNode> notifications = new ArrayList<>();
    private final Map<String, Otp> otps = new HashMap<>();

    final ObjectNode content, blocks, banners, emailTemplates;
    final ArrayNode brands, malls, categories, sections, perks, securityQuestions, faq, errors;

    Store(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        content = (ObjectNode) seed("content.json");
        blocks = (ObjectNode) seed("blocks.json");
        banners = (ObjectNode) seed("banners.json");
        emailTemplates = (ObjectNode) seed("email-templates.json");
        brands = (ArrayNode) seed("brands.json");
        malls = (ArrayNode) seed("malls.json");
        categories = (ArrayNode) seed("categories.json");
        sections = (ArrayNode) seed("sections.json");
        perks = (ArrayNode) seed("perks.json");
        securityQuestions = (ArrayNode) seed("security-questions.json");
        faq = (ArrayNode) seed("faq.json");
        errors = (ArrayNode) seed("errors.json");
        for (JsonNode n : seed("notifications.json")) notifications.add((ObjectNode) n);
        for (JsonNode n : seed("members.json")) {
            Member m = JSON.convertValue(n, Member.class);
            if (m.email != null) m.email = m.email.trim().toLowerCase(Locale.ROOT);
            for (Card c : m.cards) c.holder = m;
            members.add(m);
        }
        for (JsonNode n : seed("transfers.json")) transfers.add(JSON.convertValue(n, Transfer.class));
        for (JsonNode n : seed("redemptions.json")) {
            Redemption r = new Redemption();
            r.member = member(n.path("email").asText());
            r.perk = n.path("perk").asText();
            r.mall = n.path("mall").asText();
            r.amount = n.path("amount").asText();
            r.time = LocalDateTime.now().minusDays(n.path("days_ago").asLong()).withNano(0);
            redemptions.add(r);
        }
    }

    /** Seed file from -Dsmac.seed.dir, else the class path (seed/NAME), else stubs/server/seed. */
    private JsonNode seed(String name) throws IOException {
        String dir = System.getProperty("smac.seed.dir");
        String text = null;
        if (dir != null) text = Files.readString(Paths.get(dir, name));
        if (text == null) {
            try (InputStream in = Store.class.getClassLoader().getResourceAsStream("seed/" + name)) {
                if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (text == null) {
            Path p = Paths.get("stubs", "server", "seed", name);
            if (!Files.exists(p)) throw new IOException("seed file not found: " + name);
            text = Files.readString(p);
        }
        return JSON.readTree(text.replace("{base}", baseUrl));
    }

    // ---- look-ups -------------------------------------------------------------------------------

    /** The member with an online account under this e-mail (any case), or null. */
    public Member member(String email) {
        if (email == null || email.isBlank()) return null;
        for (Member m : members) if (m.registered() && m.email.equalsIgnoreCase(email.trim())) return m;
        return null;
    }

    /** The card with these digits (separators ignored), or null. */
    public Card card(String number) {
        String d = digits(number);
        if (d.isEmpty()) return null;
        for (Member m : members) for (Card c : m.cards) if (c.number.equals(d)) return c;
        return null;
    }

    ObjectNode perk(String id) {
        for (JsonNode p : perks) if (p.path("id").asText().equals(id)) return (ObjectNode) p;
        return null;
    }

    static JsonNode byId(ArrayNode list, String id) {
        for (JsonNode n : list) if (n.path("id").asText().equals(id)) return n;
        return null;
    }

    String securityQuestion(String id) {
        JsonNode q = byId(securityQuestions, id);
        return q == null ? null : q.path("question").asText();
    }

    /** The message text the error catalogue holds for a code. */
    String errorText(String code) {
        for (JsonNode e : errors) if (e.path("code").asText().equals(code)) return e.path("message").asText();
        return "Error " + code;
    }

    // ---- one-time codes, mail, SMS --------------------------------------------------------------

    /** Sends a fresh random 6-digit code to a mobile (10 digits) or an e-mail (lower case). */
    String issueCode(String target, String cardNumber) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        Otp o = new Otp();
        o.card = cardNumber;
        o.code = code;
        o.expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
        otps.put(target, o);
        lastCodes.put(target, code);
        String text = "Your SMAC one-time PIN is " + code + ". It expires in 10 minutes. Never share it with anyone.";
        if (target.contains("@")) mail(target, "Your SMAC one-time PIN", text, "otp");
        else sms.add(new Sms("+63" + target, text));
        return code;
    }

    enum CodeCheck { OK, WRONG, NONE }

    /** Checks a code; a right one is used up, three wrong ones or expiry discard it. */
    CodeCheck checkCode(String target, String cardNumber, String code) {
        Otp o = otps.get(target);
        if (o == null || o.expires < System.currentTimeMillis()
                || (cardNumber != null && o.card != null && !o.card.equals(cardNumber))) {
            otps.remove(target);
            return CodeCheck.NONE;
        }
        if (o.code.equals(code == null ? "" : code.trim())) {
            otps.remove(target);
            return CodeCheck.OK;
        }
        if (++o.attempts >= CODE_ATTEMPTS) otps.remove(target);
        return CodeCheck.WRONG;
    }

    Mail mail(String to, String subject, String body, String kind) {
        Mail m = new Mail();
        m.to = to;
        m.subject = subject;
        m.body = body;
        m.kind = kind;
        m.time = LocalDateTime.now().format(TS);
        outbox.add(m);
        return m;
    }

    // ---- helpers --------------------------------------------------------------------------------

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    /** A Philippine mobile number as its 10 digits 9xxxxxxxxx, or null when it is not one. */
    static String mobile10(String s) {
        if (s == null) return null;
        Matcher m = MOBILE.matcher(s.replaceAll("[\\s()-]", ""));
        return m.matches() ? m.group(1) : null;
    }

    static String now() {
        return LocalDateTime.now().format(TS);
    }

    // ---- model ----------------------------------------------------------------------------------

    /** A card holder; with an e-mail and password it also has an online account. */
    public static final class Member {
        public String email, password;
        public String firstName = "", middleInitial = "", lastName = "";
        public String birthDate = "";     // MM-dd-yyyy
        public String gender = "1";       // "1" male, "2" female
        public String mobile = "";        // 10 digits 9xxxxxxxxx, "" when none on file
        public String civilStatus = "0", occupation = "", address2 = "", address3 = "", address4 = "";
        public boolean emailVerified, virtualCard, consent, locked;
        public int failedLogins;
        public int secPreference = 2;     // 1 security question, 2 mobile code, 3 PIN
        public String tcVersion;          // last terms version consented to, null when none
        public String primaryCard;
        public List<Card> cards = new ArrayList<>();
        public Map<String, String> securityAnswers = new LinkedHashMap<>();  // question id -> answer
        public List<String> notificationFlags = new ArrayList<>();
        public Map<String, String> socialLinks = new LinkedHashMap<>();      // "01" Facebook, "02" Google -> e-mail
        public List<String> wishlist = new ArrayList<>();                    // perk ids
        public List<Integer> preferences = new ArrayList<>();                // category ids by rank
        @JsonIgnore String lastQuestion;

        public boolean registered() {
            return email != null && !email.isEmpty();
        }

        public Card primary() {
            for (Card c : cards) if (c.number.equals(primaryCard)) return c;
            return cards.isEmpty() ? null : cards.get(0);
        }
    }

    public static final class Card {
        public String number, nameOnCard, seqNo = "1";
        public int type = 1;              // 1 SMAC, 2 Prestige
        public int status = 1;            // 1 active, 2 expired, 3 blocked, 4 processing
        public String memberSince, expiry; // yyyy-MM-dd
        public String cardVer = "AA";     // CardStatus + ActivityCode the registration check reports
        public BigDecimal balance = BigDecimal.ZERO, earned = BigDecimal.ZERO, spending = BigDecimal.ZERO;
        public List<Txn> transactions = new ArrayList<>();
        @JsonIgnore public Member holder;

        LocalDate expiryDate() {
            return LocalDate.parse(expiry);
        }
    }

    public static final class Txn {
        public String branch, time;       // time yyyy-MM-dd HH:mm:ss
        public BigDecimal amount;         // points; negative when spent

        public Txn() {
        }

        Txn(String branch, BigDecimal amount) {
            this.branch = branch;
            this.amount = amount;
            this.time = now();
        }
    }

    public static final class Transfer {
        public String src, dest, destFirstName, establishment, time;
        public BigDecimal points;
    }

    public static final class Redemption {
        public Member member;
        public String perk, mall, amount, pincode;
        public LocalDateTime time;
    }

    public static final class Mail {
        public String to, from, name, subject, body, kind, platform, time;
    }

    public static final class Sms {
        public final String to, text;

        Sms(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    private static final class Otp {
        String card, code;
        long expires;
        int attempts;
    }
}
