/*
 * Shows a small untitled menu for one waypoint that offers to start or end navigation toward it,
 * and reports the choice to the host activity through OnNavigationPointMenuListener. newInstance
 * puts the waypoint id and a second id into the arguments; onCreateView reads the waypoint's
 * showing flag from the provider and, when the two ids are equal, swaps the start entry for the
 * end entry. Each entry dismisses the dialog before calling the matching callback, so the host
 * must implement the interface, which onAttach enforces.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;

public class StartNavPointDialogFragment extends DialogFragment {

    private static final String WPT_ID = "wptId";
    private static final String CURR_ID = "currId";
    /**
     * Set in onAttach and cleared in onDetach, so it is usable only while the fragment is
     * attached.
     */
    private OnNavigationPointMenuListener mCallback;

    // Container Activity must implement this interface
    public interface OnNavigationPointMenuListener {
        public void onNavigationPointIni(long wptId, Integer shown);
        public void onNavigationPointEnd();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnNavigationPointMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTrackMenuListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // => avoid leaking
    }
    
    /**
     * Both ids are unboxed when put into the Bundle, so neither may be null.
     */
    public static StartNavPointDialogFragment newInstance(Long wptId, Long currId) {
        StartNavPointDialogFragment frag = new StartNavPointDialogFragment();
        Bundle args = new Bundle();
        args.putLong(WPT_ID, wptId);
        args.putLong(CURR_ID, currId);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final long wptId = getArguments().getLong(WPT_ID);
        final long currId = getArguments().getLong(CURR_ID);
        
        //Find if waypoint is shown on map
        Cursor c = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId), new String[]{"_id", "showing"}, null, null, null);
        // Reads the first row of WAYPOINT_URI/<wptId>; its showing column is later passed
        // unchanged to onNavigationPointIni.
        c.moveToFirst();
        final int showing = c.getInt(c.getColumnIndexOrThrow("showing"));
        c.close();
        
        View view = inflater.inflate(R.layout.fragment_dialog_init_nav_point, container);
        TextView iniNavView = view.findViewById(R.id.iniNavView);
        TextView endNavView = view.findViewById(R.id.endNavView);
 
        // Equal ids hide the start entry and make the end entry visible; otherwise both keep the
        // visibility set in the layout.
        if (wptId == currId) {
            iniNavView.setVisibility(View.GONE);
            endNavView.setVisibility(View.VISIBLE);
        }
        
        // Remove title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        iniNavView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Dismissing first closes the menu before the host reacts to the choice.
                dismiss();
                mCallback.onNavigationPointIni(wptId, showing);
            }
        });
        
        endNavView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                mCallback.onNavigationPointEnd();
            }
        });
        
        return view;
    }
    
}
