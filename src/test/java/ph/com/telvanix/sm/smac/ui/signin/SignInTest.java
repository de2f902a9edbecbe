/*
 * Signs in through SplashActivity's sign-in screen and checks the result both in the app and on
 * the test server. E-mail tests submit the form and watch the error field, the loading overlay,
 * the hotline fragment and dialogs. The Facebook and Google tests only check the intent the app
 * starts. The provider's reply is then fed to the app's own callbacks, since neither provider can
 * be reached here. A sign-in counts as done when MainActivity starts and the prefs hold the
 * member's e-mail under "users_logged_in".
 */
package ph.com.telvanix.sm.smac.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.Prefs;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.sm.smac.ui.activities.SplashActivity;
import ph.com.telvanix.sm.smac.ui.base.WebViewFragment;
import ph.com.telvanix.smac.accounts.ui.recovery.AccountRecoveryActivity;
import ph.com.telvanix.smac.accounts.ui.recovery.EmailRecoveryActivity;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.data.SmacAccount;

/** Signing in with e-mail and password, Facebook and Google, and what the sign-in screen turns away. */
public class SignInTest extends AppTestBase {

    @Test
    public void signInWithEmailOpensHomeWithTheAccount() {
        MainActivity main = signIn("juan@example.com", "Secret123");

        // The account manager's signed-in account carries the e-mail and its primary card.
        SmacAccount account = AppController.getAccountManager().getLoggedInAccount();
        assertEquals("juan@example.com", account.getEmail());
        assertEquals("8880123456789012", account.getPrimaryCard().getNumber());
        assertEquals("juan@example.com", Prefs.INSTANCE.getPrefs().getString("users_logged_in", null));
        waitFor("the greeting on Home", () -> viewWithText(main.getWindow().getDecorView(), "Hi, Juan") != null);
        // A successful sign-in leaves the member's failed-login count at 0 on the server.
        assertEquals(0, server.member("juan@example.com").failedLogins);
    }

    @Test
    public void wrongPasswordShowsTheErrorThenLocksWithTheHotline() {
        SplashActivity splash = openSignIn();
        SignInFragment form = (SignInFragment) screen(splash);
        // The field is looked up once and watched across the attempts; its text holds the sign-in
        // error.
        TextView error = form.requireView().findViewById(R.id.password_in);

        submitSignIn(splash, "juan@example.com", "Wrong123");
        waitFor("the error text", () -> error.getText().length() > 0);
        assertEquals("The email address or password you entered is incorrect.", error.getText().toString());

        submitSignIn(splash, "juan@example.com", "Wrong456");
        // The second failure is awaited through the server's counter rather than the screen.
        waitFor("the second failure", () -> server.member("juan@example.com").failedLogins == 2);
        submitSignIn(splash, "juan@example.com", "Wrong789");
        // The third wrong password locks the member, and the form shows the "callhotline" child
        // fragment.
        waitFor("the hotline", () -> form.getChildFragmentManager().findFragmentByTag("callhotline") != null);
        assertTrue(server.member("juan@example.com").locked);
        assertFalse(startedNext(splash, MainActivity.class));
    }

