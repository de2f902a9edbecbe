/*
 * Asks the user to confirm unlinking one social network and reports the confirmation to a
 * listener. newInstance stores the network code in the arguments. onAttach reads the code back and
 * chooses the listener: first the target fragment, then the parent fragment, then the host
 * context. It throws if none of them implements Listener. The continue button calls the listener
 * and then dismisses; the close button only dismisses.
 */
package ph.com.telvanix.smac.accounts.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.ui.BaseDialog;

public class SocialNetworkUnlinkConfirmDialog extends BaseDialog implements View.OnClickListener {

    private static final String ARG_NETWORK = "Network";

    /**
     * The code is kept in the arguments bundle instead of a field, so it is still there if the
     * system recreates the fragment.
     */
    public static SocialNetworkUnlinkConfirmDialog newInstance(String network) {

        final Bundle args = new Bundle(1);
        args.putString(ARG_NETWORK, network);

        final SocialNetworkUnlinkConfirmDialog dialog = new SocialNetworkUnlinkConfirmDialog();
        dialog.setArguments(args);

        return dialog;
    }

    private String mNetwork;
    private SocialNetworkUnlinkConfirmDialog.Listener mListener;

    /** {@inheritDoc} */
    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // Reading the code in onAttach sets mNetwork before onCreateView switches on it. Missing
        // arguments throw here.
        mNetwork = Objects.requireNonNull(getArguments()).getString(ARG_NETWORK);

        if (getTargetFragment() instanceof Listener) {
            mListener = (Listener) getTargetFragment();
        }
        else if (getParentFragment() instanceof Listener) {
            mListener = (Listener) getParentFragment();
        }
        else if (context instanceof Listener) {
            mListener = (Listener) context;
        }
        else
            throw new ClassCastException("Caller must implement " + Listener.class.getName());
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.accounts_dialog_unlink_confirm, container, false);

        @StringRes final int networkName;

        // Only "01" and "02" have display names. Any other code throws before the dialog is shown.
        switch (mNetwork) {
            case "01":
                networkName = R.string.accounts_social_network_facebook;
                break;

            case "02":
                networkName = R.string.accounts_social_network_google;
                break;

            default:
                throw new IllegalArgumentException("Unknown Network");
        }

        // The chosen network name is formatted into the confirmation message.
        final String msg = getString(R.string.accounts_msg_unlink_confirm, getString(networkName));

        ((TextView) view.findViewById(android.R.id.message)).setText(msg);

        view.findViewById(R.id.btn_continue).setOnClickListener(this);
        view.findViewById(android.R.id.closeButton).setOnClickListener(this);

        return view;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {

        // A click on closeButton skips the callback; both buttons then dismiss.
        if (view.getId() == R.id.btn_continue) {
            mListener.onSocialNetworkUnlinkConfirmed(mNetwork);
        }
        dismiss();
    }

    /** {@inheritDoc} */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        super.onDismiss(dialog);

        // The listener reference to the host is dropped on dismissal. It is looked up again in
        // onAttach whenever the dialog is attached.
        mListener = null;
    }

    /**
     * Implemented by the host that receives the confirmation. The argument is the code that was
     * passed to newInstance.
     */
    public interface Listener {

        void onSocialNetworkUnlinkConfirmed(String network);
    }
}
