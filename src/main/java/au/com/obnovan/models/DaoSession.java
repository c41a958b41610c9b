/*
 * Holds one instance of each of the ten DAOs for a single greenDAO session over one database. The
 * constructor takes the config map built by DaoMaster, clones each config, gives the clone an
 * identity scope of the requested type, builds the DAO on it and registers that DAO under its
 * entity class. clear empties every identity scope, after which rows are read from the database
 * again. The getters return the DAOs built once in the constructor.
 */
package au.com.obnovan.models;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session configs whose identity scopes are what clear empties.
     */
    private final DaoConfig quizQuestionDaoConfig;
    private final DaoConfig quizAnswerDaoConfig;
    private final DaoConfig driveDaoConfig;
    private final DaoConfig signatureDaoConfig;
    private final DaoConfig supervisorDaoConfig;
    private final DaoConfig conditionDaoConfig;
    private final DaoConfig driveConditionDaoConfig;
    private final DaoConfig drivingTaskDaoConfig;
    private final DaoConfig driveDrivingTaskDaoConfig;
    private final DaoConfig registrationDaoConfig;

    /**
     * Built once in the constructor and final, so every getter returns the same DAO object for the
     * life of the session.
     */
    private final QuizQuestionDao quizQuestionDao;
    private final QuizAnswerDao quizAnswerDao;
    private final DriveDao driveDao;
    private final SignatureDao signatureDao;
    private final SupervisorDao supervisorDao;
    private final ConditionDao conditionDao;
    private final DriveConditionDao driveConditionDao;
    private final DrivingTaskDao drivingTaskDao;
    private final DriveDrivingTaskDao driveDrivingTaskDao;
    private final RegistrationDao registrationDao;

    /**
     * daoConfigMap must contain an entry for each of the ten DAO classes; a missing one makes get
     * return null and the clone call then throws a NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The identity scope is set on the clone, not on the map entry held by DaoMaster, so each
        // session made from one master starts its own.
        quizQuestionDaoConfig = daoConfigMap.get(QuizQuestionDao.class).clone();
        quizQuestionDaoConfig.initIdentityScope(type);

        quizAnswerDaoConfig = daoConfigMap.get(QuizAnswerDao.class).clone();
        quizAnswerDaoConfig.initIdentityScope(type);

        driveDaoConfig = daoConfigMap.get(DriveDao.class).clone();
        driveDaoConfig.initIdentityScope(type);

        signatureDaoConfig = daoConfigMap.get(SignatureDao.class).clone();
        signatureDaoConfig.initIdentityScope(type);

        supervisorDaoConfig = daoConfigMap.get(SupervisorDao.class).clone();
        supervisorDaoConfig.initIdentityScope(type);

        conditionDaoConfig = daoConfigMap.get(ConditionDao.class).clone();
        conditionDaoConfig.initIdentityScope(type);

        driveConditionDaoConfig = daoConfigMap.get(DriveConditionDao.class).clone();
        driveConditionDaoConfig.initIdentityScope(type);

        drivingTaskDaoConfig = daoConfigMap.get(DrivingTaskDao.class).clone();
        drivingTaskDaoConfig.initIdentityScope(type);

        driveDrivingTaskDaoConfig = daoConfigMap.get(DriveDrivingTaskDao.class).clone();
        driveDrivingTaskDaoConfig.initIdentityScope(type);

        registrationDaoConfig = daoConfigMap.get(RegistrationDao.class).clone();
        registrationDaoConfig.initIdentityScope(type);

        // Every config is prepared before any DAO is built, since each DAO is constructed from its
        // config together with this session.
        quizQuestionDao = new QuizQuestionDao(quizQuestionDaoConfig, this);
        quizAnswerDao = new QuizAnswerDao(quizAnswerDaoConfig, this);
        driveDao = new DriveDao(driveDaoConfig, this);
        signatureDao = new SignatureDao(signatureDaoConfig, this);
        supervisorDao = new SupervisorDao(supervisorDaoConfig, this);
        conditionDao = new ConditionDao(conditionDaoConfig, this);
        driveConditionDao = new DriveConditionDao(driveConditionDaoConfig, this);
        drivingTaskDao = new DrivingTaskDao(drivingTaskDaoConfig, this);
        driveDrivingTaskDao = new DriveDrivingTaskDao(driveDrivingTaskDaoConfig, this);
        registrationDao = new RegistrationDao(registrationDaoConfig, this);

        // Keyed by entity class, which lets the base session find the right DAO for an entity
        // object it is handed.
        registerDao(QuizQuestion.class, quizQuestionDao);
        registerDao(QuizAnswer.class, quizAnswerDao);
        registerDao(Drive.class, driveDao);
        registerDao(Signature.class, signatureDao);
        registerDao(Supervisor.class, supervisorDao);
        registerDao(Condition.class, conditionDao);
        registerDao(DriveCondition.class, driveConditionDao);
        registerDao(DrivingTask.class, drivingTaskDao);
        registerDao(DriveDrivingTask.class, driveDrivingTaskDao);
        registerDao(Registration.class, registrationDao);
    }
    
    /**
     * Empties every session cache; entity objects callers still hold are untouched, but later
     * loads fetch fresh objects from the database.
     */
    public void clear() {
        quizQuestionDaoConfig.getIdentityScope().clear();
        quizAnswerDaoConfig.getIdentityScope().clear();
        driveDaoConfig.getIdentityScope().clear();
        signatureDaoConfig.getIdentityScope().clear();
        supervisorDaoConfig.getIdentityScope().clear();
        conditionDaoConfig.getIdentityScope().clear();
        driveConditionDaoConfig.getIdentityScope().clear();
        drivingTaskDaoConfig.getIdentityScope().clear();
        driveDrivingTaskDaoConfig.getIdentityScope().clear();
        registrationDaoConfig.getIdentityScope().clear();
    }

    public QuizQuestionDao getQuizQuestionDao() {
        return quizQuestionDao;
    }

    public QuizAnswerDao getQuizAnswerDao() {
        return quizAnswerDao;
    }

    public DriveDao getDriveDao() {
        return driveDao;
    }

    public SignatureDao getSignatureDao() {
        return signatureDao;
    }

    public SupervisorDao getSupervisorDao() {
        return supervisorDao;
    }

    public ConditionDao getConditionDao() {
        return conditionDao;
    }

    public DriveConditionDao getDriveConditionDao() {
        return driveConditionDao;
    }

    public DrivingTaskDao getDrivingTaskDao() {
        return drivingTaskDao;
    }

    public DriveDrivingTaskDao getDriveDrivingTaskDao() {
        return driveDrivingTaskDao;
    }

    public RegistrationDao getRegistrationDao() {
        return registrationDao;
    }
}
