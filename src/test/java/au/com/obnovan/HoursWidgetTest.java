/*
 * Checks the hours widget for the licence level set in settings. The test stores drives directly,
 * starts the activity and compares the widget's level label, required hours, logged hours and
 * progress bar. It then switches to L2, opens the logbook screen and lets the bar animate. Its
 * button must open the new-drive form. The field a holds the activity that text() and progress()
 * read, so both work only after launch.
 */
package au.com.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.SettingsController;
import au.com.obnovan.fragments.LogMyHoursFragment;
import au.com.obnovan.models.Drive;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hours widget on the dashboard and the logbook screen, and its button. */
@RunWith(RobolectricTestRunner.class)
public class HoursWidgetTest {

    private MainActivity a;

    /**
     * Stores a drive starting at epoch 0 and lasting the given hours at the given licence level.
     * The L suffix makes the product a long, so large hour counts cannot overflow int.
     */
    private static void drive(Context c, int level, int hours) {
        Drive d = new Drive();
        d.setLicenceLevel(level);
        d.setDateEntered(new Date(0));
        d.setStartDate(new Date(0));
        d.setEndDate(new Date(hours * 3600000L));
        DriveController.saveDrive(c, d);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int progress() {
        return ((ProgressBar) a.findViewById(R.id.currentHoursProgressBar)).getProgress();
    }

    @Test
    public void widgetShowsTheLevelsHoursAndOpensTheForm() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TestSupport.resetStatics();
        SettingsController.setLicenceLevel(c, 1);
        // Two L1 drives total 15 hours, and the 60-hour L2 drive must not count towards L1.
        drive(c, 1, 5);
        drive(c, 1, 10);
        drive(c, 2, 60);

        a = TestSupport.launch();
        assertEquals("L1 Logbook", text(R.id.hoursWidgetLicenceLevel));
        assertEquals("30 hrs", text(R.id.currentHoursWidgetHoursRequired));
        assertEquals("15 hrs", text(R.id.currentHoursText));
        // 15 logged of 30 required gives 50 percent.
        assertEquals(50, progress());

        // At L2 the logbook screen's widget counts only the L2 drive, capped at 50 hours.
        SettingsController.setLicenceLevel(a, 2);
        a.onNavigationDrawerItemSelected(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Straight after the switch the bar still reads under 10, so its value is reached over
        // time rather than set at once. Idling the main looper for five simulated seconds lets it
        // finish.
        assertTrue(progress() < 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("L2 Logbook", text(R.id.hoursWidgetLicenceLevel));
        assertEquals("50 hrs", text(R.id.currentHoursWidgetHoursRequired));
        // 60 hours logged at L2 are shown capped at the 50 required, so 50 of 50 gives 100
        // percent.
        assertEquals("50 hrs", text(R.id.currentHoursText));
        assertEquals(100, progress());

        TestSupport.click(a.findViewById(R.id.hoursWidgetLogMyHoursButton));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof LogMyHoursFragment);
        assertEquals("New Drive", String.valueOf(a.getSupportActionBar().getTitle()));
    }
}
