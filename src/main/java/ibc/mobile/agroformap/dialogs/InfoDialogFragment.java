/*
 * Shows the "info" argument, or "Without Data" when it is missing, and the "addinfo" argument, or
 * an empty string, in a panel anchored to the bottom. The panel has no title bar and no dimming
 * behind it. newInstance sets no arguments, so the caller must supply them. The close button
 * dismisses the fragment.
 */
package ibc.mobile.agroformap.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

public class InfoDialogFragment extends DialogFragment {

    private TextView dataView;
    private TextView addDataView;
    private ImageButton closeButton;
    private String filename;

    public InfoDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_info, container);
        dataView = view.findViewById(R.id.dataView);
        addDataView = view.findViewById(R.id.addDataView);

        closeButton = view.findViewById(R.id.infoCloseButton);
        //disable title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //disable dim background
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Bottom gravity places the panel at the foot of the screen instead of the default center.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        dataView.setText(getArguments().getString("info", "Without Data"));
        // A missing "addinfo" leaves the second line empty.
        addDataView.setText(getArguments().getString("addinfo", ""));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

}
