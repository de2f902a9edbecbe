/*
 * Retrofit call adapter that turns each Call for an MciResponse subtype into an MciApiCall sharing
 * one callback executor.
 */
package ph.com.telvanix.smac.core.api;

import androidx.annotation.NonNull;

import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

import retrofit2.Call;
import retrofit2.CallAdapter;

class MciApiCallAdapter<T extends BaseMciResponse> implements CallAdapter<T, MciApiCall<T>> {

    private final Type mResponseType;

    private final Executor mCallbackExecutor;

    MciApiCallAdapter(Type responseType, Executor callbackExecutor) {
        this.mResponseType = responseType;
        mCallbackExecutor = callbackExecutor;
    }

    @Override
    public Type responseType() {
        return mResponseType;
    }

    /**
     * Each adapted call gets the same executor, which may be null; MciApiCall then delivers
     * results on Retrofit's own callback thread.
     */
    @Override
    public MciApiCall<T> adapt(@NonNull Call<T> call) {
        return new MciApiCall<>(call, mCallbackExecutor);
    }

}
