package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ibc.mobile.agroformap.fragments.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallGoesFromSplashThroughContinueToTheMap() {
        SplashActivity splash = AppDriver.startSplash(true);
        Button continueButton = splash.findViewById(R.id.continueButton);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        assertTrue(continueButton.isEnabled());

        ITripActivity main = AppDriver.pressContinue(splash);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
    }

    @Test
    public void refusingLocationShowsTheAlertWhoseCloseAsksAgain() {
        SplashActivity splash = AppDriver.startSplash(false);
        Button continueButton = splash.findViewById(R.id.continueButton);
        assertFalse(continueButton.isEnabled());

        DialogFragment alert = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("fragment_location_alert");
        assertTrue(alert.getDialog().isShowing());
        Object refused = shadowOf(splash).getLastRequestedPermission();
        alert.getDialog().findViewById(R.id.closeButton).performClick();
        AppDriver.waitForBackground();
        assertNotSame(refused, shadowOf(splash).getLastRequestedPermission());
        AppDriver.answerPermissionRequest(splash, true);
        assertTrue(continueButton.isEnabled());
    }
}
