/*
 * Tests of PdfController's two table builders, read back cell by cell through the text helper. The
 * drives table is built from stored drives, with one complete and one bare to show which cells
 * fall back to empty text. The tasks table is built straight from a map of task ids to practice
 * dates, needing no app data.
 */
package au.com.obnovan.controllers;

import static org.junit.Assert.*;

import au.com.obnovan.MainActivity;
import au.com.obnovan.TestSupport;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.Supervisor;

import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPRow;
import com.itextpdf.text.pdf.PdfPTable;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PDF logbook's tables: one full row per drive and per task. */
@RunWith(RobolectricTestRunner.class)
public class PdfControllerTest {

    /**
     * Returns null for a cell without a phrase, so the empty-string checks below prove that a
     * phrase holding empty text was written.
     */
    private static String text(PdfPRow row, int cell) {
        PdfPCell c = row.getCells()[cell];
        return c.getPhrase() == null ? null : c.getPhrase().getContent();
    }

    @Test
    public void loggedDrivesTableHasOneRowPerDrive() throws Exception {
        MainActivity a = TestSupport.launch();
        Supervisor sup = new Supervisor(null, "Ann", "L123");
        SupervisorController.newSupervisor(sup, a);
        Drive full = new Drive();
        full.setStartDate(new Date(0));
        full.setEndDate(new Date(45 * 60_000));
        // The distance 15,250 is shown below as 15.25.
        full.setDistance(15_250);
        full.setSupervisor(sup);
        Drive bare = new Drive();
        // The bare drive has only a start date: no end, distance, supervisor or conditions.
        bare.setStartDate(new Date(0));
        DriveController.saveDrive(a, full,
                Collections.singletonList(ConditionController.getConditions(a).get(1)),
                Collections.emptyList());
        DriveController.saveDrive(a, bare);

        float[] widths = new float[16];
        Arrays.fill(widths, 1);
        // The full drive is listed twice and still yields a row per entry, three in all, each with
        // exactly 16 cells.
        PdfPTable table = PdfController.getLoggedDrivesTable(a, Arrays.asList(full, bare, full), 16, widths);
        assertEquals(3, table.getRows().size());
        for (PdfPRow row : table.getRows()) assertEquals(16, row.getCells().length);
        PdfPRow row = table.getRow(0);
        // Minutes come from end minus start: 45 × 60,000 ms gives 45.
        assertEquals("45", text(row, 3));
        assertEquals("15.25", text(row, 6));
        assertEquals("Ann", text(row, 9));
        assertEquals("N", text(row, 12));
        // With no end date and no supervisor, the bare drive's minutes and supervisor cells hold
        // empty text.
        assertEquals("", text(table.getRow(1), 3));
        assertEquals("", text(table.getRow(1), 9));
    }

    @Test
    public void drivingTasksTableHasOneRowOfEightPerTask() throws Exception {
        TreeMap<Long, List<Date>> dates = new TreeMap<>();
        List<Date> ten = new ArrayList<>();
        // GregorianCalendar months start at 0, so these are 1 to 10 January 2020.
        for (int day = 1; day <= 10; day++) ten.add(new GregorianCalendar(2020, 0, day).getTime());
        dates.put(1L, ten);
        dates.put(2L, new ArrayList<>());
        dates.put(3L, ten.subList(0, 3));
        float[] widths = new float[8];
        Arrays.fill(widths, 1);
        PdfPTable table = PdfController.getDrivingTasksTable(dates, 8, widths);
        assertEquals(3, table.getRows().size());
        for (PdfPRow row : table.getRows()) assertEquals(8, row.getCells().length);
        // Only eight cells fit a row, so the first task shows dates up to 08/01/2020 and the last
        // two are not in this table.
        assertEquals("08/01/2020", text(table.getRow(0), 7));
        // A task with no dates still gets a row of empty cells.
        assertEquals("", text(table.getRow(1), 0));
        assertEquals("03/01/2020", text(table.getRow(2), 2));
        // Three dates fill cells 0 to 2 and the rest are empty.
        assertEquals("", text(table.getRow(2), 3));
    }
}
