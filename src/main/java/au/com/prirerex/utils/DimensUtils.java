package au.com.prirerex.utils;

import android.content.res.Resources;

/**
 * Helpers for dimension resources.
 */
public class DimensUtils {

    /**
     * Gets a dimension resource in whole pixels, as used for layout sizes and margins.
     *
     * @param resources
     * @param dimenId e.g. R.dimen.conditions_section_margin_top
     * @return the size in pixels
     */
    public static int convertToPx(Resources resources, int dimenId) {
        return resources.getDimensionPixelSize(dimenId);
    }
}
