/*
 * Success dialog showing how many points went to which destination name, with buttons to transfer
 * more or return to the main screen. The amount and name travel in the fragment arguments, so they
 * survive recreation. The listener is chosen as in the timeout dialog: target fragment, parent
 * fragment, then host activity. Dismissing without a button runs onTransferMorePoints.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.ui.BaseDialog;

public class PointsTransferredDialog extends BaseDialog implements View.OnClickListener {

   private static final String ARG_AMOUNT = "Amount";
   private static final String ARG_DESTINATION = "Destination";

   private PointsDialogListener mListener;

   /**
    * The amount is stored as Serializable and read back as BigDecimal in onCreateView, and the
    * destination is the typed name on card.
    */
   public static PointsTransferredDialog newInstance(BigDecimal amount, @NonNull String destination) {
      Bundle args = new Bundle(2);
      args.putSerializable(ARG_AMOUNT, amount);
      args.putString(ARG_DESTINATION, destination);

      PointsTransferredDialog dialog = new PointsTransferredDialog();
      dialog.setArguments(args);

      return dialog;
   }

   @Override
   public void onAttach(@NonNull Context context) {
      super.onAttach(context);

      Fragment targetFragment = getTargetFragment(), parentFragment = getParentFragment();

      // Callbacks go to the first of target fragment, parent fragment or host context that
      // implements PointsDialogListener; with none, this throws ClassCastException.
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
      View view = inflater.inflate(R.layout.accounts_dialog_points_transferred, container, false);

      Bundle args = Objects.requireNonNull(getArguments());

      // Both arguments are set in newInstance; requireNonNull makes a dialog created without them
      // fail here.
      BigDecimal amount = (BigDecimal) Objects.requireNonNull(args.getSerializable(ARG_AMOUNT));
      String destination = args.getString(ARG_DESTINATION);
      // The amount is shown as a whole number via intValue(), so 1250.5 displays as 1250; the
      // formatted string is then rendered as HTML.
      String message = getString(R.string.accounts_msg_points_transfer_success, amount.intValue(), destination);
      ((TextView) view.findViewById(android.R.id.message)).setText(Html.fromHtml(message));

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

      // Nulled before dismiss() so onDismiss does not also call the listener.
      mListener = null;

      dismiss();
   }

   @Override
   public void onDismiss(@NonNull DialogInterface dialog) {
      super.onDismiss(dialog);

      // Reached with a listener only when no button was pressed, for example when dismissed from
      // outside, and then it behaves like "continue".
      if (mListener != null) {
         mListener.onTransferMorePoints();
         mListener = null;
      }
   }
}
