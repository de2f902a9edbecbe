package ph.com.telvanix.smac.core.api;

import androidx.annotation.NonNull;

import java.io.IOException;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

import retrofit2.Response;

/**
 * For each enqueued call, at most one method is invoked, on the call's executor when one is set.
 * onResponse receives bodies coded SMACAPI-0000 or OLS-0000. Any other code in a 2xx goes to
 * onClientError. A 2xx without a valid body, and any non-2xx, non-5xx status, go to
 * onUnexpectedException. After a cancel, only onCanceled runs.
 */
public interface MciApiCallback<T extends BaseMciResponse> {

    /**
     * Successful HTTP requests and response returns no errors.
     *
     * @param call     original request
     * @param response original response from HttpClient
     */
    void onResponse(@NonNull MciApiCall<? extends T> call, @NonNull T response);

    /**
     * Successful HTTP requests and response returns with an error code.
     *
     * @param call     original request
     * @param response original response from HttpClient
     */
    void onClientError(@NonNull MciApiCall<? extends T> call, @NonNull BaseMciResponse response);

    /**
     * Failing HTTP Requests. Encapsulates any server-side error occurring during
     * the API call, such as 5xx
     *
     * @param call     original request
     * @param response original response from HttpClient
     */
    void onServerError(@NonNull MciApiCall<? extends T> call, @NonNull Response response);

    /**
     * Failing network calls. Encapsulates any network-level exception occurring during
     * the API execution, such as {@link java.net.UnknownHostException} or {@link java.net.SocketException}.
     *
     * @param call original request
     * @param e    thrown exception
     */
    void onNetworkException(@NonNull MciApiCall<? extends T> call, @NonNull IOException e);

    /**
     * Failing HTTP Calls. Encapsulates any unexpected non-network exception occurring during
     * the API call such as {@link NullPointerException}.
     *
     * @param call  original request
     * @param error thrown error
     */
    void onUnexpectedException(@NonNull MciApiCall<? extends T> call, @NonNull Throwable error);

    /**
     * Called when {@link MciApiCall#cancel()} is called.
     *
     * @param call original request
     */
    void onCanceled(@NonNull MciApiCall<? extends T> call);

}
