/*
 * Tests the session-capture layer under Robolectric by reading back the messages that reached
 * EOCore. newSession starts a session and records how many messages already exist. posted()
 * summarizes the messages after that mark that belong to the session and then moves the mark, so a
 * test can assert on successive batches. The first test drives the app through sign-in, tabs,
 * drawer, FAQ and Terms. The second feeds TLFCache directly to check order, placeholders and
 * filtering. The third pairs the lifecycle handler with a JavaScriptInterface on a WebView.
 */
package com.tl.uic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.ibm.eo.EOCore;
import com.tl.uic.javascript.JavaScriptInterface;
import com.tl.uic.model.Control;
import com.tl.uic.model.EventInfo;
import com.tl.uic.model.Gesture;
import com.tl.uic.model.Layout;
import com.tl.uic.model.LayoutPlaceHolder;
import com.tl.uic.model.Screenview;
import com.tl.uic.model.ScreenviewType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.activities.FaqActivity;
import ph.com.telvanix.sm.smac.ui.activities.FaqTopicActivity;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.sm.smac.ui.discover.DiscoverFragment;
import ph.com.telvanix.smac.core.ui.WebContentActivity;

/** The session-capture layer: screen views, the message queue, the lifecycle handler and the web view bridge. */
public class CaptureLayerTest extends AppTestBase {
    /**
     * Passed as the owner in every EOCore.updateConfig call below.
     */
    private static final TealeafEOLifecycleObject TEALEAF = TealeafEOLifecycleObject.getInstance();
    /**
     * Set in newSession; posted() skips messages tagged with any other session id.
     */
    private String session;
    /**
     * Index into EOCore.getPostedMessages where the next posted() call starts reading.
     */
    private int seen;

    /** A fresh process starts a fresh capture session. */
    @Before
    public void newSession() {
        Tealeaf.startSession();
        session = Tealeaf.getCurrentSessionId();
        // Messages posted before this test began are skipped.
        seen = EOCore.getPostedMessages().size();
    }

    /** What reached the EO core for this session since the last call, in order (client states left out). */
    private List<String> posted() throws Exception {
        List<String> out = new ArrayList<>();
        List<EOCore.PostedMessage> all = EOCore.getPostedMessages();
        for (EOCore.PostedMessage m : all.subList(seen, all.size())) {
            JSONObject j = new JSONObject(m.json);
            if (!session.equals(m.sessionId) || j.optInt("type") == 1) continue;
            JSONObject sv = j.optJSONObject("screenview");
            // A screenview reads as "<type> <name>", for example "LOAD MainActivity"; otherwise a
            // control gives "control <id>", a layout "layout <name>", and anything else is read as
            // a gesture by its tlEvent, for example "gesture tap".
            out.add(sv != null ? sv.getString("type") + " " + sv.getString("name")
                    : j.has("control") ? "control " + j.getJSONObject("control").getString("id")
                    : j.has("layout") ? "layout " + j.getJSONObject("layout").getString("name")
                    : "gesture " + j.getJSONObject("event").getString("tlEvent"));
        }
        // Moving the mark makes the next call return only newer messages.
        seen = all.size();
        return out;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running the delayed tasks that fall due
        // in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Gesture gesture(String event) {
        Gesture gesture = new Gesture();
        // The second argument is what posted() reports as tlEvent, so gesture("tap") reads as
        // "gesture tap".
        gesture.setEventInfo(new EventInfo("touch", event));
        return gesture;
    }

    /** From the app's start: a screen view for each activity, control messages for taps, the bridge on the Terms page. */
    @Test
    public void appStartCapturesScreensTapsAndTheTermsPage() throws Exception {
        MainActivity main = signIn("juan@example.com", "Secret123");
        main.findViewById(R.id.tab_perks).performClick();
        main.findViewById(R.id.tab_discover).performClick();
        waitFor("Discover", () -> screen(main) instanceof DiscoverFragment);
        drawer(main, R.id.nav_sign_out);                                     // a dialog, and its Cancel button
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel_logout).performClick();
        drawer(main, R.id.nav_help);
        FaqActivity faq = next(main, FaqActivity.class);
        ListView topics = faq.findViewById(R.id.master);
        waitFor("the FAQ topics", () -> texts(topics).contains("My card"));
        tap(topics, "My card");                                              // a list row
        next(faq, FaqTopicActivity.class);
        drawer(main, R.id.nav_terms_and_conditions);
        WebView terms = next(main, WebContentActivity.class).findViewById(R.id.web_view);
        // The Terms page's WebView has the tlBridge interface registered on it.
        assertTrue(shadowOf(terms).getJavascriptInterface("tlBridge") instanceof JavaScriptInterface);

