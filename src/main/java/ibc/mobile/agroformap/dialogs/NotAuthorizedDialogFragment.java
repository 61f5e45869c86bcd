/*
 * Builds an alert explaining why the app is not authorized, picking the message from an integer
 * fail code stored in the arguments. Code 1 shows the device serial and, for one app_name_key
 * value, an authorize button that composes an email request through sendGMail. Codes 2 and 3 show
 * connection and clock messages. Every close, through any button or otherwise, ends in onDismiss,
 * which notifies the host through OnNotAuthorizedListener.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.utils.UserEmailFetcher;

import java.util.List;

public class NotAuthorizedDialogFragment extends DialogFragment {

    private static final String FAILCODE = "failCode";

    /**
     * Assigned in onAttach and cleared in onDetach; onDismiss tests it for null before use.
     */
    public OnNotAuthorizedListener mCallback;

    public interface OnNotAuthorizedListener {
        void onNotAuthorizedShowed();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // verificamos que la actividad implemente la interfaz de usuario
        try {
            mCallback = (OnNotAuthorizedListener) activity;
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
     * Stores failCode under FAILCODE; onCreateDialog reads the same "failCode" key back to pick
     * the message.
     */
    public static NotAuthorizedDialogFragment newInstance(int failCode) {

        NotAuthorizedDialogFragment dialog = new NotAuthorizedDialogFragment();

        Bundle args = new Bundle();
        args.putInt(FAILCODE, failCode);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Runs for every close path, including the close and authorize buttons, so
     * onNotAuthorizedShowed fires once the dialog goes away.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback != null) mCallback.onNotAuthorizedShowed();
    }

    /**
     * Starts from a builder with icon, title and a close button, and the switch adds only a
     * message and, in one case, a second button.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity().getResources().getString(R.string.title_authorization_not))
                .setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        // Codes 0 and any value outside 1 to 3 add no message, leaving only the title and close
        // button.
        switch (getArguments().getInt("failCode")){

            case 0: {

                //no mostramos nada

                break;
            }

            // Code 1 shows Build.SERIAL with a not-authorized message. The email request option is
            // offered only when the app_name_key resource equals the specific value tested; every
            // other value gets a generic message.
            case 1: {
                //la aplicacion no esta autorizada
                if (getResources().getString(R.string.app_name_key).equals("itrip")){
                    builder.setMessage("Serial N°: " + Build.SERIAL + "\n" + getActivity().getResources().getString(R.string.msg_authorization_not));
                    //para esta app da la posibilidad de enviar un email para solicitar autorizacion
                    builder.setPositiveButton(getResources().getString(R.string.button_authorize), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The email body lists the user's account from UserEmailFetcher,
                            // device maker and model, serial and Android release, so the request
                            // identifies the device.
                            sendGMail(new String[]{"user1@mail.example", "support@mail.example"},
                                    "Example App - Solicitud de activación de dispositivo",
                                    "Se solicita autorización para" + "\n"
                                            + "Usuario: "+UserEmailFetcher.getEmail(getActivity())+"\n"
                                            + "Dispositivo: " + Build.MANUFACTURER + " " + Build.MODEL +"\n"
                                            + "Serial: "+ Build.SERIAL+"\n"
                                            + "Android: "+ Build.VERSION.RELEASE);
                            dialog.dismiss();
                        }
                    });

                }else{
                    builder.setMessage("Serial N°: " + Build.SERIAL + "\n" + getActivity().getResources().getString(R.string.msg_authorization_not_generic));
                }

                break;
            }

            // Code 2 means authorization could not be checked because there was no connection.
            case 2: {

                //la aplicacion no esta autorizada
                //mostramos que no se puede conectar
                builder.setMessage(getActivity().getResources().getString(R.string.msg_authorization_not_connect));

                break;
            }

            // Code 3 means the device clock was found out of step.
            case 3: {
                //el tiempo esta desfasado
                builder.setMessage(getActivity().getResources().getString(R.string.msg_authorization_outdated));

                break;
            }

        }

        return builder.create();
    }


    /**
     * Builds an ACTION_SEND plain-text intent and, if a Gmail activity is installed, targets it
     * explicitly; otherwise the intent stays implicit and the system resolves it.
     */
    public void sendGMail(String[] email, String subject, String message) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        PackageManager pm = getActivity().getPackageManager();
        // Lists every activity able to handle the send intent, so the loop can search for a Gmail
        // handler among them.
        List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);

        // nos quedamos con la ultima actividad de Gmail encontrada
        ResolveInfo best = null;
        // Keeps the last match whose package ends in ".gm" or whose activity name contains
        // "gmail", so with several matches the later one wins.
        for (ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm") ||
                    info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
        if (best != null)
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

        // Failures from startActivity, such as no activity handling the intent, are printed and
        // not rethrown, so the dialog still closes normally.
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
