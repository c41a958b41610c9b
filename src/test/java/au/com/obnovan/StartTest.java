/*
 * Starts MainActivity as the launcher does through TestSupport.launch and checks the first screen:
 * the dashboard title, a quiz question with its picture, the L1 level widget and the seeded
 * conditions, tasks and quiz answers. It then renders the window into a bitmap and saves it as a
 * PNG, relying on Robolectric's native graphics mode to draw real pixels.
 */
package au.com.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity from the launcher intent. Prints the title and the quiz question and
 * writes a picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheDashboard() throws Exception {
        MainActivity activity = TestSupport.launch();

        // String.valueOf turns a missing title into the text null, so the title check below fails
        // by comparison instead of throwing.
        String title = String.valueOf(activity.getSupportActionBar().getTitle());
        TextView question = (TextView) activity.findViewById(R.id.quizQuestion);
        ImageView picture = (ImageView) activity.findViewById(R.id.quizQuestionImage);
        TextView level = (TextView) activity.findViewById(R.id.hoursWidgetLicenceLevel);
        System.out.println("Title: " + title);
        System.out.println("Question: " + question.getText());

        assertEquals("Dashboard", title);
        assertTrue(question.getText().length() > 0);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(picture.getDrawable());
        assertEquals("L1 Logbook", level.getText().toString());
        // The first launch seeds 17 conditions; any change to the seed data changes this count.
        assertEquals(17, DaoHelper.getDaoSession(activity).getConditionDao().count());
        assertTrue(DaoHelper.getDaoSession(activity).getDrivingTaskDao().count() > 0);
        assertTrue(DaoHelper.getDaoSession(activity).getQuizAnswerDao().count() > 0);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is nonzero only because launch
        // has created, started and resumed the activity.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
