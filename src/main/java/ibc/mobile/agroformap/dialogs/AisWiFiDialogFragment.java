/*
 * Asks for a server address and port and hands them to the host activity. The fields are
 * pre-filled from a private shared-preferences file wrapped in a mapsforge PreferencesFacade.
 * onAttach requires the host to implement OnAisWifiConnectListener. onCreate builds the facade
 * before onCreateDialog reads from it. Connect only acts when both fields have text: it saves the
 * values, then reports them through the listener. The button's click handler is replaced when the
 * dialog is shown, so an empty field leaves the dialog open.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.utils.Validation;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class AisWiFiDialogFragment extends DialogFragment {
    private static final String DEFAULT_IP = "192.168.1.1";
    private static final String DEFAULT_PORT = "8888";

    /**
     * Name of the shared-preferences file; the two key constants below are used with it, so
     * existing saved values are read back under the same keys.
     */
    public static final String AIS_WIFI_SETTINGS = "ais_wifi_settings";
    public static final String SERVER_ADDRESS = "ais_server_port";
    public static final String SERVER_PORT = "ais_server_address";


    public interface OnAisWifiConnectListener {
        public void onAisWifiConnect(String serverAddress, String serverPort);
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private OnAisWifiConnectListener mCallback;

    private PreferencesFacade prefFacade;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks the interface fails here, at attach time, rather than later when
        // Connect is pressed.
        try {
            mCallback = (OnAisWifiConnectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAisWifiConnectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public AisWiFiDialogFragment() {
    }

    public static AisWiFiDialogFragment newInstance() {
        return new AisWiFiDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the preferences facade
        SharedPreferences sp = getActivity().getSharedPreferences(AIS_WIFI_SETTINGS,
                Context.MODE_PRIVATE);
        // Must run before onCreateDialog, which reads the saved address and port through this
        // facade.
        prefFacade = new AndroidPreferences(sp);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View textEntryView = factory.inflate(R.layout.fragment_dialog_ais_wifi,
                (ViewGroup) getActivity().findViewById(R.id.aisWifiDialogRoot));

        final EditText ipView = textEntryView.findViewById(R.id.serverIp);
        final EditText portView = textEntryView.findViewById(R.id.serverPort);
        Button defaultValuesButton = textEntryView.findViewById(R.id.defaultValuesButton);


        // When nothing has been saved yet, both fields start empty.
        ipView.setText(prefFacade.getString(SERVER_ADDRESS, ""));
        portView.setText(prefFacade.getString(SERVER_PORT, ""));

        // Only fills the fields; nothing is saved until Connect passes validation.
        defaultValuesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ipView.setText(DEFAULT_IP);
                portView.setText(DEFAULT_PORT);
            }
        });

        final DialogInterface.OnClickListener connectListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                // both fields are always validated
                boolean res = Validation.hasText(ipView);
                // hasText on the port is called before the && so that short-circuiting does not
                // skip it when the address check has already failed.
                res = Validation.hasText(portView) && res;
                if (res) {
                    dialog.dismiss();

                    // Values are stored and saved first, so they are persisted even if the host's
                    // callback then fails.
                    prefFacade.putString(SERVER_ADDRESS, ipView.getText().toString());
                    prefFacade.putString(SERVER_PORT, portView.getText().toString());
                    prefFacade.save();
                    mCallback.onAisWifiConnect(ipView.getText().toString(), portView.getText().toString());
                }
            }

        };

        final AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setView(textEntryView)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.title_ais_wifi_connection))
                .setPositiveButton(getResources().getString(R.string.button_connect), connectListener)
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }

                }).create();

        // The button's own handler closes the dialog after its listener, so Connect runs the
        // listener from a view click instead and the dialog stays open while a field is empty.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // AlertDialog creates its buttons only when shown, which is why getButton is
                // called inside onShow.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Passing the alert as the dialog lets the listener's dismiss() close it
                        // once both fields have text.
                        connectListener.onClick(alert, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });

        return alert;
    }

}
