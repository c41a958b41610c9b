/*
 * Checks the dashboard's quiz flow. The test reveals the answers, ticks a wrong then a right
 * answer and submits, then reads the stored counters. It renders the answer screen's chart and
 * moves on to a skipped and then an incorrect answer. Questions are found in the database by their
 * displayed text. A second test rebuilds the answer screen's view and recreates the activity to
 * check that an answer is counted once.
 */
package au.com.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.obnovan.models.QuizQuestion;
import au.com.obnovan.models.QuizQuestionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The dashboard's question answered, the answer screen, its chart, another question. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizTest {

    private MainActivity a;

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean ticked(TableLayout rows, int i) {
        ImageView tick = (ImageView) rows.getChildAt(i).findViewById(R.id.quizToggleImage);
        // Drawables from the same resource share one ConstantState, so identity tells whether the
        // tick shows checkbox_on.
        return tick.getDrawable().getConstantState()
                == a.getResources().getDrawable(R.drawable.checkbox_on).getConstantState();
    }

    @Test
    public void answerSkipAndAnotherQuestion() throws Exception {
        a = TestSupport.launch();
        String asked = text(R.id.quizQuestion);
        // The question stays the same and its answer table appears.
        TestSupport.click(a.findViewById(R.id.quizKnowAnswerButton));
        assertEquals(asked, text(R.id.quizQuestion));
        QuizQuestionDao dao = DaoHelper.getDaoSession(a).getQuizQuestionDao();
        // unique() expects at most one question with this text.
        QuizQuestion q = dao.queryBuilder().where(QuizQuestionDao.Properties.Question.eq(asked)).unique();
        int right = q.getCorrectAnswer();
        // With three answers indexed 0 to 2, the next index wraps round. For example, right = 2
        // gives wrong = 0.
        int wrong = (right + 1) % 3;

        TableLayout rows = (TableLayout) a.findViewById(R.id.quizAnswerTable);
        View submit = a.findViewById(R.id.submitButton);
        // Submit stays disabled until an answer is ticked.
        assertFalse(submit.isEnabled());
        TestSupport.click(rows.getChildAt(wrong));
        assertTrue(ticked(rows, wrong));
        assertTrue(submit.isEnabled());
        TestSupport.click(rows.getChildAt(right));
        assertTrue(ticked(rows, right));
        // Only one answer can be ticked: ticking the right one clears the wrong one.
        assertFalse(ticked(rows, wrong));

        TestSupport.click(submit);
        assertEquals("Correct", text(R.id.quizAnsweredTitle));
        // Clears cached entities so load reads the counter just stored.
        DaoHelper.getDaoSession(a).clear();
        assertEquals(1, (int) dao.load(q.getId()).getCountCorrect());
        // One correct answer and nothing else: the whole pie is the "correct" colour.
        Bitmap pie = TestSupport.drawChart(a.findViewById(R.id.quizChartHolder));
        int green = a.getResources().getColor(R.color.graph_green);
        // Samples points 70 px above, right of, below and left of the centre (100, 100).
        for (int[] p : new int[][]{{100, 30}, {170, 100}, {100, 170}, {30, 100}}) {
            assertEquals(green, pie.getPixel(p[0], p[1]));
        }

        TestSupport.click(a.findViewById(R.id.anotherQuestionButton));
        // The answered title is gone, so a new question screen is showing.
        assertNull(a.findViewById(R.id.quizAnsweredTitle));
        String next = text(R.id.quizQuestion);
        TestSupport.click(a.findViewById(R.id.skipButton));
        assertEquals("Skipped", text(R.id.quizAnsweredTitle));
        DaoHelper.getDaoSession(a).clear();
        assertEquals(1, (int) dao.queryBuilder()
                .where(QuizQuestionDao.Properties.Question.eq(next)).unique().getCountSkipped());

        TestSupport.click(a.findViewById(R.id.anotherQuestionButton));
        rows = (TableLayout) a.findViewById(R.id.quizAnswerTable);
        q = dao.queryBuilder().where(QuizQuestionDao.Properties.Question.eq(text(R.id.quizQuestion))).unique();
        // A wrong answer must give the Incorrect title.
        TestSupport.click(rows.getChildAt((q.getCorrectAnswer() + 1) % 3));
        TestSupport.click(a.findViewById(R.id.submitButton));
        assertEquals("Incorrect", text(R.id.quizAnsweredTitle));
    }

    @Test
    public void answerScreenBuiltAgainCountsTheAnswerOnce() throws Exception {
        ActivityController<MainActivity> c = TestSupport.start();
        a = c.get();
        String asked = text(R.id.quizQuestion);
        TestSupport.click(a.findViewById(R.id.quizKnowAnswerButton));
        TestSupport.click(a.findViewById(R.id.skipButton));
        // The view is built again on the same fragment, as on a return from the back stack.
        FragmentManager fm = a.getSupportFragmentManager();
        Fragment answer = fm.findFragmentById(R.id.container);
        // commitNow runs each transaction at once, so the detach fully ends before the attach.
        fm.beginTransaction().detach(answer).commitNow();
        fm.beginTransaction().attach(answer).commitNow();
        TestSupport.idle();
        assertEquals("Skipped", text(R.id.quizAnsweredTitle));
        DaoHelper.getDaoSession(a).clear();
        // The skip count is still 1 after the view was built again.
        assertEquals(1, (int) DaoHelper.getDaoSession(a).getQuizQuestionDao().queryBuilder()
                .where(QuizQuestionDao.Properties.Question.eq(asked)).unique().getCountSkipped());
        // Re-created with the answer screen showing, its chart finds its holder.
        c.recreate();
        TestSupport.idle();
    }
}
