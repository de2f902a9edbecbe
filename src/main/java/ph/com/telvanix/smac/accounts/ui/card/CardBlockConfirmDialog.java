/*
 * onAttach looks for the listener on the target fragment, then on the parent fragment, then on the
 * host context, and throws if none of them implements Listener. Both buttons dismiss the dialog.
 * onDismiss drops the listener reference.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.ui.BaseDialog;

/**
 * Asks before a card is blocked. Only the continue button reports a confirmation; closing the
 * dialog any other way does nothing.
 */
public class CardBlockConfirmDialog extends BaseDialog implements View.OnClickListener {
    private Listener mListener;

    public static CardBlockConfirmDialog newInstance() {
        return new CardBlockConfirmDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Because of this order, a dialog opened from a fragment reports to that fragment even
        // when the activity also implements Listener.
        if (getTargetFragment() instanceof Listener) {
            mListener = (Listener) getTargetFragment();
        } else if (getParentFragment() instanceof Listener) {
            mListener = (Listener) getParentFragment();
        } else if (context instanceof Listener) {
            mListener = (Listener) context;
        } else {
            // Failing here makes a missing listener show as soon as the dialog attaches, rather
            // than when the button is tapped.
            throw new ClassCastException("Caller must implement " + Listener.class.getName());
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.accounts_dialog_card_block_confirm, container, false);
        v.findViewById(R.id.btn_continue).setOnClickListener(this);
        // The close button shares the click handler, which only dismisses the dialog for it.
        v.findViewById(android.R.id.closeButton).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            // The callback runs before dismiss, while the listener is still held.
            mListener.onBlockCardConfirmed();
        }
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the reference keeps the dismissed dialog from holding on to the fragment or
        // activity.
        mListener = null;
    }

    public interface Listener {
        void onBlockCardConfirmed();
    }
}
