/*
 * Dialog shown to guest users with close, log in and sign up buttons. Log in and sign up call
 * MainActivity.clearSessionAndExit with opposite flag pairs, then dismiss the dialog. An optional
 * message is kept both in a field and in the fragment arguments, so it is still shown after the
 * dialog is recreated.
 */
package ph.com.telvanix.sm.smac.ui.signin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.smac.core.ui.BaseDialog;

public class GuestModeDialog extends BaseDialog {

    private String message;

    public GuestModeDialog() {
        message = null;
    }

    public static GuestModeDialog newInstance() {
        return new GuestModeDialog();
    }

    /**
     * The message is also put into the arguments because a recreated fragment is built with the
     * no-argument constructor, which leaves the field null.
     */
    public static GuestModeDialog newInstance(String message) {
        GuestModeDialog gm = new GuestModeDialog();
        gm.message = message;
        Bundle args = new Bundle();
        args.putString("message", message);
        gm.setArguments(args);
        return gm;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_guest_mode, container, false);

        GuestModeDialog dlg = this;

        rootView.findViewById(android.R.id.closeButton).setOnClickListener(v -> dlg.dismiss());

        // The cast requires the dialog to be hosted by MainActivity; log in passes (false, true)
        // and sign up passes (true, false).
        rootView.findViewById(R.id.btn_login).setOnClickListener(v -> {
            ((MainActivity) dlg.requireActivity()).clearSessionAndExit(false, true);
            dlg.dismiss();
        });

        rootView.findViewById(R.id.btn_signup).setOnClickListener(v -> {
            ((MainActivity) dlg.requireActivity()).clearSessionAndExit(true, false);
            dlg.dismiss();
        });

        // This recovers the message from the arguments when the field is empty after recreation.
        if (message == null && getArguments() != null) {
            message = getArguments().getString("message");
        }

        // Without a message, the layout's own text for dialog_message is left unchanged.
        if (message != null) {
            ((TextView)rootView.findViewById(R.id.dialog_message)).setText(message);
        }
        return rootView;
    }
}
