/*
 * Checks that choices made in the settings screens reach the running app: the header list, the
 * info-box dialog, the rings dialog, the tracking pickers and the measure unit. Each test launches
 * the map activity and keeps its controller. It opens settings from the menu as a separate
 * activity while the map activity is paused and stopped, then taps a header and a preference row
 * to get that preference's dialog. Afterwards it restarts the map activity and feeds a fix so the
 * boxes or rings are drawn again. The info grid is measured and laid out by hand before its
 * children are read.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Header positions in the settings list; position 1, the map screen, is used directly in the
     * header test.
     */
    private static final int GENERAL = 0, INFOSCREEN = 2, SHIP = 3, TRACKING = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's default preferences, read to check what the dialogs saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept so openSettings and backToMain can stop and restart the map activity.
     */
    private ActivityController<ITripActivity> mainController;
    private ITripActivity main;

    @Test
    public void theMenuOpensSettingsWithItsHeaders() {
        launchMain();
        SettingsActivity settings = openSettings();
        ListView headers = settings.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            titles.add(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(settings.getResources()).toString());
        }
        // Exactly these five headers, in this order.
        assertEquals("[General, Map, Info screen, Vessel, Tracking]", titles.toString());
        // Position 1, the map screen, must hold the tile size and night colour preferences.
        PreferenceFragment map = openScreen(settings, 1);
        assertNotNull(map.findPreference("tileSize"));
        assertNotNull(map.findPreference("nightModeColors"));
    }

    @Test
    public void boxesChosenInTheInfoDialogAreTheBoxesTheMapShows() {
        launchMain();
        fix(0f);
        // The default boxes before any change.
        assertEquals("[position, speed, course]", boxLabels());

        Dialog dialog = openPreference(openScreen(openSettings(), INFOSCREEN), "informacion");
        ((CheckBox) dialog.findViewById(R.id.entCourseCheckBox)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.entTimeCheckBox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.entHeadingCheckBox)).setChecked(true);
        // Course is switched off and time and heading on; OK must close the dialog.
        dialog.findViewById(R.id.infoSettOkBut).performClick();
        assertFalse(dialog.isShowing());
        backToMain();

        fix(0f);
        // After a fresh fix the unchecked box is gone and the new boxes follow in this order.
        assertEquals("[position, speed, time, heading]", boxLabels());
    }

    @Test
    public void theRingsDialogRefusesAnEmptyCountAndSavesCountDistanceAndPickedColour() {
        launchMain();
        Dialog dialog = openPreference(openScreen(openSettings(), SHIP), "rings");
        EditText count = dialog.findViewById(R.id.ringCountView);
        // An empty count with a valid distance: save must refuse, keep the dialog open, flag the
        // count field and store no distance.
        count.setText("");
        ((EditText) dialog.findViewById(R.id.ringDistanceView)).setText("0.25");
        dialog.findViewById(R.id.ringSaveBut).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(count.getError());
        assertFalse(prefs.contains("rings_distance"));

        dialog.findViewById(R.id.ringColorView).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Swatch 0 of the picker's preset row is red; the positive button confirms it.
        swatches(picker.getWindow().getDecorView()).getChildAt(0).performClick();   // red
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        count.setText("2");
        dialog.findViewById(R.id.ringSaveBut).performClick();
        assertFalse(dialog.isShowing());
        backToMain();

        // Rings are turned on with the toggle and drawn at the next fix.
        main.findViewById(R.id.ringsButton).performClick();
        fix(0f);
        List<Circle> rings = new ArrayList<>();
        for (Layer layer : ((MapView) main.findViewById(R.id.mapView)).getLayerManager().getLayers()) {
            if (layer instanceof Circle) {
                rings.add((Circle) layer);
            }
        }
        assertEquals(2, rings.size());
        // The distance is in nautical miles of 1852 m, and the second ring's radius is twice it:
        // 0.25 × 1852 × 2 = 926 m.
        assertEquals(0.25f * 1852 * 2, rings.get(1).getRadius(), 0.01f);
        // The first ring takes the picked colour.
        assertEquals(Color.RED, rings.get(0).getPaintStroke().getColor());
    }

    @Test
    public void theTrackingPickersSaveWhatTheServiceReadsForRecording() {
        launchMain();
        PreferenceFragment screen = openScreen(openSettings(), TRACKING);
        Dialog seconds = openPreference(screen, "trackingSeconds");
        ((NumberPicker) seconds.findViewById(R.id.secondPicker)).setValue(12);
        // Each picker saves when its own set button is clicked: 12 seconds, then 35 metres.
        seconds.findViewById(R.id.setButton).performClick();
        Dialog meters = openPreference(screen, "trackingMeters");
        ((NumberPicker) meters.findViewById(R.id.meterPicker)).setValue(35);
        meters.findViewById(R.id.setButton).performClick();

        // Reads the location service's private preferences facade by reflection, so the values are
        // checked there and not only in the default preferences.
        org.mapsforge.map.model.common.PreferencesFacade read =
                ReflectionHelpers.getField(AppDriver.service(main), "defPreferencesFacade");
        assertEquals(12, read.getInt("trackingSeconds", 0));
        assertEquals(35, read.getInt("trackingMeters", 0));
    }

    @Test
    public void knotsChosenAsUnitShowTheSpeedBoxInKnots() {
        launchMain();
        // 5.1444 m/s × 3.6 = 18.52, shown as 18.5km/h in the default unit.
        fix(5.1444f);                                   // 10 kn
        assertEquals("18.5km/h", boxText("speed"));

        Dialog units = openPreference(openScreen(openSettings(), GENERAL), "measureUnit");
        ListView choices = ((AlertDialog) units).getListView();
        // Picks list position 1, id 1; the choice must be stored as KN.
        choices.performItemClick(null, 1, 1);           // Nautical miles
        AppDriver.waitForBackground();
        assertEquals("KN", prefs.getString("measureUnit", null));
        backToMain();

        fix(5.1444f);
        // The same speed, after returning, reads 10.0kt.
        assertEquals("10.0kt", boxText("speed"));
    }

    // --- driving -------------------------------------------------------------------------------

    /** AppDriver's start, keeping the map activity's controller so it can be paused and resumed. */
    private void launchMain() {
        SplashActivity splash = AppDriver.startSplash(true);
        ((Button) splash.findViewById(R.id.continueButton)).performClick();
        // Starts the intent the splash screen fired, through AppDriver, and keeps the controller.
        mainController = AppDriver.startMain(shadowOf(splash).getNextStartedActivity());
        main = mainController.get();
    }

    private SettingsActivity openSettings() {
        // Robolectric records the started intent instead of launching it, so SettingsActivity is
        // built from that intent.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Pauses and stops the map activity, as happens when another activity covers it.
        mainController.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppDriver.waitForBackground();
        return settings;
    }

    /** Taps a header: the screen replaces the header list in the same activity. */
    private PreferenceFragment openScreen(SettingsActivity settings, int position) {
        // Clicks a header by position; the id argument is the position as well.
        settings.getListView().performItemClick(null, position, position);
        AppDriver.waitForBackground();
        // Returns the first attached PreferenceFragment; a header tap that opens none fails the
        // test.
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no preference screen");
    }

    /** Taps the preference's row in the screen's list and gives the dialog it opens. */
    private Dialog openPreference(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list's items are the preferences themselves, so comparing identity finds the row
            // for the key.
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        AppDriver.waitForBackground();
        // The dialog that click opened, taken from the DialogPreference.
        return ((DialogPreference) screen.findPreference(key)).getDialog();
    }

    /** The user leaves the settings: the map activity comes back to the front. */
    private void backToMain() {
        // Restart then resume, the reverse of the pause and stop in openSettings; the tests then
        // expect the changed settings on screen.
        mainController.restart().resume();
        AppDriver.waitForBackground();
    }

    /** Feeds one GPS fix at the same place, at the speed, and lets the screen take it. */
    private void fix(float speed) {
        // Always the same point and bearing 0, so only the speed differs between fixes.
        AppDriver.fix(main, -25.3, -57.6, speed, 0f);
        AppDriver.waitForBackground();
    }

    private RecyclerView boxes() {
        RecyclerView grid = main.findViewById(R.id.infoGrid);
        // Measures exactly 1080 px wide and at most 1920 px tall, then lays out at the measured
        // height. RecyclerView creates its child boxes during layout, so this must happen before
        // the children are read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid;
    }

    private String boxLabels() {
        RecyclerView grid = boxes();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.labelView)).getText().toString());
        }
        return labels.toString();
    }

    /**
     * Returns the value text of the box whose label matches, and fails when no box has that label.
     */
    private String boxText(String label) {
        RecyclerView grid = boxes();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View box = grid.getChildAt(i);
            if (((TextView) box.findViewById(R.id.labelView)).getText().toString().equals(label)) {
                return ((TextView) box.findViewById(R.id.mainTextView)).getText().toString();
            }
        }
        throw new AssertionError("no box " + label);
    }

    /** The colour dialog's row of preset swatches. */
    private static ViewGroup swatches(View view) {
        // Depth-first search for the first ViewGroup with exactly 10 children, taken as the swatch
        // row; returns null when there is none.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group.getChildCount() == 10) {
                return group;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewGroup found = swatches(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
