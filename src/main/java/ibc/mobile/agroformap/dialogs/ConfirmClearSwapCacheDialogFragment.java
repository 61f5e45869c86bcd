/*
 * Asks the user to confirm a cache action and reports the choice to the host activity. The caller
 * must supply arguments "_id" and "showing", since no factory method sets them. If "showing" is 1,
 * the dialog shows the swap-cache message and confirming calls onConfirmClearSwapCache. Otherwise
 * it shows the clear-only message and calls onConfirmOnlyClearCache. Bundle.getInt returns 0 for
 * an absent key, so a missing "showing" selects the clear-only path.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

public class ConfirmClearSwapCacheDialogFragment extends DialogFragment {

    public interface ConfirmClearSwapListener {
        public void onConfirmClearSwapCache(Integer _id, Integer showing);

        public void onConfirmOnlyClearCache(Integer _id, Integer showing);
    }

    /**
     * Holds the host activity between onAttach and onDetach; it is null otherwise.
     */
    public ConfirmClearSwapListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ConfirmClearSwapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUsuarioSavedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String clearMessage = getResources().getString(R.string.msg_confirm_clear_cache);
        // The message is chosen by the same test as the callback below, so the text shown always
        // matches the action confirmed.
        String message = getArguments().getInt("showing") == 1 ? getResources().getString(R.string.msg_confirm_swap_cache) : clearMessage;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        if (mCallback != null) {
                            // Both callbacks receive the row id and the showing flag taken
                            // unchanged from the arguments.
                            if (getArguments().getInt("showing") == 1)
                                mCallback.onConfirmClearSwapCache(getArguments().getInt("_id"), getArguments().getInt("showing"));
                            else
                                mCallback.onConfirmOnlyClearCache(getArguments().getInt("_id"), getArguments().getInt("showing"));
                        }
                        // The dialog closes whether or not a host was attached to receive the
                        // choice.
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
