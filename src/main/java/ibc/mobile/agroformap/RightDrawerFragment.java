/*
 * Runs the right-hand drawer of a DrawerLayout. It shows a three-row list that passes the picked
 * row to the host activity, six image buttons whose drawables mirror boolean fields, and a
 * brightness button that only forwards its click. The host must implement RightDrawerCallbacks,
 * which onAttach checks, and must call setUp before openDrawer, closeDrawer and selectItem can
 * move the drawer; until then those calls leave the drawer alone. The checked row survives
 * re-creation through the saved bundle, but the six flags do not. The switch methods may be called
 * before or after onCreateView, because updateButtons waits until the views exist.
 */
package ibc.mobile.agroformap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ibc.mobile.agroformap.utils.DrawerItem;

/**
 * Right drawer: the trip lists (0 tracks, 1 waypoints, 2 routes) and the map's toggle buttons.
 * Each toggle button keeps its own on/off state and shows it with its _active or _inactive
 * drawable; a click flips it and tells the activity, which flips its own flag. The activity sets
 * the buttons with the switch methods when it restores its state. Brightness is a plain button.
 */
public class RightDrawerFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores the checked row and onCreate reads it
     * back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_right_drawer_position";

    /**
     * Interfaz que deben implementar las actividades que incluyan este Fragment.
     */
    public interface RightDrawerCallbacks {
        /**
         * Called from selectItem after the drawer has been asked to close; the position is the row
         * index in the order built in onCreateView.
         */
        void onRightDrawerItemSelected(int position);

        /**
         * Each of these toggle callbacks comes after the fragment has already flipped its own flag
         * and redrawn the button, so the activity must flip its matching flag to stay in step.
         */
        void onNorthFixedClick();

        void onScreenOffsetClick();

        void onXtkBarClick();

        void onTrueMotionClick();

        void onRingsClick();

        void onInvertClick();

        /**
         * No flag is kept for brightness here; the click is only forwarded.
         */
        void onBrightnessClick();
    }

    /**
     * Set in onAttach and cleared in onDetach; every call through it is null-checked, so clicks
     * that arrive while detached are dropped.
     */
    private RightDrawerCallbacks mCallbacks;

    /**
     * Both are set only by setUp and stay null until it runs, which is why openDrawer and
     * closeDrawer check them.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * INVALID_POSITION means no row is checked; a new fragment selects nothing until the user
     * picks a list or a saved state restores one.
     */
    private int mCurrentSelectedPosition = ListView.INVALID_POSITION;

    private ImageButton northFixedButton;
    private ImageButton screenOffsetButton;
    private ImageButton xtkBarButton;
    private ImageButton trueMotionButton;
    private ImageButton ringsButton;
    private ImageButton invertButton;
    private ImageButton brightnessButton;

    /**
     * All six start off and are not saved in onSaveInstanceState, so after re-creation they stay
     * off until the activity calls the switch methods.
     */
    private boolean northFixed = false;
    private boolean screenOffset = false;
    private boolean xtkBar = false;
    private boolean trueMotion = false;
    private boolean rings = false;
    private boolean invert = false;

    public RightDrawerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails this cast, and the exception is
            // rethrown with a message naming the host.
            mCallbacks = (RightDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RightDrawerCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only the checked row is restored; selectItem is not called, so the activity is not
            // told again about a list it already restored.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, ListView.INVALID_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_right_drawer, container, false);

        mDrawerListView = rootView.findViewById(R.id.rightDrawerListView);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The order of the rows is the position handed to the activity.
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(getString(R.string.title_tracks), R.drawable.itrip_track_w));
        items.add(new DrawerItem(getString(R.string.title_pois), R.drawable.itrip_poi_w));
        items.add(new DrawerItem(getString(R.string.title_routes), R.drawable.itrip_routing_w));

        // Reuses the left drawer's adapter with a different row layout, which must therefore also
        // hold drawer_icon and drawer_itemName.
        mDrawerListView.setAdapter(new NavigationDrawerFragment.DrawerItemAdapter(getActivity(), R.layout.right_drawer_list_item, items));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Re-checks the row restored in onCreate or set by an earlier selectItem; with
        // INVALID_POSITION nothing is checked.
        if (mCurrentSelectedPosition != ListView.INVALID_POSITION) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        // All seven buttons must exist in fragment_right_drawer; a missing id gives null here and
        // the setOnClickListener calls below would throw.
        northFixedButton = rootView.findViewById(R.id.northFixedButton);
        screenOffsetButton = rootView.findViewById(R.id.screenOffsetButton);
        xtkBarButton = rootView.findViewById(R.id.xtkBarButton);
        trueMotionButton = rootView.findViewById(R.id.trueMotionButton);
        ringsButton = rootView.findViewById(R.id.ringsButton);
        invertButton = rootView.findViewById(R.id.invertButton);
        brightnessButton = rootView.findViewById(R.id.brightnessButton);

        northFixedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is flipped and redrawn before the activity is told. For example, with
                // northFixed false, the click sets it true, shows north_active, and then
                // onNorthFixedClick lets the activity flip its own flag.
                switchNorthFixedButton(!northFixed);
                if (mCallbacks != null) {
                    mCallbacks.onNorthFixedClick();
                }
            }
        });

        screenOffsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchScreenOffsetButton(!screenOffset);
                if (mCallbacks != null) {
                    mCallbacks.onScreenOffsetClick();
                }
            }
        });

        xtkBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchXtkBarButton(!xtkBar);
                if (mCallbacks != null) {
                    mCallbacks.onXtkBarClick();
                }
            }
        });

        trueMotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTrueMotionButton(!trueMotion);
                if (mCallbacks != null) {
                    mCallbacks.onTrueMotionClick();
                }
            }
        });

        ringsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRingsButton(!rings);
                if (mCallbacks != null) {
                    mCallbacks.onRingsClick();
                }
            }
        });

        invertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchInvertButton(!invert);
                if (mCallbacks != null) {
                    mCallbacks.onInvertClick();
                }
            }
        });

        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No local state changes; the activity handles the whole action.
                if (mCallbacks != null) {
                    mCallbacks.onBrightnessClick();
                }
            }
        });

        // Applies flags that switch calls set before this view existed, when updateButtons
        // returned early.
        updateButtons();

        return rootView;
    }

    /**
     * Connects the drawer to the activity's DrawerLayout. fragmentId is the id of this fragment in
     * the activity's layout, which is also the id of the drawer view.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looked up in the activity's layout, so that layout must already be set. The same view is
        // later passed to openDrawer and closeDrawer to pick this drawer out of the DrawerLayout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // The shadow sits on the END edge, the side this drawer opens from.
        mDrawerLayout.setDrawerShadow(R.drawable.right_shadow, GravityCompat.END);
    }

    public void openDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Checks the row, closes the drawer and tells the activity to show the list at position.
     */
    public void selectItem(int position) {
        // Stored even when the list view is not built yet, so onCreateView can check the row
        // later.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        // The drawer is closed before the callback, so the activity's new screen is shown with the
        // drawer already sliding away.
        closeDrawer();
        if (mCallbacks != null) {
            mCallbacks.onRightDrawerItemSelected(position);
        }
    }

    /**
     * Leaves no row checked. The activity calls it when a left drawer screen is shown.
     */
    public void uncheckAll() {
        mCurrentSelectedPosition = ListView.INVALID_POSITION;
        if (mDrawerListView != null) {
            mDrawerListView.clearChoices();
            // clearChoices does not redraw: the rows get their state on the next layout.
            mDrawerListView.requestLayout();
        }
    }

    /* The switch methods only set the button; the activity keeps the flags that act on the map. */

    public void switchNorthFixedButton(boolean active) {
        // Calling a switch method with the current value just redraws the same drawable.
        northFixed = active;
        updateButtons();
    }

    public void switchScreenOffsetButton(boolean active) {
        screenOffset = active;
        updateButtons();
    }

    public void switchXtkBarButton(boolean active) {
        xtkBar = active;
        updateButtons();
    }

    public void switchTrueMotionButton(boolean active) {
        trueMotion = active;
        updateButtons();
    }

    public void switchRingsButton(boolean active) {
        rings = active;
        updateButtons();
    }

    public void switchInvertButton(boolean active) {
        invert = active;
        updateButtons();
    }

    /**
     * Shows each flag on its button. The views may not exist yet: onCreateView calls it again.
     */
    private void updateButtons() {
        // Only the first button is tested: onCreateView assigns all six together, so if one is
        // set, all are.
        if (northFixedButton == null) {
            return;
        }
        // For example, northFixed true shows north_active and false shows north_inactive; the
        // other five follow the same pattern.
        northFixedButton.setImageResource(northFixed ? R.drawable.north_active : R.drawable.north_inactive);
        screenOffsetButton.setImageResource(screenOffset ? R.drawable.offset_active : R.drawable.offset_inactive);
        xtkBarButton.setImageResource(xtkBar ? R.drawable.xtk_active : R.drawable.xtk_inactive);
        trueMotionButton.setImageResource(trueMotion ? R.drawable.motion_active : R.drawable.motion_inactive);
        ringsButton.setImageResource(rings ? R.drawable.ring_active : R.drawable.ring_inactive);
        invertButton.setImageResource(invert ? R.drawable.invert_active : R.drawable.invert_inactive);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the row is saved; the activity restores the six flags through the switch methods.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }
}
