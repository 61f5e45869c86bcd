/*
 * Robolectric tests that drive the app's track content provider through the application
 * ContentResolver. The first test inserts a track and three points, then reads them back by id URI
 * and by a TRACK_ID selection. The second test renames one track by its id URI while passing an OR
 * selection that matches both tracks. The third test checks that an unmatched path is refused with
 * an exact message.
 */
package ibc.mobile.agroformap.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ibc.mobile.agroformap.database.Track.TrackColumns;
import ibc.mobile.agroformap.database.TrackPoint.TrackPointColumns;

@RunWith(RobolectricTestRunner.class)
public class IbcProviderTest {

    @Test
    public void storesTrackWithPointsAndQueriesThemBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues track = new ContentValues();
        track.put(TrackColumns.NAME, "Field walk");
        track.put(TrackColumns.STAMP_INI, "1000");
        // insert returns the new row's URI, whose last path segment is the row id; parseId takes
        // that id, and the points then use it as their TRACK_ID.
        long trackId = ContentUris.parseId(resolver.insert(IbcProvider.TRACK_URI, track));
        for (int i = 0; i < 3; i++) {
            ContentValues point = new ContentValues();
            point.put(TrackPointColumns.TRACK_ID, trackId);
            // i = 0, 1, 2 gives latitudes -34.000, -34.001 and -34.002. The last assertion expects
            // the point with stamp "1002" to come last under DEFAULT_SORT_ORDER.
            point.put(TrackPointColumns.LATITUDE, -34.0 - i * 0.001);
            point.put(TrackPointColumns.LONGITUDE, -58.0);
            point.put(TrackPointColumns.STAMP, String.valueOf(1000 + i));
            resolver.insert(IbcProvider.TRACKPOINT_URI, point);
        }

        // With the id in the URI and no selection, exactly one row must come back.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(IbcProvider.TRACK_URI, trackId), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Field walk", c.getString(c.getColumnIndexOrThrow(TrackColumns.NAME)));
        }
        try (Cursor c = resolver.query(IbcProvider.TRACKPOINT_URI, null, TrackPointColumns.TRACK_ID + "=?",
                new String[]{String.valueOf(trackId)}, TrackPointColumns.DEFAULT_SORT_ORDER)) {
            assertEquals(3, c.getCount());
            c.moveToLast();
            // The 1e-9 tolerance covers floating-point error, since -34.0 - 2 * 0.001 need not
            // equal -34.002 exactly.
            assertEquals(-34.002, c.getDouble(c.getColumnIndexOrThrow(TrackPointColumns.LATITUDE)), 1e-9);
        }
    }

    @Test
    public void updateOfOneRowKeepsToItsIdWhenTheSelectionHasAnOr() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues track = new ContentValues();
            track.put(TrackColumns.NAME, "Walk " + i);
            ids[i] = ContentUris.parseId(resolver.insert(IbcProvider.TRACK_URI, track));
        }
        ContentValues renamed = new ContentValues();
        renamed.put(TrackColumns.NAME, "Renamed");

        // The selection alone matches both tracks, so a count of 1 and "Walk 1" left unchanged
        // show that the id from the URI still limits the update. Because AND binds tighter than OR
        // in SQL, an id condition joined to this selection without parentheses would match both
        // rows.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(IbcProvider.TRACK_URI, ids[0]), renamed,
                TrackColumns.NAME + "=? OR " + TrackColumns.NAME + "=?", new String[]{"Walk 0", "Walk 1"}));
        try (Cursor c = resolver.query(ContentUris.withAppendedId(IbcProvider.TRACK_URI, ids[1]), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Walk 1", c.getString(c.getColumnIndexOrThrow(TrackColumns.NAME)));
        }
    }

    @Test
    public void unknownUriIsRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri unknown = Uri.parse("content://ibc.mobile.agroformap.provider.Ibc/boats");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> resolver.query(unknown, null, null, null, null));
        // The message must be exactly "Unknown URI " followed by the URI's string form.
        assertEquals("Unknown URI " + unknown, e.getMessage());
    }
}
