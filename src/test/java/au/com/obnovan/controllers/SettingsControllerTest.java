/*
 * Tests of SettingsController's stored licence level and its milestone flags, run against the
 * application context with fresh preferences for each test. A certificate check returns false the
 * first time a level reaches a milestone and records it, and true below the first milestone or
 * once recorded; clearing one level resets only that level's flags.
 */
package au.com.obnovan.controllers;

import static au.com.obnovan.controllers.SettingsController.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence level and the milestone flags. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControllerTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void licenceLevelDefaultsToL1() {
        // With nothing stored, the level reads as 1.
        assertEquals(1, (int) getLicenceLevel(c));
        setLicenceLevel(c, 2);
        assertEquals(2, (int) getLicenceLevel(c));
    }

    @Test
    public void certificatesAwardedOncePerLevelAndCleared() {
        // 9 hours is below the first milestone, so nothing is due; at 10 the first call gives
        // false and records it, so 19 then gives true.
        assertTrue(certificateAwardedForLicenceLevelHours(c, 1, 9));
        assertFalse(certificateAwardedForLicenceLevelHours(c, 1, 10));
        assertTrue(certificateAwardedForLicenceLevelHours(c, 1, 19));
        assertFalse(certificateAwardedForLicenceLevelHours(c, 1, 20));
        // Level 2 flags are separate, so its 10-hour milestone is still due.
        assertFalse(certificateAwardedForLicenceLevelHours(c, 2, 10));
        for (int level = 1; level <= 2; level++) {
            // The bound level × 20 + 10 covers 10 to 30 hours for level 1 and 10 to 50 for level
            // 2, recording every milestone.
            for (int hours = 10; hours <= level * 20 + 10; hours += 10) {
                certificateAwardedForLicenceLevelHours(c, level, hours);
            }
        }

        clearCertificatesAwardedForLicenceLevel(c, 1);
        for (int hours = 10; hours <= 30; hours += 10) {
            assertFalse(certificateAwardedForLicenceLevelHours(c, 1, hours));
        }
        // Clearing level 1 left level 2's 10-hour flag recorded.
        assertTrue(certificateAwardedForLicenceLevelHours(c, 2, 10));

        clearCertificatesAwardedForLicenceLevel(c, 2);
        for (int hours = 10; hours <= 50; hours += 10) {
            assertFalse(certificateAwardedForLicenceLevelHours(c, 2, hours));
        }
    }
}
