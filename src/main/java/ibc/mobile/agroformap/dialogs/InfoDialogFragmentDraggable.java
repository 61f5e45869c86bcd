/*
 * Shows the "datapacket" argument in a dialog that can be dragged across the screen and closed
 * with its image button. The window is made not touch-modal, so touches outside it reach what lies
 * behind it, and dimming is turned off. A touch listener on the root view moves the window with
 * the finger. newInstance sets no arguments, so the caller must supply them.
 */
package ibc.mobile.agroformap.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;

public class InfoDialogFragmentDraggable extends DialogFragment {

    private TextView dataView;
    private ImageView closeButton;
    private String filename;

    public InfoDialogFragmentDraggable() {
        // Empty constructor required for DialogFragment
    }

    public static InfoDialogFragmentDraggable newInstance() {
        return new InfoDialogFragmentDraggable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_info, container);
        dataView = view.findViewById(R.id.dataView);
        closeButton = view.findViewById(R.id.infoCloseButton);
        //disable title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //set none modal mode
        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        //disable dim background
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dataView.setText(getArguments().getString("datapacket", "Without Data"));

        view.setOnTouchListener(new View.OnTouchListener() {
            // The grab point inside the view, recorded on ACTION_DOWN and subtracted on every
            // move.
            int orgX, orgY;
            int offsetX, offsetY;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        orgX = (int) event.getX();
                        orgY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Screen position minus the grab point gives the window's new top-left
                        // corner; for example, a grab at (30,20) with the finger at raw (200,500)
                        // gives x=170, y=480.
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY = (int) event.getRawY() - orgY;
                        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left
                        // corner, which matches the raw coordinates used above.
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        params.x = offsetX;
                        params.y = offsetY;
                        getDialog().getWindow().setAttributes(params);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning true for ACTION_DOWN is what keeps the move events coming to this
                // listener.
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

}
