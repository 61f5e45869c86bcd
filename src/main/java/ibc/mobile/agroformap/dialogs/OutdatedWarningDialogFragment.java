/*
 * Shows an alert warning that the app is outdated, with a single close button and a message that
 * ends with the break date passed to newInstance. Closing it by any path runs onDismiss, which
 * notifies the host through OnOutdatedWarningListener.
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
 * Needs arguments from newInstance, because onCreateDialog reads "breakDate" from them directly.
 */
public class OutdatedWarningDialogFragment extends DialogFragment {

    private static final String BREAKDATE = "breakDate";

    public OnOutdatedWarningListener mCallback;

    public interface OnOutdatedWarningListener {
        void onWarningShowed();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // verificamos que la actividad implemente la interfaz de usuario
        try {
            mCallback = (OnOutdatedWarningListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnUsuarioSavedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //cuando salimos del fragment limoamos el callback
        mCallback = null;
    }

    /**
     * Stores the date text as given; it is shown without parsing, so any string works.
     */
    public static OutdatedWarningDialogFragment newInstance(String breakDate) {

        OutdatedWarningDialogFragment dialog = new OutdatedWarningDialogFragment();

        Bundle args = new Bundle();
        args.putString(BREAKDATE, breakDate);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Runs on every close path, so onWarningShowed reaches the host whether the button, back or an
     * outside touch closed the dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback != null) mCallback.onWarningShowed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity().getResources().getString(R.string.title_outdated_warning))
                .setPositiveButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Appends a space and the break date to the warning text; a null date is appended as the
        // text "null" by string concatenation.
        builder.setMessage(getActivity().getResources().getString(R.string.msg_warning_outdated) + " " + getArguments().getString("breakDate") );

        return builder.create();
    }

}
