/*
 * Robolectric tests that start the app through AppDriver (splash, permission allowed, Continue)
 * and then act as a user on the main activity's drawers and Back key. One test clicks each drawer
 * row in turn and checks which fragment the container then holds, and that the number of bound
 * service connections is the same once the map is shown again. The other checks that a first Back
 * on the map only shows a toast, and a second one finishes the activity.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ibc.mobile.agroformap.fragments.BaseMapFragment;
import ibc.mobile.agroformap.fragments.MapFragment;
import ibc.mobile.agroformap.fragments.RouteListFragment;
import ibc.mobile.agroformap.fragments.TrackListFragment;
import ibc.mobile.agroformap.fragments.WayPointListFragment;

@RunWith(RobolectricTestRunner.class)
public class DrawersTest {

    /** Opens the drawer at gravity and clicks its row as a user would; returns the screen then shown. */
    private static Fragment pick(ITripActivity main, int gravity, int listId, int row) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(gravity);
        // Lets the drawer open and its list lay out; without this, getChildAt can return null for
        // a row that has not been laid out.
        AppDriver.waitForBackground();
        ListView list = main.findViewById(listId);
        // getChildAt counts only the children laid out on screen, so row must be one of the rows
        // that are visible.
        View rowView = list.getChildAt(row);
        assertNotNull(rowView);
        list.performItemClick(rowView, row, list.getItemIdAtPosition(row));
        AppDriver.waitForBackground();
        // The fragment the row put in the container, read after the click's work has run.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void pressBack(ITripActivity main) {
        // A full key press, down then up, as the hardware Back key sends it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void eachDrawerRowOpensItsScreen() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // Counted with the map showing, so a binding a list screen keeps after it closes shows up
        // at the check below.
        int bindings = shadowOf(main.getApplication()).getBoundServiceConnections().size();
        assertTrue(pick(main, Gravity.START, R.id.drawerListView, 1) instanceof BaseMapFragment);
        assertTrue(pick(main, Gravity.START, R.id.drawerListView, 0) instanceof MapFragment);
        assertTrue(pick(main, Gravity.END, R.id.rightDrawerListView, 0) instanceof TrackListFragment);
        assertTrue(pick(main, Gravity.END, R.id.rightDrawerListView, 1) instanceof WayPointListFragment);
        assertTrue(pick(main, Gravity.END, R.id.rightDrawerListView, 2) instanceof RouteListFragment);
        // Back on the map, the closed lists hold no binding to the location service.
        assertTrue(pick(main, Gravity.START, R.id.drawerListView, 0) instanceof MapFragment);
        assertEquals(bindings, shadowOf(main.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void backTwiceOnTheMapLeavesTheApp() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        pressBack(main);
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.msg_press_back_again), ShadowToast.getTextOfLatestToast());
        pressBack(main);
        assertTrue(main.isFinishing());
    }
}
