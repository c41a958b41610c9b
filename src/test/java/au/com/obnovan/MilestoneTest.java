/*
 * Checks the dashboard's congratulations dialog as logged hours reach a milestone. Drives are
 * stored with SettingsTest's helper and the activity is paused and resumed so the dashboard checks
 * the hours again. The tests verify that a milestone dialog is shown only once and that its
 * positive button emails the logbook. They also check that clearing the logbook lets the same
 * milestone appear again.
 */
package au.com.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard's congratulations when the logged hours reach a multiple of 10. */
@RunWith(RobolectricTestRunner.class)
public class MilestoneTest {

    private static void resume(ActivityController<MainActivity> app) {
        // Pausing then resuming runs the dashboard's resume path again, and idling lets any dialog
        // show.
        app.pause().resume();
        TestSupport.idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void tenHoursShowCongratulationsOnceAndEmailTheLogbook() throws Exception {
        ActivityController<MainActivity> app = TestSupport.start();
        MainActivity a = app.get();
        // A drive of 600 goes with the 10-hour message and 1800 with the 30-hour message.
        SettingsTest.drive(a, 1, 600, "Day");
        resume(app);
        AlertDialog dialog = TestSupport.dialog();
        assertTrue(dialog.isShowing());
        assertTrue(message(dialog), message(dialog).startsWith("You've logged 10 hours in your L1"));
        // The number of dialogs shown so far, kept to prove that no new dialog appears on the next
        // resume.
        int shown = ShadowDialog.getShownDialogs().size();

        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        SettingsTest.assertEmailed(a);

        resume(app);
        // The same dialog is still the latest one and the count is unchanged, so the milestone is
        // not announced twice.
        assertSame(dialog, TestSupport.dialog());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void clearedLogbookShowsThe30HourMilestoneAgain() throws Exception {
        ActivityController<MainActivity> app = TestSupport.start();
        MainActivity a = app.get();
        SettingsTest.drive(a, 1, 1800, "Day");
        resume(app);
        AlertDialog first = TestSupport.dialog();
        assertTrue(message(first).startsWith("You've logged 30 hours in your L1"));
        // The negative button dismisses the dialog without emailing.
        TestSupport.press(first, AlertDialog.BUTTON_NEGATIVE);

        SettingsTest.openSettings(a);
        TestSupport.click((Button) a.findViewById(R.id.settingsClearLogbookButton));
        TestSupport.press(TestSupport.dialog(), AlertDialog.BUTTON_POSITIVE);
        // Clearing needs confirmation and removes every drive.
        assertEquals(0, DaoHelper.getDaoSession(a).getDriveDao().count());
        a.onBackPressed();
        TestSupport.idle();

        SettingsTest.drive(a, 1, 1800, "Day");
        resume(app);
        AlertDialog again = TestSupport.dialog();
        // A new dialog appears for the same 30 hours, so clearing the logbook resets the record of
        // milestones already shown.
        assertTrue(again != first && again.isShowing());
        assertTrue(message(again).startsWith("You've logged 30 hours in your L1"));
    }
}
