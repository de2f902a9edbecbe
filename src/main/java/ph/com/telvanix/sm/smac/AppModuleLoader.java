package ph.com.telvanix.sm.smac;

import com.fasterxml.jackson.databind.ObjectMapper;

import ph.com.telvanix.smac.accounts.api.model.AccountDataResponse;
import ph.com.telvanix.smac.accounts.api.model.LoginResponse;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.SmacAccountManager;
import ph.com.telvanix.smac.core.data.SmacAccount;

/**
 * Gives the accounts module its logged-in SmacAccount, built from the raw LOG and ACC replies the
 * app keeps in GlobalData, the same way LoginActivity builds it from the Retrofit calls.
 */
public final class AppModuleLoader {

    public interface Callback {
        void onSynced();

        void onSyncError();
    }

    /**
     * Set once the account is built, so later loads keep the account (and the card picked since)
     * until reset() at sign-out.
     */
    private static boolean sSynced;

    public static void reset() {
        sSynced = false;
    }

    public static void load(String loginJson, String accJson, Callback callback) {
        SmacAccountManager accountManager = AppController.getAccountManager();
        if (!sSynced || accountManager.getLoggedInAccount() == null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                LoginResponse login = mapper.readValue(loginJson, LoginResponse.class);
                AccountDataResponse acc = mapper.readValue(accJson, AccountDataResponse.class);
                LoginResponse.AccountDetails details = login.getAccountDetails();
                accountManager.setLoggedInAccount(new SmacAccount.Builder()
                        .email(login.getEmail())
                        .mobile(details.getMobile())
                        .password(login.getPassword())
                        .primaryCardNumber(details.getPrimaryCardNumber())
                        .securityPreference(details.getSecurityPreference())
                        .securityQuestions(details.isWithSecurityQuestions())
                        .notificationFlags(details.getNotificationFlags())
                        .emailVerified(acc.isEmailVerified())
                        .displayVirtualCard(acc.shouldDisplayVirtualCard())
                        .cards(acc.getCards())
                        .build());
                sSynced = true;
            } catch (Exception e) {
                callback.onSyncError();
                return;
            }
        }
        callback.onSynced();
    }

    private AppModuleLoader() {
    }
}
