/*
 * Shows the dialog that follows a finished track recording, letting the user name the track and
 * then share it, show it on the map or just close. The track id comes through the "_id" argument;
 * the name field is prefilled from a label plus that id, and every button writes the current text
 * to the provider before closing. The host activity must implement OnTrackRecordedListener: share
 * and show call back with the id, and any dismissal calls onTrackDialogDismissed while the
 * fragment is attached.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;

public class TrackRecordedDialogFragment extends DialogFragment {

    /**
     * Assigned in onAttach from the host activity and set back to null in onDetach.
     */
    private OnTrackRecordedListener mCallback;

    // Container Activity must implement this interface
    public interface OnTrackRecordedListener {
        public void onTrackShare(Integer trackId);
        public void onTrackShow(Integer trackId);
        public void onTrackDialogDismissed();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnTrackRecordedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnExportSavedListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }
    
    public static TrackRecordedDialogFragment newInstance(Integer trackId) {
        TrackRecordedDialogFragment frag = new TrackRecordedDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", trackId);
        frag.setArguments(args);
        return frag;
    }
    
    /**
     * Runs on every dismissal, from a button or otherwise: it dismisses the fragment, printing any
     * exception instead of throwing it, then notifies the host only if mCallback is still set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            this.dismiss();
        } 
        catch (Exception e) {       
            e.printStackTrace();
        }       
        // Notify the activity for the onDismiss event 
        if (mCallback != null) {
            mCallback.onTrackDialogDismissed();
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Integer trackId = getArguments().getInt("_id");

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_dialog_track_recorded, null);

        final EditText nameField = layout.findViewById(R.id.nameView);
        
        // The default name is the track label, a space and the id, so track 7 gets the label text
        // followed by " 7".
        nameField.setText(getActivity().getResources().getString(R.string.label_track) + " " + trackId.toString());
        
        return new AlertDialog.Builder(getActivity())
            .setView(layout)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(getActivity().getResources().getString(R.string.title_track_record))
            .setPositiveButton(getResources().getString(R.string.button_export_share), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The name is written before the callback, so the host finds the track already
                    // renamed when it shares it.
                    saveTrackName(trackId, nameField.getText().toString());
                    dialog.dismiss();
                    mCallback.onTrackShare(trackId);
                }
            }).setNeutralButton(getResources().getString(R.string.button_show_map), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    saveTrackName(trackId, nameField.getText().toString());
                    dialog.dismiss();
                    // Same order as sharing: save the typed name, close, then ask the host to show
                    // this track.
                    mCallback.onTrackShow(trackId);
                }
            }).setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Close still saves the name but sends no share or show callback; the host
                    // hears of it only through onDismiss.
                    saveTrackName(trackId, nameField.getText().toString());
                    dialog.dismiss();
                }
            }).create();
    }

    private void saveTrackName(Integer trackId, String trackName) {
        ContentValues values = new ContentValues();
        values.put("name", trackName);
        getActivity().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), values, null, null);
    }

}
