/*
 * Shows the result of one quiz answer: a heading saying correct, skipped or incorrect, and a pie
 * chart of how often this question has been answered each way. The question index and an optional
 * selected answer index arrive as arguments. onCreate loads the question and restores whether the
 * answer was already counted. onCreateView grades the answer, raises the matching counter once,
 * then embeds a PieGraphFragment built from the three counters. The Another Question button hands
 * control back to the host activity.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.obnovan.R;
import au.com.obnovan.controllers.QuizController;
import au.com.obnovan.models.QuizQuestion;

import java.util.LinkedHashMap;

public class QuizAnswerFragment extends Fragment {
    private static final String ARG_QUESTION_INDEX = "questionIndex";
    private static final String ARG_ANSWER_INDEX = "answerIndex";
    private static final String STATE_ANSWER_RECORDED = "answerRecorded";

    /**
     * Null means the question was skipped; it is set only when an answer index was passed in.
     */
    private Integer mSelectedAnswer;
    /**
     * True once this answer has been added to the counters. It is saved in the instance state so
     * that recreating the fragment does not count the answer again.
     */
    private boolean mAnswerRecorded;
    private QuizQuestion mCurrentQuizQuestion;
    private OnNextQuestionClickedListener mNextQuestionClickedListener;

    public QuizAnswerFragment() {}

    /**
     * Passing null for answerIndex leaves that key out of the arguments, which is later read as a
     * skipped question.
     */
    public static QuizAnswerFragment newInstance(int questionIndex, Integer answerIndex) {
    	QuizAnswerFragment fragment = new QuizAnswerFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_QUESTION_INDEX, questionIndex);
        if(answerIndex != null) {
            args.putInt(ARG_ANSWER_INDEX, answerIndex);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so this starts false.
        mAnswerRecorded = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_ANSWER_RECORDED);

        if (getArguments() != null) {
        	int quizQuestionIndex = getArguments().getInt(ARG_QUESTION_INDEX);
        	// The bundle holds only the question index unless an answer index was added, so more
        	// than one key means an answer was chosen.
        	if(getArguments().size() > 1) {
        		mSelectedAnswer = getArguments().getInt(ARG_ANSWER_INDEX);
        	}
        	
        	mCurrentQuizQuestion = QuizController.getQuizQuestion(quizQuestionIndex, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	
    	View view = inflater.inflate(R.layout.fragment_quiz_answer, container, false);
    	setupButtonListeners(view);
    	setupView(view);
    	
    	return view;
    }

    private void setupButtonListeners(View view) {
    	Button anotherQuestionButton = (Button) view.findViewById(R.id.anotherQuestionButton);

    	anotherQuestionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mNextQuestionClickedListener != null) {
					mNextQuestionClickedListener.OnNextQuestionClicked();
				}
			}		
    	});    	
    }
    
    private enum Answer { CORRECT, SKIPPED, INCORRECT }
    private void setupView(View view) {
    	String heading = "";
    	Answer answerQuestion = checkAnswer();
    	
    	// Each count is raised before showGraph, so the chart already includes this answer. It is
    	// raised once only, not again when the view is built anew.
    	switch(answerQuestion) {
    	case CORRECT:
    		heading = getResources().getString(R.string.quiz_correct);
    		if (!mAnswerRecorded) QuizController.increaseCorrectCount(getActivity(), mCurrentQuizQuestion);
    		break;
    	case SKIPPED:
    		heading = getResources().getString(R.string.quiz_skipped);
    		if (!mAnswerRecorded) QuizController.increaseSkippedCount(getActivity(), mCurrentQuizQuestion);
    		break;
    	case INCORRECT:
    		heading = getResources().getString(R.string.quiz_incorrect);
    		if (!mAnswerRecorded) QuizController.increaseIncorrectCount(getActivity(), mCurrentQuizQuestion);
    		break;
    	}
    	mAnswerRecorded = true;
    	
    	setHeading(heading, view);
    	showGraph();
    }
    
    /**
     * A null selection gives SKIPPED before any comparison is made. Otherwise the correct answer
     * is compared with the selection through equals: with correct answer 2, selecting 2 gives
     * CORRECT and selecting 1 gives INCORRECT.
     */
    private Answer checkAnswer() {
    	Answer answer = Answer.INCORRECT;
    	
    	if(mSelectedAnswer == null) {
    		answer = Answer.SKIPPED;
    	}
    	else if(mCurrentQuizQuestion.getCorrectAnswer().equals(mSelectedAnswer)) {
    		answer = Answer.CORRECT;
    	}
    	
    	return answer;
    }
   
    private void setHeading(String heading, View view) {
    	TextView headingTextView = (TextView) view.findViewById(R.id.quizAnsweredTitle);
    	headingTextView.setText(heading);
    }
    
    /**
     * Pluralises by count: 1 gives "Correct: 1 time", while 0 or 3 give "Correct: 0 times" or
     * "Correct: 3 times".
     */
    private String answerString(String answerType, Integer count) {
    	String s = count == 1 ? "" : "s";
    	return String.format("%s: %d time%s", answerType, count, s);
    }
    
    /**
     * Entries are inserted in the order correct, skipped, incorrect, matching the quiz palette's
     * order. The counts are part of each label, and the type word differs in each, so the three
     * keys never collide.
     */
    private LinkedHashMap getQuizAnswerData() {
    	Integer correctCount = QuizController.getCorrectCount(mCurrentQuizQuestion);
    	Integer skippedCount = QuizController.getSkippedCount(mCurrentQuizQuestion);
    	Integer incorrectCount = QuizController.getIncorrectCount(mCurrentQuizQuestion);
    	
    	LinkedHashMap<String, Integer> quizAnswerData = new LinkedHashMap<String, Integer>();
    	quizAnswerData.put(answerString(getString(R.string.correct), correctCount), correctCount);
    	quizAnswerData.put(answerString(getString(R.string.skipped), skippedCount), skippedCount);
    	quizAnswerData.put(answerString(getString(R.string.incorrect), incorrectCount), incorrectCount);
    	
    	return quizAnswerData;
    }
    
    private void showGraph() {
    	
        LinkedHashMap data = getQuizAnswerData();
        
    	// The chart is titled with the question text and uses the three-colour quiz palette.
    	PieGraphFragment pieGraphFragment = PieGraphFragment.newQuizInstance(mCurrentQuizQuestion.getQuestion(), data);
    	// The chart lives in this fragment's own layout, so this fragment's child manager holds it.
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.quizChartHolder, pieGraphFragment);
		ft.commit();           
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting the flag is what stops setupView from counting the same answer twice after
        // recreation.
        outState.putBoolean(STATE_ANSWER_RECORDED, mAnswerRecorded);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mNextQuestionClickedListener = (OnNextQuestionClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNextQuestionClickedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks after detaching are ignored by the null check in the button
        // listener.
        mNextQuestionClickedListener = null;
    }

    public interface OnNextQuestionClickedListener {
        public void OnNextQuestionClicked();
    }

}
