/*
 * Shows a location alert layout in an untitled dialog and tells the host activity whenever it
 * closes. onAttach rejects a host that does not implement OnLocationAlertDialogListener with a
 * RuntimeException. onDismiss notifies the host while it is attached. The close button dismisses
 * the dialog, and DialogFragment routes that dismissal to onDismiss, so closing with the button
 * reaches the callback too.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

public class LocationAlertDialogFragment extends DialogFragment {

    public interface OnLocationAlertDialogListener {
        void onCloseLocationAlertDialog();
    }

    private OnLocationAlertDialogListener mCallback;

    public LocationAlertDialogFragment() {

    }

    public static LocationAlertDialogFragment newInstance() {
        return new LocationAlertDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The instanceof check makes a wrong host fail at attach time instead of at the first
        // dismissal.
        if (context instanceof OnLocationAlertDialogListener) {
            mCallback = (OnLocationAlertDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLocationAlertDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Calls the listener only after the base class has handled the dismissal, and only while a
        // host is attached.
        if (mCallback != null)
            mCallback.onCloseLocationAlertDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature must be requested before onCreateView's layout becomes the dialog's
        // content, which is why it is done here.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_location_alert, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Get field from view
        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses through the dialog; DialogFragment listens for that and runs
                // onDismiss, which notifies the host.
                getDialog().dismiss();
            }
        });
    }
}
