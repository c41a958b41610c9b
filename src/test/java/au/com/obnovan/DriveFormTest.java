/*
 * Robolectric tests that fill in the drive form through its views and dialogs, save it, and then
 * check the rows in the greenDAO session. Each test launches MainActivity, opens the form from the
 * hours widget's button, and goes through the same pickers, dialogs and list screens a user would.
 * The date and start time have to be set before Save stores anything. db() returns the session
 * shared through DaoHelper, and only() reads the one stored drive back from the database. The
 * private helpers drive the UI by view id and return to the form after each list screen.
 */
package au.com.obnovan;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static au.com.obnovan.TestSupport.click;
import static au.com.obnovan.TestSupport.dialog;
import static au.com.obnovan.TestSupport.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obnovan.controllers.ConditionController;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.TaskController;
import au.com.obnovan.models.DaoSession;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.DriveCondition;
import au.com.obnovan.models.DriveDrivingTask;
import au.com.obnovan.models.Signature;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drive form opened from the hours widget. */
@RunWith(RobolectricTestRunner.class)
public class DriveFormTest {

    /**
     * A new activity for each test, launched in setUp; every helper finds its views through it.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        a = TestSupport.launch();
    }

    @Test
    public void logADriveByHand() {
        open();
        type(R.id.distanceDriven_text, "3");
        tap(R.id.saveDriveButton); // no date or start time: nothing stored, the form stays
        assertEquals(0, db().getDriveDao().count());
        assertEquals("New Drive", title());
        assertNull(ShadowToast.getLatestToast());
        // The same form, now given a date and a start time, is saved successfully further down, so
        // those two fields are what the first Save was missing.
        setDateAndStart();
        time(R.id.endtime_row, 10, 30);
        type(R.id.fromLocation_text, "Home");
        type(R.id.toLocation_text, "School");
        type(R.id.distanceDriven_text, "12.5");
        tap(R.id.saveDriveButton);
        Drive d = only();
        // The typed 12.5 is stored multiplied by 1000 (12.5 × 1000 = 12500); resumeADrive reads
        // the stored 3000 back as "3.00".
        assertEquals(12500, (int) d.getDistance());
        assertEquals(at(9, 0), d.getStartDate());
        assertEquals(at(10, 30), d.getEndDate());
        assertEquals("Home", d.getFromLocation());
        assertEquals("School", d.getToLocation());
        // dateEntered is stamped at save time; the check allows up to a minute between the save
        // and this line.
        assertTrue(new Date().getTime() - d.getDateEntered().getTime() < 60000);
        assertEquals("Drive added", text(ShadowToast.getLatestToast().getView()));
        assertEquals("Dashboard", title());
    }

    @Test
    public void registrationNumbers() {
        open();
        tap(R.id.registration_row);
        press(dialog(), BUTTON_POSITIVE); // empty entry: ignored
        assertEquals(0, db().getRegistrationDao().count());
        tap(R.id.registration_row);
        addRego("ABC123");
        tap(R.id.registration_row);
        press(dialog(), BUTTON_NEGATIVE); // New Rego Number
        addRego("XYZ789");
        assertEquals(2, db().getRegistrationDao().count());
        assertEquals("XYZ789", text(a.findViewById(R.id.regNo_text)));
        tap(R.id.registration_row);
        // Item 0 is the first rego added, ABC123, so the picker lists stored regos in the order
        // they were added, not the most recent first.
        pickItem(0);
        setDateAndStart();
        tap(R.id.saveDriveButton);
        assertEquals("ABC123", only().getRegNo());
    }

    @Test
    public void supervisors() {
        open();
        tap(R.id.supervisor_row);
        AlertDialog add = dialog();
        type(add, R.id.supervisorNameText, "Sam");
        press(add, BUTTON_POSITIVE); // no licence number: nothing stored, no pad
        assertEquals(0, db().getSupervisorDao().count());
        // Because the entry was rejected, the same add dialog is still the one showing.
        assertSame(add, dialog());
        tap(R.id.supervisor_row);
        type(dialog(), R.id.supervisorNameText, "Sam");
        type(dialog(), R.id.supervisorLicenceNumberText, "L123");
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(1, db().getSupervisorDao().count());
        press(dialog(), BUTTON_NEGATIVE); // the pad opened; cancel it
        tap(R.id.supervisor_row);
        // Stored supervisors are listed as name followed by licence number in brackets.
        assertEquals("Sam (L123)", dialog().getListView().getAdapter().getItem(0));
        pickItem(0);
        sign(pad());
        press(dialog(), BUTTON_POSITIVE);
        setDateAndStart();
        tap(R.id.saveDriveButton);
        Drive d = only();
        assertEquals("L123", d.getSupervisor().getLicenceNumber());
        // The signature saved from the pad is linked to the drive by id, not copied into it.
        assertEquals(db().getSignatureDao().loadAll().get(0).getId(), d.getSupervisorSignatureId());
    }

    @Test
    public void driversSignature() throws Exception {
        open();
        tap(R.id.driversSignature_row);
        SignaturePad pad = pad();
        sign(pad);
        assertFalse(pad.isEmpty());
        // The neutral button clears the pad without closing the dialog, so the same pad can be
        // signed again.
        press(dialog(), BUTTON_NEUTRAL);
        assertTrue(pad.isEmpty());
        sign(pad);
        press(dialog(), BUTTON_POSITIVE);
        Signature s = db().getSignatureDao().loadAll().get(0);
        File png = new File(s.getImage());
        // The signature image is written to the app's private imageDir.
        assertEquals(a.getDir("imageDir", Context.MODE_PRIVATE), png.getParentFile());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            in.read(head);
        }
        // The first four bytes must be the standard PNG file signature, which shows the pad was
        // saved as a PNG.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        setDateAndStart();
        tap(R.id.saveDriveButton);
        assertEquals(s.getId(), only().getDriverSignatureId());
    }

    @Test
    public void chooseConditions() {
        open();
        tap(R.id.conditions_row);
        ListView list = list();
        int headings = 0;
        // The last adapter position is the Save footer, so it is left out of the heading count.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (text(row(list, i).findViewById(R.id.sectionHeading)).length() > 0) headings++;
        }
        // Four rows with a non-empty heading means the conditions are shown in four sections.
        assertEquals(4, headings);
        // Row 1 is ticked once, and row 2 is ticked and then unticked, so only row 1 stays
        // selected.
        toggle(list, 1);
        toggle(list, 2);
        toggle(list, 2);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.conditionTick).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.conditionTick).getVisibility());
        saveList(list);
        setDateAndStart();
        tap(R.id.saveDriveButton);
        List<DriveCondition> links = db().getDriveConditionDao().loadAll();
        assertEquals(1, links.size());
        assertEquals(only().getId(), links.get(0).getDriveId());
        // The tick on list position 1 becomes a link to the first condition that
        // ConditionController returns.
        assertEquals(ConditionController.getConditions(a).get(0).getId(), links.get(0).getConditionId());
    }

    @Test
    public void chooseDrivingTasks() {
        open();
        tap(R.id.tasks_row);
        ListView list = list();
        assertEquals(TaskController.getTasks(a).get(1).getName(),
                text(row(list, 1).findViewById(R.id.conditionItem)));
        // Ticking row 0 twice cancels itself out. Task rows match TaskController's order one to
        // one, because TasksFragment looks up tasks.get(position).
        toggle(list, 0);
        toggle(list, 1);
        toggle(list, 0);
        saveList(list);
        setDateAndStart();
        tap(R.id.saveDriveButton);
        List<DriveDrivingTask> links = db().getDriveDrivingTaskDao().loadAll();
        assertEquals(1, links.size());
        assertEquals(only().getId(), links.get(0).getDriveId());
        assertEquals(TaskController.getTasks(a).get(1).getId(), links.get(0).getDrivingTaskId());
    }

    @Test
    public void resumeADrive() {
        Drive d = new Drive();
        d.setLicenceLevel(1);
        d.setStartDate(at(9, 0));
        d.setFromLocation("Home");
        d.setDistance(3000);
        d.setDateEntered(new Date());
        // A drive with a start time but no end time, stored before the form opens, makes the form
        // ask whether to continue it.
        DriveController.saveDrive(a, d, new ArrayList<>(), new ArrayList<>());
        open();
        AlertDialog ask = dialog();
        assertEquals("Continue existing drive?", shadowOf(ask).getTitle());
        press(ask, BUTTON_POSITIVE);
        assertEquals("15 March 2024", text(a.findViewById(R.id.date_text)));
        assertEquals("9:00 am", text(a.findViewById(R.id.starttime_text)));
        assertEquals("Home", text(a.findViewById(R.id.fromLocation_text)));
        // The stored 3000 is shown divided by 1000, to two decimal places.
        assertEquals("3.00", text(a.findViewById(R.id.distanceDriven_text)));
        type(R.id.toLocation_text, "School");
        tap(R.id.saveDriveButton);
        // only() also checks that there is just one drive, so Save updated the resumed drive
        // instead of adding a second one.
        assertEquals("School", only().getToLocation()); // the same drive, updated
    }

    private DaoSession db() {
        return DaoHelper.getDaoSession(a);
    }

    private Drive only() {
        // clear() empties the session's identity cache, so loadAll builds new objects from the
        // database rather than returning entities cached earlier.
        db().clear();
        List<Drive> drives = db().getDriveDao().loadAll();
        assertEquals(1, drives.size());
        return drives.get(0);
    }

    private String title() {
        return String.valueOf(a.getSupportActionBar().getTitle());
    }

    private static Date at(int hour, int minute) {
        // GregorianCalendar months start at zero, so 2 is March, which matches the "15 March 2024"
        // the form displays.
        return new GregorianCalendar(2024, 2, 15, hour, minute).getTime();
    }

    private void open() {
        tap(R.id.hoursWidgetLogMyHoursButton);
        assertEquals("New Drive", title());
    }

    private void tap(int id) {
        click(a.findViewById(id));
    }

    private void type(int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static void type(AlertDialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString()
                .replace('\u202f', ' '); // newer JDKs put a narrow space before am/pm
    }

    /** 15 March 2024, starting 9:00, through the date and start time pickers. */
    private void setDateAndStart() {
        tap(R.id.date_text);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months also start at zero, so this picks 15 March.
        date.updateDate(2024, 2, 15);
        press(date, BUTTON_POSITIVE);
        time(R.id.starttime_row, 9, 0);
    }

