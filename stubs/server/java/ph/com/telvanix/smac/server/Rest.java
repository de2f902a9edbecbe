/*
 * Stand-in backend (stubs/server) for the SMAC API that can't be had here: the REST calls under /v1/
 * (content and catalogue, perks, members, blocks and banners, notifications, one-time codes by
 * e-mail, e-mail templates and relay, FAQ and contact).
 */
package ph.com.telvanix.smac.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import ph.com.telvanix.smac.server.Store.Member;
import ph.com.telvanix.smac.server.Store.Redemption;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Form fields in, JSON out, in the shapes the app's parsers read (see the notes' endpoint tables). */
final class Rest {
    private static final int PAGE_SIZE = 10;
    private static final double NEARBY_KM = 25;
    private static final Pattern ITEMS = Pattern.compile("faq/topics/([^/]+)/items");

    private final Store s;

    Rest(Store s) {
        this.s = s;
    }

    void handle(Call c, String p) throws IOException {
        Matcher items = ITEMS.matcher(p);
        switch (p.contains("/") ? p.substring(0, p.indexOf('/')) : p) {
            case "content": c.send(200, content()); return;
            case "brands": c.send(200, s.brands); return;
            case "malls": c.send(200, s.malls); return;
            case "categories": c.send(200, s.categories); return;
            case "errors": c.send(200, errors()); return;
            case "sections": c.send(200, homeSections(c)); return;
            case "perks": perks(c, p.equals("perks") ? "" : p.substring(6)); return;
            case "members": members(c, p); return;
            case "blocks": group(c, s.blocks.get(p.substring(p.indexOf('/') + 1)), "blocks"); return;
            case "banners": group(c, s.banners.get(p.substring(p.indexOf('/') + 1)), "banners"); return;
            case "notifications": if (p.equals("notifications")) notification(c); else if (p.equals("notifications/subscribe")) subscribe(c); else break; return;
            case "terminal": if (!p.equals("terminal/reference_number")) break; referenceNumber(c); return;
            case "otp": otp(c, p); return;
            case "emails": emails(c, p); return;
            case "faq": if (p.equals("faq/topics")) topics(c); else if (items.matches()) topicItems(c, items.group(1)); else if (p.equals("faq/search")) search(c); else break; return;
            case "contact": if (!p.equals("contact/email")) break; contact(c); return;
            default: break;
        }
        c.send(404, Map.of("success", false, "message", "Not found: /v1/" + p));
    }

    // ---- content and catalogue ------------------------------------------------------------------

    private ObjectNode content() {
        ObjectNode r = Store.JSON.createObjectNode().put("success", true);
        ObjectNode d = r.putObject("data").put("app_version", s.content.path("app_version").asText());
        for (String doc : new String[]{"terms_and_conditions", "privacy_policy"}) {
            d.putObject(doc).put("version", s.content.path(doc).path("version").asText())
                    .put("release_date", s.content.path(doc).path("release_date").asText())
                    .put("url", s.baseUrl + "/site/" + (doc.startsWith("terms") ? "terms-and-conditions" : "privacy-policy") + "/content");
        }
        return r;
    }

    private ObjectNode errors() {
        ObjectNode r = Store.JSON.createObjectNode();
        ArrayNode a = r.putArray("errors");
        for (JsonNode e : s.errors)
            if (!e.path("hidden").asBoolean()) a.addObject().put("code", e.path("code").asText()).put("message", e.path("message").asText());
        return r;
    }

    private static void group(Call c, JsonNode content, String key) throws IOException {
        if (content == null) c.send(404, Map.of("success", false, "message", "Not found"));
        else c.send(200, Map.of("success", true, key, content));
    }

    // ---- perks ----------------------------------------------------------------------------------

