/*
 * Tests of the DriveController rules against the database of a freshly launched app: completeness
 * and location text, condition and task links, minutes per condition, task practice dates and
 * which drive can be resumed. setUp launches the app, keeps its DaoSession and builds a
 * code-to-condition map, so tests name conditions by code through codes(). save stores a level 1
 * drive entered now, and fill then supplies the locations, distance, registration, signatures and
 * supervisor that make it complete. Several tests clear the session before reloading so results
 * come from stored rows rather than cached objects.
 */
package au.com.obnovan.controllers;

import static au.com.obnovan.controllers.DriveController.*;
import static org.junit.Assert.*;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.MainActivity;
import au.com.obnovan.TestSupport;
import au.com.obnovan.models.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drive rules behind logging, the logbook list, graphs, resume and the PDFs. */
@RunWith(RobolectricTestRunner.class)
public class DriveControllerTest {

    /**
     * One day in milliseconds, used to space drives a day apart.
     */
    private static final long DAY = 86_400_000L;
    private MainActivity a;
    private DaoSession s;
    /**
     * Filled in setUp; an unknown code looks up null.
     */
    private final Map<String, Condition> byCode = new HashMap<>();
    private List<DrivingTask> tasks;
    /**
     * Unmodifiable empty task list for drives that practise no task.
     */
    private final List<DrivingTask> none = Collections.emptyList();

    @Before
    public void setUp() throws Exception {
        a = TestSupport.launch();
        s = DaoHelper.getDaoSession(a);
        for (Condition c : ConditionController.getConditions(a)) byCode.put(c.getCode(), c);
        tasks = TaskController.getTasks(a);
    }

    private List<Condition> codes(String... codes) {
        List<Condition> list = new ArrayList<>();
        for (String code : codes) list.add(byCode.get(code));
        return list;
    }

    private Drive save(long start, int minutes, List<DrivingTask> done, String... codes) {
        Drive d = new Drive();
        d.setLicenceLevel(1);
        // The entry time is now, which makes an incomplete drive resumable until it is over an
        // hour old.
        d.setDateEntered(new Date());
        d.setStartDate(new Date(start));
        // For example start DAY and 30 minutes give an end 1,800,000 ms later.
        d.setEndDate(new Date(start + minutes * 60_000L));
        saveDrive(a, d, codes(codes), done);
        return d;
    }

    private Drive fill(Drive d) {
        Signature sig = new Signature(null, "sig.png");
        s.getSignatureDao().insert(sig);
        Supervisor sup = new Supervisor(null, "Ann", "L123");
        SupervisorController.newSupervisor(sup, a);
        d.setFromLocation("Hobart");
        d.setToLocation("Sorell");
        d.setDistance(25_000);
        d.setRegNo("ABC123");
        d.setSignature(sig);
        d.setSupervisor(sup);
        d.setSupervisorSignature(sig);
        // The updated fields are written back so later reloads see the complete drive.
        updateDrive(a, d);
        return d;
    }

    @Test
    public void completeAndPartlyCompleteAndLocationSummary() {
        Drive d = fill(save(0, 30, none));
        assertTrue(isThisDriveComplete(d));
        assertEquals("From Hobart to Sorell", getLocationSummary(a, d));
        // A zero distance makes the drive incomplete while the rest still counts it as partly
        // complete.
        d.setDistance(0);
        assertFalse(isThisDriveComplete(d));
        assertTrue(isThisDrivePartiallyComplete(d));
        d.setDistance(1);
        Signature sig = d.getSupervisorSignature();
        d.setSupervisorSignature(null);
        assertFalse(isThisDriveComplete(d));
        d.setSupervisorSignature(sig);
        // An empty from-location counts as missing, and the summary then keeps only the to-part.
        d.setFromLocation("");
        assertFalse(isThisDriveComplete(d));
        assertEquals("To Sorell", getLocationSummary(a, d));
        d.setFromLocation("Hobart");
        d.setToLocation(null);
        assertEquals("From Hobart", getLocationSummary(a, d));

        // A drive with only a registration number is neither complete nor partly complete and has
        // no locations to summarise.
        Drive empty = new Drive();
        empty.setFromLocation("");
        empty.setDistance(0);
        empty.setRegNo("ABC123");
        saveDrive(a, empty);
        assertFalse(isThisDriveComplete(empty));
        assertFalse(isThisDrivePartiallyComplete(empty));
        assertEquals("No locations", getLocationSummary(a, empty));
    }

