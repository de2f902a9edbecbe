/*
 * Lets Retrofit service methods return DgfApiCall or MciApiCall. Retrofit asks this factory about
 * each method's return type; a matching raw type gets an adapter carrying the element type and
 * Retrofit's callback executor, and returning null lets Retrofit try its other adapters, such as
 * plain Call.
 */
package ph.com.telvanix.smac.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

public class CallAdapterFactory extends CallAdapter.Factory {
    @Nullable
    @Override
    public CallAdapter<?, ?> get(@NonNull Type returnType, @NonNull Annotation[] annotations, @NonNull Retrofit retrofit) {
        if (getRawType(returnType) == DgfApiCall.class) {
            // A bare DgfApiCall without a type argument is rejected; with eager validation this
            // surfaces in getApiService.
            if (!(returnType instanceof ParameterizedType)) {
                throw new IllegalStateException("DgfApiCall must have generic type (e.g. DgfApiCall<ResponseBody>)");
            }
            // Takes the upper bound, so DgfApiCall<? extends Foo> deserialises into Foo.
            final Type dataType = getParameterUpperBound(0, (ParameterizedType) returnType);
            final Executor callbackExecutor = retrofit.callbackExecutor();
            return new DgfApiCallAdapter<>(dataType, callbackExecutor);
        }

        if (getRawType(returnType) == MciApiCall.class) {
            if (!(returnType instanceof ParameterizedType)) {
                throw new IllegalStateException("MciApiCall must have generic type (e.g. MciApiCall<BaseMciResponse>)");
            }
            final Type dataType = getParameterUpperBound(0, (ParameterizedType) returnType);
            final Executor callbackExecutor = retrofit.callbackExecutor();
            return new MciApiCallAdapter<>(dataType, callbackExecutor);
        }

        return null;
    }
}
