/*
 * Shows a confirm/cancel alert and passes a confirmation to the activity it is attached to.
 * onAttach casts that activity to the listener and onDetach drops it, so the callback exists only
 * while the fragment is attached. Both buttons dismiss the dialog. Only the confirm button calls
 * the listener, and it calls nothing once the reference has been cleared.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

/**
 * Confirms clearing the whole tile cache. The host activity does the clearing when the user
 * confirms.
 */
public class ConfirmClearCacheDialogFragment extends DialogFragment {

    public interface ConfirmClearCacheListener {
        public void onConfirmClearCache();
    }

    public ConfirmClearCacheListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the listener fails here, at attach time, with
            // its name in the message, rather than on the first click.
            mCallback = (ConfirmClearCacheListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmClearCacheListener");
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
        builder.setMessage(getResources().getString(R.string.msg_confirm_clear_cache))
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        if (mCallback != null) {
                            // This call happens only while the fragment is attached; a click after
                            // onDetach finds the field null and is dropped.
                            mCallback.onConfirmClearCache();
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