    @Test
    public void failuresCountPerEmailSoAnotherAccountIsNotLocked() {
        SplashActivity splash = openSignIn();
        SignInFragment form = (SignInFragment) screen(splash);
        View loading = splash.findViewById(R.id.overlay_progress);
        submitSignIn(splash, "juan@example.com", "Wrong123");
        // Each submit waits for the overlay to hide, so one request ends before the next starts.
        waitFor("the first answer", () -> loading.getVisibility() != View.VISIBLE);
        submitSignIn(splash, "juan@example.com", "Wrong456");
        waitFor("the second answer", () -> loading.getVisibility() != View.VISIBLE);

        // the member corrects the e-mail to their own account and mistypes its password once
        submitSignIn(splash, "maria@example.com", "Wrong789");
        waitFor("the third answer", () -> loading.getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Two failures for juan and one for maria add up to three, yet no hotline shows, so
        // failures are counted per e-mail.
        assertNull(form.getChildFragmentManager().findFragmentByTag("callhotline"));
        submitSignIn(splash, "maria@example.com", "Prestige1");
        waitFor("MainActivity to start", () -> startedNext(splash, MainActivity.class));
    }

    @Test
    public void coBrandCardIsTurnedAwayToTheWebsite() {
        SplashActivity splash = openSignIn();
        submitSignIn(splash, "ana@example.com", "BdoCard1");
        waitFor("the co-brand notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The co-brand card gets a notice naming the other card.
        assertTrue(shadowOf(notice).getMessage().toString().contains("BDO Rewards Card"));

        // OK on the notice opens the website in a WebViewFragment instead of Home.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the website", () -> screen(splash) instanceof WebViewFragment);
        assertFalse(startedNext(splash, MainActivity.class));
        // No signed-in e-mail is stored for the turned-away member.
        assertFalse(Prefs.INSTANCE.getPrefs().contains("users_logged_in"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void facebookSignInLinksToTheMemberAccount() throws Exception {
        SplashActivity splash = openSignIn();
        SignInFragment form = (SignInFragment) screen(splash);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // as a device: only declared activities start
        // The Facebook button starts the SDK's login activity for a result; the test reads that
        // request instead of running it.
        form.requireView().findViewById(R.id.fb_login_button).performClick();
        assertEquals("com.facebook.FacebookActivity",
                shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Facebook's servers can't be reached: its login result and its Graph "me" reply are fed to the
        // callbacks the app gave the SDK.
        List<Runnable> graphCalls = new ArrayList<>();
        // The SDK's executor is swapped for one that only collects tasks, so the Graph request
        // queues in the list. The finally block restores the executor for later tests.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(graphCalls::add);
        try {
            // A token for Facebook user 1001 with the "email" permission, handed to the app's
            // callback as a successful login.
            AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "1001", List.of("email"),
                    null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
            ((FacebookCallback<LoginResult>) field(SignInFragment.class, "fbCallback", form))
                    .onSuccess(new LoginResult(token, Set.of("email"), Set.of()));
            // Looks through the queued tasks for one whose enclosing instance is a
            // GraphRequestAsyncTask and takes its first request. If none is found, me stays null
            // and the next line throws.
            GraphRequest me = null;
            for (Runnable call : graphCalls) {
                Object task = field(call.getClass(), "this$0", call);
                if (task instanceof GraphRequestAsyncTask)
                    me = ((GraphRequestBatch) field(GraphRequestAsyncTask.class, "requests", task)).get(0);
            }
            assertEquals("me", me.getGraphPath());
            assertEquals("id,email", me.getParameters().getString("fields"));
            me.getCallback().onCompleted(new GraphResponse(me, null, "",
                    new JSONObject().put("id", "1001").put("email", "juan.fb@example.com")));
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }
        waitFor("MainActivity to start", () -> startedNext(splash, MainActivity.class));
        assertEquals("juan@example.com", Prefs.INSTANCE.getPrefs().getString("users_logged_in", null));
    }

    @Test
    public void googleSignInLinksToTheMemberAccount() throws Exception {
        SplashActivity splash = openSignIn();
        // Only activities declared in the manifest may start, so the Google request below must
        // name a real component.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen(splash).requireView().findViewById(R.id.google_login_button).performClick();
        ShadowActivity.IntentForResult signInRequest = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                signInRequest.intent.getComponent().getClassName());
        // Google's sign-in activity can't run here: its result intent is fed back as it would return it.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("email", "maria.santos@gmail.example")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new org.json.JSONArray()).put("obfuscatedIdentifier", "g-1").toString());
        // Returns the request's result as OK, with the account under the "googleSignInAccount"
        // extra.
        shadowOf(splash).receiveResult(signInRequest.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        waitFor("MainActivity to start", () -> startedNext(splash, MainActivity.class));
        assertEquals("maria@example.com", Prefs.INSTANCE.getPrefs().getString("users_logged_in", null));
    }

    @Test
    public void forgotEmailAndPasswordOpenTheirScreens() {
        SplashActivity splash = openSignIn();
        screen(splash).requireView().findViewById(R.id.forgot_email_button).performClick();
        // Each button starts its own recovery activity, with no screen change in between.
        assertNotNull(next(splash, EmailRecoveryActivity.class));
        screen(splash).requireView().findViewById(R.id.forgot_password_button).performClick();
        assertNotNull(next(splash, AccountRecoveryActivity.class));
    }

    /**
     * Reads a field declared on exactly the given class, not inherited, after making it
     * accessible. It throws if the name isn't declared there.
     */
    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
