package au.com.obnovan.fragments;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recorded drive's distance: the sum of the legs between fixes. */
@RunWith(RobolectricTestRunner.class)
public class DriveFragmentTest {

    private static Location fix(double lat) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(147.32);
        return l;
    }

    @Test
    public void totalDistanceSumsTheLegs() {
        ArrayList<Location> fixes = new ArrayList<>();
        assertEquals(0, DriveFragment.totalDistance(fixes), 0);
        fixes.add(fix(-42.88));
        assertEquals(0, DriveFragment.totalDistance(fixes), 0);
        // 0.01 degree north and back: about 1111 m each way, though it ends where it began
        fixes.add(fix(-42.87));
        fixes.add(fix(-42.88));
        assertEquals(2222, DriveFragment.totalDistance(fixes), 10);
    }
}
