package au.com.obnovan;

import android.content.Context;

import au.com.obnovan.models.DaoMaster;
import au.com.obnovan.models.DaoSession;

/**
 * Holds the app's one greenDAO session, opened on the first call and shared by every caller
 * after that.
 */
public class DaoHelper {

    private static final String DB_NAME = "logbook-db";

    private static DaoSession sDaoSession;

    public static synchronized DaoSession getDaoSession(Context context) {
        if (sDaoSession == null) {
            DaoMaster.DevOpenHelper helper =
                    new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
            sDaoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
        }
        return sDaoSession;
    }
}
