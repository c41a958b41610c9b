/*
 * Checks the logbook's drive list and the edit form it opens. Drives are stored through the
 * controllers and the list is reached via drawer item 2 and the drives button. Rows are built from
 * the adapter and tapped, form fields are read, and saved rows are read back from the greenDAO
 * session. setUp loads the stored conditions and driving tasks once per test, and the tests refer
 * to them by position. One test switches the default locale to German to cover a comma decimal
 * separator.
 */
package au.com.obnovan;

import static au.com.obnovan.TestSupport.click;
import static au.com.obnovan.TestSupport.dialog;
import static au.com.obnovan.TestSupport.press;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obnovan.controllers.ConditionController;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.SignatureController;
import au.com.obnovan.controllers.SupervisorController;
import au.com.obnovan.controllers.TaskController;
import au.com.obnovan.models.Condition;
import au.com.obnovan.models.DaoSession;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.DriveCondition;
import au.com.obnovan.models.DriveDrivingTask;
import au.com.obnovan.models.DrivingTask;
import au.com.obnovan.models.Signature;
import au.com.obnovan.models.Supervisor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logbook's list of logged drives, and editing or deleting one. */
@RunWith(RobolectricTestRunner.class)
public class LogbookListTest {

    private MainActivity a;
    private List<Condition> conditions;
    private List<DrivingTask> tasks;

    @Before
    public void setUp() throws Exception {
        a = TestSupport.launch();
        // Loaded after launch, and indexed by position in the edit test.
        conditions = ConditionController.getConditions(a);
        tasks = TaskController.getTasks(a);
    }

