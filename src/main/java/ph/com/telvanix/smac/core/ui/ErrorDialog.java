/*
 * Shows one message, passed in through the fragment arguments, in a dialog whose close button
 * dismisses it.
 */
package ph.com.telvanix.smac.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import ph.com.telvanix.smac.core.R;

public class ErrorDialog extends BaseDialog {

    private static final String ARG_MESSAGE = "Message";

    public static ErrorDialog newInstance(@NonNull CharSequence message) {
        Bundle args = new Bundle(1);
        // Keeping the message in arguments lets the fragment rebuild its text after recreation.
        args.putCharSequence(ARG_MESSAGE, message);
        ErrorDialog fragment = new ErrorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_error, container, false);
        // Throws if the fragment was created without newInstance and so has no arguments.
        Bundle args = Objects.requireNonNull(getArguments());
        ((TextView) view.findViewById(android.R.id.message)).setText(args.getCharSequence(ARG_MESSAGE));
        view.findViewById(android.R.id.closeButton).setOnClickListener(v -> dismiss());
        return view;
    }

}
