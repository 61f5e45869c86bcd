/*
 * Asks which feature kinds, points and lines, to import from a KML file, starting from the choices
 * passed to newInstance. The checkbox clicks edit a local array. Continue publishes that array to
 * checkedFeat and dismisses the dialog. onDismiss passes the file name and the array to the host
 * only when checkedFeat is set, so Cancel or any other close imports nothing.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

import java.util.Arrays;
import java.util.List;

public class ImportKmlDialogFragment extends DialogFragment {
    /**
     * Argument keys written by newInstance and read back in onCreateDialog and onDismiss.
     */
    private static final String KML = "kml";
    private static final String POINTS = "points";
    private static final String LINES = "lines";

    public interface OnImportKmlListener {
        public void onImportKmlConfirm(String kml, boolean[] checkedFeat);
    }

    public OnImportKmlListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnImportKmlListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnImportKmlListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Stays null until Continue is pressed, which marks the dialog as confirmed.
     */
    public boolean[] checkedFeat = null;

    public ImportKmlDialogFragment() {
    }

    public static ImportKmlDialogFragment newInstance(String filename, boolean points, boolean lines) {
        ImportKmlDialogFragment f = new ImportKmlDialogFragment();
        // Supply the kml file name and the feature choices as arguments.
        Bundle args = new Bundle();
        args.putString(KML, filename);
        args.putBoolean(POINTS, points);
        args.putBoolean(LINES, lines);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Exceptions from the base dismissal are printed and ignored, so the listener is still
            // notified.
            super.onDismiss(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (checkedFeat != null && mCallback != null)
            mCallback.onImportKmlConfirm(getArguments().getString(KML), checkedFeat);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Index 0 is points and index 1 is lines, the same order as checkedFeatures and the array
        // the listener receives.
        String[] items = {"Points", "Lines"};
        // The array is changed in place by the checkbox listener, so it always holds the current
        // selection.
        final boolean[] checkedFeatures = {getArguments().getBoolean(POINTS), getArguments().getBoolean(LINES)};
        final List<String> featureList = Arrays.asList(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setIcon(R.drawable.kml_icon)
                .setTitle(getActivity().getResources().getString(R.string.action_kml))
                .setPositiveButton(getResources().getString(R.string.button_continue), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Shares the same array rather than copying it; for example, starting from
                        // {true, false} and ticking Lines gives {true, true}.
                        checkedFeat = checkedFeatures;
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
        builder.setMultiChoiceItems(items, checkedFeatures,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                        // The toast shows the label and the new state, for example "Lines false".
                        checkedFeatures[which] = isChecked;
                        String selectedItem = featureList.get(which);
                        Toast.makeText(getActivity(),
                                selectedItem + " " + isChecked, Toast.LENGTH_SHORT).show();
                    }
                });
        return builder.create();
    }
}
