/*
 * Runs DgfApiCall requests for an activity one at a time and routes each outcome to a handler that
 * subclasses can override. enqueueCall cancels any current call and posts mPostEnqueueCall, which
 * shows the progress indicator and enqueues the call. Each final callback clears mCall, runs its
 * handler, then shows or hides the indicator depending on whether that handler started another
 * call. A network failure parks the call in mCallToRetry and opens a retry dialog, which answers
 * through onRetry or onRetryCanceled. onPause saves both calls and cancels the running one, and
 * onResumeFragments reads them back and restarts a clone.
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

import ph.com.telvanix.smac.core.api.DgfApiCall;
import ph.com.telvanix.smac.core.api.DgfApiCallback;
import ph.com.telvanix.smac.core.utils.ThrowableUtils;

import retrofit2.Response;

/**
 * The DgfApiCall twin of BaseMciApiActivity: one call in flight (mCall), at most one call waiting
 * for the user to retry it (mCallToRetry), both kept in a retained CallsFragment across
 * recreation. Subclasses must call setProgressIndicator before any call is enqueued or resumed.
 */
public abstract class BaseDgfApiActivity<T> extends BaseActivity implements
        DgfApiCallback<T>, RetryDialog.Listener {

    /**
     * Tag under which onCreate adds the CallsFragment and under which it is found again after
     * recreation.
     */
    private static final String TAG_CALLS = "sm.retained.DgfCallsFragment";
    /**
     * onResumeFragments looks the retry dialog up by this tag to decide whether to restart a call
     * or wait for the user's answer.
     */
    private static final String TAG_RETRY = "sm.retained.RetryDialog";

    protected final String LOG_TAG;
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity, and posted enqueues run after the current message.
     */
    protected final Handler mHandler;

    /**
     * The call that is posted or running, or null when idle; callbacks compare against it to tell
     * the current call from one already replaced.
     */
    private DgfApiCall<? extends T> mCall;
    /**
     * Call whose network failure is waiting on the retry dialog; onRetry enqueues a clone of it.
     */
    private DgfApiCall<? extends T> mCallToRetry;
    /**
     * Reads mCall only when it runs, so a call replaced before then is never enqueued.
     */
    private final Runnable mPostEnqueueCall = new Runnable() {
        @Override
        public void run() {
            // Throws IllegalStateException if setProgressIndicator was not called before the first
            // enqueue.
            notifyCallInProgress(true);
            mCall.enqueue(BaseDgfApiActivity.this);
            Log.d(LOG_TAG, "Call enqueued");
        }
    };
    /**
     * Assigned in onCreate; onPause and onResumeFragments use it without a null check.
     */
    private CallsFragment<T> mCallsFragment;
    private View mThrobberOverlay;

    protected BaseDgfApiActivity(@NonNull String logTag) {
        LOG_TAG = logTag;
        mHandler = new Handler();
    }

    protected void setProgressIndicator(@IdRes int id) {
        // An id missing from the layout gives null, which makes the next notifyCallInProgress
        // throw.
        setProgressIndicator(findViewById(id));
    }

    protected void setProgressIndicator(View progressIndicator) {
        mThrobberOverlay = progressIndicator;
    }

    protected void notifyCallInProgress(boolean inProgress) {
        if (mThrobberOverlay == null) {
            throw new IllegalStateException("No progress indicator set");
        }
        mThrobberOverlay.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    protected void enqueueCall(@NonNull DgfApiCall<? extends T> call) {
        // Replacing a call drops its pending enqueue and cancels it if it already started.
        if (mCall != null) {
            // Every call reuses the same Runnable, so removing it first keeps at most one pending
            // post; two pending posts would enqueue the new call twice.
            mHandler.removeCallbacks(mPostEnqueueCall);
            Log.i(LOG_TAG, "Canceling previous call...");
            mCall.cancel();
        }
        mCall = call;
        // Posting defers the enqueue until the current message finishes, so handlers can call
        // enqueueCall from inside a callback.
        mHandler.post(mPostEnqueueCall);
    }

    @Override
    public final void onSuccess(@NonNull DgfApiCall<? extends T> call, T responseBody) {
        // Cleared before the handler runs, so a non-null mCall afterwards can only mean the
        // handler enqueued a new call.
        mCall = null;
        handleSuccess(call, responseBody);
        // A new call may have been enqueued in handleSuccess()
        notifyCallInProgress(mCall != null);
    }

    protected abstract void handleSuccess(@NonNull DgfApiCall call, @NonNull T response);

    @Override
    public final void onClientError(@NonNull DgfApiCall<? extends T> call, Response errorResponse) {
        mCall = null;
        handleClientError(call, errorResponse);
        notifyCallInProgress(mCall != null);
    }

    /**
     * Default handling logs the response and shows an ErrorDialog; subclasses may override it.
     */
    protected void handleClientError(@NonNull DgfApiCall call, @NonNull Response response) {
        Log.e(LOG_TAG, "Client Error: " + response);
        showHttpError(call, response);
    }

    @Override
    public final void onServerError(@NonNull DgfApiCall<? extends T> call, Response errorResponse) {
        mCall = null;
        handleServerError(call, errorResponse);
        notifyCallInProgress(mCall != null);
    }

    protected void handleServerError(@NonNull DgfApiCall call, @NonNull Response response) {
        Log.e(LOG_TAG, "Server Error: " + response);
        showHttpError(call, response);
    }

    /**
     * For example "404 Not Found" and then the request URL on the next line.
     */
    private void showHttpError(@NonNull DgfApiCall call, @NonNull Response response) {
        // Locale.US keeps the %d status code in ASCII digits whatever the device locale is.
        ErrorDialog.newInstance(String.format(Locale.US, "%d %s\n%s",
                response.code(), response.message(), call.request().url()))
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public final void onNetworkException(@NonNull DgfApiCall<? extends T> call, @NonNull IOException e) {
        mCall = null;
        Log.e(LOG_TAG, "Network Error: " + call.request(), e);
        // ThrowableUtils maps the IOException to a message and a dialog layout; handleNetworkError
        // decides what the user sees.
        handleNetworkError(call, ThrowableUtils.processNetworkError(getResources(), e));
        notifyCallInProgress(mCall != null);
    }

    protected void handleNetworkError(@NonNull DgfApiCall<? extends T> callToRetry,
                                      @NonNull ThrowableUtils.Result result) {
        // Kept until the user answers the dialog, and saved across a pause by onPause.
        mCallToRetry = callToRetry;
        // The TAG_RETRY tag is what lets onResumeFragments detect that this dialog is still
        // showing.
        RetryDialog.newInstance(result.getMessage(), result.getDialogLayoutRes())
                .show(getSupportFragmentManager(), TAG_RETRY);
    }

    @Override
    public final void onUnexpectedException(@NonNull DgfApiCall<? extends T> call, @NonNull Throwable t) {
        mCall = null;
        ThrowableUtils.Result result = ThrowableUtils.processUnexpectedError(getResources(), t);
        // Recoverable errors are retried at once with a clone, without telling the user.
        if (result.isRecoverable()) {
            enqueueCall(call.clone());
        } else {
            Log.e(LOG_TAG, "Unexpected Error: " + call.request(), t);
            handleUnexpectedError(call, result.getMessage());
        }
        notifyCallInProgress(mCall != null);
    }

    protected void handleUnexpectedError(@NonNull DgfApiCall call, @NonNull CharSequence message) {
        ErrorDialog.newInstance(message)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public void onCanceled(@NonNull DgfApiCall call) {
        // A call that enqueueCall already replaced must not clear the newer call.
        if (call.equals(mCall)) {
            mCall = null;
            // Only the current call's cancellation hides the indicator.
            notifyCallInProgress(false);
        }
    }

    @Override
    public void onRetry() {
        Log.d(LOG_TAG, "Retrying...");
        enqueueCall(mCallToRetry.clone());
        // Cleared after the clone is enqueued, so one answer from the dialog starts one retry.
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
        // No saved state means a fresh start, so a new fragment is added; on recreation the
        // retained one, still holding its saved calls, is found by tag instead.
        if (savedInstanceState == null) {
            mCallsFragment = new CallsFragment<>();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(mCallsFragment, TAG_CALLS);
            ft.commit();
        } else {
            @SuppressWarnings("unchecked")
            CallsFragment<T> fragment = (CallsFragment<T>) fm.findFragmentByTag(TAG_CALLS);
            mCallsFragment = fragment;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_RETRY);
        // Read before the dialog check so the pending retry is restored whichever branch runs.
        mCallToRetry = mCallsFragment.restoreRetryCall();
        // While a retry dialog is showing, nothing restarts until the user answers it.
        if (dialogFragment == null) {
            DgfApiCall<? extends T> call = mCallsFragment.restoreCall();
            if (call != null) {
                Log.d(LOG_TAG, "Resumed " + call.request());
                // A call cut off in onPause restarts as a clone.
                enqueueCall(call.clone());
            } else if (mCallToRetry != null) {
                // The dialog is gone but a retry is still pending, so it is retried at once, and
                // onRetry clears mCallToRetry.
                onRetry();
            }
        } else if (mCallToRetry == null) {
            // A retry dialog with nothing left to retry is dismissed; posting delays the dismissal
            // until this resume step has returned.
            mHandler.post(dialogFragment::dismiss);
        }
    }

    @Override
    protected void onPause() {
        // Saved before canceling, so onResumeFragments can restart the interrupted call.
        mCallsFragment.saveCall(mCall);
        mCallsFragment.saveRetryCall(mCallToRetry);
        if (mCall != null) {
            Log.d(LOG_TAG, "Paused " + mCall.request());
            // A pending post would otherwise run after mCall is set to null below and read a null
            // call.
            mHandler.removeCallbacks(mPostEnqueueCall);
            mCall.cancel();
            // With mCall null, a later onCanceled for this call fails its equals check and leaves
            // the indicator alone.
            mCall = null;
        }
        super.onPause();
    }

    /**
     * Holds the two calls as plain references across recreation; nothing goes into a Bundle.
     */
    public static class CallsFragment<T> extends Fragment {

        private DgfApiCall<? extends T> mCall;
        private DgfApiCall<? extends T> mCallToRetry;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the same fragment, and its fields, through
            // configuration changes.
            setRetainInstance(true);
        }

        public void saveCall(@Nullable DgfApiCall<? extends T> call) {
            mCall = call;
        }

        @Nullable
        public DgfApiCall<? extends T> restoreCall() {
            return mCall;
        }

        public void saveRetryCall(@Nullable DgfApiCall<? extends T> callToRetry) {
            mCallToRetry = callToRetry;
        }

        @Nullable
        public DgfApiCall<? extends T> restoreRetryCall() {
            return mCallToRetry;
        }

    }

}
