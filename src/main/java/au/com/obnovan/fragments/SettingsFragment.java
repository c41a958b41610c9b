/*
 * Shows and edits the user's settings screen: a name and licence number, a choice between the L1
 * and L2 licence levels, and buttons that email a logbook, clear one level's drives or clear quiz
 * answers. onCreateView inflates the layout, fills the two text fields from SettingsController and
 * then wires every button. Text edits are written back only when Save is tapped or the fragment
 * pauses, while a level button click stores the level at once. setAppDataButtons is shared by the
 * level buttons and the clear-logbook dialog; it relabels the email and clear-logbook buttons and
 * enables them only when DriveController reports drives for the chosen level. The host activity
 * must implement OnFragmentInteractionListener, or onAttach throws.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import au.com.obnovan.R;
import au.com.obnovan.RactConfig;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.QuizController;
import au.com.obnovan.controllers.SettingsController;
import au.com.obnovan.tasks.AsyncTaskPdfs;

import java.lang.ref.WeakReference;

/**
 * A {@link Fragment} subclass.
 * Activities that contain this fragment must implement the {@link OnFragmentInteractionListener}
 * interface to handle interaction events.
 */
public class SettingsFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "SettingsFragment";

    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed forwards to it only while it is
     * non-null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Kept so that each new "settings saved" toast can cancel the one shown before it.
     */
    private Toast settingsSavedToast;

    /**
     * Refers to the most recent PDF task started by emailLogbook without keeping that task
     * reachable itself.
     */
    private WeakReference<AsyncTaskPdfs> asyncTaskWeakRef;

    /**
     * Packs both strings into the arguments Bundle, which the framework keeps when it re-creates
     * the fragment, so onCreate can restore them.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment; values
     * are passed through newInstance instead.
     */
    public SettingsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the bare constructor, and both
        // fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The text fields are filled before the buttons are wired; setupButtons reads the stored
        // level, drive data and quiz answer count to set each button's first state.
        setupUserSettings(view);
        setupButtons(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save any changes to user settings since fragment is no longer visible
        checkNameField(getView());
        checkLicenceNumberField(getView());
    }

    private void setupButtons(View view) {
        setupLicenceLevelButtons(view);
        setupSaveButton(view);
        setupEmailButton(view);
        setupClearLogbookButton(view);
        setupClearQuizButton(view);
    }

    /**
     * Colours the two level buttons from the stored level and installs their click handlers; view
     * is captured so that later clicks can relabel the email and clear buttons in the same layout.
     */
    private void setupLicenceLevelButtons(final View view) {
        final Button l1Button = (Button) view.findViewById(R.id.settingsL1Button);
        final Button l2Button = (Button) view.findViewById(R.id.settingsL2Button);
        // Set colors based on current level
        Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());
        // A missing stored level is treated as L1, so a user who never chose a level sees L1
        // highlighted and the L1 logbook buttons.
        if (licenceLevel == null || licenceLevel.equals(RactConfig.LICENCE_LEVEL_L1)) {
            setL1ButtonActive(l1Button, l2Button);
            setAppDataButtons(view, RactConfig.LICENCE_LEVEL_L1);
        } else {
            setL2ButtonActive(l1Button, l2Button);
            setAppDataButtons(view, RactConfig.LICENCE_LEVEL_L2);
        }
        // Set onClick handlers to toggle the user's licence level
        l1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click updates the colours, stores the level, then refreshes the data
                // buttons for that level; the stored value is what showClearLogbookConfirmation
                // reads later.
                setL1ButtonActive(l1Button, l2Button);
                SettingsController.setLicenceLevel(getActivity(), RactConfig.LICENCE_LEVEL_L1);
                setAppDataButtons(view, RactConfig.LICENCE_LEVEL_L1);
            }
        });
        l2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setL2ButtonActive(l1Button, l2Button);
                SettingsController.setLicenceLevel(getActivity(), RactConfig.LICENCE_LEVEL_L2);
                setAppDataButtons(view, RactConfig.LICENCE_LEVEL_L2);
            }
        });
    }

    /**
     * Highlights the active button in light blue and greys the other; setL2ButtonActive is its
     * mirror image.
     */
    private void setL1ButtonActive(Button l1Button, Button l2Button) {
        l1Button.setBackgroundColor(getResources().getColor(R.color.ract_blue_light));
        l2Button.setBackgroundColor(getResources().getColor(R.color.ract_gray));
    }

    private void setL2ButtonActive(Button l1Button, Button l2Button) {
        l1Button.setBackgroundColor(getResources().getColor(R.color.ract_gray));
        l2Button.setBackgroundColor(getResources().getColor(R.color.ract_blue_light));
    }

    // Set label and enabled state based on existence of drives for licence level
    private void setAppDataButtons(View view, Integer licenceLevel) {
        Button emailButton = (Button) view.findViewById(R.id.settingsEmailButton);
        Button clearLogbookButton = (Button) view.findViewById(R.id.settingsClearLogbookButton);
        // %d takes the level value, so for example a level of 2 gives "Email a Copy of Your L2
        // Logbook" and "Clear L2 Logbook Data".
        String emailButtonText = String.format("Email a Copy of Your L%d Logbook", licenceLevel);
        String clearLogbookButtonText = String.format("Clear L%d Logbook Data", licenceLevel);
        emailButton.setText(emailButtonText);
        clearLogbookButton.setText(clearLogbookButtonText);

        // Both buttons share one state: with no drives stored for the level there is nothing to
        // email or clear, so both are disabled.
        if (DriveController.haveDrivesForLicenceLevel(getActivity(), licenceLevel)) {
            emailButton.setEnabled(true);
            clearLogbookButton.setEnabled(true);
        } else {
            emailButton.setEnabled(false);
            clearLogbookButton.setEnabled(false);
        }
    }

    /**
     * A null stored value leaves that field untouched, so it keeps whatever the layout gives it.
     */
    private void setupUserSettings(View view) {
        EditText nameEditText = (EditText) view.findViewById(R.id.settingsNameEditText);
        EditText licenceNumberEditText = (EditText) view.findViewById(R.id.settingsLicenceNumberExitText);
        String name = SettingsController.getName(getActivity());
        String licenceNumber = SettingsController.getLicenceNumber(getActivity());
        if (name != null) {
            nameEditText.setText(name);
        }
        if (licenceNumber != null) {
            licenceNumberEditText.setText(licenceNumber);
        }
    }

    private void setupSaveButton(final View view) {
        Button saveButton = (Button) view.findViewById(R.id.settingsSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves both text fields and then shows the toast; the toast appears whatever was
                // typed, including empty text.
                checkNameField(view);
                checkLicenceNumberField(view);
                displaySettingsSavedToast();
            }
        });
    }

    private void setupEmailButton(final View view) {
        Button emailButton = (Button) view.findViewById(R.id.settingsEmailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailLogbook();
            }
        });
    }

    /**
     * Builds a fresh AsyncTaskPdfs on each call, since an AsyncTask can be executed only once, and
     * starts it; both the email button and the clear-logbook dialog's neutral button lead here.
     */
    private void emailLogbook() {
        AsyncTaskPdfs asyncTask = new AsyncTaskPdfs(getActivity());
        asyncTaskWeakRef = new WeakReference<>(asyncTask);
        asyncTask.execute();
    }

    private void setupClearLogbookButton(final View view) {
        Button clearLogbookButton = (Button) view.findViewById(R.id.settingsClearLogbookButton);
        clearLogbookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearLogbookConfirmation();
            }
        });
    }

    /**
     * Builds a three-button dialog titled with the current level: Delete wipes that level's drives
     * and awarded certificates, the neutral button starts the logbook email, and Cancel just
     * closes it.
     */
    private void showClearLogbookConfirmation() {
        // Get the current licence level
        final Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());
        String clearLogbookTitle = String.format("Clear L%d Logbook", licenceLevel);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(clearLogbookTitle);
        alert.setMessage(getResources().getString(R.string.clear_logbook_message));
        alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            // The level is read again when Delete is tapped rather than reusing the value captured
            // for the title, and the data buttons are refreshed afterwards so they disable once no
            // drives remain.
            public void onClick(DialogInterface dialog, int which) {
                // Delete this licence levels drives *permanently*
                Integer currentLicenceLevel = SettingsController.getLicenceLevel(getActivity());
                DriveController.deleteAllDrivesForLicenceLevel(getActivity(), currentLicenceLevel);
                // Clear all completed certificates associated with this licence level
                SettingsController.clearCertificatesAwardedForLicenceLevel(getActivity(), currentLicenceLevel);
                // Update buttons for new state
                setAppDataButtons(getView(), currentLicenceLevel);
            }
        });
        alert.setNeutralButton(getResources().getString(R.string.email_logbook_copy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                emailLogbook();
            }
        });
        // A null listener makes Cancel simply dismiss the dialog.
        alert.setNegativeButton(getResources().getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * The first enabled state comes from the stored answer count; after that only the clear dialog
     * changes it, disabling the button once the answers are gone.
     */
    private void setupClearQuizButton(View view) {
        final Button clearQuizButton = (Button) view.findViewById(R.id.settingsClearQuizButton);
        // If there are answers, allow user to clear, otherwise disable
        if (QuizController.getAnswerCount(getActivity()) > 0) {
            clearQuizButton.setEnabled(true);
        } else {
            clearQuizButton.setEnabled(false);
        }
        clearQuizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearQuizConfirmation(clearQuizButton);
            }
        });
    }

    private void showClearQuizConfirmation(final Button clearQuizButton) {
        // Grab a reference to our activity to pass into the dialog's onClick handler
        final Activity activity = getActivity();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.clear_quiz));
        alert.setMessage(getResources().getString(R.string.clear_quiz_message));
        // Only the positive button does work: answers are deleted using the activity captured
        // before the dialog opened, and the passed-in button is disabled so it matches the
        // now-empty answer set.
        alert.setPositiveButton(getResources().getString(R.string.clear), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Delete all answers (not questions)
                QuizController.clearQuizAnswers(activity);
                // Disable the button, since no more answers
                clearQuizButton.setEnabled(false);
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * Reads the current name text and writes it through SettingsController; it runs from both Save
     * and onPause, so the value is stored even when the user leaves without tapping Save.
     */
    private void checkNameField(View view) {
        EditText nameEditText = (EditText) view.findViewById(R.id.settingsNameEditText);
        String name = nameEditText.getText().toString();

        // Save the name in db if necessary
        if (name != null) {
            SettingsController.setName(getActivity(), name);
        }
    }

    /**
     * Same pattern as checkNameField, applied to the licence number field.
     */
    private void checkLicenceNumberField(View view) {
        EditText licenceNumberEditText = (EditText) view.findViewById(R.id.settingsLicenceNumberExitText);
        String licenceNumber = licenceNumberEditText.getText().toString();

        // Save the licence number in db if necessary
        if (licenceNumber != null) {
            SettingsController.setLicenceNumber(getActivity(), licenceNumber);
        }
    }

    /**
     * Forwards a URI to the host activity; it does nothing between onDetach and the next onAttach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here, at attach time, with a
        // ClassCastException naming the activity, rather than later when a callback fires.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Cancels any toast already showing so that repeated Save taps do not queue messages, then
     * shows a short toast built from a custom layout.
     */
    private void displaySettingsSavedToast() {
        // Attempt to cancel any existing toast messages
        if (settingsSavedToast != null) {
            settingsSavedToast.cancel();
        }
        // Create the toast that will hold the custom view
        settingsSavedToast = new Toast(getActivity());
        settingsSavedToast.setDuration(Toast.LENGTH_SHORT);

        // Inflate the layout into a view and configure it as the toast's view object
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alert_settings_saved, null);
        settingsSavedToast.setView(view);

        // Position our toast underneath the action bar
        int xOffset = 0;
        int yOffset = getActivity().getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        // FILL_HORIZONTAL stretches the toast across the screen width, while TOP with yOffset
        // places its top edge that many pixels down.
        settingsSavedToast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, xOffset, yOffset);
        settingsSavedToast.show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Single callback the host receives through onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }

}
