package ibc.mobile.agroformap;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ibc.mobile.agroformap.utils.DrawerItem;

/**
 * Left drawer with the app's main screens: position 0 is the map and 1 the base maps. The host
 * activity shows the chosen screen in onNavigationDrawerItemSelected. The map is selected when the
 * fragment is first created, so the activity starts on it; a re-created fragment keeps the screen
 * the activity restored.
 */
public class NavigationDrawerFragment extends Fragment {

    /* Posicion seleccionada, guardada al recrear el fragment */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Interfaz que deben implementar las actividades que incluyan este Fragment.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationDrawerCallbacks");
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
            // The activity's fragment manager restores the screen that was showing, so only the
            // checked row is restored here.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, ListView.INVALID_POSITION);
        } else {
            // First start: the activity adds no screen itself, the map is shown from here.
            selectItem(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView = rootView.findViewById(R.id.drawerListView);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The order of the rows is the position handed to the activity.
        List<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem(getString(R.string.title_map), R.drawable.label_map));
        items.add(new DrawerItem(getString(R.string.title_basemap), R.drawable.label_layers));

        mDrawerListView.setAdapter(new DrawerItemAdapter(getActivity(), R.layout.nav_drawer_list_item, items));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        if (mCurrentSelectedPosition != ListView.INVALID_POSITION) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        return rootView;
    }

    /**
     * Connects the drawer to the activity's DrawerLayout and toolbar. fragmentId is the id of this
     * fragment in the activity's layout, which is also the id of the drawer view.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The toggle draws the drawer icon in the toolbar and opens this drawer when it is
        // pressed. The same DrawerLayout holds the right drawer, so the icon only follows this one.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (drawerView == mFragmentContainerView) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView == mFragmentContainerView) {
                    super.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView == mFragmentContainerView) {
                    super.onDrawerClosed(drawerView);
                }
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Checks the row, closes the drawer and tells the activity to show the screen at position.
     */
    public void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Leaves no row checked. The activity calls it when a right drawer screen is shown.
     */
    public void uncheckAll() {
        mCurrentSelectedPosition = ListView.INVALID_POSITION;
        if (mDrawerListView != null) {
            mDrawerListView.clearChoices();
            // clearChoices does not redraw: the rows get their state on the next layout.
            mDrawerListView.requestLayout();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Adapter for the rows of both drawers: an icon and a name taken from each DrawerItem. The
     * row layout must hold the views drawer_icon and drawer_itemName.
     */
    static class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {

        private final LayoutInflater inflater;
        private final int layoutResourceId;

        DrawerItemAdapter(Context context, int layoutResourceId, List<DrawerItem> items) {
            super(context, layoutResourceId, items);
            this.inflater = LayoutInflater.from(context);
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.drawer_icon);
                holder.itemName = convertView.findViewById(R.id.drawer_itemName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DrawerItem item = getItem(position);
            holder.icon.setImageResource(item.getImgResID());
            holder.itemName.setText(item.getItemName());

            return convertView;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView itemName;
        }
    }
}
