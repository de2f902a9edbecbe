/*
 * Asks whether location permission may be requested and reports a yes back to the dialog's host.
 * The flag from newInstance travels in the fragment arguments, so it survives recreation. onAttach
 * reads it together with the listener, onClick uses it to decide whether to call the listener, and
 * the listener reference is dropped once the dialog is dismissed.
 */
package ph.com.telvanix.sm.smac.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import ph.com.telvanix.sm.smac.R;

public class LocationDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_REQUEST_PERMISSION = "Request Permission";

    private boolean mRequestPermission;
    private Listener mListener;

    public static LocationDialog newInstance(final boolean requestPermission) {
        final Bundle args = new Bundle(1);
        args.putBoolean(ARG_REQUEST_PERMISSION, requestPermission);
        final LocationDialog fragment = new LocationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // requireArguments throws if the fragment was created without arguments.
        mRequestPermission = requireArguments().getBoolean(ARG_REQUEST_PERMISSION);
        // The listener is looked up in this order: target fragment, parent fragment, then host
        // context. The first one that implements Listener wins, and a host with none fails here at
        // attach time.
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

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_location_permission)
                .setMessage(R.string.msg_location_permission)
                .setPositiveButton(R.string.action_location_permission_yes, this)
                .setNegativeButton(R.string.action_location_permission_no, null)
                .create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Only the positive button is wired to this listener, so any click here is a yes. It is
        // still ignored when the dialog was created with requestPermission false.
        if (mRequestPermission) {
            mListener.onRequestLocationPermission();
        }
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        mListener = null;
    }

    public interface Listener {
        void onRequestLocationPermission();
    }
}
