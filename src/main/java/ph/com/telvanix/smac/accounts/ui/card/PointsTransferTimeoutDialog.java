/*
 * Dialog shown when a verify or transfer call times out, letting the user continue transferring or
 * go back. The listener comes from the target fragment, then the parent fragment, then the host
 * activity. Closing the dialog any other way counts as continuing.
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
import androidx.fragment.app.Fragment;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.ui.BaseDialog;

public class PointsTransferTimeoutDialog extends BaseDialog implements View.OnClickListener {

   private PointsDialogListener mListener;

   public static PointsTransferTimeoutDialog newInstance() {
      return new PointsTransferTimeoutDialog();
   }

   @Override
   public void onAttach(@NonNull Context context) {
      super.onAttach(context);

      Fragment targetFragment = getTargetFragment(), parentFragment = getParentFragment();

      // The first of target fragment, parent fragment or host context that implements
      // PointsDialogListener receives the callbacks; with none, attaching fails with
      // ClassCastException.
      if (targetFragment instanceof PointsDialogListener) {
         mListener = (PointsDialogListener) targetFragment;
      } else if (parentFragment instanceof PointsDialogListener) {
         mListener = (PointsDialogListener) parentFragment;
      } else if (context instanceof PointsDialogListener) {
         mListener = (PointsDialogListener) context;
      } else {
         throw new ClassCastException("Caller must implement " + PointsDialogListener.class.getName());
      }
   }

   @NonNull
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.accounts_dialog_points_timeout, container, false);

      view.findViewById(R.id.btn_continue).setOnClickListener(this);
      view.findViewById(R.id.btn_finish).setOnClickListener(this);

      return view;
   }

   @Override public void onClick(View v) {
      if (v.getId() == R.id.btn_continue) {
         mListener.onTransferMorePoints();
      } else if (v.getId() == R.id.btn_finish) {
         mListener.onReturnToProfile();
      }

      // Cleared before dismiss() so that onDismiss does not call the listener a second time.
      mListener = null;

      dismiss();
   }

   @Override
   public void onDismiss(@NonNull DialogInterface dialog) {
      super.onDismiss(dialog);

      // Still set only when the dialog closed without a button press; that case is treated as
      // "continue".
      if (mListener != null) {
         mListener.onTransferMorePoints();
         mListener = null;
      }
   }
}
