package ph.com.telvanix.smac.core.utils;

import android.content.res.Resources;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import ph.com.telvanix.smac.core.R;

/**
 * Turns a failed call's throwable into what the screen shows: a message, the retry dialog's
 * layout (with android:id/closeButton, message and button1) and whether to retry silently.
 */
public final class ThrowableUtils {

    /**
     * No route (unknown host, refused connection) reads as "no connection", a timeout as such, and
     * any other socket failure as a general network error.
     */
    @NonNull
    public static Result processNetworkError(@NonNull Resources res, @NonNull IOException e) {
        @StringRes final int message;
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            message = R.string.error_network_unavailable;
        } else if (e instanceof SocketTimeoutException) {
            message = R.string.error_network_timeout;
        } else {
            message = R.string.error_network;
        }
        return new Result(res.getText(message), R.layout.dialog_retry, false, e);
    }

    /**
     * Nothing here is marked recoverable: OkHttp already retries stale pooled connections itself,
     * and any fault left over would repeat, so a silent immediate retry would loop.
     */
    @NonNull
    public static Result processUnexpectedError(@NonNull Resources res, @NonNull Throwable t) {
        return new Result(res.getText(R.string.error_unexpected), R.layout.dialog_retry, false, t);
    }

    public static final class Result {

        private final CharSequence mMessage;
        @LayoutRes
        private final int mDialogLayoutRes;
        private final boolean mRecoverable;
        private final Throwable mCause;

        Result(@NonNull CharSequence message, @LayoutRes int dialogLayoutRes, boolean recoverable,
               @NonNull Throwable cause) {
            mMessage = message;
            mDialogLayoutRes = dialogLayoutRes;
            mRecoverable = recoverable;
            mCause = cause;
        }

        @NonNull
        public CharSequence getMessage() {
            return mMessage;
        }

        @LayoutRes
        public int getDialogLayoutRes() {
            return mDialogLayoutRes;
        }

        public boolean isRecoverable() {
            return mRecoverable;
        }

        @NonNull
        public Throwable getCause() {
            return mCause;
        }
    }

    private ThrowableUtils() {}
}
