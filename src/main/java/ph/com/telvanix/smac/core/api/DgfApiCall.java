/*
 * Wraps a Retrofit Call and routes its single outcome to one DgfApiCallback method, chosen by HTTP
 * status range or exception type. Results from the delegate pass through mInternalCallback, which
 * moves them onto the callback executor when one is set. The stored callback is taken and cleared
 * under a lock, so the response path, the failure path and cancel race to claim it, and only the
 * winner calls it. cancel reports onCanceled itself, and a result arriving after cancellation is
 * dropped.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Can only be called once, cannot be auto-retried.
 *
 */
public final class DgfApiCall<T> implements Cloneable {
    /**
     * Guards the store-and-clear of mDelegateCallback.
     */
    private final Object mLock = new Object();
    private final Call<T> mDelegateCall;
    private final Callback<T> mInternalCallback = new Callback<T>() {
        @Override
        public void onResponse(@NonNull Call<T> call, @NonNull final Response<T> response) {
            if (mCallbackExecutor == null) {
                respond(response);
            } else {
                mCallbackExecutor.execute(() -> respond(response));
            }
        }

        @Override
        public void onFailure(@NonNull Call<T> call, @NonNull final Throwable t) {
            if (mCallbackExecutor == null) {
                respond(t);
            } else {
                mCallbackExecutor.execute(() -> respond(t));
            }
        }
    };
    /**
     * May be null, and then callbacks run on the thread that delivered the result; AppController's
     * setup posts them to the main looper.
     */
    final Executor mCallbackExecutor;
    private volatile DgfApiCallback<? super T> mDelegateCallback;
    /**
     * -1 means unset; setTag accepts values from 1, only before execution, and clone copies it.
     */
    private int mTag;

    DgfApiCall(Call<T> delegate, Executor executor) {
        mDelegateCall = delegate;
        mCallbackExecutor = executor;
        mTag = -1;
    }

    public Request request() {
        return mDelegateCall.request();
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(@IntRange(from = 1) int tag) {
        if (isExecuted())
            throw new IllegalStateException("Must call setTag before enqueue or execute");
        mTag = tag;
    }

    public boolean isExecuted() {
        return mDelegateCall.isExecuted();
    }

    /**
     * Blocking and outside the callback routing: the raw Response comes back, and IOException
     * propagates.
     */
    public Response<T> execute() throws IOException {
        return mDelegateCall.execute();
    }

    public void enqueue(@NonNull DgfApiCallback<? super T> callback) {
        synchronized (mLock) {
            // Stored before enqueueing so mInternalCallback always finds it, even if the result
            // arrives immediately.
            mDelegateCallback = callback;
        }
        mDelegateCall.enqueue(mInternalCallback);
    }

    private void respond(Response<T> response) {
        if (isCanceled())
            return;

        DgfApiCallback<? super T> callback = consumeCallback();
        if (callback == null)
            return;

        // For example, 204 calls onSuccess, possibly with a null body; 404 calls onClientError;
        // 503 calls onServerError; a 1xx, or a 3xx when redirects are not followed, is wrapped in
        // HttpException.
        int code = response.code();
        if (code >= 200 && code < 300) {
            callback.onSuccess(this, response.body());
        } else if (code >= 400 && code < 500) {
            callback.onClientError(this, response);
        } else if (code >= 500 && code < 600) {
            callback.onServerError(this, response);
        } else {
            callback.onUnexpectedException(this, new HttpException(response));
        }
    }

    private void respond(Throwable t) {
        if (isCanceled())
            return;

        DgfApiCallback<? super T> callback = consumeCallback();
        if (callback == null)
            return;

        // SocketTimeoutException is not a SocketException subclass, so it is listed separately;
        // other IOExceptions, such as SSL failures, go to onUnexpectedException. The cast holds
        // because all three types are IOExceptions.
        if (t instanceof SocketException || t instanceof SocketTimeoutException || t instanceof UnknownHostException) {
            callback.onNetworkException(this, (IOException) t);
        } else {
            callback.onUnexpectedException(this, t);
        }
    }

    public boolean isCanceled() {
        return mDelegateCall.isCanceled();
    }

    public void cancel() {
        if (isCanceled())
            return;

        // Cancelled before the callback is claimed, so a racing respond sees isCanceled and
        // returns; onCanceled fires only if no outcome has taken the callback yet.
        mDelegateCall.cancel();

        DgfApiCallback<? super T> callback = consumeCallback();
        if (callback == null)
            return;

        if (mCallbackExecutor == null) {
            callback.onCanceled(this);
        } else {
            mCallbackExecutor.execute(() -> callback.onCanceled(this));
        }
    }

    @Override
    public DgfApiCall<T> clone() {
        // The clone gets a fresh, unexecuted delegate from Call.clone, with the same executor and
        // tag but no callback. This is the way to reissue a request, since an instance runs once.
        DgfApiCall<T> cloned = new DgfApiCall<>(mDelegateCall.clone(), mCallbackExecutor);
        cloned.mTag = mTag;

        return cloned;
    }


    /**
     * Read-and-clear under the lock, so at most one caller ever gets a non-null callback.
     */
    private DgfApiCallback<? super T> consumeCallback() {
        DgfApiCallback<? super T> callback;
        synchronized (mLock) {
            callback = mDelegateCallback;
            mDelegateCallback = null;
        }
        return callback;
    }
}
