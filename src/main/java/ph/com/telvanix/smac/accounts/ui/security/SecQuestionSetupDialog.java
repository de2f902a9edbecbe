/*
 * Modal that offers to set up security questions or to close, and reports the choice to a
 * Listener. onAttach looks for that listener in the target fragment, then the parent fragment,
 * then the host context, and throws ClassCastException if none of them implements it. Each path
 * through onClick and onDismiss calls the listener at most once.
 */
package ph.com.telvanix.smac.accounts.ui.security;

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

public class SecQuestionSetupDialog extends BaseDialog implements View.OnClickListener {
    private Listener mListener;

    public static SecQuestionSetupDialog newInstance() {
        return new SecQuestionSetupDialog();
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

            throw new ClassCastException("Caller must implement " + Listener.class.getName());
        }
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) { // call layout xml
        View view = inflater.inflate(R.layout.accounts_dialog_security_question_setup, container, false);
        view.findViewById(R.id.btn_continue).setOnClickListener(this);
        view.findViewById(android.R.id.closeButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            mListener.onSetupSecurityQuestions(); // go to setup
        } else if (v.getId() == android.R.id.closeButton) {
            mListener.onSetupCanceled(); // exit the modal
        }

        // Clearing the listener before dismiss keeps onDismiss from also reporting a cancel after
        // a button has already reported.
        mListener = null;
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) { // dismiss modal
        super.onDismiss(dialog);

        // A dismissal without a button press reports a cancel, and the listener is cleared so that
        // it is called only once.
        if (mListener != null) {
            mListener.onSetupCanceled();
            mListener = null;
        }
    }

    public interface Listener {

        void onSetupSecurityQuestions();

        void onSetupCanceled();
    }
}
