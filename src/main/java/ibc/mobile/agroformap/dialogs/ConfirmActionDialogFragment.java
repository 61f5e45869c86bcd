package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

/**
 * Asks the user to confirm an action with the given message. On confirm the host activity gets
 * back the actionId it passed in (a menu item id such as R.id.action_track_remove_all), so one
 * dialog serves every "remove all" action.
 */
public class ConfirmActionDialogFragment extends DialogFragment {

    private static final String ARG_ACTION_ID = "actionId";
    private static final String ARG_MESSAGE = "message";

    public interface ConfirmActionListener {
        public void onConfirmAction(int actionId);
    }

    public ConfirmActionListener mCallback;

    public static ConfirmActionDialogFragment newInstance(int actionId, String message) {
        ConfirmActionDialogFragment fragment = new ConfirmActionDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION_ID, actionId);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ConfirmActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        if (mCallback != null) {
                            mCallback.onConfirmAction(getArguments().getInt(ARG_ACTION_ID));
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
