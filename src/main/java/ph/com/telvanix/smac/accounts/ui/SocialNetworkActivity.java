/*
 * Lets the logged-in user link or unlink a Facebook or Google sign-in on the account, with "01"
 * and "02" as the network codes sent to the server. onPostCreate fetches the existing links, and
 * handleSuccess marks the matching buttons checked with unlink labels, then enables both buttons.
 * Clicking a checked button opens the unlink confirmation dialog, whose callback enqueues the
 * unlink call. Clicking an unchecked button runs the provider sign-in to get an email, which is
 * sent as a social login check. A SMACAPI-2037 client error on that check enqueues the link call,
 * while a successful check shows an error dialog.
 */
package ph.com.telvanix.smac.accounts.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkDataRequestParams;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkDataResponse;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkLinkRequestData;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkLoginRequestParams;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkUnlinkRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;
import ph.com.telvanix.smac.core.ui.ErrorDialog;
import ph.com.telvanix.smac.core.ui.MessageDialog;
import ph.com.telvanix.smac.core.utils.UiUtils;

public class SocialNetworkActivity extends BaseMciApiActivity<BaseMciResponse> implements
        View.OnClickListener, SocialNetworkUnlinkConfirmDialog.Listener {

    private static final String TAG = "smac_SocialNetworkA";
    /**
     * These tags are set on enqueued calls and compared in handleSuccess and handleClientError.
     * The shown code relies only on their being distinct.
     */
    private static final int TAG_LINK_FACEBOOK = 4017;
    private static final int TAG_UNLINK_FACEBOOK = 4026;
    private static final int TAG_CHECK_LINK_FACEBOOK = 4028;
    private static final int TAG_LINK_GOOGLE = 393313;
    private static final int TAG_UNLINK_GOOGLE = 393322;
    private static final int TAG_CHECK_LINK_GOOGLE = 393324;
    /**
     * A checked button follows the links reported by the server. The button's view tag holds the
     * provider email between the check call and the link call.
     */
    private CheckedTextView mFbButton;
    LoginManager mFbLoginManager;
    private CallbackManager mFbCallbackManager;
    private CheckedTextView mGoogleButton;
    private SmacAccountService mAccountService;
    private SmacAccount mAccount;
    private GoogleSignInClient mGoogleSignInClient;

    public SocialNetworkActivity() {

        super(TAG);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mAccountService = AppController.getApiService(SmacAccountService.class);
        mAccount = requireLoggedInAccount();

        setContentView(R.layout.accounts_activity_social_network);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();

        // The callback manager must exist before any Facebook login starts, since onActivityResult
        // passes non-Google results to it. mFacebookCallback is a field initializer, so it is
        // already set when it is registered.
        mFbCallbackManager = CallbackManager.Factory.create();
        mFbLoginManager = LoginManager.getInstance();
        // "rerequest" makes the SDK ask again for permissions that were declined before.
        // NATIVE_WITH_FALLBACK uses the installed Facebook app when present and the web dialog
        // otherwise.
        mFbLoginManager.setAuthType("rerequest");
        mFbLoginManager.setDefaultAudience(DefaultAudience.NONE);
        mFbLoginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        mFbLoginManager.registerCallback(mFbCallbackManager, mFacebookCallback);

        // Only the email scope is requested, because checkGoogleLink uses nothing else from the
        // signed-in account.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder()
                        .requestEmail()
                        .build());
    }

    private void setupViews() {

        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mFbButton = findViewById(R.id.btn_facebook);
        setupSocialNetworkButton(mFbButton);

        mGoogleButton = findViewById(R.id.btn_google);
        setupSocialNetworkButton(mGoogleButton);
    }

    private void setupSocialNetworkButton(View button) {

        // Buttons start disabled and are enabled only when the links request returns, either with
        // data or with the SMACAPI-2037 client error. This means no click runs before the checked
        // state is known.
        button.setEnabled(false);
        button.setOnClickListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // The request starts from onPostCreate, after onCreate has set up the views and the
        // progress indicator.
        retrieveSocialNetworkLinks();
    }

    private void retrieveSocialNetworkLinks() {

        enqueueCall(mAccountService.getSocialNetworkLinks(
                new SocialNetworkDataRequestParams(mAccount.getEmail())));
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {

        if (view == mFbButton) {
            // A click on a checked button asks for confirmation. The dialog reports back through
            // onSocialNetworkUnlinkConfirmed, which enqueues the unlink.
            if (mFbButton.isChecked()) {
                SocialNetworkUnlinkConfirmDialog
                        .newInstance("01")
                        .show(getSupportFragmentManager(), null);
            }
            else {
                // Logging out first drops any cached Facebook session, so the login below starts
                // signed out and mFacebookCallback receives a fresh token.
                mFbLoginManager.logOut();
                mFbLoginManager.logInWithReadPermissions(
                        this, Collections.singleton("email"));
            }
        }

        else if (view == mGoogleButton) {
            if (mGoogleButton.isChecked()) {
                SocialNetworkUnlinkConfirmDialog
                        .newInstance("02")
                        .show(getSupportFragmentManager(), null);
            }
            else {
                // Revokes any earlier grant before starting the sign-in intent. The result comes
                // back in onActivityResult under REQ_GOOGLE_SIGN_IN.
                mGoogleSignInClient.revokeAccess();
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQ_GOOGLE_SIGN_IN,
                        UiUtils.makeScaleUpAnimation(view));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Google results are handled here directly. Every other request code goes first to the
        // Facebook callback manager and reaches the base class only if that manager does not
        // consume it. A failed or cancelled Google sign-in does nothing, so the button keeps its
        // state.
        if (requestCode == REQ_GOOGLE_SIGN_IN) {
            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                final GoogleSignInAccount account = Objects.requireNonNull(task.getResult());
                // The email goes to the check call before access is revoked again, so the Google
                // grant does not outlast one attempt.
                checkGoogleLink(account.getEmail());
                mGoogleSignInClient.revokeAccess();
            }
        }
        else if (!mFbCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Second half of the Facebook flow: after logInWithReadPermissions succeeds, the SDK calls
     * onSuccess with an access token.
     */
    private final FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {

        /** {@inheritDoc} */
        @Override
        public void onSuccess(LoginResult loginResult) {

            // get ID/Email from Facebook graph data

            final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), null);

            final Bundle parameters = new Bundle(1);
            // Only the id and email fields are asked for from the me request.
            parameters.putString("fields", "id,email");

            request.setParameters(parameters);

            request.setCallback(response -> {

                final JSONObject object = response.getJSONObject();
                // With no JSON body, the session is dropped and no server call is made, so the
                // button stays as it was.
                if (object == null) {
                    Log.e(TAG, "Unable to get Facebook graph data: " + response.getError());
                    mFbLoginManager.logOut();
                    return;
                }
                String email = object.optString("email");
                if (StringUtils.isBlank(email)) {
                    email = object.optString("id") + "@fb.com";
                }

                checkFacebookLink(email);

                // Logging out after the check is enqueued means every link attempt needs a new
                // login.
                mFbLoginManager.logOut();
            });

            request.executeAsync();
        }

        /** {@inheritDoc} */
        @Override
        public void onCancel() {

            // nothing
        }

        /** {@inheritDoc} */
        @Override
        public void onError(FacebookException error) {

            Log.e(TAG, "Unable to link Facebook account", error);

            // Posting through the button shows the dialog on the UI thread, whatever thread the
            // SDK calls back on.
            mFbButton.post(() -> {
                ErrorDialog.newInstance(error.getMessage())
                        .show(getSupportFragmentManager(), null);
            });
        }
    };

    /**
     * Sends the Facebook email as a social login under code "01". The email is kept in the
     * button's tag so handleClientError can pass it to linkFacebook.
     */
    final void checkFacebookLink(String email) {

        mFbButton.setTag(email);
        final MciApiCall<BaseMciResponse> call = mAccountService.loginViaSocialNetwork(
                new SocialNetworkLoginRequestParams(
                        "01",
                        email));
        call.setTag(TAG_CHECK_LINK_FACEBOOK);
        enqueueCall(call);
    }

    /**
     * Links the provider email to the logged-in account's email. On success the button switches to
     * its unlink state.
     */
    private void linkFacebook(String email) {

        final MciApiCall<BaseMciResponse> call = mAccountService.linkSocialNetwork(
                new SocialNetworkLinkRequestData(
                        mAccount.getEmail(),
                        "01",
                        email));
        call.setTag(TAG_LINK_FACEBOOK);
        enqueueCall(call);
    }

    /**
     * Unlinking needs only the account email and the network code, not the provider email.
     */
    private void unlinkFacebook() {

        final MciApiCall<BaseMciResponse> call = mAccountService.unlinkSocialNetwork(
                new SocialNetworkUnlinkRequestParams(
                        mAccount.getEmail(),
                        "01"));
        call.setTag(TAG_UNLINK_FACEBOOK);
        enqueueCall(call);
    }

    private static final int REQ_GOOGLE_SIGN_IN = 1617;

    /**
     * Works the same as checkFacebookLink, with code "02" and the email kept in the Google
     * button's tag.
     */
    private void checkGoogleLink(String email) {

        mGoogleButton.setTag(email);
        final MciApiCall<BaseMciResponse> call = mAccountService.loginViaSocialNetwork(
                new SocialNetworkLoginRequestParams(
                        "02",
                        email));
        call.setTag(TAG_CHECK_LINK_GOOGLE);
        enqueueCall(call);
    }

    private void linkGoogle(String email) {

        final MciApiCall<BaseMciResponse> call = mAccountService.linkSocialNetwork(
                new SocialNetworkLinkRequestData(
                        mAccount.getEmail(),
                        "02",
                        email));
        call.setTag(TAG_LINK_GOOGLE);
        enqueueCall(call);
    }

    private void unlinkGoogle() {

        final MciApiCall<BaseMciResponse> call = mAccountService.unlinkSocialNetwork(
                new SocialNetworkUnlinkRequestParams(
                        mAccount.getEmail(),
                        "02"));
        call.setTag(TAG_UNLINK_GOOGLE);
        enqueueCall(call);
    }

    /** {@inheritDoc} */
    @Override
    public void onSocialNetworkUnlinkConfirmed(String network) {

        // Any code other than "01" or "02" throws. These are the only codes onClick gives the
        // dialog.
        switch (network) {
            case "01":
                unlinkFacebook();
                break;

            case "02":
                unlinkGoogle();
                break;

            default:
                throw new IllegalArgumentException(network);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void handleSuccess(@NonNull MciApiCall call,
                                 @NonNull BaseMciResponse response) {

        // The links response is recognised by its type rather than a tag, because
        // retrieveSocialNetworkLinks sets no tag. Links with other codes are ignored, and nothing
        // is unchecked here, so an empty list leaves both buttons in their link state but enabled.
        if (response instanceof SocialNetworkDataResponse) {
            for (SocialNetworkDataResponse.Link link : ((SocialNetworkDataResponse) response).getLinks()) {
                if ("01".contentEquals(link.getNetwork())) {
                    mFbButton.setChecked(true);
                    mFbButton.setText(R.string.accounts_action_unlink_facebook);
                }
                else if ("02".contentEquals(link.getNetwork())) {
                    mGoogleButton.setChecked(true);
                    mGoogleButton.setText(R.string.accounts_action_unlink_google);
                }
            }
            mFbButton.setEnabled(true);
            mGoogleButton.setEnabled(true);
        }
        else if (call.getTag() == TAG_CHECK_LINK_FACEBOOK) {
            ErrorDialog.newInstance(getString(R.string.accounts_error_link_facebook))
                    .show(getSupportFragmentManager(), null);
        }
        else if (call.getTag() == TAG_LINK_FACEBOOK) {
            mFbButton.setChecked(true);
            mFbButton.setText(R.string.accounts_action_unlink_facebook);

            MessageDialog.newInstance(R.string.accounts_msg_link_facebook_success)
                    .show(getSupportFragmentManager(), null);
        }
        else if (call.getTag() == TAG_UNLINK_FACEBOOK) {
            // After unlinking, the button goes back to its unchecked link state, so the next click
            // starts a sign-in.
            mFbButton.setChecked(false);
            mFbButton.setText(R.string.accounts_action_link_facebook);
        }
        else if (call.getTag() == TAG_CHECK_LINK_GOOGLE) {
            ErrorDialog.newInstance(getString(R.string.accounts_error_link_google))
                    .show(getSupportFragmentManager(), null);
        }
        else if (call.getTag() == TAG_LINK_GOOGLE) {
            mGoogleButton.setChecked(true);
            mGoogleButton.setText(R.string.accounts_action_unlink_google);

            MessageDialog.newInstance(R.string.accounts_msg_link_google_success)
                    .show(getSupportFragmentManager(), null);
        }
        else if (call.getTag() == TAG_UNLINK_GOOGLE) {
            mGoogleButton.setChecked(false);
            mGoogleButton.setText(R.string.accounts_action_link_google);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void handleClientError(@NonNull MciApiCall call,
                                     @NonNull BaseMciResponse response) {

        final String errorCode = response.getMessageCode();
        // A SMACAPI-2037 error on the links request still enables both buttons, leaving them in
        // their link state.
        if (response instanceof SocialNetworkDataResponse && "SMACAPI-2037".contentEquals(errorCode)) {
            mFbButton.setEnabled(true);
            mGoogleButton.setEnabled(true);
        }
        else if (call.getTag() == TAG_CHECK_LINK_FACEBOOK && "SMACAPI-2037".contentEquals(errorCode)) {
            // The email comes from the tag that checkFacebookLink set. Only the check methods
            // write these tags.
            linkFacebook(mFbButton.getTag().toString());
        }
        else if (call.getTag() == TAG_CHECK_LINK_GOOGLE && "SMACAPI-2037".contentEquals(errorCode)) {
            linkGoogle(mGoogleButton.getTag().toString());
        }
        else {
            // Every other client error goes to the base handling, including other codes on the
            // check calls and any error on link or unlink calls.
            super.handleClientError(call, response);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Unregisters the callback so the shared LoginManager instance no longer holds this
        // activity's callback after it is destroyed.
        mFbLoginManager.unregisterCallback(mFbCallbackManager);

        mFbLoginManager = null;
        mFbCallbackManager = null;
    }
}
