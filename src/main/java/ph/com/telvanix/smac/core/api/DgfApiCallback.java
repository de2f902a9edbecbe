/*
 * Receives a DgfApiCall outcome, with at most one method called per enqueue: 2xx, 4xx, 5xx,
 * socket-level failures, cancellation, and everything else.
 */
package ph.com.telvanix.smac.core.api;

import androidx.annotation.NonNull;

import java.io.IOException;

import retrofit2.Response;

public interface DgfApiCallback<T> {
    void onSuccess(@NonNull DgfApiCall<? extends T> call, T responseBody);

    void onClientError(@NonNull DgfApiCall<? extends T> call, Response errorResponse);

    void onServerError(@NonNull DgfApiCall<? extends T> call, Response errorResponse);

    void onNetworkException(@NonNull DgfApiCall<? extends T> call, @NonNull IOException e);

    void onCanceled(@NonNull DgfApiCall<? extends T> call);

    void onUnexpectedException(@NonNull DgfApiCall<? extends T> call, @NonNull Throwable t);
}