    @Test
    public void savedLinksCodesAndSupervisors() {
        long id = save(0, 30, tasks.subList(0, 1), "D", "N", "WET").getId();
        // Clearing the session forces getDrive to read the drive and its links from the database.
        s.clear();
        Drive d = getDrive(id, a);
        assertEquals(3, d.getDriveConditionList().size());
        // Links keep the order the conditions were given, D, N then WET, so index 1 is N.
        assertEquals("N", d.getDriveConditionList().get(1).getCondition().getCode());
        assertEquals(tasks.get(0).getName(),
                d.getDriveDrivingTaskList().get(0).getDrivingTask().getName());
        // Codes are grouped by category and joined with commas; a category with no links gives an
        // empty string.
        assertEquals("D,N", getVisibilityCodes(d));
        assertEquals("WET", getRoadConditionsCodes(d));
        assertEquals("", getTrafficConditionsCodes(d));

        // The update replaces the drive's links instead of adding to them, so two condition rows
        // and two task rows remain.
        updateDrive(a, d, codes("HVY", "HWY"), tasks.subList(1, 3));
        d = getDrive(id, a);
        assertEquals("", getVisibilityCodes(d));
        assertEquals("HVY", getTrafficConditionsCodes(d));
        assertEquals("HWY", getTypeofRoadCodes(d));
        assertEquals(2, s.getDriveConditionDao().count());
        assertEquals(tasks.get(2).getId(),
                d.getDriveDrivingTaskList().get(1).getDrivingTask().getId());
        assertEquals(2, s.getDriveDrivingTaskDao().count());

        SupervisorController.newSupervisor(new Supervisor(null, "Ann", "L123"), a);
        SupervisorController.newSupervisor(new Supervisor(null, "Bob", "L456"), a);
        // Supervisors are listed in insertion order as name then licence number in brackets.
        assertArrayEquals(new CharSequence[]{"Ann (L123)", "Bob (L456)"},
                SupervisorController.getSupervisorsCharSeq(a));
    }

    @Test
    public void conditionMinutesAndReload() {
        save(0, 60, none, "D", "F");
        save(DAY, 30, none, "WET", "HVY", "GRV");
        // The third drive is moved to level 2, so its 45 minutes must not appear in the level 1
        // totals.
        Drive other = save(2 * DAY, 45, none, "D");
        other.setLicenceLevel(2);
        updateDrive(a, other);
        List<Drive> l1 = getAllDrives(a, 1);
        // Each condition sums the minutes of the level 1 drives linked to it: Day and Fog 60 from
        // the first drive, Wet, Heavy and Gravel 30 from the second, in a fixed per-category
        // order.
        assertEquals("{Day=60, Night=0, Fog=60, Dusk/Dawn=0}",
                ConditionController.getVisibilityDataForLicenceLevel(a, l1).toString());
        assertEquals("{Dry=0, Wet=30, Icy=0, Snow=0}",
                ConditionController.getRoadConditionsDataForLicenceLevel(a, l1).toString());
        assertEquals("{Light=0, Medium=0, Heavy=30}",
                ConditionController.getTrafficConditionsDataForLicenceLevel(a, l1).toString());
        assertEquals("{Residential Street=0, Main Road=0, Inner City=0, Highway=0, "
                + "Rural Road=0, Gravel=30}",
                ConditionController.getRoadTypeDataForLicenceLevel(a, l1).toString());

        // the next start reloads the conditions: stored links still point at the same ones
        List<Condition> before = s.getConditionDao().loadAll();
        // Loading the conditions again, as the next start does, must keep their ids so stored
        // links still resolve.
        ConditionController.loadData(a, s);
        s.clear();
        List<Condition> after = s.getConditionDao().loadAll();
        for (int i = 0; i < before.size(); i++) {
            assertEquals(before.get(i).getId(), after.get(i).getId());
        }
        assertEquals("D", getVisibilityCodes(getDrive(other.getId(), a)));
    }

    @Test
    public void datesPractisedSplitIntoTwoTables() {
        // Ten drives are saved newest first, days 10 down to 1, so the sorted order below is
        // proven rather than inherited.
        for (int day = 10; day >= 1; day--) save(day * DAY, 30, tasks.subList(0, 1));
        TreeMap<Long, List<Date>> one = getDatesPractised(a, 1, 1);
        TreeMap<Long, List<Date>> two = getDatesPractised(a, 1, 2);
        // Every task has an entry, with an empty list when it was never practised.
        assertEquals(tasks.size(), one.size());
        List<Date> first = one.get(tasks.get(0).getId());
        // The first table holds the earliest eight dates in ascending order, days 1 to 8; the
        // second gets days 9 and 10.
        assertEquals(8, first.size());
        for (int i = 0; i < 8; i++) assertEquals(new Date((i + 1) * DAY), first.get(i));
        assertEquals(Arrays.asList(new Date(9 * DAY), new Date(10 * DAY)),
                two.get(tasks.get(0).getId()));
        assertTrue(one.get(tasks.get(1).getId()).isEmpty());
        assertTrue(two.get(tasks.get(1).getId()).isEmpty());
    }

    @Test
    public void resumeOnlyAnIncompleteDriveFromTheLastHour() {
        // A complete drive is never offered for resuming.
        fill(save(0, 30, none));
        Drive d = save(DAY, 30, none);
        assertTrue(isThereADriveToResumeForLicenceLevel(a, 1));
        assertFalse(isThereADriveToResumeForLicenceLevel(a, 2));
        // An incomplete drive entered two hours ago is past the one-hour window and is no longer
        // offered.
        d.setDateEntered(new Date(System.currentTimeMillis() - 2 * 3_600_000L));
        updateDrive(a, d);
        assertFalse(isThereADriveToResumeForLicenceLevel(a, 1));
        d.setDateEntered(new Date());
        // Back inside the window but now complete, the drive is still not offered.
        fill(d);
        assertFalse(isThereADriveToResumeForLicenceLevel(a, 1));
    }
}
