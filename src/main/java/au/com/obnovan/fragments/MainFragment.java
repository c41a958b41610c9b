/*
 * Home screen fragment that shows a random quiz question with its image, embeds the logbook hours
 * widget as a child fragment, and may prompt the user to email their logbook. onAttach stores the
 * host activity as both listener types and fetches the DAO session, and onCreateView inflates the
 * layout and wires the answer button. Every onResume draws a new question and then runs the
 * milestone check. Tapping the answer button reports the shown question's list position to the
 * host, so randomQuestion must have run first.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.obnovan.DaoHelper;
import au.com.obnovan.R;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.QuizController;
import au.com.obnovan.controllers.SettingsController;
import au.com.obnovan.models.DaoSession;
import au.com.obnovan.models.QuizQuestion;
import au.com.obnovan.tasks.AsyncTaskPdfs;
import au.com.prirerex.utils.ImageUtils;

import java.lang.ref.WeakReference;

public class MainFragment extends Fragment {

    /**
     * Static, so it counts onResume calls across every instance of this fragment; it is only
     * incremented and logged.
     */
    public static int called = 0;
    private static final String TAG = "MainFragment";
	/**
	 * Both listeners are the host activity itself; they are set in onAttach and cleared in
	 * onDetach, so they are null while detached.
	 */
	private OnMainFragmentInteractionListener mListener;
	private OnMainFragmentKnowAnswerListener mKnowAnswerListener;

	public DaoSession daoSession;

	/**
	 * The question currently on screen; null until the first onResume runs randomQuestion.
	 */
	private QuizQuestion mQuizQuestion;
	/**
	 * Weak reference to the latest PDF task started from the milestone dialog, so this fragment
	 * does not keep the task alive.
	 */
	private WeakReference<AsyncTaskPdfs> asyncTaskWeakRef;
	
	public MainFragment() {}

	public interface OnMainFragmentInteractionListener {
		public void OnMainFragmentInteractionListener(String tag);
	}

	public interface OnMainFragmentKnowAnswerListener {
		public void OnMainFragmentKnowAnswerClicked(int questionIndex);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 				 Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		// Commit only schedules the child transaction, so the widget is placed into the
		// homeHoursWidget container after this view has been returned.
		addLogbookHoursWidget();
		
		addClickHandlers(view);

		// The image stays hidden until randomQuestion() fills it in
		ImageView quizQuestionImage = (ImageView) view.findViewById(R.id.quizQuestionImage);
		quizQuestionImage.setVisibility(View.INVISIBLE);
		setupButtonListeners(view);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		daoSession = DaoHelper.getDaoSession(this.getActivity());
		super.onAttach(activity);
		// Each cast fails fast, with a message naming the missing interface, when the host
		// activity does not implement that callback.
		try {
			mListener = (OnMainFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " +
					"OnMainFragmentInteractionListener");
		}

		try {
			mKnowAnswerListener = (OnMainFragmentKnowAnswerListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " +
					"OnMainFragmentKnowAnswerListener");
		}
		Log.i(TAG, "onAttach");
	}
	
    private void addLogbookHoursWidget() {
    	LogbookHoursWidgetFragment logbookHoursWidgetFragment = LogbookHoursWidgetFragment.newInstance();
    	// The widget sits in this fragment's own layout, so this fragment's child manager holds it.
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.homeHoursWidget, logbookHoursWidgetFragment);
		ft.commit();    	
    }

	private void setupButtonListeners(View view) {
		Button thinkYouKnowTheAnswerButton = (Button) view.findViewById(R.id.quizKnowAnswerButton);
		
		thinkYouKnowTheAnswerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host receives the index of the displayed question in the controller's list
				// rather than the question object.
				int questionIndex = QuizController.getPositionInList(mQuizQuestion);
				mKnowAnswerListener.OnMainFragmentKnowAnswerClicked(questionIndex);
			}
		});
	}

	/**
	 * Widgets are found through getView(), so the view must already exist; onResume guarantees
	 * this. The image name has ".png" removed before lookup, so "sign.png" becomes "sign".
	 */
	public void randomQuestion() {
		TextView quizQuestion = (TextView) getView().findViewById(R.id.quizQuestion);
		ImageView quizImage = (ImageView) getView().findViewById(R.id.quizQuestionImage);
		mQuizQuestion = QuizController.getRandomQuestion(getActivity());
		Log.d(TAG, mQuizQuestion.toString());
		quizQuestion.setText(mQuizQuestion.getQuestion());
		Log.d(TAG,mQuizQuestion.getImage().replace(".png",""));
		Drawable image = ImageUtils.getDrawableImage(getActivity()
				.getApplicationContext(), mQuizQuestion.getImage().replace(".png",""));

		quizImage.setImageDrawable(image);
		quizImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		mKnowAnswerListener = null;
	}

	@Override
	public void onResume() {
		called++;
		super.onResume();
		Log.i(TAG, "onResume randomQuestion");
		Log.i(TAG, "called "+called);
		// A fresh random question is shown on every resume, including each return from another
		// screen.
		randomQuestion();

		checkMilestone();
	}
	
	private void addClickHandlers(View view) {
	}
	
	private void addClickHandler(TableRow row) {
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.OnMainFragmentInteractionListener("");
			}	
		});		
	}
	
	/**
	 * Shows the alert whenever no certificate is recorded for the current hours at this licence
	 * level. The alert shows the milestone figure from getCurrentCertificateHours rather than the
	 * raw hours.
	 */
	private void checkMilestone() {
		Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());
		Integer hours = DriveController.getCurrentHoursForLicenceLevel(getActivity(), licenceLevel);
		boolean certificateAwarded = SettingsController.certificateAwardedForLicenceLevelHours(getActivity(), licenceLevel, hours);
		if(!certificateAwarded) {
			Integer currentCertificateHours = SettingsController.getCurrentCertificateHours(hours);
			showMilestoneAlert(licenceLevel, currentCertificateHours);
		}
	}
	
	private void showMilestoneAlert(Integer licenceLevel, Integer hourMilestone) {		
		// Hours fill the first %d and licence level the second, so 50 and 1 give "You've logged 50
		// hours in your L1 logbook."
		String message = String.format("You've logged %d hours in your L%d logbook.\nPlease email yourself a copy of the logbook for save keeping.", hourMilestone, licenceLevel);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getResources().getString(R.string.congratulations));
		alert.setMessage(message);
		
		alert.setPositiveButton(getResources().getString(R.string.email_my_logbook), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The PDFs are built in the background task; the Cancel button has no listener and
				// only dismisses the dialog.
				AsyncTaskPdfs asyncTask = new AsyncTaskPdfs(getActivity());
				asyncTaskWeakRef = new WeakReference<>(asyncTask);
				asyncTask.execute();
			}
		});
		
		alert.setNegativeButton(getResources().getString(R.string.cancel), null);
		alert.show();
	}
}
