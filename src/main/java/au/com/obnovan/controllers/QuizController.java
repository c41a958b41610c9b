/*
 * Caches every quiz question in a static list and serves questions by random pick or list
 * position, keeps per-question correct, incorrect and skipped tallies, and seeds the question and
 * answer tables from a bundled JSON asset. loadQuizQuestions fills both the list and the static
 * DAO, and getQuestionCount also sets the DAO. The increase and reset methods write through that
 * static DAO, so one of those two must run first. Each write then reloads the list.
 * getPositionInList needs the list already loaded.
 */
package au.com.obnovan.controllers;

import android.content.Context;
import android.content.res.AssetManager;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.models.DaoSession;
import au.com.obnovan.models.QuizAnswer;
import au.com.obnovan.models.QuizAnswerDao;
import au.com.obnovan.models.QuizQuestion;
import au.com.obnovan.models.QuizQuestionDao;
import au.com.prirerex.utils.FileUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizController {

    /**
     * Null until the first load, and rebuilt by loadQuizQuestions after every count change.
     */
    private static List<QuizQuestion> sQuestions;

    /**
     * Shared by the update methods, which call it without checking whether it has been set.
     */
    private static QuizQuestionDao sQuizQuestionDao;

    public static void loadQuizQuestions(Context context) {
        sQuizQuestionDao = DaoHelper.getDaoSession(context).getQuizQuestionDao();
        sQuestions = sQuizQuestionDao.loadAll();
    }

    /**
     * Queries the database on each call instead of reading the cached list, so it counts rows
     * added since the cache was built.
     */
    public static int getQuestionCount(Context context) {
        sQuizQuestionDao = DaoHelper.getDaoSession(context).getQuizQuestionDao();
        List<QuizQuestion> questions = sQuizQuestionDao.loadAll();

        return questions.size();
    }

    public static int getAnswerCount(Context context) {
        QuizAnswerDao quizAnswerDao = DaoHelper.getDaoSession(context).getQuizAnswerDao();
        List<QuizAnswer> answers = quizAnswerDao.loadAll();

        return answers.size();
    }

    public static QuizQuestion getRandomQuestion(Context context) {

        if (sQuestions == null) {
            loadQuizQuestions(context);
        }

        int total = sQuestions.size();
        Random randomGenerator = new Random();
        // nextInt(total) returns 0 to total-1, for example 0 to 4 for five questions. With no
        // questions, total is 0 and nextInt throws IllegalArgumentException.
        int randomInt = randomGenerator.nextInt(total);

        return sQuestions.get(randomInt);
    }

    public static void saveQuizDataDao() {

    }

    /**
     * Both tables are emptied before the asset is read, so a missing file or malformed JSON leaves
     * them empty or partly filled, and the exception is only printed. Each question is inserted
     * before its answers are built, so that the answers link to the id it has after the insert.
     */
    public static void loadQuizData(Context context, DaoSession daoSession) {
        // Replace stored questions and answers with those from assets/quiz.json
        QuizQuestionDao quizDao = daoSession.getQuizQuestionDao();
        QuizAnswerDao answerDao = daoSession.getQuizAnswerDao();

        quizDao.deleteAll();
        answerDao.deleteAll();

        AssetManager assets = context.getAssets();

        try {
            InputStream is = assets.open("quiz.json");

            String questionsData = FileUtils.getStringFromInputStream(is);

            JSONArray jsonArray = new JSONArray(questionsData);

            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject) jsonArray.get(i);

                QuizQuestion question = new QuizQuestion();
                question.setImage(json.getString("image"));
                question.setQuestion(json.getString("question"));
                question.setCorrectAnswer(json.getInt("correctAnswer"));
                quizDao.insert(question);
                JSONArray jsonAnswers = json.getJSONArray("answers");
                if (jsonAnswers.length() > 0) {
                    for (int j = 0; j < jsonAnswers.length(); j++) {
                        QuizAnswer answer = new QuizAnswer();
                        answer.setQuestionId(question.getId());
                        // The cast expects every answer entry to be a JSON string; any other type
                        // throws ClassCastException, which the outer catch handles.
                        answer.setAnswer((String) jsonAnswers.get(j));
                        answerDao.insert(answer);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static QuizQuestion getQuizQuestion(int quizQuestionIndex, Context context) {

        if (sQuestions == null) {
            loadQuizQuestions(context);
        }

        // quizQuestionIndex is a position in the cached list, not a database id.
        return  sQuestions.get(quizQuestionIndex);
    }

    /**
     * Matches on id rather than object identity, because the cached list holds fresh objects after
     * each reload. Returns -1 when no id matches.
     */
    public static int getPositionInList(QuizQuestion quizQuestion) {
        int positionInList = 0;
        for (QuizQuestion question : sQuestions) {

            if (question.getId().equals(quizQuestion.getId())) {
                return positionInList;
            }

            positionInList++;
        }

        return -1;
    }

    public static Integer getCorrectCount(QuizQuestion quizQuestion) {
        // A count that was never set reads as 0, so the increments below start from 1.
        Integer count = quizQuestion.getCountCorrect();
        return (count == null) ? 0 : count;
    }

    public static Integer getIncorrectCount(QuizQuestion quizQuestion) {
        Integer count = quizQuestion.getCountIncorrect();
        return (count == null) ? 0 : count;
    }

    public static Integer getSkippedCount(QuizQuestion quizQuestion) {
        Integer count = quizQuestion.getCountSkipped();
        return (count == null) ? 0 : count;
    }


    // Update handler
    public static void increaseCorrectCount(Context context, QuizQuestion quizQuestion) {
        // The new count is stored on the passed object and saved. The cache is then reloaded so
        // that getQuizQuestion and getRandomQuestion see the new value.
        Integer count = getCorrectCount(quizQuestion) + 1;
        quizQuestion.setCountCorrect(count);
        sQuizQuestionDao.update(quizQuestion);
        loadQuizQuestions(context);
    }

    // Update handler
    public static void increaseIncorrectCount(Context context, QuizQuestion quizQuestion) {
        Integer count = getIncorrectCount(quizQuestion) + 1;
        quizQuestion.setCountIncorrect(count);
        sQuizQuestionDao.update(quizQuestion);
        loadQuizQuestions(context);
    }

    // Update handler
    public static void increaseSkippedCount(Context context, QuizQuestion quizQuestion) {
        Integer count = getSkippedCount(quizQuestion) + 1;
        quizQuestion.setCountSkipped(count);
        sQuizQuestionDao.update(quizQuestion);
        loadQuizQuestions(context);
    }

    // Update handler
    public static void resetCounts(Context context, QuizQuestion quizQuestion) {
        quizQuestion.setCountCorrect(0);
        quizQuestion.setCountSkipped(0);
        quizQuestion.setCountIncorrect(0);
        sQuizQuestionDao.update(quizQuestion);
        loadQuizQuestions(context);
    }

    public static void clearQuizAnswers(Context context) {
        if (sQuestions == null) {
            loadQuizQuestions(context);
        }

        // The for-each keeps walking the list it started with, even though each resetCounts call
        // assigns a new list to sQuestions.
        for (QuizQuestion question: sQuestions) {
            resetCounts(context, question);
        }
    }

}