        // Forces the queue out now so posted() can see it.
        Tealeaf.requestManualServerPost();
        List<String> posted = posted();
        // containsAll checks that these are present but not their order, and it allows other
        // messages in between.
        assertTrue(posted.toString(), posted.containsAll(List.of("LOAD SplashActivity", "LOAD MainActivity",
                "control cancel_logout", "LOAD FaqActivity", "control text1", "LOAD FaqTopicActivity", "LOAD WebContentActivity")));
    }

    @Test
    public void queueKeepsOrderWaitsForPlaceholdersAndFilters() throws Exception {
        TLFCache.addMessage(new Control("btn_buy", "Button", "Click"));
        // The placeholder holds a place in the queue for a layout that arrives later.
        LayoutPlaceHolder slot = TLFCache.addLayoutPlaceHolder(session);
        TLFCache.addMessage(gesture("tap"));                 // goes right after the last control
        TLFCache.flush(false);                               // stops at the unfilled placeholders
        assertEquals(List.of("control btn_buy", "gesture tap"), posted());

        // Filling the slot releases the layout, but it is not posted until the device state fills
        // the orientation slot.
        TLFCache.updateMessage(new Layout("first", session, slot), slot);
        idle(2000);                                          // the device state fills the orientation slot
        TLFCache.flush(false);
        assertEquals(List.of("layout first"), posted());

        LayoutPlaceHolder again = TLFCache.addLayoutPlaceHolder(session);   // same device state: slot dropped
        TLFCache.updateMessage(new Layout("second", session, again), again);
        idle(2000);
        TLFCache.flush(false);
        assertEquals(List.of("layout second"), posted());

        // With filtering on, only the listed types pass; the assertion below expects the
        // screenview and the first gesture to get through and the type-4 control to be dropped.
        EOCore.updateConfig("FilterMessageTypes", "true", TEALEAF);
        EOCore.updateConfig("MessageTypes", "2,11", TEALEAF);
        try {
            TLFCache.addMessage(gesture("swipe"));
            TLFCache.addMessage(gesture("pinch"));           // within 500 ms of the swipe: dropped
            TLFCache.addMessage(new Control("btn_buy", "Button", "Click"));   // type 4 is not listed
            TLFCache.addMessage(new Screenview(ScreenviewType.UNLOAD, "Shop"));
            TLFCache.flush(false);
            assertEquals(List.of("gesture swipe", "UNLOAD Shop"), posted());
        } finally {
            // Turns filtering off again even when an assertion fails, so later tests see every
            // type.
            EOCore.updateConfig("FilterMessageTypes", "false", TEALEAF);
        }
    }

    @Test
    public void lifecycleHandlerAndWebBridgeFeedTheSession() throws Exception {
        // the lifecycle handler is the one the app registers at its start
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        WebView web = new WebView(page.get());
        web.addJavascriptInterface(new JavaScriptInterface(page.get(), "web1"), "tlBridge");
        page.get().setContentView(web);
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("tlBridge");
        // The bridge reports the same session the native side started.
        assertEquals(session, bridge.currentSessionId());

        // The page posts a message, then answers the DOM capture of the screen's layout with its id.
        bridge.addMessage("{\"type\":4,\"fromWeb\":true,\"control\":{\"id\":\"buy\"}}");
        // The layout's placeholder is taken after the web message, which keeps the expected order
        // as control, then layout.
        LayoutPlaceHolder slot = TLFCache.addLayoutPlaceHolder(session);
        Layout layout = new Layout("page", session, slot);
        Control webControl = new Control("web1", "WebView", "load");
        layout.getControls().add(webControl);
        // Registering the web control under "web1" is what lets setDCID below find it and store
        // "dcid-7" in its current state.
        layout.getWebViewDCIDs().put("web1", webControl);
        TLFCache.setLayout(layout);
        bridge.setDCID("web1", "dcid-7", "page");
        idle(2000);
        // Pausing the activity is what produces the UNLOAD screenview.
        page.pause();

        // An exact match: LOAD from setup, the web message, the layout, then UNLOAD from the
        // pause.
        assertEquals(List.of("LOAD Activity", "control buy", "layout page", "UNLOAD Activity"), posted());
        assertEquals("dcid-7", webControl.getCurrentState().get("dcid"));
    }
}
