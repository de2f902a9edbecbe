/*
 * Runs at most one MciApiCall at a time for an activity, sends each outcome to a handler that
 * subclasses can override, and shows or hides a progress view around the call. enqueueCall cancels
 * any previous call and posts the enqueue through mHandler. Each terminal callback clears mCall,
 * runs its handler, then sets the progress view from whether that handler enqueued another call. A
 * network failure keeps the call in mCallToRetry and shows RetryDialog, whose Listener methods
 * either re-enqueue a clone or drop it. On pause both calls are parked in a retained CallsFragment
 * and the live call is canceled. onResumeFragments reads them back and resumes or retries
 * depending on whether the retry dialog still exists.
 */
package ph.com.telvanix.smac.core.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.Locale;

import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.MciApiCallback;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.utils.ThrowableUtils;

import retrofit2.Response;

public abstract class BaseMciApiActivity<T extends BaseMciResponse> extends BaseActivity implements
        MciApiCallback<T>, RetryDialog.Listener {

    /**
     * Tag used to find the same retained CallsFragment again after the activity is recreated.
     */
    private static final String TAG_CALLS = "sm.retained.CallsFragment";
    /**
     * Tag that onResumeFragments uses to detect a RetryDialog that is still showing.
     */
    private static final String TAG_RETRY = "sm.retained.RetryDialog";

    protected final String LOG_TAG;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity.
     */
    protected final Handler mHandler;

    /**
     * The call that is pending or in flight, or null when idle.
     */
    private MciApiCall<? extends T> mCall;
    /**
     * A call that failed with a network error and is waiting for the user's answer in RetryDialog.
     */
    private MciApiCall<? extends T> mCallToRetry;
    /**
     * Posting instead of enqueueing directly lets enqueueCall drop a post that has not yet run.
     * The runnable reads mCall when it runs, so two quick enqueueCall calls end with only the
     * second call enqueued.
     */
    private final Runnable mPostEnqueueCall = new Runnable() {
        @Override
        public void run() {
            notifyCallInProgress(true);
            mCall.enqueue(BaseMciApiActivity.this);
            Log.d(LOG_TAG, "Call enqueued");
        }
    };
    private CallsFragment<T> mCallsFragment;
    private View mThrobberOverlay;

    protected BaseMciApiActivity(@NonNull String logTag) {
        LOG_TAG = logTag;
        mHandler = new Handler();
    }

    @NonNull
    protected static SmacAccount requireLoggedInAccount() {
        SmacAccount account = AppController.getAccountManager().getLoggedInAccount();
        if (account == null) {
            throw new IllegalStateException("No account logged in");
        }
        return account;
    }

    protected static void updateLoggedInAccount(@NonNull SmacAccount newData) {
        AppController.getAccountManager().setLoggedInAccount(newData);
    }

    protected void setProgressIndicator(@IdRes int id) {
        setProgressIndicator(findViewById(id));
    }

    protected void setProgressIndicator(View progressIndicator) {
        mThrobberOverlay = progressIndicator;
    }

    protected void notifyCallInProgress(boolean inProgress) {
        // Every terminal callback ends here, so a subclass must call setProgressIndicator before
        // any call completes.
        if (mThrobberOverlay == null) {
            throw new IllegalStateException("No progress indicator set");
        }
        mThrobberOverlay.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    protected void enqueueCall(@NonNull MciApiCall<? extends T> call) {
        // Replacing a call removes its pending post first and then cancels it, which keeps one
        // call active.
        if (mCall != null) {
            mHandler.removeCallbacks(mPostEnqueueCall);
            Log.i(LOG_TAG, "Canceling previous call...");
            mCall.cancel();
        }
        mCall = call;
        mHandler.post(mPostEnqueueCall);
    }

    @Override
    public final void onResponse(@NonNull MciApiCall<? extends T> call, @NonNull T response) {
        // mCall is cleared before the handler runs, so the check below sees only a call the
        // handler itself enqueued.
        mCall = null;
        handleSuccess(call, response);
        // A new call may have been enqueued in handleSuccess()
        notifyCallInProgress(mCall != null);
    }

    protected abstract void handleSuccess(@NonNull MciApiCall call, @NonNull T response);

    /**
     * Delegates to the two-argument overload, passing the response's message code and message
     * text.
     */
    protected static CharSequence getErrorText(@NonNull BaseMciResponse response) {
        return getErrorText(response.getMessageCode(), response.getMessageText());
    }

    @Override
    public final void onClientError(@NonNull MciApiCall<? extends T> call,
                                    @NonNull BaseMciResponse response) {
        mCall = null;
        handleClientError(call, response);
        // A new call may have been enqueued in handleClientError()
        notifyCallInProgress(mCall != null);
    }

    /**
     * The default shows an untagged ErrorDialog with the response's error text.
     */
    protected void handleClientError(@NonNull MciApiCall call, @NonNull BaseMciResponse response) {
        Log.e(LOG_TAG, "Client Error: " + response);
        ErrorDialog.newInstance(getErrorText(response))
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public final void onServerError(@NonNull MciApiCall<? extends T> call,
                                    @NonNull Response response) {
        mCall = null;
        handleServerError(call, response);
        // A new call may have been enqueued in handleServerError()
        notifyCallInProgress(mCall != null);
    }

    protected void handleServerError(@NonNull MciApiCall call, @NonNull Response response) {
        // The dialog text is the status line followed by the request URL; for example, code 503
        // with message "Service Unavailable" gives "503 Service Unavailable" on the first line.
        Log.e(LOG_TAG, "Server Error: " + response);
        ErrorDialog.newInstance(String.format(Locale.US, "%d %s\n%s",
                response.code(), response.message(), call.request().url()))
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public final void onNetworkException(@NonNull MciApiCall<? extends T> call,
                                         @NonNull IOException throwable) {
        mCall = null;
        Log.e(LOG_TAG, "Network Error: " + call.request(), throwable);
        // ThrowableUtils turns the exception into a Result that carries the message and the dialog
        // layout for the retry prompt.
        handleNetworkError(call, ThrowableUtils.processNetworkError(getResources(), throwable));
        // A new call may have been enqueued in handleNetworkError()
        notifyCallInProgress(mCall != null);
    }

    /**
     * The default keeps the failed call and shows a tagged RetryDialog. An override that skips
     * super gets no retry flow, because mCallToRetry is set only here.
     */
    protected void handleNetworkError(@NonNull MciApiCall<? extends T> callToRetry,
                                      @NonNull ThrowableUtils.Result result) {
        mCallToRetry = callToRetry;
        RetryDialog.newInstance(result.getMessage(), result.getDialogLayoutRes())
                .show(getSupportFragmentManager(), TAG_RETRY);
        Log.d(LOG_TAG, "Retry Dialog shown");
    }

    @Override
    public final void onUnexpectedException(@NonNull MciApiCall<? extends T> call,
                                            @NonNull Throwable throwable) {
        mCall = null;
        ThrowableUtils.Result result = ThrowableUtils.processUnexpectedError(getResources(), throwable);
        // A recoverable error is retried at once with a clone and nothing is shown. The progress
        // view then stays visible because mCall is set again.
        if (result.isRecoverable()) {
            enqueueCall(call.clone());
        } else {
            Log.e(LOG_TAG, "Unexpected Error: " + call.request(), throwable);
            handleUnexpectedError(call, result.getMessage());
        }
        // A new call may have been enqueued in handleUnexpectedError()
        notifyCallInProgress(mCall != null);
    }

    protected void handleUnexpectedError(@NonNull MciApiCall call,
                                         @NonNull CharSequence message) {
        ErrorDialog.newInstance(message)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public void onCanceled(@NonNull MciApiCall call) {
        // Cancellation of a call that is no longer current is ignored, so a replaced call cannot
        // hide progress for its successor.
        if (call.equals(mCall)) {
            mCall = null;
            notifyCallInProgress(false);
        }
    }

    @Override
    public void onRetry() {
        Log.d(LOG_TAG, "Retrying...");
        enqueueCall(mCallToRetry.clone());
        mCallToRetry = null;
    }

    @Override
    public void onRetryCanceled() {
        Log.d(LOG_TAG, "Retry canceled");
        mCallToRetry = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // A null bundle means a first launch. Otherwise the retained fragment from before
        // recreation is looked up by tag; the generic cast cannot be checked at runtime.
        if (savedInstanceState == null) {
            // New instance, add the fragment
            mCallsFragment = new CallsFragment<>();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(mCallsFragment, TAG_CALLS);
            ft.commit();
        } else {
            // Incarnation, restore the fragment
            // Generic not reified, just trust the developer :)
            @SuppressWarnings("unchecked")
            CallsFragment<T> fragment = (CallsFragment<T>) fm.findFragmentByTag(TAG_CALLS);
            mCallsFragment = fragment;
        }
    }

    @Override
    protected void onResumeFragments() {
        // The retry call is always restored. With no retry dialog present, a parked call is
        // resumed as a clone; failing that, a parked retry runs at once. With the dialog present
        // but nothing to retry, the dialog is dismissed.
        super.onResumeFragments();
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_RETRY);
        mCallToRetry = mCallsFragment.restoreRetryCall();
        if (mCallToRetry != null) {
            Log.d(LOG_TAG, "Retry call restored");
        }
        if (dialogFragment == null) {
            MciApiCall call = mCallsFragment.restoreCall();
            if (call != null) {
                Log.d(LOG_TAG, "Resumed " + call.request());
                enqueueCall(call.clone());
            } else if (mCallToRetry != null) {
                onRetry();
            }
        } else {
            Log.d(LOG_TAG, "Retry Dialog resumed");
            if (mCallToRetry == null) {
                Log.d(LOG_TAG, "...but there is nothing to retry");
                // The deferred dismiss triggers RetryDialog.onDismiss, which may call
                // onRetryCanceled. That is harmless here because mCallToRetry is already null.
                mHandler.post(dialogFragment::dismiss);
            }
        }
    }

    @Override
    protected void onPause() {
        // Both calls are saved before mCall is nulled, so the canceled call can be cloned and
        // re-enqueued on resume.
        mCallsFragment.saveCall(mCall);
        mCallsFragment.saveRetryCall(mCallToRetry);
        if (mCall != null) {
            Log.d(LOG_TAG, "Paused " + mCall.request());
            // Also removes an enqueue that was posted but has not run yet, so nothing starts while
            // the activity is paused.
            mHandler.removeCallbacks(mPostEnqueueCall);
            mCall.cancel();
            mCall = null;
        }
        if (mCallToRetry != null) {
            Log.d(LOG_TAG, "Retry call saved");
        }
        super.onPause();
    }

    /**
     * setRetainInstance keeps this instance, and the call references it holds, across
     * configuration changes. It only stores and returns the references.
     */
    public static class CallsFragment<T extends BaseMciResponse> extends Fragment {

        private MciApiCall<? extends T> mCall;
        private MciApiCall<? extends T> mCallToRetry;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public void saveCall(@Nullable MciApiCall<? extends T> call) {
            mCall = call;
        }

        @Nullable
        public MciApiCall<? extends T> restoreCall() {
            return mCall;
        }

        public void saveRetryCall(@Nullable MciApiCall<? extends T> callToRetry) {
            mCallToRetry = callToRetry;
        }

        @Nullable
        public MciApiCall<? extends T> restoreRetryCall() {
            return mCallToRetry;
        }

    }

}
