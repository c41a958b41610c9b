package au.com.obnovan.controllers;

import android.content.Context;

import au.com.obnovan.RactConfig;
import au.com.prirerex.utils.SharedPrefUtils;

/**
 * All values here are kept in the "RACTSharedPreferences" file.
 */
public class SettingsController {

    public static void setName(Context context, String name) {
        SharedPrefUtils.setValue(context, RactConfig.PREF_NAME, name, RactConfig.PREF_IDENTIFIER);
    }

    public static String getName(Context context) {
        return SharedPrefUtils.getString(context, RactConfig.PREF_NAME, RactConfig.PREF_IDENTIFIER);
    }

    public static void setLicenceNumber(Context context, String licenceNumber) {
        SharedPrefUtils.setValue(context, RactConfig.PREF_LICENCE_NUMBER, licenceNumber,
                RactConfig.PREF_IDENTIFIER);
    }

    public static String getLicenceNumber(Context context) {
        return SharedPrefUtils.getString(context, RactConfig.PREF_LICENCE_NUMBER,
                RactConfig.PREF_IDENTIFIER);
    }

    public static void setLicenceLevel(Context context, Integer licenceLevel) {
        String licenceLevelString = "" + licenceLevel;
        SharedPrefUtils.setValue(context, RactConfig.PREF_LICENCE_LEVEL, licenceLevelString,
                RactConfig.PREF_IDENTIFIER);
    }

    public static Integer getLicenceLevel(Context context) {
        // L1 is used when nothing is stored. A stored value other than L1 or L2 returns null, and
        // a non-numeric one makes parseInt throw NumberFormatException.
        Integer licenceLevel = RactConfig.LICENCE_LEVEL_L1;
        String licenceLevelString = SharedPrefUtils.getString(context, RactConfig.PREF_LICENCE_LEVEL,
                RactConfig.PREF_IDENTIFIER);

        if (licenceLevelString != null) {
            licenceLevel = Integer.parseInt(licenceLevelString);
        }

        return (licenceLevel.equals(RactConfig.LICENCE_LEVEL_L1)) ? RactConfig.LICENCE_LEVEL_L1 :
                (licenceLevel.equals(RactConfig.LICENCE_LEVEL_L2)) ? RactConfig.LICENCE_LEVEL_L2 : null;
    }

    /**
     * Get the current certificate base on number of hours.
     * Note: This is not the certificate awarded, just the current one based on hours.
     * @param hours
     * @return
     */
    public static Integer getCurrentCertificate(Integer hours) {
        // Integer division: 9 hours gives 0 and 25 gives 2. A null hours value throws on unboxing.
        return hours / 10;
    }

    /**
     * Hours required to get the current certificate for the given hours:
     * e.g. 
     * 10 hours, certificate 1
     * 20 hours, certificate 2
     * 30 hours, certificate 3
     * @param hours
     * @return
     */
    public static Integer getCurrentCertificateHours(Integer hours) {
        // Rounds down to a multiple of 10, so 25 gives 20.
        return getCurrentCertificate(hours) * 10;
    }
    /**
     * Sets the flag for the current certificate award to show that the RACT message has been displayed
     * by default we set certificateAwarded flag to return true (so we won't reload)
     * if the current certificate is 0 returns true as no certificate will have been awarded
     * otherwise returns whether the certificate had already been awarded before this call
     */
    public static boolean certificateAwardedForLicenceLevelHours(Context context, Integer licenceLevel, Integer hours) {
        boolean certificateAwarded = true;
        Integer currentCertificate = getCurrentCertificate(hours);

        // Check if a certificate less than 1 (i.e. hours < 10)
        if (currentCertificate > 0) {
            String prefName = getCertificateSharedPrefsname(licenceLevel, currentCertificate);

            // The flag is read before it is set, so only the first call for a certificate can
            // return the earlier value. Swapping these two steps would always return true.
            certificateAwarded = SharedPrefUtils.getBoolean(context,
                    prefName, RactConfig.PREF_IDENTIFIER);
            SharedPrefUtils.setValue(context, prefName, true, RactConfig.PREF_IDENTIFIER);
        }

        return certificateAwarded;
    }

    /**
     * Gets the formatted sharedPrefs name
     * @param licenceLevel
     * @param certificateNumber
     * @return
     */
    private static String getCertificateSharedPrefsname(Integer licenceLevel, Integer certificateNumber) {
        // Level 1 and certificate 2 give "LicenceLevel 1 Certificate 2". Changing this format
        // leaves flags already stored under the old names unread.
        String prefName = String.format("LicenceLevel %d Certificate %d",
                licenceLevel,
                certificateNumber);

        return prefName;
    }

    /**
     * Clears the certificates awarded for the given licence level
     * call this method if tasks are reset so that the certificates count can be repeated
     * for that given level
     * @param context
     * @param licenceLevel
     */
    public static void clearCertificatesAwardedForLicenceLevel(Context context, Integer licenceLevel) {
        Integer maxCert = (licenceLevel == RactConfig.LICENCE_LEVEL_L1) ?
                RactConfig.LICENCE_LEVEL_L1_HOURS/10 : RactConfig.LICENCE_LEVEL_L2_HOURS/10;

        // Resets certificates from 1 up to and including maxCert.
        for (int i = 1; i <= maxCert; i++) {
            String prefName = getCertificateSharedPrefsname(licenceLevel, i);

            SharedPrefUtils.setValue(context, prefName, false, RactConfig.PREF_IDENTIFIER);
        }
    }
}
