/*
 * Inserts a signature entity as a new row, using the signature DAO from the session that DaoHelper
 * returns for the context.
 */
package au.com.obnovan.controllers;

import android.content.Context;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.models.Signature;
import au.com.obnovan.models.SignatureDao;

public class SignatureController {

    // Insert handler
    public static void newSignature(Signature signature, Context context) {

        SignatureDao signatureDao = DaoHelper.getDaoSession(context).getSignatureDao();

        signatureDao.insert(signature);
    }
}
