/*
 * Shows the success message after a card is blocked and reports the member's next step to a
 * Listener. The message is built from a formatted string with the account email and rendered as
 * HTML. The listener is looked up on attach from the target fragment, then the parent fragment,
 * then the host context. The finish button calls onReturnToAccount, the continue button (labelled
 * with the shared close text) calls onBlockMoreCards, and any other dismissal also counts as
 * onBlockMoreCards.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.ui.BaseDialog;
import ph.com.telvanix.smac.core.utils.ResourceUtils;

public class CardBlockedDialog extends BaseDialog implements View.OnClickListener {
    private static final String   ARG_EMAIL = "Email";
    private              Listener mListener;

    public static CardBlockedDialog newInstance(@NonNull String email) {
        Bundle args = new Bundle(1);
        args.putString(ARG_EMAIL, email);
        CardBlockedDialog instance = new CardBlockedDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getTargetFragment() instanceof Listener) {
            mListener = (Listener) getTargetFragment();
        } else if (getParentFragment() instanceof Listener) {
            mListener = (Listener) getParentFragment();
        } else if (context instanceof Listener) {
            mListener = (Listener) context;
        } else {
            // A host with no Listener anywhere throws at attach time rather than on the first
            // click.
            throw new ClassCastException("Caller must implement " + Listener.class.getName());
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.accounts_dialog_card_blocked, container, false);
        String email = Objects.requireNonNull(getArguments()).getString(ARG_EMAIL);
        String blockMsg = getString(R.string.accounts_msg_block_card_success_2, email);

        TextView message = v.findViewById(android.R.id.message);
        message.setText(Html.fromHtml(blockMsg));
        v.findViewById(R.id.btn_finish).setOnClickListener(this);

        Button btnClose = v.findViewById(R.id.btn_continue);
        btnClose.setText(ResourceUtils.getCloseButtonText());
        btnClose.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_finish) {
            mListener.onReturnToAccount();
        } else if (id == R.id.btn_continue) {
            mListener.onBlockMoreCards();
        }
        // Clearing the listener before dismiss keeps onDismiss from sending a second callback for
        // the same click.
        mListener = null;
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A non-null listener here means the dialog was closed without either button, so it falls
        // back to onBlockMoreCards and then clears the listener.
        if (mListener != null) {
            mListener.onBlockMoreCards();
            mListener = null;
        }
    }

    public interface Listener {
        void onReturnToAccount();

        void onBlockMoreCards();
    }
}
