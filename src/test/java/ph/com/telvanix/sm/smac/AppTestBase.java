package ph.com.telvanix.sm.smac;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.navigation.NavigationView;
import androidx.work.impl.constraints.trackers.NetworkStateTracker;
import androidx.work.impl.constraints.trackers.Trackers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ph.com.telvanix.sm.smac.data.GlobalData;
import ph.com.telvanix.sm.smac.data.Prefs;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.sm.smac.ui.activities.SplashActivity;
import ph.com.telvanix.sm.smac.ui.signin.SignInFragment;
import ph.com.telvanix.sm.smac.ui.splash.WelcomeFragment;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.server.StandInServer;

/** Starts the stand-in server for each test and drives the app from its start, as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // spinners tell their listener once laid out, with the row they show, as on a device (Robolectric's shadow
        // calls it at once with no row)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // the app's settings name one port: tests run by other builds on this machine take turns on it
        for (long end = System.currentTimeMillis() + 900_000; server == null; Thread.sleep(100)) {
            try {
                server = StandInServer.start(StandInServer.DEFAULT_PORT);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
        freshInstall();
        startProviders();
        networkUp();
    }

    @After
    public void stopServer() throws InterruptedException {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // the app's AsyncTasks run one after another for the whole process: those still queued finish against this
        // test's server, so none waits out its read timeout and holds up the next test
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(30, TimeUnit.SECONDS);
        if (server != null) server.stop();
        // WorkManager and its trackers are per process; the next test is a new process with a new Application
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(Trackers.class, "sInstance", null);
    }

    /**
     * Each test is a fresh install. The app's Kotlin objects (Prefs, GlobalData) and statics outlive
     * Robolectric's per-test Application, so they are emptied here.
     */
    private static void freshInstall() throws Exception {
        Prefs.INSTANCE.getPrefs().edit().clear().commit();
        Field map = GlobalData.class.getDeclaredField("dataMap");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(GlobalData.INSTANCE)).clear();
        MainApplication.importantApiResult = null;
        AppModuleLoader.reset();
    }

    /** A device creates the manifest's content providers (Facebook's SDK initialiser) with the process; Robolectric does not. */
    @SuppressWarnings("unchecked")
    private static void startProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null)
            for (ProviderInfo p : providers)
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
    }

    /**
     * The phone's network is up and validated. Robolectric's default network lacks VALIDATED, which the CONNECTED
     * constraint of the app's workers (error texts, e-mail notices) needs; WorkManager's network tracker (one per
     * process, perhaps made in an earlier test) reads it again, as on the system's network callback.
     */
    private static void networkUp() {
        Context app = RuntimeEnvironment.getApplication();
        NetworkStateTracker tracker = Trackers.getInstance(app, WorkManagerImpl.getInstance(app).getWorkTaskExecutor())
                .getNetworkStateTracker();
        ConnectivityManager cm = ReflectionHelpers.getField(tracker, "mConnectivityManager");
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        tracker.setState(tracker.getInitialState());
    }

    /** Runs the main looper, letting background work (HTTP calls, workers) finish, until the condition holds (a minute at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the app's launcher activity. */
    protected SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class))
                .setup().get();
    }

    /** The screen on top in the activity's fragment container (the app adds each step over the last). */
    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Launches the app, waits for the Welcome screen and taps its Log in button; returns the activity showing the sign-in form. */
    protected SplashActivity openSignIn() {
        SplashActivity splash = launch();
        waitFor("the Welcome screen", () -> screen(splash) instanceof WelcomeFragment);
        screen(splash).requireView().findViewById(R.id.login_button).performClick();
        waitFor("the sign-in form", () -> screen(splash) instanceof SignInFragment);
        return splash;
    }

    /** Types into the sign-in form on top of the activity and taps its Log in button. */
    protected static void submitSignIn(FragmentActivity activity, String email, String password) {
        View form = screen(activity).requireView();
        ((TextView) form.findViewById(R.id.textinput_login_email)).setText(email);
        ((TextView) form.findViewById(R.id.textinput_login_password)).setText(password);
        form.findViewById(R.id.login_button).performClick();
    }

    /**
     * Signs in from the app's start (Welcome, Log in) and returns the MainActivity it opens, once its
     * Home has loaded the account (ACC) and handed it to the accounts module.
     */
    protected MainActivity signIn(String email, String password) {
        SplashActivity splash = openSignIn();
        submitSignIn(splash, email, password);
        waitFor("MainActivity to start", () -> startedNext(splash, MainActivity.class));
        MainActivity main = next(splash, MainActivity.class);
        waitFor("the signed-in account", () -> AppController.getAccountManager().getLoggedInAccount() != null);
        return main;
    }

    /** Whether the activity's next started activity is of this type (not consumed). */
    public static boolean startedNext(Activity from, Class<? extends Activity> type) {
        Intent started = shadowOf(from).peekNextStartedActivity();
        return started != null && type.getName().equals(started.getComponent().getClassName());
    }

    /** The activity the app started last from the given one, created and resumed. */
    protected static <A extends Activity> A next(Activity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every visible text under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The visible view showing exactly this text. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Picks a drawer item, as a tap on it in the navigation drawer does. */
    protected static void drawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        waitFor("the drawer action", () -> true);
    }

    /** Taps the view showing this text, or the list row or clickable parent holding it. */
    protected static void tap(View root, String text) {
        View view = viewWithText(root, text);
        assertNotNull("no view shows " + text, view);
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent())
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            } else if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        view.performClick();
    }
}
