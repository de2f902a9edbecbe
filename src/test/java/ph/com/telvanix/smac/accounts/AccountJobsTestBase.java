package ph.com.telvanix.smac.accounts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;


import org.robolectric.shadows.ShadowDialog;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Objects;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.sm.smac.ui.activities.SplashActivity;
import ph.com.telvanix.smac.accounts.ui.security.MobileOtpActivity;
import ph.com.telvanix.smac.accounts.ui.security.TransactionCheckpointActivity;
import ph.com.telvanix.smac.server.Store;

/** Shared steps of the accounts module's job tests: a signed-in member, the screens they open, codes, dialogs. */
public abstract class AccountJobsTestBase extends AppTestBase {
    protected MainActivity main;
    protected SplashActivity signInScreen;

    /** Signs the member in through the app (which hands the account to the accounts module). */
    protected MainActivity signedIn(String email, String password) {
        main = signIn(email, password);
        return main;
    }

    /** Taps one of the sign-in screen's forgot buttons and builds the screen it opens. */
    protected <A extends Activity> A tapForgot(int buttonId, Class<A> type) {
        SplashActivity splash = openSignIn();
        signInScreen = splash;
        screen(splash).requireView().findViewById(buttonId).performClick();
        return awaitNext(splash, type);
    }

    /** Follows the app back to the sign-in screen (singleTop, so it gets the intent anew); returns the e-mail shown there. */
    protected String backToSignIn(Activity from) {
        waitFor("the sign-in screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), SplashActivity.class.getName().equals(intent.getComponent().getClassName()));
        ReflectionHelpers.callInstanceMethod(signInScreen, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        idle();
        return ((TextView) signInScreen.findViewById(ph.com.telvanix.sm.smac.R.id.textinput_login_email)).getText().toString();
    }

    /** Waits for the screen to start the next one, then builds it. */
    protected static <A extends Activity> A awaitNext(Activity from, Class<A> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    protected static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main clock run on, as the user waits. */
    protected static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Types this code into the open one-time-code screen (once it may be typed) and verifies it. */
    protected static void typeCode(Activity otp, String code) {
        waitFor("the code field", () -> otp.findViewById(R.id.input_pin_code).isEnabled());
        ((TextView) otp.findViewById(R.id.input_pin_code)).setText(code);
        otp.findViewById(R.id.btn_verify).performClick();
    }

    /** Waits for the code the phone or inbox got, then types it in. */
    protected void enterCode(Activity otp, String mobileOrEmail) {
        waitFor("a code for " + mobileOrEmail, () -> server.lastCode(mobileOrEmail) != null);
        typeCode(otp, server.lastCode(mobileOrEmail));
    }

    /** Passes the transaction checkpoint the screen started with the code sent to the member's mobile. */
    protected void passCheckpoint(Activity from, String mobile) {
        TransactionCheckpointActivity checkpoint = awaitNext(from, TransactionCheckpointActivity.class);
        MobileOtpActivity otp = next(checkpoint, MobileOtpActivity.class);
        enterCode(otp, mobile);
        waitFor("the code accepted", otp::isFinishing);
        returnResult(otp, checkpoint);
        returnResult(checkpoint, from);
    }

    /** The dialog shown last, once there is one showing. */
    protected static Dialog awaitDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog the screen shows (its last showing dialog fragment), once there is one. */
    protected static Dialog awaitDialog(FragmentActivity on) {
        return awaitDialog(on, null);
    }

    /** The dialog the screen shows other than this one, once there is one. */
    protected static Dialog awaitDialog(FragmentActivity on, Dialog previous) {
        waitFor("a dialog on " + on.getClass().getSimpleName(), () -> dialogOf(on) != null && dialogOf(on) != previous);
        return dialogOf(on);
    }

    private static Dialog dialogOf(FragmentActivity a) {
        Dialog found = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                found = ((DialogFragment) f).getDialog();
        return found;
    }

    protected static String text(Dialog dialog) {
        return String.join(" ", texts(dialog.getWindow().getDecorView()));
    }

    /** The error a form field shows: on its TextInputLayout, or on the field itself. */
    protected static String errorOf(TextView field) {
        ViewParent p = field.getParent();
        while (p != null && !(p instanceof TextInputLayout)) p = p.getParent();
        CharSequence e = p != null ? ((TextInputLayout) p).getError() : field.getError();
        return e == null ? null : e.toString();
    }

    /** An error label's text while it shows, else null. */
    protected static String shown(View label) {
        String text = ((TextView) label).getText().toString();
        return label.getVisibility() == View.VISIBLE && !text.isEmpty() ? text : null;
    }

    /** The e-mail the server relayed to this address under this subject, once it arrives. */
    protected Store.Mail awaitMail(String to, String subject) {
        waitFor("the mail '" + subject + "' to " + to, () -> mail(to, subject) != null);
        return Objects.requireNonNull(mail(to, subject));
    }

    protected Store.Mail mail(String to, String subject) {
        synchronized (server.store()) {
            for (Store.Mail m : server.outbox()) if (to.equals(m.to) && subject.equals(m.subject)) return m;
        }
        return null;
    }

    protected static <V extends View> V view(Activity a, int id) {
        V v = a.findViewById(id);
        assertNotNull(a.getResources().getResourceEntryName(id), v);
        return v;
    }
}
