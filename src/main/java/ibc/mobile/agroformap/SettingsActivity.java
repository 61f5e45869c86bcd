package ibc.mobile.agroformap;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import java.util.List;

/**
 * The app's settings. Its preferences extend android.preference.DialogPreference, so this is a
 * framework PreferenceActivity: the headers of R.xml.preference_headers open one
 * PreferenceFragment per screen. All values go to the default SharedPreferences, where the rest
 * of the app reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single screen opened from a header already got its title from the header.
        if (getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
            setTitle(R.string.title_settings);
        }

        addToolbar();
    }

    /**
     * PreferenceActivity builds its own content view, so the toolbar is put above it: the title
     * follows the activity title and the navigation icon goes back.
     */
    private void addToolbar() {
        ViewGroup content = findViewById(android.R.id.content);
        View preferencesView = content.getChildAt(0);
        content.removeView(preferencesView);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);

        toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.settings_toolbar, column, false);
        column.addView(toolbar);
        column.addView(preferencesView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        toolbar.setTitle(getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    /**
     * Only the screens of this activity may be opened through EXTRA_SHOW_FRAGMENT.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || MapPreferenceFragment.class.getName().equals(fragmentName)
                || InfoScreenPreferenceFragment.class.getName().equals(fragmentName)
                || ShipPreferenceFragment.class.getName().equals(fragmentName)
                || TrackingPreferenceFragment.class.getName().equals(fragmentName);
    }

    /** Units of measure. */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_general);
        }
    }

    /** Tile size and the colours of the inverted (night) map. */
    public static class MapPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_map);
        }
    }

    /** The info boxes on the map and on the info screen. */
    public static class InfoScreenPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_infoscreen);
        }
    }

    /** The vessel's dimensions, vectors and range rings. */
    public static class ShipPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_ship);
        }
    }

    /** The time and distance between recorded track points. */
    public static class TrackingPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_tracking);
        }
    }
}
