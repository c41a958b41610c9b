/*
 * Reads and adds car registration rows through the DAO session. It also turns the stored
 * registrations into a CharSequence array of registration strings in load order.
 */
package au.com.obnovan.controllers;

import android.content.Context;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.models.Registration;
import au.com.obnovan.models.RegistrationDao;

import java.util.List;

public class RegistrationController {

    public static List<Registration> getCarRegos(Context context) {

        RegistrationDao registrationDao = DaoHelper.getDaoSession(context).getRegistrationDao();
        List<Registration> registrations = registrationDao.loadAll();

        return registrations;
    }


    public static CharSequence[] getCarRegosCharSeq(Context context) {
        List<Registration> registrations = getCarRegos(context);
        // The array is sized from the loaded list, so entry i holds the i-th row's registration,
        // and no rows give an empty array.
        CharSequence[] regCharSeq = new CharSequence[registrations.size()];

        int i = 0;
        for (Registration registration : registrations) {
            regCharSeq[i] = registration.getCarRego();
            i++;
        }

        return regCharSeq;
    }

    /**
     * Each call inserts a new row, with no check for an existing equal registration.
     */
    public static void addNewRegistration(String carRego, Context context) {
        RegistrationDao registrationDao = DaoHelper.getDaoSession(context).getRegistrationDao();
        Registration registration = new Registration();
        registration.setCarRego(carRego);
        registrationDao.insert(registration);
    }

}
