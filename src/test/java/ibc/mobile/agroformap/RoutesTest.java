/*
 * Covers the route features end to end under Robolectric: GPX import into the content provider,
 * navigation along an imported route or to a single waypoint, the routing and route lists, sharing
 * a route as KMZ, and removing all routes. Each test goes through the splash screen to the main
 * activity and imports files through the same document picker the user would use. It feeds GPS
 * fixes through AppDriver, then reads back provider rows, the location service's goal state,
 * recorded broadcasts and list rows. startCoastNavigation gathers the import, route-list opening
 * and navigation start that several tests share. The small helpers find list and dialog fragments
 * by their tags.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.fragments.MapFragment;
import ibc.mobile.agroformap.fragments.RouteListFragment;
import ibc.mobile.agroformap.fragments.RoutingListFragment;
import ibc.mobile.agroformap.services.LocationService;
import ibc.mobile.agroformap.utils.FormatUtils;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * One route of three points. Start to Middle runs due north along -3.0 and Middle to End runs
     * due east along 40.01, so the leg bearings are close to 0 and 90 degrees.
     */
    private static final String GPX = "<?xml version=\"1.0\"?>\n"
            + "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><rte><name>Coast</name>"
            + "<rtept lat=\"40.0\" lon=\"-3.0\"><name>Start</name></rtept>"
            + "<rtept lat=\"40.01\" lon=\"-3.0\"><name>Middle</name></rtept>"
            + "<rtept lat=\"40.01\" lon=\"-2.99\"><name>End</name></rtept></rte></gpx>";

    /**
     * Robolectric application used for the content resolver, default preferences and recorded
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gpxRouteImportsAsOneRouteWithItsPointsBearingsAndDistances() throws IOException {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        importFile(main, "coast.gpx", GPX);

        // The import gives one route row and its points in file order.
        assertEquals(List.of("Coast"), AppDriver.rows(IbcProvider.ROUTE_URI, "name"));
        assertEquals(List.of("Start", "Middle", "End"), AppDriver.rows(IbcProvider.ROUTEPOINT_URI, "name"));
        float[] leg1 = new float[2];
        float[] leg2 = new float[2];
        // Location.distanceBetween puts the distance in metres in [0] and the initial bearing in
        // [1]; these are the reference values for each leg.
        Location.distanceBetween(40.0, -3.0, 40.01, -3.0, leg1);
        Location.distanceBetween(40.01, -3.0, 40.01, -2.99, leg2);
        List<String> next = AppDriver.rows(IbcProvider.ROUTEPOINT_URI, "bearing_next");
        List<String> prev = AppDriver.rows(IbcProvider.ROUTEPOINT_URI, "bearing_prev");
        List<String> dist = AppDriver.rows(IbcProvider.ROUTEPOINT_URI, "distance_next");
        // Each point stores the bearing to the next point and from the previous one. The last
        // point has no next and the first has no previous; both are stored as -1.
        assertEquals(leg1[1], Double.parseDouble(next.get(0)), 0.01);
        assertEquals(leg2[1], Double.parseDouble(next.get(1)), 0.01);
        assertEquals(-1, Double.parseDouble(next.get(2)), 0);
        assertEquals(-1, Double.parseDouble(prev.get(0)), 0);
        assertEquals(leg1[1], Double.parseDouble(prev.get(1)), 0.01);
        assertEquals(leg2[1], Double.parseDouble(prev.get(2)), 0.01);
        // Distances must match within half a metre; the last point has no next distance to check.
        assertEquals(leg1[0], Double.parseDouble(dist.get(0)), 0.5);
        assertEquals(leg2[0], Double.parseDouble(dist.get(1)), 0.5);
    }

    @Test
    public void fileThatIsNotGpxAddsNoRoute() throws IOException {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        importFile(main, "notes.txt", "shopping: bread, milk");

        // Text that is not GPX leaves both route tables empty, with no partial route.
        assertTrue(AppDriver.rows(IbcProvider.ROUTE_URI, "name").isEmpty());
        assertTrue(AppDriver.rows(IbcProvider.ROUTEPOINT_URI, "name").isEmpty());
    }

    @Test
    public void navigatingTheRouteFromItsStartFollowsTheGoalAlongIt() throws Exception {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // Only the dist box is shown, so it is the grid's first child.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("informacion_set", "[\"dist\"]").apply();
        LocationService service = startCoastNavigation(main);

        // 500 m south of Start, heading for it
        AppDriver.fix(main, 39.9955, -3.0, 5f, 0f);
        // The first fix makes Start the goal, and the distance to it matches distanceBetween
        // within a metre.
        assertTrue(AppDriver.waitUntil(() -> "Start".equals(service.getGoalWpt())));
        float[] toStart = new float[2];
        Location.distanceBetween(39.9955, -3.0, 40.0, -3.0, toStart);
        assertEquals(toStart[0], service.getGoalDistance(), 1);
        // the boxes show the goal of the fix before: at the next fix, the distance box reads in km with the default units
        AppDriver.fix(main, 39.9955, -3.0, 5f, 0f);
        AppDriver.waitForBackground();
        RecyclerView grid = main.findViewById(R.id.infoGrid);
        // About 500 m formats as 0.5km.
        assertEquals("0.5km", text(grid.getChildAt(0), R.id.mainTextView));
        // Start lies due north of the fix, so the goal bearing is 0 and the route index still
        // points at the first point.
        assertEquals(0, service.getGoalBearing(), 0.5);
        assertEquals(0, (int) service.getRouteIndex());

        // past Start, the goal moves on to Middle
        AppDriver.fix(main, 40.002, -3.0, 5f, 0f);
        // 40.002 lies north of Start, so the goal moves on.
        assertTrue(AppDriver.waitUntil(() -> "Middle".equals(service.getGoalWpt())));
        AppDriver.waitForBackground();
        assertEquals(1, (int) service.getRouteIndex());
        // Collects the routeIndex extra of every goal_update broadcast so far. Only the move to
        // Middle, index 1, may appear, so taking Start as the first goal sent none.
        List<Integer> goals = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("goal_update".equals(i.getAction())) {
                goals.add(i.getIntExtra("routeIndex", -1));
            }
        }
        assertEquals(List.of(1), goals);
    }

    @Test
    public void atRestTheTimeToTheEndAndTheArrivalBoxesStayBlank() throws Exception {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // With two boxes, destete is child 0 and totaleta is child 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("informacion_set", "[\"destete\", \"totaleta\"]").apply();
        LocationService service = startCoastNavigation(main);

        // stopped 500 m south of Start: no speed, so no time to arrival
        AppDriver.fix(main, 39.9955, -3.0, 0f, 0f);
        assertTrue(AppDriver.waitUntil(() -> "Start".equals(service.getGoalWpt())));
        // A second fix is needed because the boxes show the goal of the fix before.
        AppDriver.fix(main, 39.9955, -3.0, 0f, 0f);
        AppDriver.waitForBackground();
        RecyclerView grid = main.findViewById(R.id.infoGrid);
        assertEquals("", text(grid.getChildAt(0), R.id.mainTextView));
        // the arrival box shows only its unit
        assertEquals("h", text(grid.getChildAt(1), R.id.mainTextView));
    }

    @Test
    public void theRoutingListShowsTheRemainingPointsAndOpensTheRouteListThatMarksTheRoute() throws Exception {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // an older route takes id 200, so the imported one has an id above the Integer cache
        ContentValues old = new ContentValues();
        // The row is inserted with id 200 set by hand, so the imported route takes 201; the route
        // list's item id is checked against that further down.
        old.put("_id", 200);
        old.put("name", "Old");
        old.put("showing", 0);
        app.getContentResolver().insert(IbcProvider.ROUTE_URI, old);
        LocationService service = startCoastNavigation(main);
        // A fix just past Start makes Middle the goal, leaving Middle and End ahead.
        AppDriver.fix(main, 40.002, -3.0, 5f, 0f);
        assertTrue(AppDriver.waitUntil(() -> "Middle".equals(service.getGoalWpt())));

        // the list fills as it opens, without waiting for another fix
        shadowOf(main).clickMenuItem(R.id.action_nav_routing);
        // The list must fill from the service's current state, with no new fix.
        AppDriver.waitForBackground();
        ListView list = listOf(main, ITripActivity.ROUTING_FRAGMENT_TAG);
        // Polls, draining background work each time, until the list holds the two points still
        // ahead.
        assertTrue(AppDriver.waitUntil(() -> {
            AppDriver.waitForBackground();
            return list.getAdapter().getCount() == 2;
        }));
        float[] toMiddle = new float[2];
        // Distance from the fix to Middle, formatted in km as the row should show it.
        Location.distanceBetween(40.002, -3.0, 40.01, -3.0, toMiddle);
        View middle = list.getAdapter().getView(0, null, list);
        View end = list.getAdapter().getView(1, null, list);
        assertEquals("Middle", text(middle, R.id.nameView));
        assertEquals(FormatUtils.formatDistance(toMiddle[0], "KM"), text(middle, R.id.distView));
        // Middle lies due north of the fix, so it reads 0°.
        assertEquals("0\u00B0", text(middle, R.id.brgView));
        assertEquals("End", text(end, R.id.nameView));
        // End's 90° is the bearing of the Middle–End leg, due east. The straight line from the fix
        // to End would be about 44°.
        assertEquals("90\u00B0", text(end, R.id.brgView));
        // The time to End is under ten minutes, shown as hh:mm:ss with 00 hours; the arrival is a
        // clock time with an h suffix.
        assertTrue(text(end, R.id.eteView).matches("00:0\\d:\\d\\d"));
        assertTrue(text(end, R.id.etaView).matches("\\d\\d:\\d\\dh"));

        // The routing list's button swaps the route list into the main container.
        main.findViewById(R.id.routeListButton).performClick();
        AppDriver.waitForBackground();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RouteListFragment);
        // the routing list, left, holds no binding to the location service
        for (ServiceConnection bound : shadowOf(app).getBoundServiceConnections()) {
            assertFalse(bound.getClass().getName().startsWith(RoutingListFragment.class.getName()));
        }
        ListView routes = listOf(main, ITripActivity.ROUTE_LIST_FRAGMENT_TAG);
        // Position 0 holds the imported route, id 201, and its nav icon shows the activated
        // drawable while that route is navigated.
        assertEquals(201, routes.getAdapter().getItemId(0));
        ImageView nav = routes.getAdapter().getView(0, null, routes).findViewById(R.id.navView);
        assertEquals(R.drawable.nav_icon_activated, shadowOf(nav.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void afterARotationTheRouteListsSnapOpensTheMapAtTheRoute() throws Exception {
        SplashActivity splash = AppDriver.startSplash(true);
        ((Button) splash.findViewById(R.id.continueButton)).performClick();
        // Starts the main activity through a controller rather than pressContinue, so it can be
        // recreated later.
        ActivityController<ITripActivity> controller = AppDriver.startMain(shadowOf(splash).getNextStartedActivity());
        importFile(controller.get(), "coast.gpx", GPX);
        // Drawer row 2 opens the route list.
        AppDriver.rightDrawerRow(controller.get(), 2);

        // recreate runs the full destroy-and-create cycle of a rotation; the route list must come
        // back holding its one route.
        controller.recreate();
        AppDriver.waitForBackground();
        ITripActivity main = controller.get();
        ListView routes = listOf(main, ITripActivity.ROUTE_LIST_FRAGMENT_TAG);
        assertEquals(1, routes.getAdapter().getCount());
        // The row's snap icon opens the map centred on the route's first point, 40.0, -3.0.
        routes.getAdapter().getView(0, null, routes).findViewById(R.id.snapView).performClick();
        AppDriver.waitForBackground();
        MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(new LatLong(40.0, -3.0), map.mapView.getModel().mapViewPosition.getCenter());
    }

    @Test
    public void navigatingToAWaypointAndStoppingEndsRouting() throws Exception {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        LocationService service = AppDriver.service(main);
        // One showing waypoint, 0.005° due north of the fix used below, about 556 m away.
        ContentValues wpt = new ContentValues();
        wpt.put("name", "Well");
        wpt.put("latitude", 40.005);
        wpt.put("longitude", -3.0);
        wpt.put("showing", 1);
        app.getContentResolver().insert(IbcProvider.WAYPOINT_URI, wpt);

        // Drawer row 1 opens the waypoint list. The row's nav icon opens the point navigation
        // dialog, and its start view begins routing.
        AppDriver.rightDrawerRow(main, 1);
        ListView list = listOf(main, ITripActivity.WAYPOINT_LIST_FRAGMENT_TAG);
        list.getAdapter().getView(0, null, list).findViewById(R.id.navView).performClick();
        AppDriver.waitForBackground();
        dialogView(main, "fragment_navigation_point_dialog", R.id.iniNavView).performClick();
        AppDriver.waitForBackground();
        AppDriver.fix(main, 40.0, -3.0, 5f, 0f);
        assertTrue(AppDriver.waitUntil(() -> "Well".equals(service.getGoalWpt())));
        // The test expects routing type 1 here, and bearing 0 because Well lies due north.
        assertEquals(1, (int) service.getRoutingType());
        assertEquals(0, service.getGoalBearing(), 0.5);

        // The stop item ends routing and clears the goal name to an empty string.
        shadowOf(main).clickMenuItem(R.id.action_nav_stop);
        AppDriver.waitForBackground();
        assertFalse(service.isRouting());
        assertEquals("", service.getGoalWpt());
    }

    @Test
    public void sharingARouteSendsAKmzWithItsPointsInOrder() throws Exception {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        importFile(main, "coast.gpx", GPX);
        // Opens the route list from the menu so its fragment exists for the context menu.
        shadowOf(main).clickMenuItem(R.id.action_nav_routes);
        AppDriver.waitForBackground();

        contextItem(main, ITripActivity.ROUTE_LIST_FRAGMENT_TAG, 0, R.id.action_route_share);
        // The share action starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.google-earth.kmz", send.getType());
        String kml = "";
        // The KMZ stream is a zip whose first entry must be the .kml file; that entry is read
        // whole as UTF-8.
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            assertTrue(zip.getNextEntry().getName().endsWith(".kml"));
            kml = new String(zip.readAllBytes(), "UTF-8");
        }
        assertTrue(kml, kml.contains("<name>Coast</name>"));
        // Whitespace is collapsed so line breaks do not matter. KML lists coordinates as
        // longitude,latitude, here in route order.
        assertTrue(kml, kml.replaceAll("\\s+", " ").contains("<coordinates> -3.0,40.0 -3.0,40.01 -2.99,40.01 </coordinates>"));
    }

    @Test
    public void deleteAllRoutesAfterConfirmingEmptiesTheRouteTables() throws Exception {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        importFile(main, "coast.gpx", GPX);
        shadowOf(main).clickMenuItem(R.id.action_nav_routes);
        AppDriver.waitForBackground();

        // The remove-all item only asks for confirmation; the route stays until the dialog's
        // positive button is pressed.
        shadowOf(main).clickMenuItem(R.id.action_route_remove_all);
        AppDriver.waitForBackground();
        assertEquals(1, AppDriver.rows(IbcProvider.ROUTE_URI, "name").size());
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ITripActivity.CONFIRM_ACTION_DIALOG_TAG);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming empties the point table as well as the route table.
        AppDriver.waitForBackground();
        assertTrue(AppDriver.rows(IbcProvider.ROUTE_URI, "name").isEmpty());
        assertTrue(AppDriver.rows(IbcProvider.ROUTEPOINT_URI, "name").isEmpty());
    }

    /** Imports the coast route and starts it from its start in the route list's navigation dialog. */
    private LocationService startCoastNavigation(ITripActivity main) throws Exception {
        importFile(main, "coast.gpx", GPX);
        // The service is fetched before navigation starts so the caller can watch its goal.
        LocationService service = AppDriver.service(main);
        AppDriver.rightDrawerRow(main, 2);
        // Clicking the single imported route opens the navigation dialog; its start view begins
        // routing from the first point.
        clickRow(listOf(main, ITripActivity.ROUTE_LIST_FRAGMENT_TAG), 0);
        dialogView(main, "fragment_navigation_dialog", R.id.iniNavView).performClick();
        AppDriver.waitForBackground();
        // Routing must be on before any fix is sent.
        assertTrue(service.isRouting());
        return service;
    }

    /** Picks a file in the GPX document picker as the system would answer it. */
    private void importFile(ITripActivity main, String name, String text) throws IOException {
        // The text becomes UTF-8 bytes in a document that AppDriver hands back as the picker's
        // answer to the GPX menu item.
        AppDriver.pickDocument(main, R.id.action_gpx, AppDriver.document(name, text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void clickRow(ListView list, int position) {
        // Clicks through performItemClick with a freshly made row view and the adapter's id, then
        // waits for background work.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        AppDriver.waitForBackground();
    }

    private static ListView listOf(ITripActivity main, String tag) {
        // List view of the ListFragment registered under the tag.
        return ((ListFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    private static View dialogView(ITripActivity main, String tag, int id) {
        // Finds a view in the dialog of the DialogFragment registered under the tag.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses a list row and picks an item of its context menu. */
    private static void contextItem(ITripActivity main, String tag, int position, int itemId) {
        ListView list = listOf(main, tag);
        // The menu info a real long-press would attach: the row view, its position and its id.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // With FEATURE_CONTEXT_MENU the activity treats the item as a context-menu choice, which
        // fragments receive through onContextItemSelected. The anonymous RoboMenuItem supplies the
        // menu info.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        AppDriver.waitForBackground();
    }
}
