/*
 * Retrofit interface that fetches the error definition list from the "errors" path.
 */
package ph.com.telvanix.smac.core.api;

import ph.com.telvanix.smac.core.api.model.ErrorList;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ErrorService {
    @GET("errors")
    Call<ErrorList> getErrors();
}
