/*
 * Wraps a Retrofit call so that each asynchronous outcome reaches exactly one MciApiCallback
 * method: success, client error, server error, network exception, unexpected exception or
 * cancellation. enqueue stores the caller's callback and hands the delegate a fixed internal
 * callback. Results run on the callback executor when one is set, otherwise on the thread that
 * delivers them. respond and cancel both take the stored callback through consumeCallback, so at
 * most one of them notifies it per enqueue.
 */
package ph.com.telvanix.smac.core.api;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import okhttp3.Request;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public final class MciApiCall<T extends BaseMciResponse> implements Cloneable {

    /**
     * Receives the delegate's raw result and forwards it to the matching respond overload, through
     * mCallbackExecutor when that is non-null.
     */
    private final Callback<T> mInternalCallback = new Callback<T>() {
        @Override
        public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
            if (mCallbackExecutor == null) {
                respond(response);
            } else {
                mCallbackExecutor.execute(() -> respond(response));
            }
        }

        @Override
        public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
            if (mCallbackExecutor == null) {
                respond(t);
            } else {
                mCallbackExecutor.execute(() -> respond(t));
            }
        }
    };

    private final Call<T> mDelegateCall;

    final Executor mCallbackExecutor;
    /**
     * Starts at -1 until setTag assigns a value; clone copies it to the new call.
     */
    private int mTag;

    private final Object mLock = new Object();
    /**
     * Set by enqueue and cleared by consumeCallback under mLock, so only the first of respond or
     * cancel to take it sees a non-null value.
     */
    private volatile MciApiCallback<? super T> mDelegateCallback;

    MciApiCall(Call<T> delegateCall, Executor callbackExecutor) {
        this.mDelegateCall = delegateCall;
        this.mCallbackExecutor = callbackExecutor;
        this.mTag = -1;
    }

    public Request request() {
        return mDelegateCall.request();
    }

    public int getTag() {
        return this.mTag;
    }

    /**
     * Rejected once the delegate has been executed or enqueued, so the tag is fixed before any
     * callback can read it through getTag.
     */
    public void setTag(@IntRange(from = 1) int tag) {
        if (isExecuted()) {
            throw new IllegalStateException("Must call setTag before enqueue or execute");
        }
        this.mTag = tag;
    }

    public boolean isExecuted() {
        return mDelegateCall.isExecuted();
    }

    /**
     * Runs synchronously and returns the raw Retrofit response; none of the MciApiCallback sorting
     * below applies.
     */
    public Response<T> execute() throws IOException {
        return mDelegateCall.execute();
    }

    /**
     * The callback is stored before enqueueing so it is in place before the internal callback can
     * fire.
     */
    public void enqueue(@NonNull MciApiCallback<? super T> callback) {
        synchronized (mLock) {
            this.mDelegateCallback = callback;
        }
        mDelegateCall.enqueue(mInternalCallback);
    }

    /**
     * Returns early after cancel, which has already consumed the callback, so no second outcome is
     * reported.
     */
    private void respond(Response<T> response) {
        if (isCanceled()) {
            return;
        }

        MciApiCallback<? super T> callback = consumeCallback(); // ensures the callback is notified only once
        if (callback == null) {
            return;
        }

        int statusCode = response.code();
        // A 2xx status only means the transport succeeded, and the body still decides the route;
        // for example, 200 with MessageCode SMACAPI-2028 goes to onClientError.
        if (statusCode >= 200 && statusCode < 300) { // request successful
            T body = response.body();
            // A missing body, or one lacking MessageCode or MessageText, is reported as unexpected
            // rather than as a client error.
            if (body == null || !body.isValid()) {
                callback.onUnexpectedException(this, new NullPointerException("No response"));
            } else if (body.isSuccess()) { // response success
                callback.onResponse(this, body);
            } else { // response error
                callback.onClientError(this, body);
            }
        } else if (statusCode >= 500 && statusCode < 600) { // server error
            callback.onServerError(this, response);
        } else { // unexpected behavior
            // Any other status, such as 404 or 301, is wrapped in HttpException and reported as
            // unexpected.
            callback.onUnexpectedException(this, new HttpException(response));
        }
    }

    private void respond(Throwable t) {
        if (isCanceled()) {
            return;
        }

        MciApiCallback<? super T> callback = consumeCallback(); // ensures the callback is notified only once
        if (callback == null) {
            return;
        }

        // Only these three types count as network failures; other IOExceptions, such as
        // EOFException, go to onUnexpectedException. All three are IOException subclasses, so the
        // cast holds.
        if (t instanceof SocketException
                || t instanceof SocketTimeoutException
                || t instanceof UnknownHostException) { // network exception
            callback.onNetworkException(this, (IOException) t);
        } else { // unexpected behavior
            callback.onUnexpectedException(this, t);
        }
    }

    public boolean isCanceled() {
        return mDelegateCall.isCanceled();
    }

    public void cancel() {
        if (isCanceled()) {
            return;
        }

        // The delegate is canceled before the callback is consumed, so a respond that runs
        // afterwards sees isCanceled and returns.
        mDelegateCall.cancel();

        // Null when enqueue was never called or a result was already delivered; onCanceled is then
        // not sent.
        MciApiCallback<? super T> callback = consumeCallback(); // ensures the callback is notified only once
        if (callback == null) {
            return;
        }

        if (mCallbackExecutor == null) {
            callback.onCanceled(this);
        } else {
            mCallbackExecutor.execute(() -> callback.onCanceled(this));
        }
    }

    @Override
    @SuppressWarnings("all")
    public MciApiCall<T> clone() {
        // The copy wraps a fresh delegate clone with the same executor and tag but no callback, so
        // it can be enqueued again.
        MciApiCall<T> call = new MciApiCall<>(mDelegateCall.clone(), mCallbackExecutor);
        call.mTag = mTag;
        return call;
    }

    /**
     * Reads and clears the callback in one locked step, so any later caller gets null.
     */
    private MciApiCallback<? super T> consumeCallback() {
        synchronized (mLock) {
            MciApiCallback<? super T> callback = mDelegateCallback;
            mDelegateCallback = null;
            return callback;
        }
    }

}
