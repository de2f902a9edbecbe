/*
 * Shows the app's settings screen, built as a preference list whose behaviour depends on whether
 * an account is logged in. With no account, the account, card and security categories are disabled
 * and logout becomes an exit that clears the session and restarts at SplashActivity. With an
 * account, items open profile and promo screens on the host's back stack, launch email and phone
 * change activities, open card blocking, or show the logout dialog. After a successful email or
 * phone change, a consent record built from GlobalData values is posted to the loyalty form
 * endpoint on a background thread. Privacy policy and terms items open web content in both states.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import ph.com.telvanix.sm.smac.MainApplication;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.Card;
import ph.com.telvanix.sm.smac.data.GlobalData;
import ph.com.telvanix.sm.smac.event.TransactionalFragment;
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper;
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse;
import ph.com.telvanix.sm.smac.ui.LogoutDialog;
import ph.com.telvanix.sm.smac.ui.accounts.UpdateProfileFragment;
import ph.com.telvanix.sm.smac.ui.customization.PreferencesFragment;
import ph.com.telvanix.smac.accounts.ui.card.CardBlockActivity;
import ph.com.telvanix.smac.accounts.ui.security.EmailChangeActivity;
import ph.com.telvanix.smac.accounts.ui.security.MobileChangeActivity;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.ui.BaseActivity;
import ph.com.telvanix.smac.core.ui.WebContentActivity;

public class SettingsActivity extends BaseActivity {

    /**
     * Request codes for the phone and email change screens; onActivityResult does not check them,
     * so a RESULT_OK from either one triggers the same consent update.
     */
    private static final int CHANGE_PHONE_REQUEST = 1;
    private static final int CHANGE_EMAIL_REQUEST = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Binds the toolbar view from activity_settings through BaseActivity's setToolbar.
        setToolbar(R.id.toolbar);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Private keys used only by the switch in onPrefsClick to choose a destination; they are
         * never put on an Intent.
         */
        private static final String ACTION_UPDATE_PROFILE = "ACTION_UPDATE_PROFILE";
        private static final String ACTION_PROMO_SETTINGS = "ACTION_PROMO_SETTINGS";
        private static final String ACTION_CHANGE_EMAIL = "ACTION_CHANGE_EMAIL";
        private static final String ACTION_CHANGE_PHONE = "ACTION_CHANGE_PHONE";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);

            // A null logged-in account means guest mode: whole categories are disabled and only
            // logout, privacy policy and terms stay wired.
            if (AppController.getAccountManager().getLoggedInAccount() == null) {
                findPreference("cat_account").setEnabled(false);
                findPreference("cat_cards").setEnabled(false);
                findPreference("cat_security").setEnabled(false);

                Preference logoutPref = findPreference("logout");
                logoutPref.setTitle(R.string.settings_item_exit);
                logoutPref.setOnPreferenceClickListener(preference -> {
                    // The session is cleared before the restart, and NEW_TASK together with
                    // CLEAR_TASK removes the current task, so Back cannot return to this screen.
                    MainActivityKt.clearSession();
                    Intent intent = new Intent(requireContext(), SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    return true;
                });
            } else {

                findPreference("update_profile").setOnPreferenceClickListener(preference -> {
                    onPrefsClick(ACTION_UPDATE_PROFILE);
                    return true;
                });

                findPreference("update_promo_pref").setOnPreferenceClickListener(preference -> {
                    onPrefsClick(ACTION_PROMO_SETTINGS);
                    return true;
                });

                findPreference("change_email").setOnPreferenceClickListener(preference -> {
                    onPrefsClick(ACTION_CHANGE_EMAIL);
                    return true;
                });

                findPreference("change_phone_number").setOnPreferenceClickListener(preference -> {
                    onPrefsClick(ACTION_CHANGE_PHONE);
                    return true;
                });

                findPreference("block_card").setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(requireContext(), CardBlockActivity.class);
                    // The card comes from GlobalData under "loaded_card_key", and only its number
                    // is passed to CardBlockActivity as an extra.
                    Card card = (Card) GlobalData.INSTANCE.getData("loaded_card_key");
                    intent.putExtra("smac.extra.CARD_NUMBER", card.getNumber());
                    startActivity(intent);
                    return true;
                });

                findPreference("logout").setOnPreferenceClickListener(preference -> {
                    // The child fragment manager ties the dialog to this fragment's lifecycle
                    // instead of the activity's.
                    LogoutDialog.newInstance().show(getChildFragmentManager(), null);
                    return true;
                });
            }

                // This sits outside the if/else, so guests and logged-in users both get these
                // items; setIntent makes the preference launch the intent on click without a
                // listener.
                Intent pPIntent = new Intent(requireContext(), WebContentActivity.class);
                pPIntent.setData(AppController.getPrivacyPolicyUri());
                findPreference("pp").setIntent(pPIntent);

                Intent tcIntent = new Intent(requireContext(), WebContentActivity.class);
                tcIntent.setData(AppController.getTermsAndConditionsUri());
                findPreference("tc").setIntent(tcIntent);

        }

        @Override
        public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
                                                 Bundle savedInstanceState) {
            RecyclerView rv = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
            // Adds a vertical divider between rows of the preference list that the superclass
            // created.
            rv.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
            return rv;
        }

        private void onPrefsClick(String action) {
            FragmentActivity activity = getActivity();
            // Nothing happens unless the host activity implements TransactionalFragment, because
            // both the back-stack pushes and the activity launches are inside this check.
            if (activity instanceof TransactionalFragment) {
                TransactionalFragment fragment = (TransactionalFragment) activity;

                switch(action) {
                    case ACTION_UPDATE_PROFILE:
                        fragment.addToBackStack(UpdateProfileFragment.Companion.newInstance());
                        break;
                    case ACTION_PROMO_SETTINGS:
                        fragment.addToBackStack(PreferencesFragment.Companion.newInstance());
                        break;
                    case ACTION_CHANGE_PHONE:
                        // Starting from the fragment rather than the activity routes the result to
                        // this fragment's onActivityResult.
                        startActivityForResult(new Intent(activity, MobileChangeActivity.class), CHANGE_PHONE_REQUEST);
                        break;
                    case ACTION_CHANGE_EMAIL:
                        startActivityForResult(new Intent(activity, EmailChangeActivity.class), CHANGE_EMAIL_REQUEST);
                        break;
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            // A cancelled or failed result leaves consent untouched; only RESULT_OK sends the
            // update.
            if (resultCode == Activity.RESULT_OK) {
                changeCons();
            }
        }

        private void changeCons() {
            // The consent version and the logged-in email both come from GlobalData; if either is
            // missing, no request is made.
            String cons = (String)GlobalData.INSTANCE.getData("user_cons");
            String email = (String)GlobalData.INSTANCE.getData("users_logged_in");


            if (cons == null || email == null) {
                return;
            }

            // Send the consent update off the main thread; failures are logged.
            new Thread(() -> {
                try {
                    applyCons(email, cons);
                } catch (Exception e) {
                    Log.w("SettingsActivity", "Consent update failed", e);
                }
            }).start();

        }

        /**
         * Builds the NSCONS request body by string concatenation, where each field is an object
         * holding a value plus "encrypted" and "hash" flags, then performs a blocking POST. It
         * runs only on the worker thread started by changeCons, which discards the returned
         * response.
         */
        private HttpClientResponse applyCons(String email, String consVersion) throws IOException {
            String url, json;

            Card card = (Card) GlobalData.INSTANCE.getData("loaded_card_key");


            // A channel stored in GlobalData overrides the default label used here.
            String channel = (String)GlobalData.INSTANCE.getData("nscons_channel");
            if (channel == null) {
                channel = "SMAC Android Update Settings";
            }


            json = "{" +
                    "\n    \"RequestFormat\": {" +
                    "\n        \"value\": \"NsConsRequest\"," +
                    "\n        \"encrypted\": \"0\"," +
                    "\n        \"hash\": \"0\"" +
                    "\n    }," +
                    "\n    \"FunctionCode\": {" +
                    "\n        \"value\": \"NSCONS\"," +
                    "\n        \"encrypted\": \"0\"," +
                    "\n        \"hash\": \"1\"" +
                    "\n    }," +
                    "\n    \"ReferenceNo\": {" +
                    "\n        \"value\": \"1\"," +
                    "\n        \"encrypted\": \"0\"," +
                    "\n        \"hash\": \"1\"" +
                    "\n    }," +
                    "\n    \"SourceSystem\": {" +
                    "\n        \"value\": \"MOBILE APPS\"," +
                    "\n        \"encrypted\": \"0\"," +
                    "\n        \"hash\": \"1\"" +
                    "\n    }," +
                    "\n    \"Email\": {" +
                    "\n        \"value\": \"" + email + "\"," +
                    "\n        \"encrypted\": \"1\"," +
                    "\n        \"hash\": \"1\"" +
                    "\n    }," +
                    "\n    \"CardNumber\": {" +
                    "\n        \"value\": \"" + card.getNumber() + "\"," +
                    "\n        \"encrypted\": \"1\"," +
                    "\n        \"hash\": \"1\"" +
                    "\n    }," +
                    "\n    \"Channel\": {" +
                    "\n        \"value\": \"" + channel + "\"," +
                    "\n        \"encrypted\": \"1\"," +
                    "\n        \"hash\": \"1\"" +
                    "\n    }," +
                    "\n    \"TCversion\": {" +
                    "\n        \"value\": \"" + consVersion + "\"," +
                    "\n        \"encrypted\": \"1\"," +
                    "\n        \"hash\": \"1\"" +
                    "\n    }" +
                    "\n}";
            // The URL is formed by appending the form path to the application-wide endpoint.
            url = MainApplication.endpoint + "/v1/loyalty/form";
            // The body is sent with this JSON content type through HttpClientHelper.doPost.
            String mimeType = "application/json; charset=UTF8";
            return HttpClientHelper.INSTANCE.doPost(url, json, mimeType);
        }
    }
}