    private void perks(Call c, String code) throws IOException {
        Member m = s.member(c.param("email"));
        boolean prestige = c.param("prestige").equals("1");
        switch (code) {
            case "get_perks_by_category": c.send(200, byCategory(c, m, prestige)); return;
            case "get_perk_detail": {
                ObjectNode p = s.perk(c.param("id"));
                if (p == null) c.send(404, Map.of("success", false, "message", "Perk not found"));
                else c.send(200, deal(p, m));
                return;
            }
            case "redeem": c.send(200, redeem(c, m)); return;
            case "redeemed": {
                ArrayNode a = Store.JSON.createArrayNode();
                if (m != null) {
                    List<String> seen = new ArrayList<>();
                    for (int i = s.redemptions.size() - 1; i >= 0; i--) {
                        Redemption r = s.redemptions.get(i);
                        ObjectNode p = s.perk(r.perk);
                        if (r.member == m && p != null && !seen.contains(r.perk)) {
                            seen.add(r.perk);
                            a.add(deal(p, m));
                        }
                    }
                }
                c.send(200, a);
                return;
            }
            default: break;
        }
        // a list: all perks ("" code), a section's or a category's, with the filters and a page
        String name = "All";
        List<JsonNode> source = new ArrayList<>();
        JsonNode section = find(s.sections, "code", code), category = find(s.categories, "code", code);
        if (code.isEmpty()) {
            s.perks.forEach(source::add);
            JsonNode cat = Store.byId(s.categories, c.param("category"));
            if (cat == null) cat = Store.byId(s.sections, c.param("category"));
            if (cat != null) name = cat.path("name").asText();
        } else if (section != null) {
            name = section.path("name").asText();
            source = sectionPerks(section, m);
        } else if (category != null) {
            name = category.path("name").asText();
            source = ofCategory(category.path("id").asText());
        } else {
            c.send(404, Map.of("success", false, "message", "Unknown perk list: " + code));
            return;
        }
        List<ObjectNode> list = select(c, source, prestige);
        int page = c.param("page").matches("\\d+") ? Math.max(1, Integer.parseInt(c.param("page"))) : 1;
        List<ObjectNode> pageItems = list.subList(Math.min(list.size(), (page - 1) * PAGE_SIZE), Math.min(list.size(), page * PAGE_SIZE));
        if (pageItems.isEmpty()) {   // no "data": the app's list parsers read this as "no (more) results"
            c.send(404, Map.of("success", false, "name", name, "total_items", list.size(), "message", "No perks found"));
            return;
        }
        ObjectNode r = Store.JSON.createObjectNode().put("name", name).put("code", code).put("total_items", list.size()).put("page", page);
        ArrayNode data = r.putArray("data");
        for (ObjectNode p : pageItems) data.add(deal(p, m));
        c.send(200, r);
    }

    /** POST sections: the home page's sections from sections.json, for this member (or guest). */
    private ArrayNode homeSections(Call c) {
        Member m = s.member(c.param("email"));
        boolean prestige = c.param("prestige").equals("1");
        ArrayNode out = Store.JSON.createArrayNode();
        for (JsonNode sec : s.sections) {
            if (sec.path("members_only").asBoolean() && m == null) continue;
            if (sec.path("prestige").asBoolean() && !prestige) continue;
            addSection(out, sec.path("id").asText(), sec.path("name").asText(), sec.path("code").asText(),
                    select(c, sectionPerks(sec, m), prestige), m);
        }
        return out;
    }

    /** POST perks/get_perks_by_category: one section per category (Prestige first for Prestige cards). */
    private ArrayNode byCategory(Call c, Member m, boolean prestige) {
        ArrayNode out = Store.JSON.createArrayNode();
        for (JsonNode sec : s.sections) {
            if (sec.path("prestige").asBoolean() && prestige && c.param("category").isEmpty())
                addSection(out, sec.path("id").asText(), sec.path("name").asText(), sec.path("code").asText(),
                        select(c, sectionPerks(sec, m), true), m);
        }
        for (JsonNode cat : s.categories) {
            addSection(out, cat.path("id").asText(), cat.path("name").asText(), cat.path("code").asText(),
                    select(c, ofCategory(cat.path("id").asText()), prestige), m);
        }
        return out;
    }

    private void addSection(ArrayNode out, String id, String name, String code, List<ObjectNode> perks, Member m) {
        if (perks.isEmpty()) return;
        ObjectNode sec = out.addObject().put("id", id).put("name", name).put("code", code).put("total_items", perks.size());
        ArrayNode data = sec.putArray("data");
        for (ObjectNode p : perks) data.add(deal(p, m));
    }

