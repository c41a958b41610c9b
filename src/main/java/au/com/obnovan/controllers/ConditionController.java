/*
 * Loads driving conditions from the bundled conditions.json asset into the database, serves them
 * back as a cached list or by id, and totals drive minutes per condition for four groups. loadData
 * fills the table, and loadConditions copies its rows into a static list that getConditions fills
 * on first use. The four aggregation methods walk each drive's linked conditions, match them by
 * name against string resources, and add the drive's length from DriveController.minutesForDrive.
 * Only loadConditions refills the cache, so rows written later by loadData reach getConditions
 * only after loadConditions runs again.
 */
package au.com.obnovan.controllers;

import android.content.Context;
import android.content.res.AssetManager;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.R;
import au.com.obnovan.models.Condition;
import au.com.obnovan.models.ConditionDao;
import au.com.obnovan.models.DaoSession;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.DriveCondition;
import au.com.prirerex.utils.FileUtils;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller to load and get conditions
 */
public class ConditionController {

  /**
   * Process-wide cache shared by loadConditions and getConditions; null means it has not been
   * loaded yet.
   */
  private static List<Condition> sConditions;

  /**
   * Load conditions from database
   * @param context
   */
  public static void loadConditions(Context context) {
    ConditionDao conditionDao = DaoHelper.getDaoSession(context).getConditionDao();
    // Replaces the cached list with every row currently in the condition table.
    sConditions = conditionDao.queryBuilder().list();
  }

  /**
   * Get all conditions
   * @param context
   * @return
   */
  public static List<Condition> getConditions(Context context) {
    // Lazy load: the first call queries the database, and later calls return the same list without
    // querying again.
    if (sConditions == null)
      loadConditions(context);
    return sConditions;
  }

  /**
   * Get a condition by id
   * @param context
   * @param conditionId
   * @return
   */
  public static Condition getCondition(Context context, int conditionId) {
    ConditionDao conditionDao = DaoHelper.getDaoSession(context).getConditionDao();
    // Reads by primary key straight from the DAO rather than the cached list, so it also sees rows
    // added after the cache was filled.
    return conditionDao.load((long)conditionId);
  }

  /**
   * Load conditions from the conditions JSON file
   * @param context
   * @param daoSession
   */
  public static void loadData(Context context, DaoSession daoSession) {
    ConditionDao conditionDao = daoSession.getConditionDao();
    // Clearing the table first makes a repeated load replace the rows instead of adding a second
    // copy of each condition.
    conditionDao.deleteAll();

    AssetManager assets = context.getAssets();
    try {
      InputStream is = assets.open("conditions.json");
      String conditionsData = FileUtils.getStringFromInputStream(is);
      JSONArray jsonArray = new JSONArray(conditionsData);
      for (int i = 0; i < jsonArray.length(); i++) {
        // Each array element must be an object with name, type and code strings; the type is what
        // DriveController.getCodes later filters on.
        JSONObject json = (JSONObject)jsonArray.get(i);
        Condition condition = new Condition();
        condition.setName(json.getString("name"));
        condition.setType(json.getString("type"));
        condition.setCode(json.getString("code"));
        // No id is set, so each row gets its key on insert, in file order.
        conditionDao.insert(condition);
      }
    } catch (Exception e) {
      // A missing asset or malformed entry stops the loop at that point; rows inserted before it
      // stay and the table is not restored.
      e.printStackTrace();
    }
  }

