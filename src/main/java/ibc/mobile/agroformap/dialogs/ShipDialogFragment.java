/*
 * Shows a floating, draggable info panel for one AIS vessel, filled from the vessel list that
 * AisLoader delivers. onCreateView inflates the layout, binds the text views, makes the window
 * non-modal and undimmed, wires drag, close and expand handlers, and starts the loader under
 * AISLOADER_ID. When loading finishes, onLoadFinished picks the vessel whose mmsi equals the
 * "mmsi" argument and writes its fields into the views, using empty text or "N/D" for missing
 * values. The more button toggles moreLayout between visible and gone.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.loaders.AisLoader;
import ibc.mobile.agroformap.models.AisVesselModel;
import ibc.mobile.agroformap.utils.TimeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ShipDialogFragment extends DialogFragment  implements LoaderManager.LoaderCallbacks<ArrayList<AisVesselModel>> {

    /**
     * onLoadFinished checks this id, so results from any other loader on the same manager are
     * ignored.
     */
    private static final int AISLOADER_ID = 1; 

    private String filename;

    private LinearLayout moreLayout;
    private TextView mixedView;
    private TextView velView;
    private TextView distView;
    private TextView brgView;
    private TextView cogView;
    private TextView callView;
    private TextView draughtView;
    private TextView hdgView;
    private TextView cpaView;
    private TextView tcpaView;
    private ImageView closeButton;
    private ImageView moreButton;
    
    public static ShipDialogFragment newInstance() {
        return new ShipDialogFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_ais_ship, container);
        moreLayout = view.findViewById(R.id.moreLayout);
        mixedView = view.findViewById(R.id.mixedView);
        velView = view.findViewById(R.id.velView);
        distView = view.findViewById(R.id.distView);
        brgView = view.findViewById(R.id.couView);
        cogView = view.findViewById(R.id.rumboView);
        callView = view.findViewById(R.id.callView);
        draughtView = view.findViewById(R.id.draughtView);
        hdgView = view.findViewById(R.id.hdgView);
        cpaView = view.findViewById(R.id.cpaView);
        tcpaView = view.findViewById(R.id.tcpaView);
        closeButton = view.findViewById(R.id.infoCloseButton);
        moreButton = view.findViewById(R.id.moreButton);
        
        // Remove title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Let touches outside the dialog pass through and don't dim what is behind it
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
       
        // Drag the dialog window around
        view.setOnTouchListener(new View.OnTouchListener() {

            // Where the finger first touched inside the view, kept between events so each move can
            // subtract it.
            int orgX, orgY;
            int offsetX, offsetY;

            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        orgX = (int) event.getX();
                        orgY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window position is the raw screen point minus the grab offset, so
                        // the touched spot stays under the finger: grabbing at x=40 and moving to
                        // raw x=300 puts the window's left edge at 260.
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY  = (int) event.getRawY() - orgY;
                        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
                        // TOP|LEFT gravity makes x and y absolute offsets from the top-left corner
                        // instead of offsets from the default centred position.
                        wlp.gravity = Gravity.TOP | Gravity.LEFT;
                        wlp.x = offsetX;
                        wlp.y = offsetY;
                        getDialog().getWindow().setAttributes(wlp);
                        break;
              }
              // Consuming every event, ACTION_DOWN included, is what keeps the following
              // ACTION_MOVE events coming to this listener.
              return true;
          }
        });
        
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        moreButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (moreLayout.getVisibility() == View.GONE) {
                    moreLayout.setVisibility(View.VISIBLE);
                } else {
                    moreLayout.setVisibility(View.GONE);
                }
            }
        });
        
        // The loader starts only after every view field above is bound, so onLoadFinished always
        // has views to write into.
        getLoaderManager().initLoader(AISLOADER_ID, null, this);
        
        return view;
    }

    
    @Override
    public Loader<ArrayList<AisVesselModel>> onCreateLoader(int loaderID, Bundle args) {
        return new AisLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AisVesselModel>> loader, ArrayList<AisVesselModel> vesselModels) {
        if (loader.getId() == AISLOADER_ID) {
            

            AisVesselModel currentVessel = null;
            
            // The scan does not stop at a match, so if several entries share the mmsi the last one
            // is shown; if none match, the views keep their previous text.
            for(AisVesselModel vessel : vesselModels) {
                if (vessel.mmsi == getArguments().getInt("mmsi")){
                    currentVessel = vessel; 
                }
            }
            
            if (currentVessel != null) {
                // Shows the trimmed vessel name when it has non-blank text, otherwise the mmsi,
                // otherwise nothing; a name made only of spaces falls back to the mmsi.
                mixedView.setText(currentVessel.vessel_name != null && !currentVessel.vessel_name.trim().isEmpty() ? currentVessel.vessel_name.trim().toString() : currentVessel.mmsi != null ? currentVessel.mmsi.toString() : "");
                distView.setText(currentVessel.distanceTo != null ? currentVessel.distanceTo.toString() : "");
                brgView.setText(currentVessel.bearingTo != null ? currentVessel.bearingTo.toString() + "°" : "");
                cogView.setText(currentVessel.course != null ? currentVessel.course.toString() + "°" : "");
                velView.setText(currentVessel.speed != null ? currentVessel.speed.toString() : "");
                callView.setText(currentVessel.call_sign != null ? currentVessel.call_sign : "N/D");
                draughtView.setText(currentVessel.draught != null ? currentVessel.draught.toString() : "N/D");
                // NaN is excluded because a BigDecimal cannot be built from it; other values round
                // half up to one decimal, e.g. 12.25 becomes "12.3m".
                cpaView.setText(currentVessel.cpaDistance != null && !currentVessel.cpaDistance.isNaN() ? new BigDecimal(currentVessel.cpaDistance).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "m" : "N/D");
                tcpaView.setText(currentVessel.cpaTime != null ? TimeUtil.formatDecimalHours(currentVessel.cpaTime) : "N/D"); 
                // 511 means heading not available
                hdgView.setText(currentVessel.heading != null && currentVessel.heading != 511 ? currentVessel.heading.toString() + "°" : "N/D");
            }
        }
    }

    /**
     * Nothing to release here: the views hold only the text set from the list, not the list
     * itself.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<AisVesselModel>> loader) {
    }
    
}