    /** A section's perks; "personalised" ones put the member's preferred categories first (and only those, if any). */
    private List<JsonNode> sectionPerks(JsonNode sec, Member m) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode id : sec.path("perks")) {
            ObjectNode p = s.perk(id.asText());
            if (p != null) list.add(p);
        }
        if (sec.path("personalised").asBoolean() && m != null && !m.preferences.isEmpty()) {
            List<JsonNode> preferred = new ArrayList<>();
            for (JsonNode p : list) if (m.preferences.contains(p.path("category_id").asInt())) preferred.add(p);
            preferred.sort(Comparator.comparingInt(p -> m.preferences.indexOf(p.path("category_id").asInt())));
            if (!preferred.isEmpty()) return preferred;
        }
        return list;
    }

    private List<JsonNode> ofCategory(String id) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode p : s.perks) if (p.path("category_id").asText().equals(id)) list.add(p);
        return list;
    }

    /** Running perks (future ones included) matching category, brand, branch, nearby, search; sorted by sort_by. */
    private List<ObjectNode> select(Call c, List<JsonNode> source, boolean prestige) {
        LocalDateTime now = LocalDateTime.now();
        String cat = c.param("category"), brand = c.param("brand"), branch = c.param("branch");
        String[] words = c.param("search").toLowerCase(Locale.ROOT).split("\\s+");
        Double lat = number(c.param("latitude")), lon = number(c.param("longitude"));
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode n : source) {
            ObjectNode p = (ObjectNode) n;
            if (ends(p).isBefore(now) || (p.path("prestige_only").asBoolean() && !prestige)) continue;
            if (!cat.isEmpty() && !inCategory(p, cat)) continue;
            if (!brand.isEmpty() && !p.path("brand_id").asText().equals(brand)) continue;
            if (!branch.isEmpty() && !mallIds(p).contains(branch)) continue;
            if (branch.isEmpty() && lat != null && lon != null && !nearby(p, lat, lon)) continue;
            JsonNode b = Store.byId(s.brands, p.path("brand_id").asText());
            String text = (p.path("headline").asText() + " " + p.path("subhead").asText() + " " + p.path("description").asText()
                    + " " + (b == null ? "" : b.path("name").asText())).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) out.add(p);
        }
        switch (c.param("sort_by")) {
            case "recent": out.sort(Comparator.comparing(this::starts).reversed()); break;
            case "nearend": out.sort(Comparator.comparing(this::ends)); break;
            case "popular": out.sort(Comparator.comparingLong((ObjectNode p) -> redeemed(p.path("id").asText(), null).size()).reversed()); break;
            default: break;   // recommended: the seed's order
        }
        return out;
    }

    /** "category" names a category id, or (from a "show all" on get_perks_by_category) a section id. */
    private boolean inCategory(JsonNode p, String id) {
        if (Store.byId(s.categories, id) != null) return p.path("category_id").asText().equals(id);
        JsonNode sec = Store.byId(s.sections, id);
        if (sec != null) for (JsonNode perk : sec.path("perks")) if (perk.asText().equals(p.path("id").asText())) return true;
        return false;
    }

    private boolean nearby(JsonNode p, double lat, double lon) {
        for (String id : mallIds(p)) {
            JsonNode mall = Store.byId(s.malls, id);
            if (mall == null) continue;
            double dLat = Math.toRadians(mall.path("latitude").asDouble() - lat), dLon = Math.toRadians(mall.path("longitude").asDouble() - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(mall.path("latitude").asDouble())) * Math.pow(Math.sin(dLon / 2), 2);
            if (6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) <= NEARBY_KM) return true;
        }
        return false;
    }

    /** The deal object the app's DealItem parser reads, with this member's wishlist and redemption state. */
    private ObjectNode deal(ObjectNode p, Member m) {
        String id = p.path("id").asText(), type = p.path("redeem_type").asText("pin");
        JsonNode brand = Store.byId(s.brands, p.path("brand_id").asText());
        JsonNode cat = Store.byId(s.categories, p.path("category_id").asText());
        List<Redemption> mine = m == null ? List.of() : redeemed(id, m);
        ObjectNode d = Store.JSON.createObjectNode().put("id", id)
                .put("brand", brand == null ? "" : brand.path("name").asText())
                .put("logo", brand == null ? "" : brand.path("logo").asText())
                .put("img_square_sm", p.path("image").asText()).put("img_square_lg", p.path("image").asText())
                .put("link", s.baseUrl + "/site/perks/" + id)
                .put("headline", p.path("headline").asText()).put("subhead", p.path("subhead").asText())
                .put("description", p.path("description").asText())
                .put("actual_starts_on", starts(p).format(Store.TS)).put("actual_ends_on", ends(p).format(Store.TS))
                .put("how_to_avail", p.path("how_to_avail").asText()).put("terms_conditions", p.path("terms_conditions").asText())
                .put("dti", p.path("dti").asText())
                .put("wishlisted", m != null && m.wishlist.contains(id) ? 1 : 0)
                .put("redeem_type", type)
                .put("barcode", type.equals("barcode") ? s.baseUrl + "/images/barcode-" + id + ".png" : "");
        boolean limited = p.has("stock"), perMember = p.has("per_member_limit");
        d.put("limited", limited ? 1 : 0);
        if (limited) d.put("remaining", Math.max(0, p.path("stock").asInt() - redeemed(id, null).size()));
        d.put("capping_type", perMember ? "per-member" : "per-transaction");
        if (perMember) {
            int left = Math.max(0, p.path("per_member_limit").asInt() - mine.size());
            d.put("redemptions_left", left).put("redeemed", left == 0 ? 1 : 0).put("time_for_activation", waitSeconds(p, mine));
        } else {
            d.put("redeemed", mine.isEmpty() ? 0 : 1).put("time_for_activation", 0);
        }
        if (!mine.isEmpty()) d.put("redeemed_on", mine.get(mine.size() - 1).time.format(Store.TS));
        ArrayNode malls = d.putArray("malls");
        for (String mallId : mallIds(p)) {
            JsonNode mall = Store.byId(s.malls, mallId);
            if (mall != null) malls.add(mall);
        }
        d.putObject("category").put("id", cat == null ? "-1" : cat.path("id").asText()).put("name", cat == null ? "" : cat.path("name").asText());
        return d;
    }

    /** POST perks/redeem: email, id, pincode, mall, amount. */
    private ObjectNode redeem(Call c, Member m) {
        ObjectNode p = s.perk(c.param("id"));
        LocalDateTime now = LocalDateTime.now();
        String problem = null;
        List<Redemption> mine = m == null || p == null ? List.of() : redeemed(p.path("id").asText(), m);
        if (m == null) problem = "We couldn't find your account. Please log in again.";
        else if (p == null) problem = "This perk is no longer available.";
        else if (starts(p).isAfter(now)) problem = "This perk starts on " + starts(p).format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US)) + ".";
        else if (ends(p).isBefore(now)) problem = "This perk has ended.";
        else if (p.path("redeem_type").asText().equals("default")) problem = "This perk needs no redemption. Just show your SMAC card at the store.";
        else if (p.path("redeem_type").asText().equals("barcode")) problem = "Show this perk's barcode to the cashier to avail of it.";
        else if (m.cards.stream().noneMatch(card -> card.status == 1)) problem = "You need an active SMAC card to redeem perks.";
        else if (p.path("prestige_only").asBoolean() && m.cards.stream().noneMatch(card -> card.status == 1 && card.type == 2))
            problem = "This perk is exclusive to SMAC Prestige members.";
        else if (p.has("stock") && redeemed(p.path("id").asText(), null).size() >= p.path("stock").asInt()) problem = "Sorry, this perk is out of stock.";
        else if (p.has("per_member_limit") && mine.size() >= p.path("per_member_limit").asInt())
            problem = "You have reached the maximum number of redemptions for this perk.";
        else if (!p.has("per_member_limit") && !mine.isEmpty()) problem = "You have already redeemed this perk.";
        else if (waitSeconds(p, mine) > 0) problem = "Please wait " + waitSeconds(p, mine) + " seconds before redeeming this perk again.";
        if (problem != null) return Store.JSON.createObjectNode().put("success", false).put("message", problem);

        Map<String, String> errors = new LinkedHashMap<>();
        String pin = c.param("pincode");
        if (pin.isEmpty()) errors.put("pincode", "Please enter the merchant PIN.");
        else if (!pin.equalsIgnoreCase(p.path("merchant_pin").asText())) errors.put("pincode", "The merchant PIN is incorrect.");
        BigDecimal amount = null;
        try {
            amount = new BigDecimal(c.param("amount").replaceAll("(?i)php|[,\\s]", ""));
        } catch (NumberFormatException e) {
            // reported below
        }
        if (amount == null || amount.signum() <= 0) errors.put("amount", "Please enter the amount of your purchase.");
        else if (p.has("min_amount") && amount.compareTo(p.path("min_amount").decimalValue()) < 0)
            errors.put("amount", String.format(Locale.US, "The minimum purchase for this perk is Php %,.2f.", p.path("min_amount").asDouble()));
        if (!mallIds(p).contains(c.param("mall"))) errors.put("mall", "Please select a participating store.");
        if (!errors.isEmpty()) {
            ObjectNode r = Store.JSON.createObjectNode().put("success", false);
            errors.forEach(r.putObject("errors")::put);
            return r;
        }
        Redemption r = new Redemption();
        r.member = m;
        r.perk = p.path("id").asText();
        r.mall = c.param("mall");
        r.amount = amount.toPlainString();
        r.pincode = pin;
        r.time = now.withNano(0);
        s.redemptions.add(r);
        return Store.JSON.createObjectNode().put("success", true).put("message", "Perk redeemed").put("redeemed_on", r.time.format(Store.TS));
    }

    /** Redemptions of a perk, by one member or (null) by everyone, oldest first. */
    private List<Redemption> redeemed(String perkId, Member m) {
        List<Redemption> list = new ArrayList<>();
        for (Redemption r : s.redemptions) if (r.perk.equals(perkId) && (m == null || r.member == m)) list.add(r);
        return list;
    }

    /** Seconds left of a per-member perk's cooldown since this member's last redemption. */
    private static long waitSeconds(JsonNode p, List<Redemption> mine) {
        long cooldown = p.path("cooldown_seconds").asLong();
        if (cooldown <= 0 || mine.isEmpty()) return 0;
        return Math.max(0, cooldown - Duration.between(mine.get(mine.size() - 1).time, LocalDateTime.now()).getSeconds());
    }

    private LocalDateTime starts(JsonNode p) {
        return LocalDate.now().plusDays(p.path("starts_days").asLong()).atStartOfDay();
    }

    private LocalDateTime ends(JsonNode p) {
        return LocalDate.now().plusDays(p.path("ends_days").asLong()).atTime(23, 59, 59);
    }

    private static List<String> mallIds(JsonNode p) {
        List<String> ids = new ArrayList<>();
        for (JsonNode id : p.path("mall_ids")) ids.add(id.asText());
        return ids;
    }

    // ---- members --------------------------------------------------------------------------------

    private void members(Call c, String p) throws IOException {
        Member m = s.member(c.param("email"));
        String id = c.param("id");
        switch (p) {
            case "members/wishlist": {
                ArrayNode a = Store.JSON.createArrayNode();
                if (m != null)
                    for (int i = m.wishlist.size() - 1; i >= 0; i--) {
                        ObjectNode perk = s.perk(m.wishlist.get(i));
                        if (perk != null) a.add(deal(perk, m));
                    }
                c.send(200, a);
                return;
            }
            case "members/add_to_wishlist":
            case "members/remove_from_wishlist": {
                boolean add = p.endsWith("add_to_wishlist");
                String problem = m == null ? "Member not found" : s.perk(id) == null ? "Perk not found"
                        : !add && !m.wishlist.contains(id) ? "This perk is not in your saved perks" : null;
                if (problem != null) {
                    c.send(200, Map.of("success", false, "message", problem));
                    return;
                }
                m.wishlist.remove(id);
                if (add) m.wishlist.add(id);
                c.send(200, Map.of("success", true));
                return;
            }
            case "members/get_preferences": {
                ArrayNode a = Store.JSON.createArrayNode();
                if (m != null) for (int cat : m.preferences) {
                    JsonNode n = Store.byId(s.categories, String.valueOf(cat));
                    if (n != null) a.add(n);
                }
                c.send(200, a);
                return;
            }
            case "members/save_preferences": {
                // a failed save must not contain the word the app looks for ("success")
                if (m == null) {
                    c.send(404, Map.of("error", "Member not found"));
                    return;
                }
                List<Integer> ids = categoryIds(c.param("category"));
                if (ids == null) {
                    c.send(400, Map.of("error", "Unknown category in: " + c.param("category")));
                    return;
                }
                m.preferences.clear();
                m.preferences.addAll(ids);
                c.send(200, Map.of("success", true, "message", "Preferences saved"));
                return;
            }
            default:
                c.send(404, Map.of("success", false, "message", "Not found: /v1/" + p));
        }
    }

    /** Category ids in rank order: "3,1,2" (any separator) or a JSON array of ids or of {"id"} objects; null if one is unknown. */
    private List<Integer> categoryIds(String text) {
        List<String> tokens = new ArrayList<>();
        try {
            if (text.startsWith("[")) {
                for (JsonNode n : Store.JSON.readTree(text)) tokens.add(n.isObject() ? n.path("id").asText() : n.asText());
            } else {
                for (String t : text.split("[^0-9]+")) if (!t.isEmpty()) tokens.add(t);
            }
        } catch (IOException e) {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        for (String t : tokens) {
            if (Store.byId(s.categories, t) == null) return null;
            if (!ids.contains(Integer.parseInt(t))) ids.add(Integer.parseInt(t));
        }
        return ids;
    }

    // ---- notifications, reference numbers -------------------------------------------------------

    private void subscribe(Call c) throws IOException {
        Member m = s.member(c.param("email"));
        String device = c.param("device_id");
        if (m == null || device.isEmpty()) {
            c.send(400, Map.of("success", false, "message", m == null ? "Member not found" : "device_id is required"));
            return;
        }
        s.subscriptions.removeIf(sub -> device.equals(sub.get("device_id")));
        s.subscriptions.add(Map.of("device_id", device, "device_name", c.param("device_name"),
                "device_platform", c.param("device_platform"), "email", m.email, "time", Store.now()));
        c.send(200, Map.of("success", true));
    }

    /** POST notifications: the newest notification for this member (or for everyone); data null when none. */
    private void notification(Call c) throws IOException {
        Member m = s.member(c.param("email"));
        ObjectNode r = Store.JSON.createObjectNode().put("success", true);
        r.putNull("data");
        for (ObjectNode n : s.notifications) {
            String to = n.path("email").asText("");
            if (to.isEmpty() || (m != null && to.equalsIgnoreCase(m.email))) {
                ObjectNode d = r.putObject("data");
                for (String k : new String[]{"title", "body", "image", "deep_link"}) if (n.has(k)) d.set(k, n.get(k));
            }
        }
        c.send(200, r);
    }

    private void referenceNumber(Call c) throws IOException {
        String ref = String.format("SMAC-%s-%04d", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), s.referenceNumbers.size() + 1);
        s.referenceNumbers.add(ref);
        c.send(200, Map.of("success", true, "data", ref));
    }

    // ---- one-time codes by e-mail, e-mail templates and relay -----------------------------------

    private void otp(Call c, String p) throws IOException {
        String email = c.param("email").toLowerCase(Locale.ROOT);
        if (!Store.EMAIL.matcher(email).matches()) {
            c.send(400, Map.of("message", "Please enter a valid e-mail address."));
        } else if (p.equals("otp/generate")) {
            s.issueCode(email, null);
            c.send(200, Map.of("success", true, "message", "A one-time PIN was sent to " + email));
        } else if (p.equals("otp/validate")) {
            Store.CodeCheck check = s.checkCode(email, null, c.param("password"));
            if (check == Store.CodeCheck.OK) c.send(200, Map.of("success", true));
            else c.send(400, Map.of("message", check == Store.CodeCheck.WRONG ? "The one-time PIN you entered is incorrect."
                    : "Your one-time PIN has expired. Please request a new one."));
        } else {
            c.send(404, Map.of("message", "Not found: /v1/" + p));
        }
    }

    private void emails(Call c, String p) throws IOException {
        if (p.startsWith("emails/template/")) {
            JsonNode t = s.emailTemplates.get(p.substring("emails/template/".length()));
            if (t == null) c.send(404, Map.of("message", "Template not found"));
            else c.send(200, Map.of("email", Map.of("subject", t.path("subject").asText(), "body", t.path("body").asText())));
        } else if (p.equals("emails/send")) {
            String to = c.param("email");
            if (!Store.EMAIL.matcher(to).matches() || c.param("subject").isEmpty()) {
                c.send(400, Map.of("message", "A valid email and a subject are required."));
                return;
            }
            s.mail(to.toLowerCase(Locale.ROOT), c.param("subject"), c.params.getOrDefault("message", ""), "notice");
            c.send(200, Map.of("success", true));
        } else {
            c.send(404, Map.of("message", "Not found: /v1/" + p));
        }
    }

    // ---- FAQ and contact (SmacService) ----------------------------------------------------------

    private void topics(Call c) throws IOException {
        ArrayNode a = Store.JSON.createArrayNode();
        for (JsonNode t : s.faq) a.addObject().put("id", t.path("id").asLong()).put("title", t.path("title").asText());
        c.send(200, a);
    }

    private void topicItems(Call c, String id) throws IOException {
        JsonNode t = Store.byId(s.faq, id);
        ArrayNode a = Store.JSON.createArrayNode();
        if (t != null) for (JsonNode i : t.path("items")) a.add(item(i));
        if (a.isEmpty()) c.send(404, Map.of("message", "No questions for topic " + id));
        else c.send(200, a);
    }

    /** GET faq/search, term in header Y-Search-Term (or a query field); 404 when nothing matches. */
    private void search(Call c) throws IOException {
        String term = c.header("Y-Search-Term");
        for (String k : new String[]{"q", "term", "search", "query"}) if (term == null || term.isBlank()) term = c.param(k);
        String[] words = (term == null ? "" : term.trim().toLowerCase(Locale.ROOT)).split("\\s+");
        ArrayNode a = Store.JSON.createArrayNode();
        for (JsonNode t : s.faq)
            for (JsonNode i : t.path("items")) {
                String text = (t.path("title").asText() + " " + i.path("question").asText() + " " + i.path("answer").asText()).toLowerCase(Locale.ROOT);
                boolean all = !words[0].isEmpty();
                for (String w : words) all &= text.contains(w);
                if (all) a.add(item(i));
            }
        if (a.isEmpty()) c.send(404, Map.of("message", "No results"));
        else c.send(200, a);
    }

    private static ObjectNode item(JsonNode i) {
        return Store.JSON.createObjectNode().put("id", i.path("id").asLong()).put("question", i.path("question").asText())
                .put("answer", i.path("answer").asText());
    }

    /** POST contact/email (subject, name, email, message, platform): kept in the outbox, addressed to support. */
    private void contact(Call c) throws IOException {
        String from = c.param("email");
        if (c.param("subject").isEmpty() || c.param("name").isEmpty() || c.param("message").isEmpty()
                || !Store.EMAIL.matcher(from).matches()) {
            c.send(400, Map.of("message", "Subject, name, a valid email and a message are required."));
            return;
        }
        Store.Mail mail = s.mail(s.content.path("support_email").asText(), c.param("subject"), c.params.get("message"), "contact");
        mail.from = from.toLowerCase(Locale.ROOT);
        mail.name = c.param("name");
        mail.platform = c.param("platform");
        c.send(200, "text/plain", new byte[0]);
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static JsonNode find(ArrayNode list, String key, String value) {
        if (value.isEmpty()) return null;
        for (JsonNode n : list) if (n.path(key).asText().equals(value)) return n;
        return null;
    }

    private static Double number(String s) {
        try {
            return s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
