/*
 * Checkpoint activity that gives its base class the transaction checkpoint layout and a true flag.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import ph.com.telvanix.smac.accounts.R;

public class TransactionCheckpointActivity extends BaseCheckpointActivity { // transaction checkpoint xml

    public TransactionCheckpointActivity() {
        super(R.layout.accounts_activity_transaction_checkpoint, true);
    }
}
