/*
 * Presents one multiple-choice quiz question with its image and a tappable row per answer, then
 * reports the chosen or skipped answer to the host. The question comes from the index argument
 * when one is given, and is otherwise random. onCreateView fills in the text, the image and the
 * answer rows, and tapping a row updates the selected index and the checkbox images. Skip and
 * Submit pass the question's list index and the selection (null for skip) to the listener, then
 * draw a new random question and drop the tracked rows.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.obnovan.R;
import au.com.obnovan.controllers.QuizController;
import au.com.obnovan.models.QuizAnswer;
import au.com.obnovan.models.QuizQuestion;

import java.util.ArrayList;
import java.util.List;

public class QuizFragment extends Fragment {
    private static final String ARG_QUESTION_INDEX = "questionIndex";

    private QuizQuestion mCurrentQuizQuestion;
    /**
     * Index into the question's answer list; null until a row is tapped.
     */
    private Integer mSelectedAnswer;
    
    /**
     * Rows are kept in display order, so a row's index in this list matches its answer's index.
     */
    private List<TableRow> mQuizAnswerTableRows = new ArrayList<TableRow>();
    
    private OnQuizQuestionAnsweredListener mQuizQuestionAnsweredListener;
    
    public QuizFragment() {}

    public static QuizFragment newInstance(int questionIndex) {
    	QuizFragment fragment = new QuizFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_QUESTION_INDEX, questionIndex);
        
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * With no arguments, onCreate falls back to a random question.
     */
    public static QuizFragment newInstance() {
    	return new QuizFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	int currentQuizQuestionIndex = getArguments().getInt(ARG_QUESTION_INDEX);
            mCurrentQuizQuestion = QuizController.getQuizQuestion(currentQuizQuestionIndex, getActivity());
        }
        else {
        	mCurrentQuizQuestion = QuizController.getRandomQuestion(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_quiz, container, false);
    	setupQuestion(view);    	
    	setupButtonListeners(view);
    	return view;
    }
    
    private void setupQuestion(View view) {    	
    	TextView quizQuestionTextView = (TextView) view.findViewById(R.id.quizQuestion);
    	quizQuestionTextView.setText(mCurrentQuizQuestion.getQuestion());
    	
    	ImageView quizQuestionImage = (ImageView) view.findViewById(R.id.quizQuestionImage);
    	// When the image name equals this fixed filename, the image view is set to GONE so it
    	// takes no space.
    	if(mCurrentQuizQuestion.getImage().equals("ract_logo.png")) {
    		// If no image then hide the holder ImageView to save the space it would otherwise take up
        	quizQuestionImage.setVisibility(View.GONE);
    	}
    	else {
        	quizQuestionImage.setVisibility(View.VISIBLE);

        	// Find the R.drawable id for the filename - remove the .png as it is unneeded	
    		int lastPeriod = mCurrentQuizQuestion.getImage().lastIndexOf(".");
    		String filename = mCurrentQuizQuestion.getImage().substring(0, lastPeriod);
        	int image = getResources().getIdentifier("drawable/" + filename, null, getActivity().getPackageName());
            
            // Show the image
            quizQuestionImage.setImageDrawable(getResources().getDrawable(image));            
    	}
    	
    	// Setup the answer cells
    	setupAnswers(view);
    }
    
    private void setupAnswers(View view) {
    	TableLayout answersTableLayout = (TableLayout) view.findViewById(R.id.quizAnswerTable);
    	List<QuizAnswer> quizAnswers = mCurrentQuizQuestion.getQuizAnswerList();
    	LayoutInflater inflater = getLayoutInflater(getArguments());
    	
    	for(QuizAnswer quizAnswer : quizAnswers) {
    		TableRow tableRow =  (TableRow) inflater.inflate(R.layout.fragment_quiz_answer_cell, answersTableLayout, false);
    		TextView quizAnswerTextView = (TextView) tableRow.findViewById(R.id.quizAnswer);
    		quizAnswerTextView.setText(quizAnswer.getAnswer());
    		
    		// Captured as final so that each row's listener keeps its own answer index.
    		final Integer position = quizAnswers.indexOf(quizAnswer);
    		tableRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping any row enables Submit, records the selection, then redraws every
					// checkbox.
					enableSubmitButton();
					mSelectedAnswer = position;
					resetAnswerRows(position);
				}		
        	});
    		
    		answersTableLayout.addView(tableRow);
    		mQuizAnswerTableRows.add(tableRow);
    	}

    	// With null, no row is ticked, so every row starts with checkbox_off.
    	resetAnswerRows(null);
    }

	/**
	 * Ticks only the row whose index matches selectedRow, and only when an answer is selected. For
	 * example, selecting row 1 of three gives off, on, off.
	 */
	private void resetAnswerRows(Integer selectedRow) {
		for(TableRow tableRow : mQuizAnswerTableRows) {
			ImageView quizAnswerToggleImage = (ImageView) tableRow.findViewById(R.id.quizToggleImage);
			int rowIndex = mQuizAnswerTableRows.indexOf(tableRow);

			if(mSelectedAnswer != null && selectedRow != null && selectedRow.intValue() == rowIndex) {
				quizAnswerToggleImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_on));
			}
			else {
				quizAnswerToggleImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_off));
			}
		}
	} 
	
	private void setupButtonListeners(View view) {
    	Button skipButton = (Button) view.findViewById(R.id.skipButton);
    	Button submitButton = (Button) view.findViewById(R.id.submitButton);
    	
    	skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mQuizQuestionAnsweredListener != null) {
					// Skip reports a null answer, which QuizAnswerFragment treats as skipped.
					int quizIndex = QuizController.getPositionInList(mCurrentQuizQuestion);
					mQuizQuestionAnsweredListener.OnQuizQuestionAnswered(quizIndex, null);
					resetQuestion();
				}
			}		
    	});
    	
    	submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mQuizQuestionAnsweredListener != null) {
					int quizIndex = QuizController.getPositionInList(mCurrentQuizQuestion);
					
					// mSelectedAnswer is still null here if Submit is pressed before any row is
					// tapped.
					mQuizQuestionAnsweredListener.OnQuizQuestionAnswered(
						quizIndex, mSelectedAnswer
					);
					
					resetQuestion();
				}
			}		
    	});    	
    }
    
    /**
     * Picks the next random question for the next time the view is built, and empties the list of
     * tracked rows.
     */
    private void resetQuestion() {
    	mCurrentQuizQuestion = QuizController.getRandomQuestion(getActivity());
    	mQuizAnswerTableRows.clear();
    }
	
    /**
     * Uses getView(), so it needs the view to exist; it is only called from row taps, when the
     * view is present.
     */
    private void enableSubmitButton() {
    	Button submitButton = (Button) getView().findViewById(R.id.submitButton);
    	submitButton.setEnabled(true);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mQuizQuestionAnsweredListener = (OnQuizQuestionAnsweredListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnQuizQuestionAnsweredListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mQuizQuestionAnsweredListener = null;
    }
    
    public interface OnQuizQuestionAnsweredListener {
        public void OnQuizQuestionAnswered(int questionIndex, Integer questionAnswerIndex);
    }
}
