/*
 * Loads driving tasks from the DAO into a static cache and reseeds the task table from a bundled
 * JSON asset. getTasks loads on its first call and then keeps returning the cached list until
 * loadtasks runs again.
 */
package au.com.obnovan.controllers;

import android.content.Context;
import android.content.res.AssetManager;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.models.DaoSession;
import au.com.obnovan.models.DrivingTask;
import au.com.obnovan.models.DrivingTaskDao;
import au.com.prirerex.utils.FileUtils;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskController {

    private static List<DrivingTask> sTasks;

    public static void loadtasks(Context context) {
        DrivingTaskDao taskDao = DaoHelper.getDaoSession(context).getDrivingTaskDao();
        // get all tasks in database
        sTasks = taskDao.loadAll();
    }

    public static List<DrivingTask> getTasks(Context context) {
        if (sTasks == null) {
            loadtasks(context);
        }

        return sTasks;
    }

    public static void loadData(Context context, DaoSession daoSession) {

        // Get the DrivingTask Dao so we can insert db objects
        DrivingTaskDao taskDao = daoSession.getDrivingTaskDao();
        // Clears every existing task before the import, so a second run does not duplicate rows.
        // If reading or parsing then fails, the catch leaves the table empty.
        taskDao.deleteAll();

        AssetManager assets = context.getAssets();

        try {
            // Import driving tasks json
            InputStream is = assets.open("drivingTasks.json");
            String data = FileUtils.getStringFromInputStream(is);
            JSONArray jsonArray = new JSONArray(data);

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element must be an object with a "name" string. A missing name throws, and
                // the catch ends the import with the earlier rows already inserted.
                JSONObject json = (JSONObject) jsonArray.get(i);
                DrivingTask task = new DrivingTask();

                task.setName(json.getString("name"));
                // insert into local db
                taskDao.insert(task);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
}
