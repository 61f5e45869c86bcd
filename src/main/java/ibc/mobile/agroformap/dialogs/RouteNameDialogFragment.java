/*
 * Shows an alert dialog that lets the user rename one route: the route id travels in the fragment
 * arguments from newInstance to onCreateDialog, which reads the current name from the content
 * provider to prefill the text field. Pressing save writes the edited text back through the same
 * provider URI via saveRouteName, while cancel closes the dialog without writing anything.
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

public class RouteNameDialogFragment extends DialogFragment {

    /**
     * Stores the id under the "_id" argument key so it survives fragment recreation;
     * onCreateDialog reads it back with the same key.
     */
    public static RouteNameDialogFragment newInstance(int _id) {
        RouteNameDialogFragment frag = new RouteNameDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Integer routeId = getArguments().getInt("_id");

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_dialog_route_name, null);

        final EditText nameField = layout.findViewById(R.id.nameView);

        //Fill text field
        Cursor c = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId.toString()), new String[]{"name"}, null, null, null);
        // The query asks ROUTE_URI/<id> (e.g. ROUTE_URI/12 for route 12) for the name column only;
        // when the provider returns a cursor, the first row's name prefills the field.
        if (c != null) {
            c.moveToFirst();
            nameField.setText(c.getString(c.getColumnIndexOrThrow("name")));
            c.close();
        }

        return new AlertDialog.Builder(getActivity())
            .setView(layout)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(getActivity().getResources().getString(R.string.label_route_name))
            .setPositiveButton(getResources().getString(R.string.button_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The text is read at click time, so the stored name is whatever the field
                    // holds then, including an empty string.
                    saveRouteName(routeId, nameField.getText().toString());
                    dialog.dismiss();
                }
            }).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create();
    }

    private void saveRouteName(Integer routeId, String routeName) {
        ContentValues values = new ContentValues();
        values.put("name", routeName);
        getActivity().getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId), values, null, null);
    }

}
