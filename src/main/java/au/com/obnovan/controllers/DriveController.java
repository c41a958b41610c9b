package au.com.obnovan.controllers;

import android.content.Context;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.R;
import au.com.obnovan.models.Condition;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.DriveCondition;
import au.com.obnovan.models.DriveConditionDao;
import au.com.obnovan.models.DriveDao;
import au.com.obnovan.models.DriveDrivingTask;
import au.com.obnovan.models.DriveDrivingTaskDao;
import au.com.obnovan.models.DrivingTask;
import au.com.prirerex.utils.DateUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Controller to get, save, update, delete Drive models
 */
public class DriveController {

  /**
   * Save the drive to the database
   * @param context
   * @param drive
   * @param driveConditions - the conditions in the drive
   * @param tasks - the tasks in the drive
   */
  public static void saveDrive(Context context, Drive drive, List<Condition> driveConditions, List<DrivingTask> tasks) {
    // The drive is inserted first so it has an id before the link rows that reference it are
    // written.
    saveDrive(context, drive);
    updateConditionsTasks(drive, driveConditions, tasks, context);
  }

  /**
   * Save the drive to the database
   * @param context
   * @param drive
   */
  public static void saveDrive(Context context, Drive drive) {
    DriveDao driveDao = DaoHelper.getDaoSession(context).getDriveDao();
    driveDao.insert(drive);
  }

  /**
   * For each condition, save to driveConditionDao
   * For each task, save to DriveDrivingTaskDao
   * @param drive
   * @param driveConditions
   * @param tasks
   * @param context
   */
  public static void updateConditionsTasks(Drive drive, List<Condition> driveConditions, List<DrivingTask> tasks, Context context) {
    DriveConditionDao driveConditionDao = DaoHelper.getDaoSession(context).getDriveConditionDao();
    DriveDrivingTaskDao driveDrivingTaskDao =  DaoHelper.getDaoSession(context).getDriveDrivingTaskDao();
    for (Condition condition : driveConditions) {
      DriveCondition driveCondition = new DriveCondition();
      driveCondition.setDrive(drive);
      driveCondition.setCondition(condition);
      driveConditionDao.insert(driveCondition);
    }
    for (DrivingTask task : tasks) {
      DriveDrivingTask driveTask = new DriveDrivingTask();
      driveTask.setDrive(drive);
      driveTask.setDrivingTask(task);
      driveDrivingTaskDao.insert(driveTask);
    }
  }

