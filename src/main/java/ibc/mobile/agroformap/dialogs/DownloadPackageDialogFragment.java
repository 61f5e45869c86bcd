/*
 * Offers to download an app upgrade and reports the outcome to the host when the dialog closes.
 * The buttons only record the choice in a flag and dismiss the dialog. onDismiss then calls
 * onInitDownloadPackage with the version name passed to newInstance, or onCancelDownloadPackage.
 * Any dismissal other than Download, including back or an outside tap, reports cancel, because the
 * flag starts false.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

public class DownloadPackageDialogFragment extends DialogFragment {
    private static final String VERSION_NAME = "versionName";

    public interface DownloadPackageListener {
        void onInitDownloadPackage(String versionName);

        void onCancelDownloadPackage();
    }

    public DownloadPackageListener mCallback;

    /**
     * Read in onDismiss; it is true only after Download was pressed.
     */
    private boolean download = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (DownloadPackageListener) activity;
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

    public DownloadPackageDialogFragment() {
    }

    /**
     * Use this factory so that onDismiss finds the version name in the arguments.
     */
    public static DownloadPackageDialogFragment newInstance(String versionName) {
        DownloadPackageDialogFragment f = new DownloadPackageDialogFragment();
        // Supply versionName input as an argument.
        Bundle args = new Bundle();
        args.putString(VERSION_NAME, versionName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Calls the fragment's own dismiss from inside the dismiss callback; any exception is
            // printed and ignored, so the listener below still runs.
            DownloadPackageDialogFragment.this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After onDetach the callback is null, so a dismissal then reports nothing.
        if (mCallback != null) {
            if (download)
                mCallback.onInitDownloadPackage(getArguments().getString(VERSION_NAME));
            else
                mCallback.onCancelDownloadPackage();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity().getResources().getString(R.string.title_app_upgrade))
                .setPositiveButton(getResources().getString(R.string.button_download), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Set before dismiss(), because dismissing triggers onDismiss, which reads
                        // this flag.
                        download = true;
                        dialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        download = false;
                        dialog.dismiss();
                    }
                });

        builder.setMessage(getActivity().getResources().getString(R.string.msg_download_upgrade));
        return builder.create();
    }
}