    private void time(int row, int hour, int minute) {
        tap(row);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        press(picker, BUTTON_POSITIVE);
    }

    private void addRego(String rego) {
        type(dialog(), R.id.ALERT_DIALOG_EDIT_TEXT, rego);
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(rego, text(a.findViewById(R.id.regNo_text)));
    }

    private static void pickItem(int i) {
        shadowOf(dialog()).clickOnItem(i);
        TestSupport.idle();
    }

    private static SignaturePad pad() {
        return (SignaturePad) dialog().findViewById(R.id.signature_pad);
    }

    private static void sign(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        // Five touch points 20 ms apart: DOWN at the first, MOVE for the middle three and UP at
        // the last, which makes one continuous stroke on the pad.
        float[][] points = {{20, 20}, {60, 40}, {100, 30}, {140, 60}, {180, 40}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, points[i][0], points[i][1], 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private ListView list() {
        return (ListView) a.findViewById(R.id.conditionsList);
    }

    private static View row(ListView list, int i) {
        // With a null convertView the adapter inflates a new row, so ticks and headings show the
        // current selection even for rows not on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static void toggle(ListView list, int i) {
        // The position is passed again as the id, and the click reaches the fragment's item
        // listener just as a tap would, which toggles the tick.
        list.performItemClick(row(list, i), i, i);
        TestSupport.idle();
    }

    /** The Save button in the list's footer, then back on the drive form. */
    private void saveList(ListView list) {
        // Row count minus one is the footer, whose Save button goes back to the form; the
        // assertion then checks that the form is showing again.
        click(row(list, list.getAdapter().getCount() - 1).findViewById(R.id.saveButton));
        assertEquals("New Drive", title());
    }
}
