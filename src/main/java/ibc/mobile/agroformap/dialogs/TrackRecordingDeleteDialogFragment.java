/*
 * Shows a plain alert dialog with the track-record title, the msg_track_record_delete message and
 * one close button; it writes nothing to the provider and calls back to no host.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

public class TrackRecordingDeleteDialogFragment extends DialogFragment {

    public static TrackRecordingDeleteDialogFragment newInstance() {
        return new TrackRecordingDeleteDialogFragment();
    }

    /**
     * Any dismissal also dismisses the fragment itself, printing rather than rethrowing any
     * exception, and unlike the recorded-track dialog it notifies no activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            this.dismiss();
        } 
        catch (Exception e) {       
            e.printStackTrace();
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(getActivity().getResources().getString(R.string.title_track_record))
            .setPositiveButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).setMessage(getActivity().getResources().getString(R.string.msg_track_record_delete))
            .create();
    }

}