  /**
   * Delete all conditions and tasks linked to the drive and clear the session cache
   * @param drive
   * @param context
   */
  public static void clearConditionsTasks(Drive drive, Context context) {
    DriveConditionDao driveConditionDao = DaoHelper.getDaoSession(context).getDriveConditionDao();
    DriveDrivingTaskDao driveDrivingTaskDao = DaoHelper.getDaoSession(context).getDriveDrivingTaskDao();
    // This deletes the link rows in SQL but leaves already-loaded entities cached in the session.
    // That is why the session is cleared below; otherwise later loads could still return the
    // deleted links.
    driveConditionDao.queryBuilder().where(DriveConditionDao.Properties.DriveId.eq(drive.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
    driveDrivingTaskDao.queryBuilder().where(DriveDrivingTaskDao.Properties.DriveId.eq(drive.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
    // Clearing drops every cached entity in the session, not just those of this drive, so objects
    // loaded earlier are no longer the instances later queries return.
    DaoHelper.getDaoSession(context).clear();
  }

  /**
   * Update the drive in the database
   * @param context
   * @param drive
   * @param driveConditions - the conditions in the drive
   * @param tasks - the tasks in the drive
   */
  public static void updateDrive(Context context, Drive drive, List<Condition> driveConditions, List<DrivingTask> tasks) {
    updateDrive(context, drive);
    // Order matters: the drive row is updated, its old condition and task links are deleted, then
    // the new lists are linked. The drive ends up with exactly the given links.
    clearConditionsTasks(drive, context);
    updateConditionsTasks(drive, driveConditions, tasks, context);
  }

  /**
   * Update the drive in the database
   * @param context
   * @param drive
   */
  public static void updateDrive(Context context, Drive drive) {
    DriveDao driveDao = DaoHelper.getDaoSession(context).getDriveDao();
    driveDao.update(drive);
  }

  /**
   * @param id - get the drive with the id
   * @param context
   * @return drive with given id
   */
  public static Drive getDrive(long id, Context context) {
    DriveDao driveDao = DaoHelper.getDaoSession(context).getDriveDao();
    return driveDao.load(id);
  }

  /**
   * @param context
   * @return a list of all drives
   */
  public static List<Drive> getAllDrives(Context context) {
    DriveDao driveDao = DaoHelper.getDaoSession(context).getDriveDao();
    return driveDao.loadAll();
  }

  /**
   * @param context
   * @return a list of all drives for the given Licence level
   */
  public static List<Drive> getAllDrives(Context context, int licenceLevel) {
    DriveDao driveDao = DaoHelper.getDaoSession(context).getDriveDao();
    QueryBuilder<Drive> qb = driveDao.queryBuilder()
            .where(DriveDao.Properties.LicenceLevel.eq(licenceLevel));
    return qb.list();
  }

  /**
   * @param context
   * @return a list of all drives sorted by drive start date for the given licence level
   */
  public static List<Drive> getAllDrivesSortedByStartDate(Context context, int licenceLevel) {
    DriveDao driveDao = DaoHelper.getDaoSession(context).getDriveDao();
    QueryBuilder<Drive> qb = driveDao.queryBuilder()
            .where(DriveDao.Properties.LicenceLevel.eq(licenceLevel))
            .orderDesc(DriveDao.Properties.StartDate);
    // Newest drive first.
    return qb.list();
  }

  /**
   * Get the number of minutes for the given drive
   * @param drive
   * @return number of minutes for the given drive
   */
  public static Integer minutesForDrive(Drive drive) {
    Date driveStart = drive.getStartDate();
    Date driveEnd = drive.getEndDate();
    return DateUtils.minutesBetweenDates(driveStart, driveEnd);
  }

  /**
   * Get the current number of hours of drives for the Licence level
   * @param context
   * @param licenceLevel
   * @return
   */
  public static Integer getCurrentHoursForLicenceLevel(Context context, int licenceLevel) {
    Integer totalMinutes = getCurrentMinutesForLicenceLevel(context, licenceLevel);
    // Integer division drops partial hours: 119 minutes gives 1.
    Integer totalHours = totalMinutes / 60;
    return totalHours;
  }

  /**
   * Get the current number of minutes of drives for the Licence level
   * @param context
   * @param licenceLevel
   * @return
   */
  public static Integer getCurrentMinutesForLicenceLevel(Context context, int licenceLevel) {
    List<Drive> drives = getAllDrives(context, licenceLevel);
    Integer totalMinutes = 0;
    for (Drive drive : drives) {
      totalMinutes += minutesForDrive(drive);
    }
    return totalMinutes;
  }

  /**
   * Get the current number of minutes of drives for the list of drives
   * @param drives
   * @return
   */
  public static Integer getTotalDriveMinutes(List<Drive> drives) {
    // An empty list gives 0.
    Integer totalMinutes = 0;
    for (Drive drive : drives) {
      totalMinutes += minutesForDrive(drive);
    }
    return totalMinutes;
  }


  /**
   * @param context
   * @param licenceLevel
   * @return true if there are drives saved to the database for the licence level, false otherwise
   */
  public static boolean haveDrivesForLicenceLevel(Context context, int licenceLevel) {
    List<Drive> drives = getAllDrives(context, licenceLevel);
    // Loads every drive of the level only to test whether there is at least one.
    return drives.size() > 0;
  }

  /**
   * Delete the given drive
   * @param context
   * @param drive
   */
  public static void deleteDrive(Context context, Drive drive) {
    // Links are removed before the drive so no condition or task row is left pointing at a deleted
    // drive id.
    clearConditionsTasks(drive, context);
    DriveDao driveDao = DaoHelper.getDaoSession(context).getDriveDao();
    driveDao.delete(drive);
  }

  public static void deleteAllDrivesForLicenceLevel(Context context, int licenceLevel) {
    List<Drive> drives = getAllDrives(context, licenceLevel);
    for (Drive drive : drives) {
      deleteDrive(context, drive);
    }
  }

  /**
   * Check to see if the drive is complete for saving
   * @param drive
   * @return true if the drive is complete, false otherwise
   */
  public static boolean isThisDriveComplete(Drive drive) {
    boolean complete = true;
    // Every field must be set. A distance of 0 and empty locations count as missing, but
    // registration, signatures and supervisor are only checked for null.
    if (drive.getStartDate() == null) complete = false;
    if (drive.getEndDate() == null) complete = false;
    if (drive.getFromLocation() == null ||
            drive.getFromLocation().length() < 1) complete = false;
    if (drive.getToLocation() == null ||
            drive.getToLocation().length() < 1) complete = false;
    if (drive.getDistance() == null ||
            drive.getDistance() == 0) complete = false;
    if (drive.getRegNo() == null) complete = false;
    if (drive.getSignature() == null) complete = false;
    if (drive.getSupervisor() == null) complete = false;
    if (drive.getSupervisorSignature() == null) complete = false;
    return complete;
  }

  /**
   * @param drive
   * @return true if the drive is partially complete, false otherwise
   */
  public static boolean isThisDrivePartiallyComplete(Drive drive) {
    // True as soon as any one of the dates, locations or a positive distance is set. Registration,
    // supervisor and signatures are not considered.
    boolean partiallyComplete = false;
    if (drive.getStartDate() != null) partiallyComplete = true;
    if (drive.getEndDate() != null) partiallyComplete = true;
    if (drive.getFromLocation() != null && drive.getFromLocation().length() > 0) partiallyComplete = true;
    if (drive.getToLocation() != null && drive.getToLocation().length() > 0) partiallyComplete = true;
    if (drive.getDistance() != null && drive.getDistance() > 0) partiallyComplete = true;
    return partiallyComplete;
  }

  /**
   * @param context
   * @param drive
   * @return string summary of the From and To locations for the title
   */
  public static String getLocationSummary(Context context, Drive drive) {
    String locationSummary = "";
    // 1. two locations, or
    if ((drive.getFromLocation() != null && drive.getFromLocation().length() > 0) &&
            (drive.getToLocation() != null && drive.getToLocation().length() > 0)) {
      // The four branches cover every combination of empty and non-empty locations, so one of them
      // always matches. For example, an empty from and a to of "X" give "To X".
      locationSummary = String.format("From %s to %s", drive.getFromLocation(), drive.getToLocation());
    }
    // 3. no from location but to location, or
    else if ((drive.getFromLocation() == null || drive.getFromLocation().length() == 0) &&
            (drive.getToLocation() != null && drive.getToLocation().length() > 0)) {
      locationSummary = String.format("To %s", drive.getToLocation());
    }
    // 4. from location but no to location
    else if ((drive.getToLocation() == null || drive.getToLocation().length() == 0) &&
            (drive.getFromLocation() != null && drive.getFromLocation().length() > 0)) {
      locationSummary = String.format("From %s", drive.getFromLocation());
    }
    // 2. no locations
    else if ((drive.getFromLocation() == null || drive.getFromLocation().length() == 0) &&
            (drive.getToLocation() == null || drive.getToLocation().length() == 0)) {
      locationSummary = context.getResources().getString(R.string.no_locations);
    }
    return locationSummary;
  }

  /**
   * @param context
   * @param licenceLevel
   * @return an integer of the number of incomplete drives
   */
  public static int numberIncompleteDrives(Context context, int licenceLevel) {
    int count = 0;
    List<Drive> drives = getAllDrives(context, licenceLevel);
    for (Drive drive : drives) {
      // Uses the full-completeness rule, so partially filled drives are counted as incomplete.
      if (isThisDriveComplete(drive) == false)
        count ++;
    }
    return count;
  }

  /**
   * @param drive
   * @return a string of the visibility codes
   */
  public static String getVisibilityCodes(Drive drive) {
    return getCodes(drive, "Visibility");
  }

  /**
   * @param drive
   * @return a string of the road conditions codes
   */
  public static String getRoadConditionsCodes(Drive drive) {
    return getCodes(drive, "Road Conditions");
  }

  /**
   * @param drive
   * @return a string of the traffic conditions codes
   */
  public static String getTrafficConditionsCodes(Drive drive) {
    return getCodes(drive, "Traffic Conditions");
  }

  /**
   * @param drive
   * @return a string of the type of road codes
   */
  public static String getTypeofRoadCodes(Drive drive) {
    return getCodes(drive, "Type of Road");
  }

  /**
   * For the given type, go through the conditions and get their codes
   * @param drive
   * @param type
   * @return a string of the given type of condition codes
   */
  public static String getCodes(Drive drive, String type) {
    String output = "";
    for (DriveCondition driveCondition : drive.getDriveConditionList()) {
      // The type must equal the "type" text loaded from conditions.json exactly, including case.
      if (driveCondition.getCondition().getType().equals(type)) {
        output += driveCondition.getCondition().getCode() + ",";
      }
    }
    // Drops the trailing comma: codes A and B give "A,B". No matching conditions give an empty
    // string.
    if (output.length() > 0) output = output.substring(0, output.length()-1);
    return output;
  }

  /**
   * Get the last drive for the licence level
   * @param context
   * @param licenceLevel
   * @return the last drive in the list for the licence level
   */
  public static Drive getLastDriveForLicenceLevel(Context context, int licenceLevel) {
    List<Drive> drives = getAllDrives(context, licenceLevel);
    Drive lastDrive = null;
    // No sort order is applied to the query, so this is whichever drive the database returns last.
    // A level with no drives gives null.
    if (drives.size() > 0) {
      lastDrive = drives.get(drives.size() - 1);
    }
    return lastDrive;
  }

  /**
   * @return true if the drive is from the last hour, false otherwise
   */
  private static boolean isThisDriveFromTheLastHour(Drive drive) {
    int oneHour = 60; // 1 hour
    // Strictly under 60 minutes since the drive was entered; at exactly 60 it no longer counts.
    if (DateUtils.minutesBetweenDates(drive.getDateEntered(), new Date()) < oneHour)
      return true;
    else
      return false;
  }

  /**
   * Check to see if there is a drive to resume
   * @param context
   * @param licenceLevel
   * @return if there is a drive to resume for the given licence level
   */
  public static boolean isThereADriveToResumeForLicenceLevel(Context context, int licenceLevel) {
    Drive lastDrive = getLastDriveForLicenceLevel(context, licenceLevel);
    // A drive can be resumed only if it is the last one returned for the level, is not fully
    // complete, and was entered less than an hour ago.
    return (lastDrive != null && !isThisDriveComplete(lastDrive) && isThisDriveFromTheLastHour(lastDrive));
  }

  /**
   * @param drive
   * @param task
   * @return if the drive contains the task
   */
  public static boolean driveContainsTask(Drive drive, DrivingTask task) {
    for (DriveDrivingTask driveDrivingTask : drive.getDriveDrivingTaskList()) {
      if (task.getId() == driveDrivingTask.getDrivingTask().getId()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the start dates of the drives in which each driving task was practised, oldest first.
   * Table 1 gets the first 8 dates, table 2 gets the dates after the first 8.
   * @param context
   * @return dates practised keyed by driving task id
   */
  public static TreeMap<Long, List<Date>> getDatesPractised(Context context, int licenceLevel, int table) {
    // Keys are task ids, kept in ascending order.
    TreeMap<Long, List<Date>> datesPractised = new TreeMap<>();


    List<Drive> drives = getAllDrives(context, licenceLevel);
    List<DrivingTask> tasks = TaskController.getTasks(context);

    for (DrivingTask task : tasks) {
      List<Date> dates = new ArrayList<>();
      for(Drive drive : drives) {
        if (driveContainsTask(drive, task)) {
          // Each drive adds at most one date per task: its start date.
          dates.add(drive.getStartDate());
        }
      }
      // sort the dates
      Collections.sort(dates);

      dates.subList(Math.max(dates.size() - 16, 0), dates.size());

      // 1st page only needs the first 8
      if (table == 1)
        dates = dates.subList(0, Math.min(dates.size(), 8));

      // 2nd page gets the dates after the first 8
      if (table == 2) {
        // Table 2 starts at the ninth date. With 11 dates, table 1 shows dates 1 to 8 and table 2
        // dates 9 to 11; with 8 or fewer, table 2 is empty.
        if (dates.size() > 8) {
          dates = dates.subList(8, dates.size());
        } else {
          dates = new ArrayList<>();
        }
      }

      // Every task gets an entry, even with no dates. For a table number other than 1 or 2, the
      // full sorted list is stored.
      datesPractised.put(task.getId(), dates);
    }
    return datesPractised;
  }

}
