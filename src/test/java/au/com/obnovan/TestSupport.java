package au.com.obnovan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import au.com.obnovan.controllers.ConditionController;
import au.com.obnovan.controllers.QuizController;
import au.com.obnovan.controllers.TaskController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its host does and drives it: each test gets a new application and database,
 * so the app's static caches are emptied first.
 */
public final class TestSupport {

    private TestSupport() {}

    public static void resetStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{DaoHelper.class, QuizController.class,
                ConditionController.class, TaskController.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** MainActivity from the manifest's launcher intent, created, started and resumed. */
    public static ActivityController<MainActivity> start() throws Exception {
        resetStatics();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static MainActivity launch() throws Exception {
        return start().get();
    }

    /** Runs what is due on the main looper, then what is posted within the next second. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Waits for background work (AsyncTask) while running the main looper. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** The chart in that holder drawn at 400 x 200: its circle is centred at (100, 100). */
    public static Bitmap drawChart(View holder) {
        View chart = holder.findViewById(R.id.chart);
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 200);
        Bitmap pie = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(pie));
        return pie;
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
