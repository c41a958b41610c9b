/*
 * Draws the hours widget: a logbook label for the current licence level, the hours required, the
 * logged hours in a bubble, and a progress bar that animates from zero to the logged share of the
 * requirement. onResume reads the licence level and hours into fields first, then fills the text
 * views, then starts the animation, which the later steps depend on. The animation runs as a chain
 * of frames on a Handler, each raising the bar by one percent and moving the bubble with it, and
 * onPause cancels the chain. The host activity must implement OnLogMyHoursClickedListener to
 * receive taps on the log button.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.obnovan.R;
import au.com.obnovan.RactConfig;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.SettingsController;

public class LogbookHoursWidgetFragment extends Fragment {

    private OnLogMyHoursClickedListener mLogMyHoursClickedListener;

    /**
     * Both fields are filled by getCurrentLicenceDetails; the hours value is capped at the level's
     * requirement so the percentage never passes 100.
     */
    private Integer mCurrentLicenceLevel;
    private Integer mCurrentLicenceLevelHours;

    /**
     * Schedules the animation frames; onPause removes the pending frame from it.
     */
    private Handler animationHandler = new Handler();
    /**
     * Delay in milliseconds between frames, so a climb to 50 percent takes at least 500 ms.
     */
    private final Integer mAnimationFrequency = 10;

    public static LogbookHoursWidgetFragment newInstance() {
        LogbookHoursWidgetFragment fragment = new LogbookHoursWidgetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LogbookHoursWidgetFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mLogMyHoursClickedListener = (OnLogMyHoursClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLogMyHoursClickedListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logbook_hours_widget, container, false);

        addClickHandlers(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //now call functions for drawing the hours widget
        getCurrentLicenceDetails();
        // Must follow getCurrentLicenceDetails, because the hours bubble it fills reads the field
        // that call sets.
        setCurrentLicenceLevel(getView());

        // start the progress bar animation
        setupAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the frame chain so no frame runs while the fragment is paused; onResume restarts
        // it from zero.
        animationHandler.removeCallbacks(animationRunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLogMyHoursClickedListener = null;
    }

    private void addClickHandlers(View view) {

        Button logMyHoursButton = (Button) view.findViewById(R.id.hoursWidgetLogMyHoursButton);
        logMyHoursButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLogMyHoursClickedListener.OnLogMyHoursClicked();
                    }
                });
    }

    private void setCurrentLicenceLevel(View view) {
        TextView currentLicenceLevelTextView = (TextView) view.findViewById(R.id.hoursWidgetLicenceLevel);

        Integer currentLicenceLevel = SettingsController.getLicenceLevel(getActivity());

        // The level number is put into the label, e.g. level 2 gives "L2 Logbook".
        String logbookLevel = String.format("L%d Logbook", currentLicenceLevel);

        currentLicenceLevelTextView.setText(logbookLevel);

        //Need to find total hours for the current licence level
        TextView totalHoursTextView = (TextView) view.findViewById(R.id.currentHoursWidgetHoursRequired);
        // Any level other than L1 shows the L2 requirement.
        totalHoursTextView.setText(

                currentLicenceLevel == RactConfig.LICENCE_LEVEL_L1 ? String.format("%d%s", RactConfig.LICENCE_LEVEL_L1_HOURS, getResources().getString(R.string.hours)) :

                        String.format("%d%s", RactConfig.LICENCE_LEVEL_L2_HOURS, getResources().getString(R.string.hours))

        );

        setCurrentHoursBubble(view);

    }

    private void setCurrentHoursBubble(View view) {
        TextView currentHoursTextView = (TextView) view.findViewById(R.id.currentHoursText);
        // Shows the capped hours, not the raw total from the controller.
        currentHoursTextView.setText(String.format("%d%s", mCurrentLicenceLevelHours, getResources().getString(R.string.hours)));
    }

    private void setCurrentHours(View view) {
        setCurrentHours(view, mCurrentLicenceLevelHours);
    }

    private void setCurrentHours(View view, Integer hoursPercentage) {

        ProgressBar currentHoursProgressBar = (ProgressBar) view.findViewById(R.id.currentHoursProgressBar);
        // The value is taken as the bar's progress as given, so callers pass a percentage.
        currentHoursProgressBar.setProgress(hoursPercentage);

    }

    private void getCurrentLicenceDetails() {

        mCurrentLicenceLevel = SettingsController.getLicenceLevel(getActivity());

        mCurrentLicenceLevelHours = DriveController.getCurrentHoursForLicenceLevel(getActivity(), mCurrentLicenceLevel);

        // Caps hours at the requirement for the level; hours above it would push the bar past full
        // and the bubble past its end.
        if (mCurrentLicenceLevel == RactConfig.LICENCE_LEVEL_L1 && mCurrentLicenceLevelHours > RactConfig.LICENCE_LEVEL_L1_HOURS) {
            mCurrentLicenceLevelHours = RactConfig.LICENCE_LEVEL_L1_HOURS;
        } else if (mCurrentLicenceLevel == RactConfig.LICENCE_LEVEL_L2 && mCurrentLicenceLevelHours > RactConfig.LICENCE_LEVEL_L2_HOURS) {
            mCurrentLicenceLevelHours = RactConfig.LICENCE_LEVEL_L2_HOURS;
        }
    }

    private Integer getCurrentLicenceLevelPercentage(int hours) {
        Integer currentPercentage;
        if (mCurrentLicenceLevel == RactConfig.LICENCE_LEVEL_L1) {
            // Integer division truncates. Were the requirement 120 hours, 30 hours gives 3000 /
            // 120 = 25, and 59 hours gives 5900 / 120 = 49.
            currentPercentage = hours * 100 / RactConfig.LICENCE_LEVEL_L1_HOURS;
        } else {
            currentPercentage = hours * 100 / RactConfig.LICENCE_LEVEL_L2_HOURS;
        }

        return currentPercentage;
    }

    private void setupAnimation() {
        //reset the percentages to zero
        ProgressBar currentHoursProgressBar = (ProgressBar) getView().findViewById(R.id.currentHoursProgressBar);

        // Resets the bar so each resume animates from zero rather than from the last frame's
        // value.
        currentHoursProgressBar.setProgress(0);

        // Zero delay queues the first frame right away; each frame schedules the next.
        animationHandler.postDelayed(animationRunnable, 0);
    }

    /**
     * Put the text bubble on the bar in the correct position
     */
    private void setBubblePosition(int currentProgressPercentage) {

        ProgressBar currentHoursProgressBar = (ProgressBar) getView().findViewById(R.id.currentHoursProgressBar);
        TextView currentHoursTextView = (TextView) getView().findViewById(R.id.currentHoursText);

        // set the background
        int pointOffset = 14;
        // Below 10 percent a different flag background is used with a smaller point offset, 14
        // instead of 30 density-independent units.
        if (currentProgressPercentage < 10) {
            currentHoursTextView.setBackgroundResource(R.drawable.ws_orange_flag_nil);
        } else {
            pointOffset = 30;
            currentHoursTextView.setBackgroundResource(R.drawable.ws_orange_flag);
        }

        // work out the pixels to remove to reflect a different density (hdpi etc)
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // At density 2.0 the offset of 30 becomes 60 pixels.
        int pointOffsetPx = (int) (pointOffset * metrics.density);

        int progressBarWidth = currentHoursProgressBar.getWidth();
        int progressBarLeftMargin = (int) getResources().getDimension(R.dimen.progress_bar_left_padding);
        // Bubble position tracks the bar: a 600-pixel bar at 25 percent gives 600 * 25 / 100 = 150
        // pixels.
        int bubbleXPosition = (progressBarWidth * currentProgressPercentage / 100);

        RelativeLayout.LayoutParams bubbleParams = (RelativeLayout.LayoutParams) currentHoursTextView.getLayoutParams();
        // Continuing the example at density 2.0 with offset 30, the margin is 150 - 60 + the bar's
        // left padding, so the flag's point sits over the bar's end.
        bubbleParams.leftMargin = bubbleXPosition - pointOffsetPx + progressBarLeftMargin;
        currentHoursTextView.setLayoutParams(bubbleParams);
    }

    /**
     * Increase the progressbar by 1 %
     */
    private void animateAFrame() {

        View view = getView();
        ProgressBar currentHoursProgressBar = (ProgressBar) view.findViewById(R.id.currentHoursProgressBar);
        // The bar's own progress is the animation state, so each frame continues from where the
        // last one stopped.
        int currentProgressPercentage = currentHoursProgressBar.getProgress();

        // are we finished
        if (currentProgressPercentage >= getCurrentLicenceLevelPercentage(mCurrentLicenceLevelHours)) {
            // No further frame is posted on this branch, which ends the chain once the bar reaches
            // the target percentage.
            animationHandler.removeCallbacks(null);
        } else {

            // Each frame raises the bar by one percent, so a target of 40 percent takes 40 frames.
            currentProgressPercentage = currentProgressPercentage + 1;
            if (mCurrentLicenceLevelHours == 0) {
                setCurrentHours(view, 0); // 0%
                setBubblePosition(0);
            } else {
                setCurrentHours(view, currentProgressPercentage);
                setBubblePosition(currentProgressPercentage);
            }

            // Queues the next frame after the frame delay, keeping the chain going until the
            // target is reached.
            animationHandler.postDelayed(animationRunnable, mAnimationFrequency);
        }
    }

    /**
     * Run one animation frame on the UI thread
     */
    private Runnable animationRunnable = new Runnable() {
        public void run() {
            // A frame that fires after the fragment has left its activity does nothing and ends
            // the chain.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        animateAFrame();
                    }
                });
            }
        }
    };

    public interface OnLogMyHoursClickedListener {
        void OnLogMyHoursClicked();
    }
}
