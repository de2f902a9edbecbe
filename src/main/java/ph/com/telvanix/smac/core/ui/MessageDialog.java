/*
 * Shows a message dialog whose message and button text are string resource ids kept in the
 * arguments. On attach it looks for a dismiss listener on the target fragment, then the parent
 * fragment, then the activity, and keeps the first one that implements the interface. Each
 * dismissal is forwarded to that listener before the base handling. Having no listener is allowed.
 */
package ph.com.telvanix.smac.core.ui;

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

import ph.com.telvanix.smac.core.R;
import ph.com.telvanix.smac.core.utils.ResourceUtils;

public class MessageDialog extends BaseDialog {

    private static final String ARG_MESSAGE = "Message";
    private static final String ARG_BUTTON_TEXT = "Button Text";

    private DialogInterface.OnDismissListener mOnDismissListener;

    public static MessageDialog newInstance(@StringRes int message) {
        // The button text defaults to the resource id supplied by ResourceUtils.
        return newInstance(message, ResourceUtils.getCloseButtonText());
    }

    public static MessageDialog newInstance(@StringRes int message, @StringRes int buttonText) {
        Bundle args = new Bundle(2);
        // Only resource ids are stored; they are resolved to text in onCreateView.
        args.putInt(ARG_MESSAGE, message);
        args.putInt(ARG_BUTTON_TEXT, buttonText);
        MessageDialog fragment = new MessageDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Unlike RetryDialog, finding no listener here leaves mOnDismissListener null instead of
        // throwing.
        if (getTargetFragment() instanceof DialogInterface.OnDismissListener) {
            mOnDismissListener = (DialogInterface.OnDismissListener) getTargetFragment();
        } else if (getParentFragment() instanceof DialogInterface.OnDismissListener) {
            mOnDismissListener = (DialogInterface.OnDismissListener) getParentFragment();
        } else if (getActivity() instanceof DialogInterface.OnDismissListener) {
            mOnDismissListener = (DialogInterface.OnDismissListener) getActivity();
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        Bundle args = Objects.requireNonNull(getArguments());
        ((TextView) view.findViewById(android.R.id.message)).setText(args.getInt(ARG_MESSAGE));
        ((TextView) view.findViewById(android.R.id.closeButton)).setText(args.getInt(ARG_BUTTON_TEXT));
        view.findViewById(android.R.id.closeButton).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (mOnDismissListener != null) {
            // The listener is notified before super.onDismiss runs.
            mOnDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

}
