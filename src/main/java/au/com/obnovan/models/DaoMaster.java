/*
 * Sets up the greenDAO schema at version 1000 for ten entity DAOs. Static helpers create or drop
 * every table, OpenHelper builds the tables when SQLite creates the database, and DevOpenHelper
 * rebuilds them on upgrade. A DaoMaster instance wraps an open database and registers each DAO
 * class with the base class, which records a config per class; newSession hands that config map to
 * a new DaoSession.
 */
package au.com.obnovan.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1000): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1000;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        QuizQuestionDao.createTable(db, ifNotExists);
        QuizAnswerDao.createTable(db, ifNotExists);
        DriveDao.createTable(db, ifNotExists);
        SignatureDao.createTable(db, ifNotExists);
        SupervisorDao.createTable(db, ifNotExists);
        ConditionDao.createTable(db, ifNotExists);
        DriveConditionDao.createTable(db, ifNotExists);
        DrivingTaskDao.createTable(db, ifNotExists);
        DriveDrivingTaskDao.createTable(db, ifNotExists);
        RegistrationDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        QuizQuestionDao.dropTable(db, ifExists);
        QuizAnswerDao.dropTable(db, ifExists);
        DriveDao.dropTable(db, ifExists);
        SignatureDao.dropTable(db, ifExists);
        SupervisorDao.dropTable(db, ifExists);
        ConditionDao.dropTable(db, ifExists);
        DriveConditionDao.dropTable(db, ifExists);
        DrivingTaskDao.dropTable(db, ifExists);
        DriveDrivingTaskDao.dropTable(db, ifExists);
        RegistrationDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because it has no onUpgrade, so each subclass decides what happens to stored
     * data when the version changes.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Passing SCHEMA_VERSION lets SQLiteOpenHelper compare it with the version stored in
            // the database and call onCreate or onUpgrade to match.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Registers the same ten DAO classes that createAllTables covers; each registration adds an
     * entry to the base class's daoConfigMap, which newSession passes on.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(QuizQuestionDao.class);
        registerDaoClass(QuizAnswerDao.class);
        registerDaoClass(DriveDao.class);
        registerDaoClass(SignatureDao.class);
        registerDaoClass(SupervisorDao.class);
        registerDaoClass(ConditionDao.class);
        registerDaoClass(DriveConditionDao.class);
        registerDaoClass(DrivingTaskDao.class);
        registerDaoClass(DriveDrivingTaskDao.class);
        registerDaoClass(RegistrationDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
