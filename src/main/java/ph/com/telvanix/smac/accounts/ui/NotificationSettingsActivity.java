/*
 * Shows the logged-in account's notification flags as checkable buttons and saves the checked set
 * to the server. Each CompoundButton child of the flags container carries its flag string as its
 * view tag. setupViews checks the buttons whose tag is in the account's stored flags, and
 * getNotificationFlags reads the checked tags back. Pressing save enqueues an update call with the
 * account email and that set. On success, the logged-in account is rebuilt with the set and a
 * confirmation dialog is shown.
 */
package ph.com.telvanix.smac.accounts.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.NotificationUpdateRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;
import ph.com.telvanix.smac.core.ui.MessageDialog;

public class NotificationSettingsActivity extends BaseMciApiActivity<BaseMciResponse> implements
        DialogInterface.OnDismissListener {

    private static final String TAG = "smac_NSA";
    private SmacAccountService mAccountService;
    private SmacAccount mAccount;
    private ViewGroup mFlagsContainer;

    public NotificationSettingsActivity() {

        super(TAG);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mAccountService = AppController.getApiService(SmacAccountService.class);
        // The account must be loaded before setupViews, which reads its flags to set each button's
        // starting state.
        mAccount = requireLoggedInAccount();

        setContentView(R.layout.accounts_activity_notification_settings);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void setupViews() {

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        mFlagsContainer = findViewById(R.id.flags);

        // Children that are not CompoundButtons are ignored. A button whose tag is not in the
        // stored set starts unchecked, so an empty set leaves every button unchecked.
        final Set<String> flags = mAccount.getNotificationFlags();
        for (int i = 0, l = mFlagsContainer.getChildCount(); i < l; ++i) {
            final View child = mFlagsContainer.getChildAt(i);
            if (child instanceof CompoundButton) {
                final String flag = (String) child.getTag();
                ((CompoundButton) child).setChecked(flags.contains(flag));
            }
        }

        findViewById(R.id.btn_save).setOnClickListener(v -> updateNotificationFlags());
    }

    private Set<String> getNotificationFlags() {

        // A TreeSet keeps the tags sorted and merges duplicates, so if the checked buttons are
        // tagged B, A and B, the set is [A, B].
        final Set<String> flags = new TreeSet<>();
        for (int i = 0, l = mFlagsContainer.getChildCount(); i < l; ++i) {
            final View child = mFlagsContainer.getChildAt(i);
            if (child instanceof CompoundButton) {
                if (((CompoundButton) child).isChecked()) {
                    flags.add((String) child.getTag());
                }
            }
        }

        return flags;
    }

    private void updateNotificationFlags() {

        // Nothing local changes here; the stored account is only updated once handleSuccess runs.
        enqueueCall(mAccountService.updateNotificationFlags(
                new NotificationUpdateRequestParams(
                        mAccount.getEmail(),
                        getNotificationFlags())));
    }

    /** {@inheritDoc} */
    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull BaseMciResponse response) {

        // Copies mAccount with only the notification flags replaced, read again from the buttons'
        // current checked state, and passes the copy to updateLoggedInAccount.
        updateLoggedInAccount(mAccount.newBuilder().notificationFlags(getNotificationFlags()).build());

        MessageDialog.newInstance(R.string.accounts_msg_notify_settings_updated)
                .show(getSupportFragmentManager(), null);
    }

    /** {@inheritDoc} */
    @Override
    public void onDismiss(DialogInterface dialog) {

        // nothing
    }
}
