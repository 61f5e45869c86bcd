/*
 * Robolectric tests for the start screen, each driving SplashActivity through AppDriver and
 * checking what the user would see. The first follows a start with location granted to the map,
 * and the second plants a failed self-update download and waits for the app to drop it. The third
 * refuses location and checks that closing the alert asks again. The boolean passed to startSplash
 * is what separates the first and third tests: with false the continue button stays disabled.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import ibc.mobile.agroformap.fragments.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallGoesFromSplashThroughContinueToTheMap() {
        SplashActivity splash = AppDriver.startSplash(true);
        Button continueButton = splash.findViewById(R.id.continueButton);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        assertTrue(continueButton.isEnabled());

        // Continue hands over to ITripActivity, whose container must hold the map right away.
        ITripActivity main = AppDriver.pressContinue(splash);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
        // the map fills the screen
        assertEquals(1f, main.getScreenRatio(), 0f);
    }

    /** The self-update path (the "itrip" build resumes a stored download id with it): a failed download is dropped. */
    @Test
    public void aFailedSelfUpdateDownloadIsForgottenAndRemoved() throws InterruptedException {
        SplashActivity splash = AppDriver.startSplash(true);
        DownloadManager downloads = splash.getSystemService(DownloadManager.class);
        Uri apk = Uri.parse("http://downloads.example:8081/iTrip/web/current/iTrip_1_2027.apk");
        // an earlier download holds id 0, which the app reads as "no download"
        downloads.enqueue(new DownloadManager.Request(apk));
        long id = downloads.enqueue(new DownloadManager.Request(apk));
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(id));
        // The shadowed request is given a size and the failed status, the state the app has to
        // react to.
        request.setTotalSize(1000);
        request.setStatus(DownloadManager.STATUS_FAILED);
        SharedPreferences stored = splash.getSharedPreferences("downloadPrefs", Context.MODE_PRIVATE);
        // commit rather than apply, so the id is written before the resume call reads it.
        stored.edit().putLong("downloadId", id).commit();

        splash.resumeDownloadingProgressBar();
        // the polling thread's end is awaited without running the main looper, which a poll that never ends floods
        for (int i = 0; i < 100 && stored.getLong("downloadId", 0) != 0; i++) {
            Thread.sleep(20);
        }
        // 100 tries of 20 ms give the thread about two seconds of real time; by then the stored id
        // must be back to 0 and the DownloadManager entry removed.
        assertEquals(0, stored.getLong("downloadId", 0));
        assertEquals(null, shadowOf(downloads).getRequest(id));
    }

    @Test
    public void refusingLocationShowsTheAlertWhoseCloseAsksAgain() {
        SplashActivity splash = AppDriver.startSplash(false);
        Button continueButton = splash.findViewById(R.id.continueButton);
        assertFalse(continueButton.isEnabled());

        DialogFragment alert = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("fragment_location_alert");
        assertTrue(alert.getDialog().isShowing());
        // Kept to compare by identity: a new request after the alert closes is a different object,
        // which is how the test sees that the app asked again.
        Object refused = shadowOf(splash).getLastRequestedPermission();
        alert.getDialog().findViewById(R.id.closeButton).performClick();
        AppDriver.waitForBackground();
        assertNotSame(refused, shadowOf(splash).getLastRequestedPermission());
        // Granting the repeated request is what enables continue.
        AppDriver.answerPermissionRequest(splash, true);
        assertTrue(continueButton.isEnabled());
    }
}