  /**
   * Get visibility conditions duration for a licence level
   * @param context
   * @param drives
   * @return Linked Hash Map of visibility conditions (including unused ones)
   */
  public static LinkedHashMap getVisibilityDataForLicenceLevel(Context context, List<Drive> drives) {
    // Each counter starts at zero, so a condition no drive uses still appears in the result with
    // 0.
    Integer dayMinutes = 0;
    Integer nightMinutes = 0;
    Integer fogMinutes = 0;
    Integer duskDawnMinutes = 0;

    for (Drive drive : drives) {
      for (DriveCondition condition : drive.getDriveConditionList()) {
        // A drive's whole length is credited to every matching condition it has; a 90-minute drive
        // tagged day and fog adds 90 to both dayMinutes and fogMinutes.
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_day)))
          dayMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_night)))
          nightMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_fog)))
          fogMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_dusk_dawn)))
          duskDawnMinutes += DriveController.minutesForDrive(drive);
      }
    }

    // LinkedHashMap keeps insertion order, so callers get day, night, fog, dusk/dawn in that fixed
    // order.
    LinkedHashMap<String, Integer> visibilityData = new LinkedHashMap<>();
    visibilityData.put(context.getString(R.string.condition_day), dayMinutes);
    visibilityData.put(context.getString(R.string.condition_night), nightMinutes);
    visibilityData.put(context.getString(R.string.condition_fog), fogMinutes);
    visibilityData.put(context.getString(R.string.condition_dusk_dawn), duskDawnMinutes);

    return visibilityData;
  }

  /**
   * Get road conditions duration for a licence level
   * @param context
   * @param drives
   * @return Linked Hash Map of road conditions data (including unused ones)
   */
  public static LinkedHashMap getRoadConditionsDataForLicenceLevel(Context context, List<Drive> drives) {
    // Same scheme as the visibility totals, applied to the dry, wet, icy and snow surface
    // conditions.
    Integer dryMinutes = 0;
    Integer wetMinutes = 0;
    Integer icyMinutes = 0;
    Integer snowMinutes = 0;

    for (Drive drive : drives) {
      for (DriveCondition condition : drive.getDriveConditionList()) {
        // With two drives of 30 and 45 minutes both tagged wet, wetMinutes ends at 75.
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_dry)))
          dryMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_wet)))
          wetMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_icy)))
          icyMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_snow)))
          snowMinutes += DriveController.minutesForDrive(drive);
      }
    }

    // Entries are put in the fixed order dry, wet, icy, snow, with zero values kept.
    LinkedHashMap<String, Integer> roadConditions = new LinkedHashMap<>();
    roadConditions.put(context.getString(R.string.condition_dry), dryMinutes);
    roadConditions.put(context.getString(R.string.condition_wet), wetMinutes);
    roadConditions.put(context.getString(R.string.condition_icy), icyMinutes);
    roadConditions.put(context.getString(R.string.condition_snow), snowMinutes);

    return roadConditions;
  }

  /**
   * Get traffic conditions duration for a licence level
   * @param context
   * @param drives
   * @return Linked Hash Map of traffic conditions data
   */
  public static LinkedHashMap getTrafficConditionsDataForLicenceLevel(Context context, List<Drive> drives) {
    // Three traffic levels, totalled the same way; a drive tagged with none of them adds nothing
    // here.
    Integer lightMinutes = 0;
    Integer mediumMinutes = 0;
    Integer heavyMinutes = 0;

    for (Drive drive : drives) {
      for (DriveCondition condition : drive.getDriveConditionList()) {
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_light)))
          lightMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_medium)))
          mediumMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_heavy)))
          heavyMinutes += DriveController.minutesForDrive(drive);
      }
    }

    // Keys are the resource strings, so they match what the loop compared against.
    LinkedHashMap<String, Integer> trafficConditions = new LinkedHashMap<>();
    trafficConditions.put(context.getString(R.string.condition_light), lightMinutes);
    trafficConditions.put(context.getString(R.string.condition_medium), mediumMinutes);
    trafficConditions.put(context.getString(R.string.condition_heavy), heavyMinutes);

    return trafficConditions;
  }

  /**
   * Get road types duration for a licence level
   * @param context
   * @param drives
   * @return Linked Hash Map of road types data
   */
  public static LinkedHashMap getRoadTypeDataForLicenceLevel(Context context, List<Drive> drives) {
    // Six road-type counters; one drive can feed several of them if it was tagged with more than
    // one type.
    Integer residentialMinutes = 0;
    Integer mainMinutes = 0;
    Integer cityMinutes = 0;
    Integer highwayMinutes = 0;
    Integer ruralMinutes = 0;
    Integer gravelMinutes = 0;

    for (Drive drive : drives) {
      for (DriveCondition condition : drive.getDriveConditionList()) {
        // minutesForDrive is called again for each matching condition, so a drive tagged with
        // three road types computes its length three times.
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_residential_street)))
          residentialMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_main_road)))
          mainMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_inner_city)))
          cityMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_highway)))
          highwayMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_rural_road)))
          ruralMinutes += DriveController.minutesForDrive(drive);
        if (condition.getCondition().getName().equals(context.getString(R.string.condition_gravel)))
          gravelMinutes += DriveController.minutesForDrive(drive);
      }
    }

    // Insertion order fixes the output as residential, main road, inner city, highway, rural,
    // gravel.
    LinkedHashMap<String, Integer> roadTypes = new LinkedHashMap<>();
    roadTypes.put(context.getString(R.string.condition_residential_street), residentialMinutes);
    roadTypes.put(context.getString(R.string.condition_main_road), mainMinutes);
    roadTypes.put(context.getString(R.string.condition_inner_city), cityMinutes);
    roadTypes.put(context.getString(R.string.condition_highway), highwayMinutes);
    roadTypes.put(context.getString(R.string.condition_rural_road), ruralMinutes);
    roadTypes.put(context.getString(R.string.condition_gravel), gravelMinutes);

    return roadTypes;
  }
}
