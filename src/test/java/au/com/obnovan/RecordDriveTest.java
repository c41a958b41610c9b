/*
 * Checks recording a drive. Starting from the log-hours form, the start button stores a drive and
 * shows the drive screen. Location fixes are fed in by hand, the timer's start is moved back, and
 * ending the drive returns to the form. The form then fills its place names from a shadowed
 * Geocoder, and the gate latch can hold those names back. Other tests check that a recreated
 * activity keeps the stored start time, and that with GPS off an alert offers the location
 * settings or ends the drive.
 */
package au.com.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.fragments.DriveFragment;
import au.com.obnovan.fragments.LogMyHoursFragment;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.DaoSession;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Recording a drive with location fixes, and the GPS-off alert. */
@RunWith(RobolectricTestRunner.class)
public class RecordDriveTest {

    /** Holds the place names back while the test leaves the screen. */
    static CountDownLatch gate = new CountDownLatch(0);

    /** Robolectric's own Geocoder shadow keeps its results per instance, out of the test's reach. */
    @Implements(Geocoder.class)
    public static class PlaceNames {
        /**
         * Each call waits on gate, then returns one address named by latitude alone and ignores
         * max. For example, -42.0 gives Northtown and -42.02 gives Southville.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max)
                throws InterruptedException {
            gate.await();
            Address place = new Address(Locale.getDefault());
            place.setLocality(lat > -42.005 ? "Northtown" : "Southville");
            return Collections.singletonList(place);
        }
    }

    private MainActivity a;

    /**
     * GPS is set on or off before the drive starts.
     */
    private ActivityController<MainActivity> startDrive(boolean gps) throws Exception {
        ActivityController<MainActivity> c = TestSupport.start();
        a = c.get();
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        TestSupport.click(a.findViewById(R.id.hoursWidgetLogMyHoursButton));
        TestSupport.click(a.findViewById(R.id.startDrive));
        assertTrue(screen() instanceof DriveFragment);
        return c;
    }

    private Fragment screen() {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Drive stored() {
        // Clears the session cache and returns the first stored drive, which each test here
        // creates once.
        DaoSession s = DaoHelper.getDaoSession(a);
        s.clear();
        return s.getDriveDao().loadAll().get(0);
    }

    private static Location fix(double lat) {
        Location l = new Location("fused");
        // Only the latitude varies between fixes; the longitude stays fixed.
        l.setLatitude(lat);
        l.setLongitude(147.0);
        return l;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = PlaceNames.class)
    public void recordedDriveSavesDistanceTimesAndPlaces() throws Exception {
        startDrive(true);
        // With GPS on, no alert is shown.
        assertNull(TestSupport.dialog());
        assertNotNull(stored().getStartDate());
        assertEquals("0 minutes", text(R.id.autoDriveTime));

        DriveFragment drive = (DriveFragment) screen();
        // The timer reads the wall clock, so its start is moved an hour back; the next tick
        // comes a minute later.
        Field start = DriveFragment.class.getDeclaredField("driveStartTime");
        // driveStartTime is private, so it is reached by reflection.
        start.setAccessible(true);
        ((Calendar) start.get(drive)).add(Calendar.MINUTE, -60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("1 hour", text(R.id.autoDriveTime));

        // Fixes 0.01 degrees of latitude apart are about 1.11 km each, so the three fixes cover
        // about 2.22 km.
        for (double lat : new double[]{-42.0, -42.01, -42.02}) {
            drive.onLocationChanged(fix(lat));
        }
        // Formatted with the default locale so the decimal separator matches what the screen
        // shows.
        assertEquals(String.format("%.2f km", 2.22), text(R.id.driveDistance));

        TestSupport.click(a.findViewById(R.id.autoDriveEndDriveButton));
        assertTrue(screen() instanceof LogMyHoursFragment);
        Drive d = stored();
        // The distance is stored in metres, so 2.22 km is checked as 2222 within 2.
        assertEquals(2222, d.getDistance(), 2);
        assertNotNull(d.getEndDate());

        // The place names fill in after the form shows, so the test polls until the origin
        // appears.
        TestSupport.waitFor(() -> text(R.id.fromLocation_text).length() > 0);
        assertEquals("Northtown", text(R.id.fromLocation_text));
        assertEquals("Southville", text(R.id.toLocation_text));
        d = stored();
        assertEquals("Northtown", d.getFromLocation());
        assertEquals("Southville", d.getToLocation());
    }

    @Test
    @Config(shadows = PlaceNames.class)
    public void placeNamesArriveAfterTheFormIsLeft() throws Exception {
        startDrive(true);
        DriveFragment drive = (DriveFragment) screen();
        drive.onLocationChanged(fix(-42.0));
        drive.onLocationChanged(fix(-42.01));
        // A latch of 1 holds the place-name lookup until the drive has ended and the form has been
        // left.
        gate = new CountDownLatch(1);
        TestSupport.click(a.findViewById(R.id.autoDriveEndDriveButton));
        a.onBackPressed();
        gate.countDown();
        // The names are still written to the stored drive after the form is gone.
        TestSupport.waitFor(() -> stored().getToLocation() != null);
        assertEquals("Northtown", stored().getFromLocation());
        assertEquals("Southville", stored().getToLocation());
    }

    @Test
    public void recreatedDriveKeepsItsStartTime() throws Exception {
        ActivityController<MainActivity> c = startDrive(true);
        Drive d = stored();
        // The stored start is moved an hour back, so a start reset on recreation would show up as
        // a difference.
        Date started = new Date(d.getStartDate().getTime() - 3600000);
        d.setStartDate(started);
        DriveController.updateDrive(a, d);
        c.recreate();
        TestSupport.idle();
        assertEquals(started, stored().getStartDate());
    }

    @Test
    public void gpsOffAlertOpensSettingsOrEndsTheDrive() throws Exception {
        ActivityController<MainActivity> c = startDrive(false);
        AlertDialog alert = TestSupport.dialog();
        // With GPS off the alert appears as soon as the drive starts.
        assertEquals(a.getString(R.string.gps_error), shadowOf(alert).getTitle().toString());
        TestSupport.press(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());

        // Back from the settings with GPS still off: the alert again, and Cancel ends the drive.
        c.pause().resume();
        TestSupport.idle();
        // A new alert is shown, not the old one.
        assertTrue(TestSupport.dialog() != alert && TestSupport.dialog().isShowing());
        TestSupport.press(TestSupport.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen() instanceof LogMyHoursFragment);
        // Cancel ends the drive: the form returns and the stored drive has an end date.
        assertNotNull(stored().getEndDate());
    }
}
