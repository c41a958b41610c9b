/*
 * Checks the logbook screen's drives button, incomplete-drive count and condition charts as drives
 * are added and removed. Drives are saved with conditions chosen by name, and each chart
 * placeholder's child count tells whether a chart was drawn. The traffic pie is rendered to a
 * bitmap and its colours are sampled at set angles. Native graphics mode makes getPixel return
 * real drawn colours.
 */
package au.com.obnovan;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.obnovan.controllers.ConditionController;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.models.Condition;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.DrivingTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The logbook screen's drives button, incomplete count and condition charts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogbookGraphsTest {

    private MainActivity a;

    /**
     * Every stored condition whose name matches any given name is linked to the new L1 drive, in
     * the stored conditions' order. A name passed twice links its condition twice. The drive runs
     * from epoch 0 for the given minutes.
     */
    private void drive(int minutes, String... conditions) {
        List<Condition> tagged = new ArrayList<>();
        for (Condition c : ConditionController.getConditions(a)) {
            for (String name : conditions) {
                if (c.getName().equals(name)) tagged.add(c);
            }
        }
        Drive d = new Drive();
        d.setLicenceLevel(1);
        d.setStartDate(new Date(0));
        d.setEndDate(new Date(minutes * 60000L));
        DriveController.saveDrive(a, d, tagged, Collections.<DrivingTask>emptyList());
    }

    private void openLogbook() {
        a.onNavigationDrawerItemSelected(2);
        TestSupport.idle();
    }

    /**
     * A placeholder holds a chart as a child only when its category has data, so 0 means no chart
     * and 1 means one chart.
     */
    private int graphs(int placeholder) {
        return ((ViewGroup) a.findViewById(placeholder)).getChildCount();
    }

    /** The colour at the given angle, clockwise from 12 o'clock, inside a 200 px pie. */
    private static int colourAt(Bitmap pie, double degrees) {
        double r = Math.toRadians(degrees);
        // Samples a point 60 px from the centre (100, 100). For example, 90 degrees gives sin 1
        // and cos 0, so the point is (160, 100). 225 degrees gives (57, 142) after truncation.
        return pie.getPixel((int) (100 + 60 * Math.sin(r)), (int) (100 - 60 * Math.cos(r)));
    }

    @Test
    public void drivesButtonCountAndChartsFollowTheDrives() throws Exception {
        a = TestSupport.launch();
        openLogbook();
        // With no drives the drives button is hidden and no chart is drawn.
        assertEquals(View.GONE, a.findViewById(R.id.loggedDrivesLayout).getVisibility());
        assertEquals(0, graphs(R.id.trafficConditionsGraph));
        // Leaves the logbook so the next openLogbook builds the screen afresh with the new drives.
        a.onBackPressed();
        TestSupport.idle();

        // The traffic chart sees Light for 60 minutes and Heavy for 30, 90 minutes in all.
        // Visibility sees only Day, and road conditions and road type see nothing.
        drive(60, "Light", "Day");
        drive(30, "Heavy");
        openLogbook();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loggedDrivesLayout).getVisibility());
        // Both seeded drives count as incomplete.
        assertEquals("2", ((TextView) a.findViewById(R.id.incompleteDrivesCount)).getText().toString());
        assertEquals(1, graphs(R.id.trafficConditionsGraph));
        assertEquals(1, graphs(R.id.visibilityGraph));
        assertEquals(0, graphs(R.id.roadConditionsGraph));
        assertEquals(0, graphs(R.id.roadTypeGraph));

        // Light 60 of 90 minutes: 240 degrees of yellow from 12 o'clock, then Heavy in orange.
        Bitmap pie = TestSupport.drawChart(a.findViewById(R.id.trafficConditionsGraph));
        int yellow = a.getResources().getColor(R.color.graph_yellow);
        int orange = a.getResources().getColor(R.color.graph_orange);
        // Light covers 0 to 240 degrees (60/90 of 360) and Heavy covers 240 to 360. The sampled
        // angles 90 and 225, then 255 and 300, keep clear of both boundaries.
        assertEquals(yellow, colourAt(pie, 90));
        assertEquals(yellow, colourAt(pie, 225));
        assertEquals(orange, colourAt(pie, 255));
        assertEquals(orange, colourAt(pie, 300));

        // Back from the drives list once the drives are gone: no graph is left behind.
        TestSupport.click(a.findViewById(R.id.loggedDrivesLayout));
        // The drives are deleted while the drives list is showing, so the logbook must rebuild its
        // charts from an empty database on return.
        DriveController.deleteAllDrivesForLicenceLevel(a, 1);
        a.onBackPressed();
        TestSupport.idle();
        assertEquals(0, graphs(R.id.trafficConditionsGraph));
        assertEquals(0, graphs(R.id.visibilityGraph));
    }
}
