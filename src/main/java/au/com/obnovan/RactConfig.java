/*
 * Holds the shared-preferences file name and its keys, plus two licence level codes with the hour
 * value paired with each level.
 */
package au.com.obnovan;

public class RactConfig {

    public static final String PREF_IDENTIFIER ="RACTSharedPreferences";
    public static final String PREF_LICENCE_NUMBER = "RACTLicenceNumber";
    public static final String PREF_LICENCE_LEVEL = "RACTLicenceLevel";
    public static final String PREF_NAME = "RACTName";


    public static final Integer LICENCE_LEVEL_L1 = 1;
    public static final Integer LICENCE_LEVEL_L2 = 2;

    public static final Integer LICENCE_LEVEL_L1_HOURS = 30;
    public static final Integer LICENCE_LEVEL_L2_HOURS = 50;

}
