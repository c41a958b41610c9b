/*
 * Lets the user enter or edit one logged drive: date, start and end times, from and to places,
 * distance, registration, supervisor, signatures, conditions and driving tasks. onCreate either
 * loads the drive whose id came in the arguments or makes a new one for the current licence level
 * and offers to resume an unfinished drive. driveToView copies the drive into the form, and
 * populateDrive reads the form back into the drive before a save, or before the conditions or
 * tasks screen opens. The host activity must implement three listener interfaces, and onAttach
 * checks this. When an existing drive resumes with both "start" and "end" entries in locations, a
 * background task turns them into place names and stores them on that drive.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import au.com.obnovan.R;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.RegistrationController;
import au.com.obnovan.controllers.SettingsController;
import au.com.obnovan.controllers.SignatureController;
import au.com.obnovan.controllers.SupervisorController;
import au.com.obnovan.models.Condition;
import au.com.obnovan.models.Drive;
import au.com.obnovan.models.DriveCondition;
import au.com.obnovan.models.DriveDrivingTask;
import au.com.obnovan.models.DrivingTask;
import au.com.obnovan.models.Signature;
import au.com.obnovan.models.Supervisor;
import au.com.prirerex.utils.DateUtils;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One date picker and two time pickers report back to this fragment through its own callbacks. The
 * startTime flag records which time row opened the time picker.
 */