    @Test
    public void listsTheLevelsDrivesNewestFirst() {
        // Day 10 is the older drive and gets a signature, a supervisor and a supervisor signature.
        // Day 20 is the newer one with an empty destination. The day 25 drive is at level 2.
        Drive complete = drive(1, 10, "Home", "School");
        Signature s = new Signature();
        s.setImage("sign.png");
        // The signature and supervisor are stored before the drive refers to them.
        SignatureController.newSignature(s, a);
        Supervisor p = new Supervisor();
        p.setName("Sam");
        p.setLicenceNumber("L123");
        SupervisorController.newSupervisor(p, a);
        complete.setSignature(s);
        complete.setSupervisor(p);
        complete.setSupervisorSignature(s);
        save(complete);
        Drive partial = drive(1, 20, "Park", "");
        save(partial);
        save(drive(2, 25, "Other", "Level"));
        ListView list = openList();
        // Only the two L1 drives are listed; the L2 drive is left out.
        assertEquals(2, list.getAdapter().getCount());
        View newest = row(list, 0);
        String date = new SimpleDateFormat("MMM d, yyyy, h:mm a").format(partial.getStartDate());
        // The expected date uses the same pattern. Any narrow no-break space is replaced as text()
        // does, so both sides compare with a plain space.
        assertEquals(date.replace('\u202f', ' '), text(newest, R.id.startDate));
        // With an empty destination the summary shows only the origin, and the row carries the
        // incomplete mark.
        assertEquals("From Park", text(newest, R.id.locationSummary));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.incompleteExclaimation).getVisibility());
        View older = row(list, 1);
        assertEquals("From Home to School", text(older, R.id.locationSummary));
        assertEquals(View.GONE, older.findViewById(R.id.incompleteExclaimation).getVisibility());
        // Row 0 is the day 20 drive, so the form opens on it and shows its origin.
        tapRow(list, 0);
        assertEquals("Edit Drive", String.valueOf(a.getSupportActionBar().getTitle()));
        assertEquals("Park", text(a.getWindow().getDecorView(), R.id.fromLocation_text));
    }

    @Test
    public void editAndDeleteADrive() {
        Drive d = drive(1, 15, "Home", "School");
        // The drive is linked to the first two conditions and the first task.
        DriveController.saveDrive(a, d, conditions.subList(0, 2), tasks.subList(0, 1));
        tapRow(openList(), 0);
        View form = a.getWindow().getDecorView();
        assertEquals("15 March 2024", text(form, R.id.date_text));
        assertEquals("9:00 am", text(form, R.id.starttime_text));
        assertEquals("10:30 am", text(form, R.id.endtime_text));
        assertEquals("School", text(form, R.id.toLocation_text));
        // The stored distance of 12500 appears as 12.50, that is 12500 / 1000 with two decimals.
        assertEquals("12.50", text(form, R.id.distanceDriven_text));
        assertEquals("ABC123", text(form, R.id.regNo_text));
        click(a.findViewById(R.id.conditions_row));
        // Condition rows are offset by one: position 0 holds no condition and the last position is
        // the Save footer. Condition k therefore sits at position k + 1, and the last condition
        // sits at count - 2.
        toggle(1);  // first condition off
        toggle(list().getAdapter().getCount() - 2);  // last condition on
        saveList();
        click(a.findViewById(R.id.tasks_row));
        // Task rows have no offset, so positions 0 and 1 are the first and second tasks.
        toggle(0);  // first task off
        toggle(1);  // second task on
        saveList();
        ((TextView) a.findViewById(R.id.toLocation_text)).setText("Town");
        click(a.findViewById(R.id.saveDriveButton));
        assertEquals("Logbook", String.valueOf(a.getSupportActionBar().getTitle()));
        // Clearing the session's identity cache makes the loads below read the database rather
        // than returning cached objects.
        db().clear();
        Drive saved = db().getDriveDao().load(d.getId());
        assertEquals("Town", saved.getToLocation());
        List<Long> ids = new ArrayList<>();
        for (DriveCondition c : db().getDriveConditionDao().loadAll()) ids.add(c.getConditionId());
        // The first condition was removed and the last one added, leaving the second and the last
        // in that order.
        assertEquals(List.of(conditions.get(1).getId(),
                conditions.get(conditions.size() - 1).getId()), ids);
        List<DriveDrivingTask> links = db().getDriveDrivingTaskDao().loadAll();
        assertEquals(1, links.size());
        assertEquals(tasks.get(1).getId(), links.get(0).getDrivingTaskId());

        // After saving, the drives list is still showing, so its first row reopens the same drive.
        tapRow(list(R.id.drivesList), 0);
        click(a.findViewById(R.id.deleteDriveButton));
        // Deletion waits for the confirmation, so the drive is still stored until the positive
        // button is pressed.
        assertEquals(1, db().getDriveDao().count());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db().getDriveDao().count());
        // Confirming also removes the drive's condition and task links.
        assertEquals(0, db().getDriveConditionDao().count());
        assertEquals(0, db().getDriveDrivingTaskDao().count());
    }

    @Test
    public void editedDriveKeepsItsDistanceWhereTheDecimalPointIsAComma() {
        Locale locale = Locale.getDefault();
        // The previous default is restored in finally so later tests keep their own locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            Drive d = drive(1, 15, "Home", "School");
            save(d);
            tapRow(openList(), 0);
            click(a.findViewById(R.id.saveDriveButton));
            db().clear();
            // With a comma as the decimal separator, saving the untouched form must still store
            // 12500.
            assertEquals(12500, (int) db().getDriveDao().load(d.getId()).getDistance());
        } finally {
            Locale.setDefault(locale);
        }
    }

    private DaoSession db() {
        return DaoHelper.getDaoSession(a);
    }

    /** A drive on 15 March 2024 (or the given day), 9:00 to 10:30, 12.5 km. */
    private static Drive drive(int level, int day, String from, String to) {
        Drive d = new Drive();
        d.setLicenceLevel(level);
        // GregorianCalendar months count from zero, so 2 is March.
        d.setStartDate(new GregorianCalendar(2024, 2, day, 9, 0).getTime());
        d.setEndDate(new GregorianCalendar(2024, 2, day, 10, 30).getTime());
        d.setFromLocation(from);
        d.setToLocation(to);
        d.setDistance(12500);
        d.setRegNo("ABC123");
        return d;
    }

    private void save(Drive d) {
        DriveController.saveDrive(a, d, new ArrayList<>(), new ArrayList<>());
    }

    /** Drawer Logbook, then its logged drives button. */
    private ListView openList() {
        a.onNavigationDrawerItemSelected(2);
        TestSupport.idle();
        click(a.findViewById(R.id.loggedDrivesLayout));
        return list(R.id.drivesList);
    }

    private ListView list(int id) {
        return (ListView) a.findViewById(id);
    }

    private ListView list() {
        return list(R.id.conditionsList);
    }

    private static View row(ListView list, int i) {
        // Asks the adapter for a fresh view with a null convertView, not the view on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static void tapRow(ListView list, int i) {
        // The position also serves as the row id.
        list.performItemClick(row(list, i), i, i);
        TestSupport.idle();
    }

    private void toggle(int i) {
        // Used on both the conditions and the tasks screens, so both lists carry the
        // conditionsList id.
        tapRow(list(), i);
    }

    /** The Save button in the footer of the conditions or tasks list. */
    private void saveList() {
        ListView list = list();
        // The footer is the adapter's last row.
        click(row(list, list.getAdapter().getCount() - 1).findViewById(R.id.saveButton));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString()
                .replace('\u202f', ' '); // newer JDKs put a narrow space before am/pm
    }
}
