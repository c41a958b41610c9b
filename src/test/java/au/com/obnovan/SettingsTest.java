/*
 * Robolectric tests that launch MainActivity, store drives through DriveController and then work
 * the Settings screen's buttons, checking both the widgets and what the controllers and the
 * DaoSession hold afterwards. Each test calls TestSupport.launch first, which empties the
 * controllers' static caches and builds a fresh activity, so drives are stored only after launch
 * and then the screen is opened with openSettings. The email flow is checked by assertEmailed,
 * which polls through TestSupport.waitFor until a chooser intent has been started, then opens the
 * produced PDFs with iText to read their first page.
 */
package au.com.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import au.com.obnovan.controllers.ConditionController;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.QuizController;
import au.com.obnovan.controllers.SettingsController;
import au.com.obnovan.controllers.TaskController;
import au.com.obnovan.models.Condition;
import au.com.obnovan.models.DaoSession;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.QuizQuestion;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Settings screen, its logbook email and clear buttons and the quiz clear. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** 1 March 2024, local time 09:00. */
    static final long START = new GregorianCalendar(2024, 2, 1, 9, 0).getTimeInMillis();

    /** Stores a drive of the level and length with the named conditions and the first task. */
    static Drive drive(Context c, int level, int minutes, String... conditions) {
        Drive d = new Drive();
        d.setLicenceLevel(level);
        d.setStartDate(new Date(START));
        // The long literal keeps the product in long arithmetic; 60 minutes gives 3,600,000 ms, so
        // the drive ends at 10:00.
        d.setEndDate(new Date(START + minutes * 60000L));
        d.setDateEntered(new Date(START));
        List<Condition> chosen = new ArrayList<>();
        // Conditions are matched by display name, not code, so each name passed must equal exactly
        // one stored condition's name.
        for (String name : conditions) {
            for (Condition condition : ConditionController.getConditions(c)) {
                if (condition.getName().equals(name)) chosen.add(condition);
            }
        }
        // A misspelt name adds nothing and a name shared by two conditions adds two, so either
        // fails here instead of storing a wrong drive.
        assertEquals(conditions.length, chosen.size());
        // Only the first task is linked, which needs at least one task stored; later tests rely on
        // this single link per drive.
        DriveController.saveDrive(c, d, chosen, TaskController.getTasks(c).subList(0, 1));
        return d;
    }

    static void openSettings(MainActivity a) {
        // Drawer position 3 shows the settings views looked up below; idling runs the posted work
        // so findViewById finds them.
        a.onNavigationDrawerItemSelected(3);
        TestSupport.idle();
    }

    private static Button button(MainActivity a, int id) {
        return (Button) a.findViewById(id);
    }

    /** Waits for the email chooser; checks it sends both PDFs from external storage /pdfs/. */
    static List<Uri> assertEmailed(final MainActivity a) throws Exception {
        // peek does not consume the recorded start, so the following get call still returns the
        // same intent.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT, so the checks below apply to
        // the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/pdf", send.getType());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly two attachments are expected; the order, tasks first then logs, is checked by
        // the caller.
        assertEquals(2, files.size());
        File dir = new File(Environment.getExternalStorageDirectory(), "pdfs");
        for (Uri uri : files) {
            File pdf = new File(uri.getPath());
            assertEquals("file", uri.getScheme());
            // Each file must sit directly in the pdfs folder of external storage and be non-empty,
            // so an unwritten PDF fails here.
            assertEquals(dir.getAbsolutePath(), pdf.getParentFile().getAbsolutePath());
            assertTrue(pdf.length() > 0);
        }
        return files;
    }

    private static String pdfText(Uri uri) throws Exception {
        // Only page 1 is read, so text spilling onto later pages is not seen by the callers.
        PdfReader reader = new PdfReader(uri.getPath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        return text;
    }

    @Test
    public void settingsSaveNameAndSwitchLevel() throws Exception {
        MainActivity a = TestSupport.launch();
        // The drive is stored at L2 while the stored level is still the default L1.
        drive(a, 2, 60, "Day");
        openSettings(a);
        Button email = button(a, R.id.settingsEmailButton);
        Button clear = button(a, R.id.settingsClearLogbookButton);
        assertEquals("Email a Copy of Your L1 Logbook", email.getText().toString());
        // With no L1 drives, both the email and the clear buttons start disabled.
        assertFalse(email.isEnabled());
        assertFalse(clear.isEnabled());

        // Switching to L2 relabels both buttons and enables them, because an L2 drive exists.
        TestSupport.click(button(a, R.id.settingsL2Button));
        assertEquals(Integer.valueOf(2), SettingsController.getLicenceLevel(a));
        assertEquals("Email a Copy of Your L2 Logbook", email.getText().toString());
        assertEquals("Clear L2 Logbook Data", clear.getText().toString());
        assertTrue(email.isEnabled());
        assertTrue(clear.isEnabled());
        TestSupport.click(button(a, R.id.settingsL1Button));
        assertEquals(Integer.valueOf(1), SettingsController.getLicenceLevel(a));
        assertEquals("Clear L1 Logbook Data", clear.getText().toString());
        // Back at L1 there is again nothing to clear, so the button is disabled.
        assertFalse(clear.isEnabled());

        EditText name = (EditText) a.findViewById(R.id.settingsNameEditText);
        name.setText("Jane Citizen");
        ((EditText) a.findViewById(R.id.settingsLicenceNumberExitText)).setText("L123");
        TestSupport.click(button(a, R.id.settingsSaveButton));
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("Jane Citizen", SettingsController.getName(a));
        assertEquals("L123", SettingsController.getLicenceNumber(a));

        // The name is changed without pressing Save; leaving through the back button still stores
        // it.
        name.setText("Jo Citizen");
        a.onBackPressed();
        TestSupport.idle();
        assertEquals("Jo Citizen", SettingsController.getName(a));
    }

    @Test
    public void emailButtonSendsBothPdfsWithTheDrivesCodes() throws Exception {
        MainActivity a = TestSupport.launch();
        // An L1 drive of 60 minutes linked to four conditions, one from each category used in the
        // log codes.
        drive(a, 1, 60, "Day", "Wet", "Heavy", "Highway");
        openSettings(a);
        TestSupport.click(button(a, R.id.settingsEmailButton));

        List<Uri> files = assertEmailed(a);
        assertTrue(files.get(0).getLastPathSegment().startsWith("DrivingTasks_"));
        assertTrue(files.get(1).getLastPathSegment().startsWith("DrivingLogs_"));
        // The task PDF shows the drive's date as day/month/year, so 1 March 2024 appears as
        // 01/03/2024.
        assertTrue(pdfText(files.get(0)).contains("01/03/2024"));
        String log = pdfText(files.get(1));
        // The log row ends with the 60 minutes followed by the four condition codes in upper case,
        // space separated.
        assertTrue(log, log.contains(" 60 D WET HVY HWY\n"));
        // The log's last line is the total, 60 minutes giving 1 hour.
        assertTrue(log, log.trim().endsWith("\n1 hour"));
    }

    @Test
    public void clearLogbookDialogEmailsTheLogbook() throws Exception {
        MainActivity a = TestSupport.launch();
        drive(a, 1, 60, "Day");
        openSettings(a);
        TestSupport.click(button(a, R.id.settingsClearLogbookButton));
        // The neutral button emails the logbook instead of clearing it, so the one drive is still
        // stored afterwards.
        TestSupport.press(TestSupport.dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEmailed(a);
        assertEquals(1, DaoHelper.getDaoSession(a).getDriveDao().count());
    }

    @Test
    public void clearLogbookDeletesOnlyTheLevelsDrives() throws Exception {
        MainActivity a = TestSupport.launch();
        drive(a, 1, 60, "Day", "Wet");
        drive(a, 2, 60, "Night");
        // Milestone flags for 10, 20 and 30 hours are recorded for L1 so the clear has flags to
        // reset.
        for (int hours = 10; hours <= 30; hours += 10) {
            SettingsController.certificateAwardedForLicenceLevelHours(a, 1, hours);
        }
        openSettings(a);
        Button clear = button(a, R.id.settingsClearLogbookButton);
        TestSupport.click(clear);
        AlertDialog dialog = TestSupport.dialog();
        assertEquals("Clear L1 Logbook", shadowOf(dialog).getTitle().toString());
        // The positive button clears the L1 logbook.
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);

        DaoSession db = DaoHelper.getDaoSession(a);
        List<Drive> left = db.getDriveDao().loadAll();
        assertEquals(1, left.size());
        assertEquals(Integer.valueOf(2), left.get(0).getLicenceLevel());
        // Only the L2 drive's single condition link and single task link remain; the L1 drive's
        // links are removed with it.
        assertEquals(1, db.getDriveConditionDao().count());
        assertEquals(1, db.getDriveDrivingTaskDao().count());
        SharedPreferences prefs = a.getSharedPreferences("RACTSharedPreferences", 0);
        for (int cert = 1; cert <= 3; cert++) {
            // The default passed is true, so false proves each key is stored as false, not merely
            // missing.
            assertFalse(prefs.getBoolean("LicenceLevel 1 Certificate " + cert, true));
        }
        // With no L1 drives left, both buttons are disabled again.
        assertFalse(clear.isEnabled());
        assertFalse(button(a, R.id.settingsEmailButton).isEnabled());
    }

    @Test
    public void clearQuizResetsEveryQuestionsCounts() throws Exception {
        MainActivity a = TestSupport.launch();
        // One correct, one incorrect and one skipped count on three different questions.
        QuizController.increaseCorrectCount(a, QuizController.getQuizQuestion(0, a));
        QuizController.increaseIncorrectCount(a, QuizController.getQuizQuestion(1, a));
        QuizController.increaseSkippedCount(a, QuizController.getQuizQuestion(2, a));
        openSettings(a);
        Button clearQuiz = button(a, R.id.settingsClearQuizButton);
        assertTrue(clearQuiz.isEnabled());
        TestSupport.click(clearQuiz);
        TestSupport.press(TestSupport.dialog(), AlertDialog.BUTTON_POSITIVE);

        DaoSession db = DaoHelper.getDaoSession(a);
        // Clearing the session drops its cached entities, so loadAll reads the stored rows rather
        // than objects changed in memory.
        db.clear();
        for (QuizQuestion q : db.getQuizQuestionDao().loadAll()) {
            assertEquals(0, QuizController.getCorrectCount(q) + QuizController.getIncorrectCount(q)
                    + QuizController.getSkippedCount(q));
        }
        // Once every count is zero the clear-quiz button is disabled.
        assertFalse(clearQuiz.isEnabled());
    }
}
