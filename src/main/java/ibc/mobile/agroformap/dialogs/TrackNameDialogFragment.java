/*
 * Shows an alert dialog for renaming one recorded track: the track id reaches onCreateDialog
 * through the "_id" argument set by newInstance, and the dialog prefills its text field with the
 * name stored at TRACK_URI/<id>. Save passes the edited text to saveTrackName, which updates that
 * same row; cancel only closes the dialog and leaves the stored name as it was.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;

public class TrackNameDialogFragment extends DialogFragment {

    /**
     * Keeping the id in the arguments Bundle rather than a field lets it survive when the system
     * recreates the fragment.
     */
    public static TrackNameDialogFragment newInstance(int _id) {
        TrackNameDialogFragment frag = new TrackNameDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Integer trackId = getArguments().getInt("_id");

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_dialog_track_name, null);

        final EditText nameField = layout.findViewById(R.id.nameView);

        //Fill text field
        Cursor c = getActivity().getContentResolver().query(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), new String[]{"name"}, null, null, null);
        // Only the name column is requested; when a cursor comes back its first row fills the
        // field, e.g. track 5 is read from TRACK_URI/5.
        if (c != null) {
            c.moveToFirst();
            nameField.setText(c.getString(c.getColumnIndexOrThrow("name")));
            c.close();
        }

        return new AlertDialog.Builder(getActivity())
            .setView(layout)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(getActivity().getResources().getString(R.string.label_track_name))
            .setPositiveButton(getResources().getString(R.string.button_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The field is read when save is clicked, so an emptied field stores an empty
                    // name.
                    saveTrackName(trackId, nameField.getText().toString());
                    dialog.dismiss();
                }
            }).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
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
