package ph.com.telvanix.smac.core.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers an HTTP 401 challenge with Basic credentials. If the rejected request already carried
 * them, it gives up (returns null) so the 401 reaches the caller instead of looping.
 */
public class BasicAuthenticator implements Authenticator {

    private final String mCredentials;

    public BasicAuthenticator(@NonNull String username, @NonNull String password) {
        mCredentials = Credentials.basic(username, password);
    }

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, @NonNull Response response) {
        if (mCredentials.equals(response.request().header("Authorization"))) {
            return null;
        }
        return response.request().newBuilder()
                .header("Authorization", mCredentials)
                .build();
    }
}
