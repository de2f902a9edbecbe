/*
 * Confirms logout. The continue button clears the session and restarts at the splash screen, while
 * the close button only dismisses the dialog.
 */
package ph.com.telvanix.sm.smac.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.activities.MainActivityKt;
import ph.com.telvanix.sm.smac.ui.activities.SplashActivity;
import ph.com.telvanix.smac.core.ui.BaseDialog;

public class LogoutDialog extends BaseDialog implements View.OnClickListener {

    public static LogoutDialog newInstance() {
        return new LogoutDialog();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.dialog_logout, container, false);

        // Both buttons share onClick, which tells them apart by view id.
        dialog.findViewById(com.mci.mysmac.sm.R.id.btn_continue).setOnClickListener(this);
        dialog.findViewById(android.R.id.closeButton).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == com.mci.mysmac.sm.R.id.btn_continue) {
            MainActivityKt.clearSession();

            final Intent intent = new Intent(requireContext(), SplashActivity.class);
            // NEW_TASK together with CLEAR_TASK finishes every activity in the current task, so
            // back cannot return to screens from the ended session.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // Runs for either button, so close simply dismisses.
        dismiss();
    }
}
