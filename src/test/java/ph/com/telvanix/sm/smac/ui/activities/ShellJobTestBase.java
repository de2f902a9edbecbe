package ph.com.telvanix.sm.smac.ui.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;

/** Shared steps of the settings, contact-us, FAQ and login tests: guest entry, drawer, dialogs, field errors. */
abstract class ShellJobTestBase extends AppTestBase {

    /** From the app's start: Welcome, "Continue as guest", the MainActivity it opens. */
    protected MainActivity enterAsGuest() {
        SplashActivity splash = launch();
        waitFor("the welcome screen", () -> splash.findViewById(R.id.continue_as_guest_button) != null);
        splash.findViewById(R.id.continue_as_guest_button).performClick();
        return next(splash, MainActivity.class);
    }

    /** The message of the dialog fragment shown last in this fragment manager, or null. */
    protected static String dialogMessage(FragmentManager fm) {
        String message = null;
        for (Fragment f : fm.getFragments())
            if (f instanceof DialogFragment && f.getView() != null)
                message = ((TextView) f.getView().findViewById(android.R.id.message)).getText().toString();
        return message;
    }

    /** The error a field shows, on its TextInputLayout when it sits in one. */
    protected static CharSequence errorOf(TextView field) {
        assertNotNull(field);
        for (ViewParent p = field.getParent(); p != null; p = p.getParent())
            if (p instanceof TextInputLayout) return ((TextInputLayout) p).getError();
        return field.getError();
    }

    /** Lets a display frame pass (the main looper's clock moves on), so views changed since show it laid out. */
    protected static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }
}