public class LogMyHoursFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private static final String TAG = "LogMyHoursFragment";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Key under which newInstance(int) stores the drive id; onCreate reads it back with getInt.
     */
    private static final String ARG_DRIVEID = "driveId";
    /**
     * Every signaturePad call builds a new pad and replaces this field. The Done, Clear and
     * on-show handlers read the field, so they always work on the pad of the dialog built most
     * recently.
     */
    private SignaturePad mSignaturePad;
    private Button mSaveButton;
    private Button mClearButton;
    /**
     * Called from rows set up by addClickHandler; onDetach sets it back to null.
     */
    private OnMainFragmentInteractionListener mListener;
    private OnConditionsClickedListener mConditionsClickedListener;
    private OnTasksClickedListener mTasksClickedListener;
    private OnStartDriveListener mOnStartDriveListener;
    /**
     * Sets the day the date picker opens on. setupDateField copies the drive's start date into it,
     * and onDateSet replaces it with the day the user picked.
     */
    private GregorianCalendar date = (GregorianCalendar) GregorianCalendar.getInstance();
    /**
     * Both time dialogs use the same onTimeSet callback, so this flag is set before either dialog
     * opens. setDepartureTime reads it to choose between the start and end text fields.
     */
    private boolean startTime = true;
    public Drive drive;
    /**
     * Stays 0 until it is set from the arguments, by Start Drive, or by continueLastDrive.
     */
    public int driveId = 0;
    /**
     * The same list object is passed to the conditions listener and to DriveController on save.
     * driveToView refills it from the stored drive only while it is empty.
     */
    public List<Condition> selectedConditions = new ArrayList<Condition>();
    /**
     * Works like selectedConditions, for driving tasks.
     */
    public List<DrivingTask> selectedTasks = new ArrayList<DrivingTask>();
    private String departureTime = "";

    /**
     * Formats a time as hour, minutes and am/pm in the default locale. Shown text is lowercased,
     * and populateDrive parses it back with this same pattern.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    /**
     * Formats the date as day number, full month name and four-digit year, in the default locale.
     * populateDrive parses the date field back with this pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");

    /**
     * Refreshed from RegistrationController on every tap of the registration row. The selection
     * dialog indexes into it.
     */
    CharSequence carRegos[] = null;
    /**
     * Refreshed on every tap of the supervisor row. A selected index is looked up in
     * SupervisorController.getSupervisors, so both lists must come back in the same order.
     */
    CharSequence supervisors[] = null;
    /**
     * Stays true until a drive is loaded, continued, started or saved with a start date. It
     * decides whether a save inserts or updates, and whether onCreateView hides the save area.
     */
    private boolean newDrive = true;
    /**
     * Refers to the running geocode task without holding it in memory.
     */
    private WeakReference<AsyncTaskGeocode> asyncTaskWeakRef;
    // Kept from attach, so place names still arrive and are stored after the screen is left.
    private Context appContext;
    /**
     * onResume reads the keys "start" and "end". The whole map is passed on to StartDrive.
     */
    public HashMap<String, Location> locations = new HashMap<String, Location>();

    /**
     * The arguments hold no drive id, so onCreate reads it as getInt's default of 0.
     */
    public static LogMyHoursFragment newInstance(String param1, String param2) {
        LogMyHoursFragment fragment = new LogMyHoursFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onCreate loads the drive with this id from DriveController.
     */
    public static LogMyHoursFragment newInstance(int driveId) {
        LogMyHoursFragment fragment = new LogMyHoursFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRIVEID, driveId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment counts as an existing drive only when the loaded drive's id matches the
        // requested id. Otherwise newDrive stays true and a fresh Drive replaces the loaded one.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            driveId = getArguments().getInt(ARG_DRIVEID);
            drive = DriveController.getDrive(driveId, getActivity());

            if (driveId == drive.getId()) {
                newDrive = false;
            }
        }
        if (newDrive) {
            drive = new Drive();
            //set licence level
            Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());
            // A new drive takes the licence level currently in settings.
            drive.setLicenceLevel(licenceLevel);

            //offer to resume a drive that was not completed
            checkForIncompleteDrive();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Field hints show today's date, the current time and a time one hour later. The texts
        // stay empty, so populateDrive reads nothing from a field the user hasn't set.
        View view = inflater.inflate(R.layout.fragment_log_my_hours, container, false);

        //when we are using previous drives we can't save it again
        if (!newDrive) {
            RelativeLayout saveDriveArea = (RelativeLayout) view.findViewById(R.id.saveDriveArea);
            saveDriveArea.setVisibility(View.GONE);
        }

        Date dateHint = new Date();
        TextView dateTextView = (TextView) view.findViewById(R.id.date_text);
        dateTextView.setHint(DateUtils.format(dateHint, dateFormat));

        TextView startTimeView = (TextView) view.findViewById(R.id.starttime_text);
        startTimeView.setHint(DateUtils.format(dateHint, timeFormat).toLowerCase());

        TextView endTimeView = (TextView) view.findViewById(R.id.endtime_text);
        // Date is lenient, so hour 24 rolls into the next day. At 11:15 pm the end hint shows
        // 12:15 am.
        dateHint.setHours(dateHint.getHours() + 1);
        endTimeView.setHint(DateUtils.format(dateHint, timeFormat).toLowerCase());

        // addClickHandlers calls driveToView first, so a loaded drive fills the form before any
        // handlers are attached.
        addClickHandlers(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The geocode task later uses this context for the Geocoder and for storing the result,
        // even if the activity is gone by then.
        appContext = activity.getApplicationContext();
        Log.d(TAG, "BEGIN");
        if (selectedConditions != null && selectedConditions.size() > 0) {
            Log.d(TAG, "	conditions " + selectedConditions.size());
        }
        // Each cast fails fast with a ClassCastException naming the missing interface. An activity
        // must implement all three before this fragment can attach.
        try {
            mConditionsClickedListener = (OnConditionsClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConditionsClickedListener");
        }
        try {
            mTasksClickedListener = (OnTasksClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTasksClickedListener");
        }
        try {
            mOnStartDriveListener = (OnStartDriveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStartDriveListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared. The three listeners cast in onAttach keep their references.
        mListener = null;
        Log.i(TAG, "onDetach");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if (!newDrive) {
            // Reloads the stored drive, so the drive object matches storage again before the form
            // is refilled.
            drive = DriveController.getDrive(driveId, getActivity());
            // Geocoding needs both points, so a single recorded point starts no task. The lookup
            // runs on a background thread because Geocoder can block on the network.
            if (locations.get("start") != null && locations.get("end") != null) {
                Log.d(TAG, "locations.get(start).getLatitude() " + locations.get("start").getLatitude());
                AsyncTaskGeocode asyncTask = new AsyncTaskGeocode();
                asyncTask.startLocation = locations.get("start");
                asyncTask.endLocation = locations.get("end");
                asyncTask.driveId = driveId;
                asyncTaskWeakRef = new WeakReference<AsyncTaskGeocode>(asyncTask);
                asyncTask.execute();
            }

            // Runs only for stored drives. A new drive keeps whatever the user has typed into the
            // form.
            driveToView(getView());
        }
        // Called for new drives too, so the ticks match the selections each time the screen
        // returns, for example from the conditions screen.
        handleTicks(getView());
    }

    private void addClickHandlers(View view) {

        driveToView(view);

        setupDateField(view);
        setupTimeFields(view);

        //Start Drive button
        Button startDriveButton = (Button) view.findViewById(R.id.startDrive);
        startDriveButton.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new drive is stored first so it gets an id to pass on. populateDrive
                        // is not called here, so only values already copied into the drive by
                        // earlier picker or row callbacks are saved.
                        if (newDrive) {
                            DriveController.saveDrive(getActivity(), drive);
                        }
                        driveId = drive.getId().intValue();
                        // The drive now exists in storage, so later saves take the update path.
                        newDrive = false;
                        mOnStartDriveListener.StartDrive(driveId, locations);
                    }
                });

        //Save Drive button
        Button saveDriveButton = (Button) view.findViewById(R.id.saveDriveButton);
        saveDriveButton.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // newDrive is read here, before saveDrive clears it, so the "added" toast
                        // appears only when a new drive was inserted.
                        boolean showToast = false;
                        if (newDrive) showToast = true;

                        saveDrive();
                        // A new drive without a date or start time is not stored, so the form
                        // stays open with what was entered.
                        if (newDrive) return;

                        if (showToast) showDriveAddedToast();
                        // After a successful save, leaves the form the same way the back key does.
                        getActivity().onBackPressed();
                    }
                });
        //Delete Drive button
        Button deleteDriveButton = (Button) view.findViewById(R.id.deleteDriveButton);
        deleteDriveButton.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteDriveConfirmation();
                    }
                });

        //conditions
        TableRow conditionsRow = (TableRow) view.findViewById(R.id.conditions_row);
        conditionsRow.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the typed fields into the drive before the activity opens the
                        // conditions screen, so they survive until the save.
                        populateDrive();
                        mConditionsClickedListener.OnConditionsClicked(selectedConditions);
                    }
                });

        //driving tasks
        TableRow tasksRow = (TableRow) view.findViewById(R.id.tasks_row);
        tasksRow.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same reason as for conditions: copy the form into the drive before the
                        // tasks screen opens.
                        populateDrive();
                        mTasksClickedListener.OnTasksClicked(selectedTasks);
                    }
                });

        //Registration
        TableRow registrationRow = (TableRow) view.findViewById(R.id.registration_row);
        registrationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                carRegos = RegistrationController.getCarRegosCharSeq(getActivity());
                // With no registrations stored, the list step is skipped and the add dialog opens
                // straight away.
                if (carRegos.length > 0) {
                    selectRegistrationDialog(v);
                } else {
                    addNewRegistrationDialog(v);
                }
            }
        });
        //Driver's Signature
        TableRow driversSignatureRow = (TableRow) view.findViewById(R.id.driversSignature_row);
        driversSignatureRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true means the signature becomes the driver's; false, as used after picking a
                // supervisor, means the supervisor's.
                signaturePad(v, true);
            }
        });
        //Supervisor
        TableRow supervisorRow = (TableRow) view.findViewById(R.id.supervisor_row);
        supervisorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                supervisors = SupervisorController.getSupervisorsCharSeq(getActivity());

                // With no supervisors stored, the list step is skipped and the add-supervisor form
                // opens straight away.
                if (supervisors.length > 0) {
                    selectSupervisorDialog(v);
                } else {
                    addNewSupervisorDialog(v);
                }
            }
        });
    }

    /**
     * Sets the check icon on the supervisor, conditions, tasks and driver-signature rows when each
     * is filled in. It only sets icons and never resets them, so a tick stays on screen until the
     * view is rebuilt.
     */
    private void handleTicks(View view) {
        Log.d(TAG, "handleTicks");

        ImageView image;
        // The supervisor tick needs both a supervisor id and a supervisor object on the drive.
        if (drive != null && drive.getSupervisorId() != null && drive.getSupervisor() != null) {
            image = (ImageView) view.findViewById(R.id.supervisor);
            image.setImageResource(R.drawable.symbol_check_icon);
        }

        if (selectedConditions.size() > 0) {
            image = (ImageView) view.findViewById(R.id.condition);
            image.setImageResource(R.drawable.symbol_check_icon);
        }
        if (selectedTasks.size() > 0) {
            image = (ImageView) view.findViewById(R.id.tasks);
            image.setImageResource(R.drawable.symbol_check_icon);
        }

        ImageView driversSignatureView = (ImageView) view.findViewById(R.id.driversSignature);
        // The signature tick needs a signature id, a signature object and a non-empty image path.
        if (drive != null && drive.getDriverSignatureId() != null && drive.getSignature() != null && drive.getSignature().getImage().length() > 0) {
            image = (ImageView) view.findViewById(R.id.driversSignature);
            image.setImageResource(R.drawable.symbol_check_icon);
        }
    }


    private void selectRegistrationDialog(View view) {
        final View thisView = view;
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setTitle(getResources().getString(R.string.select_rego_number));

        // The negative button opens the add dialog, so a new number can be entered even when a
        // list exists.
        builder.setNegativeButton("New Rego Number", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                addNewRegistrationDialog(thisView);
            }
        });

        // Choosing a number only sets the text field. populateDrive copies it into the drive
        // later.
        builder.setItems(carRegos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                TextView carRegoText = (TextView) thisView.findViewById(R.id.regNo_text);
                carRegoText.setText("" + carRegos[item]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Empty input is ignored, and the dialog then closes without storing anything. Non-empty input
     * is stored with RegistrationController and shown in the registration field.
     */
    private void addNewRegistrationDialog(View view) {
        final View thisView = view;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_text_entry, null);
        builder.setView(textEntryView);

        builder.setPositiveButton("Add Registration Number", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                TextView alertDialogText = (TextView) textEntryView.findViewById(R.id.ALERT_DIALOG_EDIT_TEXT);
                String newRegistrationNumber = alertDialogText.getText().toString();

                if (newRegistrationNumber.length() > 0) {

                    RegistrationController.addNewRegistration(newRegistrationNumber, getActivity());
                    TextView carRegoText = (TextView) thisView.findViewById(R.id.regNo_text);
                    carRegoText.setText(newRegistrationNumber);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void selectSupervisorDialog(View view) {
        final View thisView = view;

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setTitle(getResources().getString(R.string.select_supervisor));

        builder.setNegativeButton("New Supervisor", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                addNewSupervisorDialog(thisView);
            }
        });

        builder.setItems(supervisors, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The list is fetched again here and item is used as a position in it. This holds
                // only if it is ordered like getSupervisorsCharSeq.
                List<Supervisor> supervisorsList = SupervisorController.getSupervisors(getActivity());
                drive.setSupervisor(supervisorsList.get(item));
                // A chosen supervisor goes straight on to signing; false routes the signature to
                // the supervisor slot.
                signaturePad(thisView, false);
                handleTicks(getView());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void addNewSupervisorDialog(View view) {
        final View thisView = view;


        // The drive holds this blank supervisor until handleNewSupervisor replaces it. If the
        // dialog is dismissed without a valid entry, the blank one stays.
        drive.setSupervisor(new Supervisor());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.new_supervisor_dialog, null);
        builder.setView(textEntryView);

        builder.setPositiveButton(getResources().getString(R.string.add_supervisor), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // A builder button always closes the dialog. With either field empty, the dialog
                // closes without adding anyone and no signature pad opens.
                if (handleNewSupervisor(textEntryView)) signaturePad(thisView, false);

            }
        });

        final AlertDialog alert = builder.create();
        alert.show();

        // Tapping the signature area checks the input the same way. A view click doesn't close the
        // dialog by itself, so it is dismissed here, but only on success.
        LinearLayout supervisorSignatureLayout = (LinearLayout) textEntryView.findViewById(R.id.supervisorSignatureLayout);
        supervisorSignatureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handleNewSupervisor(textEntryView)) {
                    signaturePad(thisView, false);
                    alert.dismiss();
                }
            }
        });

    }

    /**
     * Both the name and the licence number must be non-empty. On success the supervisor is stored,
     * set on the drive and the ticks are refreshed; the return value tells the caller whether to
     * open the signature pad.
     */
    private boolean handleNewSupervisor(View textEntryView) {
        TextView supervisorNameText = (TextView) textEntryView.findViewById(R.id.supervisorNameText);
        String supervisorName = supervisorNameText.getText().toString();

        TextView supervisorLicenceNumberText = (TextView) textEntryView.findViewById(R.id.supervisorLicenceNumberText);
        String supervisorLicenceNumber = supervisorLicenceNumberText.getText().toString();

        boolean supervisorAdded = false;
        if (supervisorName.length() > 0 && supervisorLicenceNumber.length() > 0) {
            Supervisor supervisor = new Supervisor();
            supervisor.setName(supervisorName);
            supervisor.setLicenceNumber(supervisorLicenceNumber);

            SupervisorController.newSupervisor(supervisor, getActivity());
            drive.setSupervisor(supervisor);
            handleTicks(getView());
            supervisorAdded = true;
        }
        return supervisorAdded;
    }

    /**
     * Any tap on the row sends an empty string to mListener.
     */
    private void addClickHandler(TableRow row) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnMainFragmentInteractionListener("");
            }
        });
    }

    /**
     * driver picks which slot of the drive gets the finished signature. The dialog is sized once
     * it is showing, and the Clear button is rewired after show() so clearing keeps the dialog
     * open.
     */
    private void signaturePad(View view, final boolean driver) {
        final boolean thisDriver = driver;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View signPadView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_signature_pad, null);
        mSignaturePad = (SignaturePad) signPadView.findViewById(R.id.signature_pad);

        builder.setTitle(getResources().getString(R.string.driver_signature_message));
        builder.setView(signPadView);

        // Does nothing, so Cancel only closes the dialog and the drive keeps its signatures.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The transparent bitmap is written to a new file, and only that file's path is
                // kept in a new Signature record, which is stored before it is attached to the
                // drive.
                Bitmap signatureBitmap = mSignaturePad.getTransparentSignatureBitmap();
                String file = saveToInternalStorage(signatureBitmap, getActivity());

                Signature signature = new Signature();
                signature.setImage(file);
                SignatureController.newSignature(signature, getActivity());
                Log.d(TAG, "Signature saved " + file + " " + signature.getId());
                if (thisDriver) {
                    drive.setSignature(signature);
                } else {
                    drive.setSupervisorSignature(signature);
                }
                handleTicks(getView());

            }
        });

        // Adding an empty handler here is what creates the neutral button, so getButton can return
        // it after show.
        builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog alert = builder.create();
        alert.setOnShowListener
                (
                        new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                // The decor width is known only once the window is showing. The
                                // pad becomes a 4:1 strip, so 1080 px wide gives 270 px high.
                                int width = alert.getWindow().getDecorView().getWidth();
                                mSignaturePad.setLayoutParams
                                        (
                                                new RelativeLayout.LayoutParams
                                                        (
                                                                width,
                                                                width / 4
                                                        )
                                        );
                            }
                        }
                );
        // getButton has no button to return until the dialog is shown, so show must come before
        // the rewiring below.
        alert.show();
        // replace the neutral button's handler so the dialog stays open on clear
        alert
                .getButton
                        (
                                AlertDialog.BUTTON_NEUTRAL
                        )
                .setOnClickListener
                        (
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mSignaturePad.clear();
                                    }
                                }
                        );

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alert.getWindow().getAttributes());
        // Widens the dialog window to the full screen width, overriding the default dialog width.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        alert.getWindow().setAttributes(lp);
    }


    /**
     * Reads every form field into the drive, overwriting its date, end, places, distance and
     * registration each time, with null or 0 where a field is empty or unreadable. Start date and
     * start time are combined into one value, and the end time is placed on the same day or the
     * next one.
     */
    public void populateDrive() {
        //get date
        TextView dateTextView = (TextView) getView().findViewById(R.id.date_text);
        String dateTextViewString = dateTextView.getText().toString();
        Date startDate = null;
        try {
            // If the date text doesn't parse, the exception is logged and startDate stays null,
            // which later drops the start date entirely.
            startDate = DateUtils.getDate(dateTextViewString, dateFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView fromLocationText = (TextView) getView().findViewById(R.id.fromLocation_text);
        String fromLocation = fromLocationText.getText().toString();
        TextView toLocationText = (TextView) getView().findViewById(R.id.toLocation_text);
        String toLocation = toLocationText.getText().toString();

        TextView distanceDrivenText = (TextView) getView().findViewById(R.id.distanceDriven_text);
        int distanceDriven = 0;
        // Kilometres typed by the user are stored as whole metres: "12.345" becomes 12345 and
        // "1.5" becomes 1500. Text that doesn't parse leaves 0.
        if (distanceDrivenText.getText() != null && distanceDrivenText.getText().toString().length() > 0) {
            try {
                //convert to metres
                distanceDriven = Math.round(1000 * Float.valueOf(distanceDrivenText.getText().toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Date starttime = null;
        TextView starttimeText = (TextView) getView().findViewById(R.id.starttime_text);
        // The start time is parsed only when its text isn't empty; the end time text is parsed
        // whatever it holds.
        if (starttimeText.getText() != null && starttimeText.getText().toString().length() > 0)
            starttime = DateUtils.getDate(starttimeText.getText().toString(), timeFormat);

        Date endtime = null;
        TextView endtimeText = (TextView) getView().findViewById(R.id.endtime_text);
        endtime = DateUtils.getDate(endtimeText.getText().toString(), timeFormat);

        // The start moment needs both parts. With a date but no start time, or a start time but no
        // date, startDate is stored as null.
        if (startDate != null && starttime != null) {
            startDate.setHours(starttime.getHours());
            startDate.setMinutes(starttime.getMinutes());
            Log.d(TAG, "startDate " + startDate);
        } else {
            startDate = null;
        }

        Date endDate = null;
        if (endtime != null) {
            // Without a start, the end time is placed on today's date.
            if (startDate == null) {
                endDate = new Date();
            } else {
                endDate = (Date) startDate.clone();
            }
            endDate.setHours(endtime.getHours());
            endDate.setMinutes(endtime.getMinutes());

            //if end date occurs before start date then must increase by 1 day
            if (startDate != null && endDate.before(startDate)) {
                // An end before the start is taken as a drive past midnight. Start 11:00 pm and
                // end 1:00 am puts the end on the next day.
                endDate.setDate(endDate.getDate() + 1);
            }
        }

        TextView regNo_text = (TextView) getView().findViewById(R.id.regNo_text);
        String regNo = regNo_text.getText().toString();

        drive.setStartDate(startDate);
        drive.setEndDate(endDate);
        drive.setFromLocation(fromLocation);
        drive.setToLocation(toLocation);
        drive.setDistance(distanceDriven);
        drive.setRegNo(regNo);
    }


    /**
     * For stored drives, first seeds the selection lists from the drive's join lists, then writes
     * each non-empty drive value into its field. A null value leaves the field as it is rather
     * than clearing it.
     */
    public void driveToView(View view) {
        if (!newDrive) {
            // Only an empty list is seeded, so selections returned from the conditions or tasks
            // screens are not replaced by stored ones.
            if (selectedConditions.size() == 0) {
                //set the selected Conditions from the drive
                for (DriveCondition driveCondition : drive.getDriveConditionList()) {
                    selectedConditions.add(driveCondition.getCondition());
                }
            }
            if (selectedTasks.size() == 0) {
                //set the selected Driving Tasks from the drive
                for (DriveDrivingTask driveTask : drive.getDriveDrivingTaskList()) {
                    selectedTasks.add(driveTask.getDrivingTask());
                }
            }
        }

        if (drive.getStartDate() != null) {
            TextView dateTextView = (TextView) view.findViewById(R.id.date_text);
            // Date and start time both come from the one startDate value.
            dateTextView.setText(DateUtils.format(drive.getStartDate(), dateFormat));

            TextView starttimeText = (TextView) view.findViewById(R.id.starttime_text);
            starttimeText.setText(DateUtils.format(drive.getStartDate(), timeFormat).toLowerCase());
        }
        if (drive.getEndDate() != null) {
            TextView endtimeText = (TextView) view.findViewById(R.id.endtime_text);
            endtimeText.setText(DateUtils.format(drive.getEndDate(), timeFormat).toLowerCase());
        }
        if (drive.getFromLocation() != null && drive.getFromLocation().length() > 0) {
            TextView fromLocationText = (TextView) view.findViewById(R.id.fromLocation_text);
            fromLocationText.setText(drive.getFromLocation());
        }
        if (drive.getToLocation() != null && drive.getToLocation().length() > 0) {
            TextView toLocationText = (TextView) view.findViewById(R.id.toLocation_text);
            toLocationText.setText(drive.getToLocation());
        }
        if (drive.getDistance() != null) {
            TextView distanceText = (TextView) view.findViewById(R.id.distanceDriven_text);
            Log.d(TAG, "" + drive.getDistance());
            // The stored metres go back to kilometres with two decimals, so 12345 shows as
            // "12.35". A value saved from "12.345" therefore doesn't round-trip exactly. The point
            // is always a dot, whatever the locale, so populateDrive can read it back.
            float distKms = (float) drive.getDistance() / 1000f;
            distanceText.setText(String.format(Locale.US, "%.2f", distKms));
        }
        if (drive.getRegNo() != null && drive.getRegNo().length() > 0) {
            TextView regNoText = (TextView) view.findViewById(R.id.regNo_text);
            regNoText.setText(drive.getRegNo());
        }
        handleTicks(view);
    }

    /**
     * populateDrive runs first so the stored values match the form. A new drive is inserted only
     * once it has a start date; a drive that is already stored is always updated.
     */
    public void saveDrive() {
        Log.d(TAG, "saveDrive");
        populateDrive();
        if (newDrive) {
            //save
            drive.setDateEntered(new Date());
            if (drive.getStartDate() != null) {
                DriveController.saveDrive(getActivity(), drive, selectedConditions, selectedTasks);
                // Only after a real insert does the drive count as stored. The Save button checks
                // this to decide whether to leave the screen.
                newDrive = false;
            }
        } else {
            //update
            DriveController.updateDrive(getActivity(), drive, selectedConditions, selectedTasks);
        }

        //test load
        if (!newDrive) {
            // Reads the stored drive back by id and logs its fields and its condition and task
            // names. Nothing in this block writes to storage.
            Log.d(TAG, "id " + drive.getId());
            Log.d(TAG, "	conditions " + drive.getDriveConditionList().size());
            Log.d(TAG, "	tasks " + drive.getDriveDrivingTaskList().size());
            // Unboxing needs a non-null id, which the insert or update above has provided.
            long thisDriveId = drive.getId();
            drive = new Drive();
            Drive storedDrive = DriveController.getDrive(thisDriveId, getActivity());
            Log.d(TAG, "       ========");
            Log.d(TAG, "       id " + storedDrive.getId());
            Log.d(TAG, "       DateEntered " + storedDrive.getDateEntered());
            Log.d(TAG, "       StartDate " + storedDrive.getStartDate());

            Log.d(TAG, "RegNo " + storedDrive.getRegNo());

            if (storedDrive.getSupervisor() != null) {
                Log.d(TAG, "Supervisor " + storedDrive.getSupervisor().getName());
            }
            if (storedDrive.getSupervisorSignature() != null) {
                Log.d(TAG, "Supervisor Signature " + storedDrive.getSupervisorSignature().getImage());
            }
            if (storedDrive.getSignature() != null) {
                Log.d(TAG, "Signature " + storedDrive.getSignature().getId());
            }
            Log.d(TAG, "LicenceLevel " + storedDrive.getLicenceLevel());

            Log.d(TAG, "	conditions " + storedDrive.getDriveConditionList().size());
            for (DriveCondition condition : storedDrive.getDriveConditionList()) {
                Log.d(TAG, condition.getCondition().getName());
            }

            Log.d(TAG, "	tasks " + storedDrive.getDriveDrivingTaskList().size());
            for (DriveDrivingTask task : storedDrive.getDriveDrivingTaskList()) {
                Log.d(TAG, task.getDrivingTask().getName());
            }
        }
    }

    private void setupDateField(View view) {
        TextView dateTextView = (TextView) view.findViewById(R.id.date_text);

        // The date picker opens on the stored start date, or on today for a drive that has none.
        if (drive.getStartDate() != null) {
            date.setTime(drive.getStartDate());
        }
        dateTextView
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCalendarDialog();
                            }
                        });
    }

    private void setupTimeFields(View view) {
        TableRow startTimeTableRow = (TableRow) view.findViewById(R.id.starttime_row);
        startTimeTableRow
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Set before the dialog opens because both time dialogs report through the
                        // same onTimeSet.
                        startTime = true;
                        showStartTimeDialog();
                    }
                });

        TableRow endTimeTableRow = (TableRow) view.findViewById(R.id.endtime_row);
        endTimeTableRow
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startTime = false;
                        showEndTimeDialog();
                    }
                });
    }

    private void showCalendarDialog() {
        // date
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);// month starts with 0
        int day = date.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH and DatePickerDialog both count months from zero, so the value is passed
        // on unchanged.
        DatePickerDialog newFragment = new DatePickerDialog(
                getActivity(), this, year, month, day);
        newFragment.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int date) {
        Log.d(TAG, "set date");
        // The parameter named date hides the calendar field, which is why this.date is used below.
        // populateDrive then copies the new date into the drive.
        TextView dateTextView = (TextView) getActivity().findViewById(R.id.date_text);
        setDateStringToDate(dateTextView, year, month, date);

        this.date = new GregorianCalendar(year, month, date);
        populateDrive();
    }

    @SuppressWarnings("deprecation")
    private void setDateStringToDate(TextView dateTextView, int year, int month, int date) {
        Date dateObject = new Date();
        // Day 1 exists in every month, so today's day can't roll the month over before it is set.
        dateObject.setDate(1);

        // Date counts years from 1900, so the picked year minus 1900 is stored. Picking the 15th
        // of a 30-day month on the 31st works because the day was set to 1 first; otherwise
        // setting the month would roll over into the following month.
        dateObject.setYear(year - 1900);
        dateObject.setMonth(month);//starts with zero
        dateObject.setDate(date);
        dateTextView.setText(DateUtils.format(dateObject, dateFormat));
    }

    private void showStartTimeDialog() {
        // A local calendar that hides the field, so opening a time picker never changes the date
        // picker's day. The dialog starts on the stored start time, or on now, in 12-hour mode.
        GregorianCalendar date = (GregorianCalendar) GregorianCalendar.getInstance();
        if (drive.getStartDate() != null) {
            date.setTime(drive.getStartDate());
        }
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);
        TimePickerDialog newFragment = new TimePickerDialog(getActivity(), this, hour, minute,
                false);
        newFragment.show();
    }

    private void showEndTimeDialog() {
        // Same as the start dialog, but seeded from the drive's end time.
        GregorianCalendar date = (GregorianCalendar) GregorianCalendar.getInstance();
        if (drive.getEndDate() != null) {
            date.setTime(drive.getEndDate());
        }
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);
        TimePickerDialog newFragment = new TimePickerDialog(getActivity(), this, hour, minute,
                false);
        newFragment.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Log.d(TAG, "onTimeSet ");
        // One callback serves both time dialogs; setDepartureTime uses the startTime flag to tell
        // them apart.
        setDepartureTime(view, hourOfDay, minute);
    }

    @SuppressWarnings("deprecation")
    private void setDepartureTime(View view, int hour, int minute) {
        Log.d(TAG, "setDepartureTime " + startTime);
        TextView timeTextView;
        if (startTime) {
            timeTextView = (TextView) getActivity().findViewById(R.id.starttime_text);
        } else {
            timeTextView = (TextView) getActivity().findViewById(R.id.endtime_text);
        }
        // Only the hour and minute of this Date matter: 15:05 shows as "3:05 pm". populateDrive
        // then combines it with the date field.
        Date date = new Date();
        date.setHours(hour);
        date.setMinutes(minute);

        timeTextView.setText(DateUtils.format(date, timeFormat).toLowerCase());
        populateDrive();
    }


    private void showDeleteDriveConfirmation() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getResources().getString(R.string.delete_drives));
        alert.setMessage(getResources().getString(R.string.delete_drive_message));

        alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A drive that was never stored has no id, so confirming does nothing beyond
                // closing the dialog.
                if (drive.getId() != null) {
                    DriveController.deleteDrive(getActivity(), drive);
                    getActivity().onBackPressed();
                }
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), null);
        alert.show();
    }


    /**
     * Writes the bitmap as PNG into the app's private "imageDir" directory. The current time in
     * milliseconds goes into the file name, so each signature gets its own file. On a write error
     * the exception is logged and the path is still returned.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        // app-private imageDir, created if missing
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, String.format("Signature_%d.jpg", System.currentTimeMillis()));

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mypath.getAbsolutePath();
    }

    /**
     * Decodes the file into the image view. A missing file is logged and the view is left
     * unchanged.
     */
    private void loadImageFromStorage(File f, ImageView view) {

        try {
            Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f));
            view.setImageBitmap(b);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showDriveAddedToast() {

        Toast toast = new Toast(getActivity());
        toast.setDuration(Toast.LENGTH_SHORT);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alert_drive_added, null);
        toast.setView(view);
        int xOffset = 0;
        // Pushes the toast down by the action bar height so it appears just below the bar, across
        // the full width.
        int yOffset = this.getActivity().getResources().getDimensionPixelSize(
                R.dimen.abc_action_bar_default_height_material
        );

        toast.setGravity(
                Gravity.TOP | Gravity.FILL_HORIZONTAL,
                xOffset,
                yOffset
        );
        toast.show();
    }

    /**
     * Runs on the geocode task's background thread using the stored application context. It takes
     * the first of up to 10 reverse-geocode results. The locality is preferred, then the first
     * non-empty address line, then the country name. An IOException, such as a failed lookup,
     * returns the empty string.
     */
    public String getLocationString(Location location) {
        String locationString = "";
        try {
            Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation
                    (
                            location.getLatitude(),
                            location.getLongitude(),
                            10);

            StringBuilder sb = new StringBuilder();
            if (!addresses.isEmpty()) {
                Address address = addresses.get(0);

                int i;
                // Every line up to and including getMaxAddressLineIndex() is a candidate, so a
                // single line (index 0) counts. After the loop, i is one past that index.
                for (i = 0; i <= (address.getMaxAddressLineIndex()); i++) {
                    if (address.getAddressLine(i) != null && address.getAddressLine(i).length() > 0 && locationString.length() == 0) {
                        locationString = address.getAddressLine(i);
                    }
                }
                sb.append(address.getAddressLine(i)).append("\n");
                sb.append(address.getLocality()).append("\n");
                sb.append(address.getPostalCode()).append("\n");
                sb.append(address.getCountryName());

                // A locality overrides any address line chosen in the loop, so a result with both
                // yields only the locality.
                if (address.getLocality() != null && address.getLocality().length() > 0) {
                    locationString = address.getLocality();
                }
                if (locationString.length() == 0) {
                    locationString = address.getCountryName();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return locationString;
    }


    /**
     * Asks DriveController whether a drive at the current licence level can be resumed. If so, the
     * user is asked before they start a new one.
     */
    private void checkForIncompleteDrive() {
        Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());

        boolean thereInAnIncompleteDrive = DriveController.isThereADriveToResumeForLicenceLevel(getActivity(), licenceLevel);
        if (thereInAnIncompleteDrive) showContinueDriveDialog();
    }

    private void showContinueDriveDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getActivity().getString(R.string.continue_existing_drive));
        alert.setMessage(getActivity().getString(R.string.drive_not_complete));

        alert.setPositiveButton(getActivity().getString(R.string.continue_drive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                continueLastDrive();
            }
        });
        // The neutral button has no handler, so choosing a new drive just closes the dialog and
        // keeps the fresh drive.
        alert.setNeutralButton(getActivity().getString(R.string.new_drive), null);
        alert.show();
    }

    /**
     * Replaces the new drive with the last drive for the current licence level and refills the
     * form. newDrive becomes false, so a save updates that drive; the save area hidden in
     * onCreateView stays visible, because the view already exists.
     */
    private void continueLastDrive() {
        Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());
        drive = DriveController.getLastDriveForLicenceLevel(getActivity(), licenceLevel);
        newDrive = false;
        driveId = drive.getId().intValue();
        driveToView(getView());
    }


    public interface OnStartDriveListener {

        /**
         * Receives the id of a drive that is already stored, along with the fragment's own
         * locations map.
         */
        void StartDrive(int driveId, HashMap<String, Location> locations);
    }

    /**
     * The caller sets driveId and both locations before execute. doInBackground keeps both place
     * names in fields, and onPostExecute, on the main thread, shows them and stores them; the
     * returned string is not used.
     */
    private class AsyncTaskGeocode extends AsyncTask<String, Void, String> {
        public int driveId;
        public Location startLocation;
        public Location endLocation;
        String startLocationString;
        String endLocationString;

        @Override
        protected String doInBackground(String... params) {
            startLocationString = getLocationString(startLocation);
            endLocationString = getLocationString(endLocation);
            return "";
        }


        @Override
        protected void onPostExecute(String result) {

            // The fields are filled only while the screen still shows; the names are stored anyway.
            if (getView() != null) {
                TextView fromLocationView = (TextView) getView().findViewById(R.id.fromLocation_text);
                fromLocationView.setText(startLocationString);
                TextView toLocationView = (TextView) getView().findViewById(R.id.toLocation_text);
                toLocationView.setText(endLocationString);
            }

            //save it
            Drive drive = DriveController.getDrive(driveId, appContext);
            drive.setFromLocation(startLocationString);
            drive.setToLocation(endLocationString);
            DriveController.updateDrive(appContext, drive);
        }

    }

    public interface OnConditionsClickedListener {
        /**
         * Receives the fragment's own selectedConditions list.
         */
        public void OnConditionsClicked(List<Condition> selectedConditions);
    }

    public interface OnTasksClickedListener {
        /**
         * Receives the fragment's own selectedTasks list.
         */
        public void OnTasksClicked(List<DrivingTask> selectedTasks);
    }

    public interface OnMainFragmentInteractionListener {
        /**
         * Called by rows wired through addClickHandler, with an empty string.
         */
        public void OnMainFragmentInteractionListener(String uri);
    }
}
