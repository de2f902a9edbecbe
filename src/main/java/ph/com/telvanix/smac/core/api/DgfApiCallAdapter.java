/*
 * Retrofit adapter that reports the body type for the Jackson converter and wraps each service
 * call in a DgfApiCall bound to the callback executor.
 */
package ph.com.telvanix.smac.core.api;

import androidx.annotation.NonNull;

import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.CallAdapter;

class DgfApiCallAdapter<T> implements CallAdapter<T, DgfApiCall<T>> {
    private final Type mResponseType;
    private final Executor mCallbackExecutor;

    DgfApiCallAdapter(Type responseType, Executor callbackExecutor) {
        this.mResponseType = responseType;
        this.mCallbackExecutor = callbackExecutor;
    }

    @Override
    public Type responseType() {
        return mResponseType;
    }

    @Override
    public DgfApiCall<T> adapt(@NonNull Call<T> call) {
        return new DgfApiCall<>(call, mCallbackExecutor);
    }
}
