/*
 * Tests of QuizController on the seeded quiz: answers keep the order of the bundled quiz.json, the
 * correct, incorrect and skipped counts are stored in the database and zeroed by clearQuizAnswers,
 * and a question's list position is found by id. The session is cleared before each reload so the
 * checks read stored rows, not the objects the controller just changed.
 */
package au.com.obnovan.controllers;

import static au.com.obnovan.controllers.QuizController.*;
import static org.junit.Assert.*;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.MainActivity;
import au.com.obnovan.TestSupport;
import au.com.obnovan.models.QuizQuestion;
import au.com.obnovan.models.QuizQuestionDao;
import au.com.prirerex.utils.FileUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quiz rules behind answering and clearing: answers in order, stored counts, positions. */
@RunWith(RobolectricTestRunner.class)
public class QuizControllerTest {

    @Test
    public void answersKeepTheJsonOrder() throws Exception {
        MainActivity a = TestSupport.launch();
        // The expected answers are the first question's answers array read directly from the
        // quiz.json asset.
        JSONArray answers = new JSONArray(FileUtils.getStringFromInputStream(
                a.getAssets().open("quiz.json"))).getJSONObject(0).getJSONArray("answers");
        // Clearing the session makes the question and its answers load from the database.
        DaoHelper.getDaoSession(a).clear();
        QuizQuestion q = getQuizQuestion(0, a);
        assertEquals(answers.length(), q.getQuizAnswerList().size());
        for (int i = 0; i < answers.length(); i++) {
            assertEquals(answers.getString(i), q.getQuizAnswerList().get(i).getAnswer());
        }
    }

    @Test
    public void countsAreStoredAndCleared() throws Exception {
        MainActivity a = TestSupport.launch();
        QuizQuestion first = getQuizQuestion(0, a);
        QuizQuestion third = getQuizQuestion(2, a);
        // The first question gets two correct and one incorrect answer, the third one skip.
        increaseCorrectCount(a, first);
        increaseCorrectCount(a, first);
        increaseIncorrectCount(a, first);
        increaseSkippedCount(a, third);

        QuizQuestionDao dao = DaoHelper.getDaoSession(a).getQuizQuestionDao();
        DaoHelper.getDaoSession(a).clear();
        QuizQuestion stored = dao.load(first.getId());
        assertEquals(2, (int) stored.getCountCorrect());
        assertEquals(1, (int) stored.getCountIncorrect());
        QuizQuestion copy = dao.load(third.getId());
        assertEquals(1, (int) copy.getCountSkipped());
        // a fresh copy is found by its id
        assertEquals(2, getPositionInList(copy));
        // An id not in the list gives -1.
        assertEquals(-1, getPositionInList(new QuizQuestion(9999L)));

        clearQuizAnswers(a);
        DaoHelper.getDaoSession(a).clear();
        for (QuizQuestion q : dao.loadAll()) {
            assertEquals(0, getCorrectCount(q) + getIncorrectCount(q) + getSkippedCount(q));
        }
    }
}
