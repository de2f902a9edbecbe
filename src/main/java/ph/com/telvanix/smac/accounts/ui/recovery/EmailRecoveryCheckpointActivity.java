/*
 * Identity checkpoint for email recovery: BaseCheckpointActivity with the email-recovery layout,
 * passing false as the base's second constructor argument.
 */
package ph.com.telvanix.smac.accounts.ui.recovery;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.ui.security.BaseCheckpointActivity;

public class EmailRecoveryCheckpointActivity extends BaseCheckpointActivity {
    public EmailRecoveryCheckpointActivity() {
        super(R.layout.accounts_activity_email_recovery_checkpoint, false);
    }
}
