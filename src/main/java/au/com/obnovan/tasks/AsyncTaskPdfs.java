package au.com.obnovan.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import au.com.obnovan.controllers.PdfController;
import au.com.obnovan.controllers.SettingsController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Writes the driving tasks and driving logs PDFs in the background, then offers to email both
 * through a chooser. The activity is held weakly, so a task still running after the activity
 * has gone does not keep it alive; in that case no email is started.
 */
public class AsyncTaskPdfs extends AsyncTask<Void, Void, File[]> {
    private static final String TAG = "AsyncTaskPdfs";

    private final WeakReference<Activity> activityWeakRef;

    /**
     * Application context, kept for the background work so it never touches the activity.
     */
    private final Context context;

    public AsyncTaskPdfs(Activity activity) {
        activityWeakRef = new WeakReference<Activity>(activity);
        context = activity.getApplicationContext();
    }

    /**
     * @return the tasks pdf and the logs pdf, either null if it could not be written
     */
    @Override
    protected File[] doInBackground(Void... params) {
        File tasksPdf = null;
        File logsPdf = null;

        try {
            tasksPdf = PdfController.createTasksPdf(context);
        } catch (Exception e) {
            Log.e(TAG, "Could not create the driving tasks pdf", e);
        }

        try {
            logsPdf = PdfController.createDrivingLogsPdf(context);
        } catch (Exception e) {
            Log.e(TAG, "Could not create the driving logs pdf", e);
        }

        return new File[] { tasksPdf, logsPdf };
    }

    /**
     * Starts the email chooser only when both files exist and the activity is still there.
     */
    @Override
    protected void onPostExecute(File[] pdfs) {
        Activity activity = activityWeakRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "Activity gone, not emailing pdfs");
            return;
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File pdf : pdfs) {
            if (pdf == null || !pdf.exists()) {
                Log.e(TAG, "Pdf missing, not emailing: " + pdf);
                return;
            }
            uris.add(Uri.fromFile(pdf));
        }

        // e.g. "L1 Logbook - Jane Citizen". The name is left blank if none has been saved.
        String name = SettingsController.getName(activity);
        String subject = String.format("L%d Logbook - %s",
                SettingsController.getLicenceLevel(activity),
                name != null ? name : "");

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("application/pdf");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        activity.startActivity(Intent.createChooser(emailIntent, "Email logbook"));
    }
}
