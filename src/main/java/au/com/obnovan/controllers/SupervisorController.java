/*
 * Loads and inserts supervisor rows through the DAO session, and builds one display label per
 * supervisor in load order.
 */
package au.com.obnovan.controllers;

import android.content.Context;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.models.Supervisor;
import au.com.obnovan.models.SupervisorDao;

import java.util.List;

public class SupervisorController {

    public static List<Supervisor> getSupervisors(Context context) {

        SupervisorDao supervisorDao = DaoHelper.getDaoSession(context).getSupervisorDao();
        List<Supervisor> supervisor = supervisorDao.loadAll();

        return supervisor;
    }

    public static CharSequence[] getSupervisorsCharSeq(Context context) {
        List<Supervisor> supervisors = getSupervisors(context);
        CharSequence[] supersCharSeq = new CharSequence[supervisors.size()];

        int i = 0;
        for (Supervisor supervisor : supervisors) {
            // Each label is the name followed by the licence number in brackets, so a name N and
            // number L give "N (L)". A null field prints as the text null.
            supersCharSeq[i] = supervisor.getName() + " ("+supervisor.getLicenceNumber()+")";
            i++;
        }

        return supersCharSeq;
    }

    // Insert handler
    public static void newSupervisor(Supervisor supervisor, Context context) {

        SupervisorDao supervisorDao = DaoHelper.getDaoSession(context).getSupervisorDao();

        supervisorDao.insert(supervisor);
    }
}
