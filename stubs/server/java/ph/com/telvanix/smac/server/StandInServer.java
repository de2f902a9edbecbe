/*
 * Stand-in backend (stubs/server) for the SMAC API that can't be had here: a small working server on
 * the JDK's com.sun.net.httpserver that the app (src/main/res/values/config.xml: api_endpoint) and
 * its accounts module talk to. Started by the tests and by the README's run command.
 */
package ph.com.telvanix.smac.server;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * One server on 127.0.0.1: the REST calls under /v1/, the /v1/loyalty/form gateway, the website
 * pages under /site and placeholder images under /images. Every /v1/ call needs the app's Basic
 * credentials (401 with a Basic challenge otherwise); the calls only the app's HttpClientHelper
 * makes also need its X-API-KEY, and a wrong key is refused everywhere. State: {@link #store()}.
 */
public final class StandInServer {
    public static final int DEFAULT_PORT = 18089;
    public static final String USERNAME = "smac-app", PASSWORD = "smac-local-pass", API_KEY = "smac-local-key";
    /** Paths (after /v1/) that only HttpClientHelper calls, which always sends X-API-KEY. */
    private static final Pattern KEYED = Pattern.compile(
            "(content|brands|malls|categories|sections|perks|members|blocks|banners|notifications|terminal)(/.*)?");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Gateway gateway;
    private final Rest rest;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        store = new Store("http://127.0.0.1:" + http.getAddress().getPort());
        gateway = new Gateway(store);
        rest = new Rest(store);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                Call call = new Call(ex);
                synchronized (store) {
                    route(call);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    byte[] msg = Store.JSON.writeValueAsBytes(Map.of("message", String.valueOf(e)));
                    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    ex.sendResponseHeaders(500, msg.length);
                    ex.getResponseBody().write(msg);
                } catch (IOException ignored) {
                    // the reply had already started
                }
            } finally {
                ex.close();
            }
        });
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with state fresh from the seed. */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** http://127.0.0.1:PORT, the value of the app's api_endpoint setting. */
    public String baseUrl() {
        return store.baseUrl;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in backend listening on " + s.baseUrl() + " (website " + s.baseUrl() + "/site)");
        new CountDownLatch(1).await();
    }

    // ---- state for tests ------------------------------------------------------------------------

    public Store store() {
        return store;
    }

    /** What /v1/content hands out (app_version, terms and privacy versions); a test may change it. */
    public ObjectNode content() {
        return store.content;
    }

    public Store.Member member(String email) {
        return store.member(email);
    }

    public Store.Card card(String number) {
        return store.card(number);
    }

    public List<Store.Mail> outbox() {
        return store.outbox;
    }

    public List<Store.Sms> sms() {
        return store.sms;
    }

    /** The last one-time code sent to a mobile (any PH format) or an e-mail, as the phone/inbox shows it; null if none. */
    public String lastCode(String mobileOrEmail) {
        String key = mobileOrEmail.contains("@") ? mobileOrEmail.trim().toLowerCase() : Store.mobile10(mobileOrEmail);
        return key == null ? null : store.lastCodes.get(key);
    }

    public List<Store.Redemption> redemptions() {
        return store.redemptions;
    }

    public List<String> wishlist(String email) {
        Store.Member m = store.member(email);
        return m == null ? List.of() : m.wishlist;
    }

    public List<Integer> preferences(String email) {
        Store.Member m = store.member(email);
        return m == null ? List.of() : m.preferences;
    }

    /** Notifications the server hands out (newest last); a test may add one. */
    public List<ObjectNode> notifications() {
        return store.notifications;
    }

    /** The perk catalogue (perks.json) and the home sections (sections.json); a test may add perks to them. */
    public ArrayNode perks() {
        return store.perks;
    }

    public ArrayNode sections() {
        return store.sections;
    }

    public List<Map<String, String>> subscriptions() {
        return store.subscriptions;
    }

    public List<Map<String, String>> consents() {
        return store.consents;
    }

    // ---- routing --------------------------------------------------------------------------------

    private void route(Call c) throws IOException {
        if (c.path.startsWith("/images/")) {
            c.send(200, "image/png", png(c.path.substring(8)));
            return;
        }
        if (c.path.equals("/site") || c.path.startsWith("/site/")) {
            site(c, c.path.substring(5));
            return;
        }
        if (!c.path.startsWith("/v1/")) {
            c.send(404, Map.of("message", "Not found: " + c.path));
            return;
        }
        if (!authorised(c.header("Authorization"))) {
            c.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"smac\", charset=\"UTF-8\"");
            c.send(401, Map.of("message", "Unauthorized"));
            return;
        }
        String p = c.path.substring(4);
        String key = c.header("X-API-KEY");
        if (key != null ? !key.equals(API_KEY) : KEYED.matcher(p).matches()) {
            c.send(403, Map.of("success", false, "message", "Invalid or missing API key"));
            return;
        }
        if (p.equals("loyalty/form")) {
            c.send(200, gateway.handle(c.json()));
            return;
        }
        rest.handle(c, p);
    }

    private static boolean authorised(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(USERNAME + ":" + PASSWORD);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The website: privacy policy and terms (from content.json), the login page and shared perk pages. */
    private void site(Call c, String page) throws IOException {
        ObjectNode content = store.content;
        String title, html;
        Matcher perk = Pattern.compile("/perks/([^/]+)").matcher(page);
        if (page.equals("/privacy-policy/content")) {
            title = "Privacy Policy";
            html = content.path("privacy_policy").path("html").asText();
        } else if (page.equals("/terms-and-conditions/content")) {
            title = "Terms and Conditions";
            html = content.path("terms_and_conditions").path("html").asText();
        } else if (page.equals("/login")) {
            title = "Log in";
            html = "<form method=\"post\"><input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                    + "<button>Log in</button></form>";
        } else if (page.isEmpty()) {
            title = "SMAC";
            html = "<p>SMAC rewards website (stand-in).</p>";
        } else if (perk.matches() && store.perk(perk.group(1)) != null) {
            ObjectNode p = store.perk(perk.group(1));
            title = p.path("headline").asText();
            html = "<h2>" + p.path("subhead").asText() + "</h2>" + p.path("description").asText();
        } else {
            c.send(404, "text/html; charset=utf-8", "<html><body><h1>Page not found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + html + "</body></html>";
        c.send(200, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    /** A 120x120 placeholder PNG: one solid colour from the name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (name.hashCode() & 0x7F7F7F) | 0x303030;
        for (int y = 0; y < 120; y++) for (int x = 0; x < 120; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
