/*
 * Shows a retry prompt in a layout the caller chooses, with a message, a close button and a retry
 * button. While the dialog is resumed, the retry button counts down and presses itself when the
 * count reaches zero. The Listener is found on attach from the target fragment, the parent
 * fragment or the activity, and the host must provide one. A button press reports retry or cancel
 * and clears mListener. Any other dismissal reports cancel. show is deferred while the
 * FragmentManager's state is saved.
 */
package ph.com.telvanix.smac.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Formatter;
import java.util.Objects;

import ph.com.telvanix.smac.core.R;

public class RetryDialog extends AppCompatDialogFragment implements View.OnClickListener {

    private static final String ARG_MESSAGE = "Message";
    private static final String ARG_LAYOUT = "Layout";

    /**
     * Static and bound to the main looper so a deferred show can run after the fragment manager
     * allows commits.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Seconds left before the automatic retry; reset to 16 on each resume.
     */
    private int mCounter;
    /**
     * The first run after onResume drops 16 to 15 and shows 15. Each later run one second apart
     * shows one less. The run after the one showing 01 reaches 0 and clicks retry, about 15
     * seconds after resume.
     */
    private final Runnable mCountDownRunnable = new Runnable() {
        // These objects are reused on every tick. %02d pads the count, so 7 is shown as "07".
        final StringBuilder mDigitBuilder = new StringBuilder(4);
        final Formatter mDigitFormatter = new Formatter(mDigitBuilder);
        final Object mDigitSpan = new TypefaceSpan("monospace");

        @Override
        public void run() {
            // Stops without reposting once the dialog is not resumed.
            if (!isResumed()) return;
            if (--mCounter == 0) {
                mRetryButton.callOnClick();
            } else {
                mDigitBuilder.setLength(0);
                mDigitFormatter.format("%02d", mCounter);
                // The padded digits fill the action_retry string, which is parsed as HTML for the
                // button label.
                String text = getString(R.string.action_retry, mDigitBuilder);
                mRetryButton.setText(Html.fromHtml(text));
                mRetryButton.postDelayed(this, 1000L);
            }
        }
    };
    private Listener mListener;
    private Button mRetryButton;

    /**
     * The message and layout are kept in arguments so they survive recreation. The dialog uses the
     * no-title style with CoreTheme.
     */
    public static RetryDialog newInstance(@NonNull CharSequence message, @LayoutRes int layout) {
        Bundle args = new Bundle(2);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putInt(ARG_LAYOUT, layout);
        RetryDialog fragment = new RetryDialog();
        fragment.setArguments(args);
        fragment.setStyle(STYLE_NO_TITLE, R.style.CoreTheme);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getTargetFragment() instanceof Listener) {
            mListener = (Listener) getTargetFragment();
        } else if (getParentFragment() instanceof Listener) {
            mListener = (Listener) getParentFragment();
        } else if (getActivity() instanceof Listener) {
            mListener = (Listener) getActivity();
        } else {
            // The host must implement Listener; BaseMciApiActivity does.
            throw new ClassCastException("Caller must implement " + Listener.class.getName());
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle args = Objects.requireNonNull(getArguments());
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        // The inflated layout must contain views with the ids closeButton, message and button1,
        // because all three are looked up without null checks.
        View view = inflater.inflate(args.getInt(ARG_LAYOUT), container, false);
        view.findViewById(android.R.id.closeButton).setOnClickListener(this);
        ((TextView) view.findViewById(android.R.id.message)).setText(message);
        mRetryButton = view.findViewById(android.R.id.button1);
        mRetryButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the counter after post still works, because the runnable runs later on the same
        // main thread.
        mRetryButton.post(mCountDownRunnable);
        mCounter = 16;
    }

    @Override
    public void onPause() {
        // Stops the countdown. The next onResume starts it again from 16.
        mRetryButton.removeCallbacks(mCountDownRunnable);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            mListener.onRetry();
        } else if (v.getId() == android.R.id.closeButton) {
            mListener.onRetryCanceled();
        }
        // mListener is cleared before dismiss, so onDismiss does not report a second cancel after
        // a button press.
        mListener = null;
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal other than a button press, such as the dismiss in BaseMciApiActivity,
        // reports a cancel once.
        if (mListener != null) {
            mListener.onRetryCanceled();
            mListener = null;
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Committing a fragment after state is saved throws, so the show is posted and tried again
        // until the state is no longer saved.
        if (manager.isStateSaved()) {
            sHandler.post(() -> show(manager, tag));
        } else {
            super.show(manager, tag);
        }
    }

    public interface Listener {

        void onRetry();

        void onRetryCanceled();

    }

}
