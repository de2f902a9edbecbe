/*
 * Identity checkpoint for account recovery: BaseCheckpointActivity with the account-recovery
 * layout, passing false as the base's second constructor argument.
 */
package ph.com.telvanix.smac.accounts.ui.recovery;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.ui.security.BaseCheckpointActivity;

public class AccountRecoveryCheckpointActivity extends BaseCheckpointActivity {
    public AccountRecoveryCheckpointActivity() {
        super(R.layout.accounts_activity_account_recovery_checkpoint, false);
    }
}
