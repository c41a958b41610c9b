/*
 * Hosts a navigation drawer and one content container, and swaps fragments into that container in
 * response to drawer choices and fragment callbacks. On creation it loads quiz, condition and task
 * data through the controllers using a DAO session from DaoHelper. It then wires up the drawer and
 * registers itself as a back-stack listener. Most screens go through showFragment, which sets
 * mTitle and pushes the new fragment onto the back stack under that same name. onBackPressed and
 * onBackStackChanged later read the stack's size and entry names to restore the title, the up
 * arrow and the drawer lock. The drive screen hides the action bar, and it is shown again on back
 * or when an automatic drive ends.
 */
package au.com.obnovan;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.obnovan.controllers.ConditionController;
import au.com.obnovan.controllers.QuizController;
import au.com.obnovan.controllers.TaskController;
import au.com.obnovan.fragments.ConditionFragment;
import au.com.obnovan.fragments.DriveFragment;
import au.com.obnovan.fragments.LogMyHoursFragment;
import au.com.obnovan.fragments.LogbookFragment;
import au.com.obnovan.fragments.LogbookGraphsFragment;
import au.com.obnovan.fragments.LogbookHoursWidgetFragment;
import au.com.obnovan.fragments.MainFragment;
import au.com.obnovan.fragments.NavigationDrawerFragment;
import au.com.obnovan.fragments.QuizAnswerFragment;
import au.com.obnovan.fragments.QuizFragment;
import au.com.obnovan.fragments.SettingsFragment;
import au.com.obnovan.fragments.TasksFragment;
import au.com.obnovan.models.Condition;
import au.com.obnovan.models.DrivingTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Each implemented listener lets a fragment call back into this activity, and each callback maps
 * to one navigation step below.
 */
public class MainActivity extends ActionBarActivity implements
        MainFragment.OnMainFragmentInteractionListener,
        MainFragment.OnMainFragmentKnowAnswerListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        QuizFragment.OnQuizQuestionAnsweredListener,
        LogbookFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        QuizAnswerFragment.OnNextQuestionClickedListener,
        LogMyHoursFragment.OnConditionsClickedListener,
        ConditionFragment.OnConditionsSelectedListener,
        LogMyHoursFragment.OnTasksClickedListener,
        DriveFragment.OnAutoDriveEndedListener,
        LogbookHoursWidgetFragment.OnLogMyHoursClickedListener,
        LogbookFragment.OnDriveSelectedListener,
        LogMyHoursFragment.OnStartDriveListener,
        LogbookGraphsFragment.OnClickedLoggedDrivesListener,
        FragmentManager.OnBackStackChangedListener {


    private static final String TAG = "MainActivity";


    /**
     * Assigned only in showHomeFragment, which builds a new instance every time the dashboard is
     * chosen; onResume resets its called field.
     */
    MainFragment mainFragment;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // All three controllers receive a session from DaoHelper, and these loads run on every
        // creation of the activity.
        QuizController.loadQuizData(this, DaoHelper.getDaoSession(this));
        ConditionController.loadData(this, DaoHelper.getDaoSession(this));
        TaskController.loadData(this, DaoHelper.getDaoSession(this));

        // The drawer fragment is declared in the layout and looked up by id; setUp binds it to the
        // DrawerLayout.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));


        // These settings show the up affordance, and clicks on it arrive in onOptionsItemSelected
        // as android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);


        // Registering here makes every push and pop call onBackStackChanged, which keeps the up
        // arrow, drawer lock and title in step with the stack depth.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }


    @Override
    public void OnMainFragmentInteractionListener(String section) {
        // The section argument is not read; a new instance of this activity is launched.
        Intent myIntent = new Intent(this, MainActivity.class);
        startActivity(myIntent);
    }


    public void gotoLogMyHours() {
        Log.d(TAG, "showLogMyHours");
        // showFragment overwrites mTitle with the literal "New Drive", which also becomes the
        // back-stack entry name, so this resource string does not end up as the title.
        mTitle = getResources().getString(R.string.section_new_drive);
        LogMyHoursFragment logMyHoursFragment = new LogMyHoursFragment();
        showFragment(logMyHoursFragment, "New Drive");

    }

    public void gotoDrive(int driveId, HashMap<String, Location> locations) {
        // The action bar stays hidden while driving and is shown again by onBackPressed or
        // OnAutoDriveEnded. The locations map is handed over through the fragment's field after
        // newInstance.
        getSupportActionBar().hide();
        DriveFragment driveFragment = DriveFragment.newInstance(driveId);
        driveFragment.startEndlocations = locations;
        showFragment(driveFragment, "Drive");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only restore the title while the drawer is closed
            restoreActionBar();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        mainFragment.called = 0;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // When the drawer indicator is disabled, the home button acts as back. Otherwise the click
        // falls through to the checks below.
        if (id == android.R.id.home) {
            if (!mNavigationDrawerFragment.isDrawerIndicatorEnabled()) {
                onBackPressed();
                return true;
            }
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        switch (position) {
            // Drawer positions: 0 is the dashboard, 1 the quiz, 2 the logbook graphs and 3
            // settings. Case 0 sets mTitle itself because showHomeFragment does not go through
            // showFragment.
            case 0:
                mTitle = getResources().getString(R.string.section_dashboard);

                 showHomeFragment();

                break;
            case 1:

                showQuizFragment();
                break;
            case 2:
                showLogbookGraphsFragment();
                break;
            case 3:
                showSettingsFragment();
                break;
            default:
                break;
        }

        // Applies whichever title the chosen branch stored in mTitle.
        restoreActionBar();

    }

    public void restoreActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The dashboard replaces the container without a back-stack entry. A fresh MainFragment is
     * created each time and given the DAO session before it is committed.
     */
    private void showHomeFragment() {
        mainFragment = new MainFragment();
            mainFragment.daoSession = DaoHelper.getDaoSession(this);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, mainFragment);
        ft.commit();

        restoreActionBar();

    }

    private void showQuizFragment() {
        QuizFragment quizFragment = QuizFragment.newInstance();
        showFragment(quizFragment, getResources().getString(R.string.section_quiz));
    }

    private void showQuizFragment(int questionIndex) {
        QuizFragment quizFragment = QuizFragment.newInstance(questionIndex);
        showFragment(quizFragment, getResources().getString(R.string.section_quiz));
    }

    private void showQuizAnsweredFragment(int questionIndex, Integer answerIndex) {
        QuizAnswerFragment quizAnswerFragment = QuizAnswerFragment.newInstance(questionIndex, answerIndex);
        showFragment(quizAnswerFragment, getResources().getString(R.string.section_quiz));
    }

    private void showLogMyHoursFragment(int driveId) {
        LogMyHoursFragment logMyHoursFragment = LogMyHoursFragment.newInstance(driveId);
        showFragment(logMyHoursFragment, getResources().getString(R.string.section_edit_drive));
    }

    private void showLogbookFragment() {
        Log.d(TAG, "showLogbookFragment");
        LogbookFragment logbookFragment = LogbookFragment.newInstance("", "");
        showFragment(logbookFragment, getResources().getString(R.string.section_logbook));
    }

    private void showLogbookGraphsFragment() {
        Log.d(TAG, "showLogbookGraphsFragment");
        LogbookGraphsFragment logbookGraphsFragment = LogbookGraphsFragment.newInstance();
        // Uses the same section_logbook title as showLogbookFragment, so both screens show the
        // same title.
        showFragment(logbookGraphsFragment, getResources().getString(R.string.section_logbook));
    }

    private void showSettingsFragment() {
        Log.d(TAG, "showSettingsFragment");
        SettingsFragment settingsFragment = SettingsFragment.newInstance("", "");
        showFragment(settingsFragment, getResources().getString(R.string.section_settings));
    }

    private void showConditionFragment(List<Condition> conditions) {
        Log.d(TAG, "showConditionFragment");
        ConditionFragment conditionFragment = ConditionFragment.newInstance("", "");
        // The current selection is set on the fragment's field after creation rather than passed
        // through newInstance.
        conditionFragment.selectedConditions = conditions;
        showFragment(conditionFragment, getResources().getString(R.string.section_select_conditions));
    }

    private void showTasksFragment(List<DrivingTask> tasks) {
        TasksFragment tasksFragment = TasksFragment.newInstance("", "");
        tasksFragment.selectedTasks = tasks;
        showFragment(tasksFragment, getResources().getString(R.string.section_select_tasks));

    }

    private void showFragment(Fragment fragment) {
        boolean addToBackStack = true;
        showFragment(fragment, fragment.getTag(), addToBackStack);
    }

    /**
     * Defaults to adding the transaction to the back stack.
     */
    private void showFragment(Fragment fragment, String fragmentName) {
        boolean addToBackStack = true;
        showFragment(fragment, fragmentName, addToBackStack);
    }

    /**
     * fragmentName is used as the title, the fragment tag and the back-stack entry name.
     * onBackPressed later reads entry names back as titles, so callers must pass the text meant to
     * be displayed.
     */
    private void showFragment(Fragment fragment, String fragmentName, boolean addToBackStack) {
        // update the main content by replacing fragments
        mTitle = fragmentName;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, fragmentName);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragmentName);
        }
        fragmentTransaction.commit();
    }


    public void showPdf(File filePath) {
        // Wraps the file in a file URI with the PDF MIME type and starts an activity for it with
        // FLAG_ACTIVITY_CLEAR_TOP.
        Uri path = Uri.fromFile(filePath);
        Intent intent = new Intent();
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

    }


    @Override
    public void OnClickedLoggedDrives() {
        showLogbookFragment();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // While the drawer is open, back only closes it.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {

            // The count is read before the pop, so the title is computed for the screen that
            // becomes visible afterwards. For example, with entries [Quiz, answer] the count is 2,
            // and the entry at index 0 gives "Quiz". With a count of 1, the pop returns to the
            // root dashboard. With a count of 0, the activity finishes.
            int backstackSize = getSupportFragmentManager().getBackStackEntryCount();
            if (backstackSize == 0) {
                finish();
            }
            if (backstackSize == 1) {
                mTitle = getResources().getString(R.string.section_dashboard);
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2);
                mTitle = backEntry.getName();
            }
            // Unlocking the drawer and showing the action bar undoes what gotoDrive and
            // checkNavDrawer did. onBackStackChanged locks the drawer again if entries remain
            // after the pop.
            mNavigationDrawerFragment.unlockDrawer();
            getSupportActionBar().show();
            restoreActionBar();

            super.onBackPressed();
        }

    }




    @Override
    public void onBackStackChanged() {
        int backstackSize = getSupportFragmentManager().getBackStackEntryCount();

        // The up arrow is shown only while at least one entry is on the stack.
        getSupportActionBar().setDisplayHomeAsUpEnabled(backstackSize > 0);
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.showBackButtonState(backstackSize);
            mNavigationDrawerFragment.closeDrawer();
        }
        restoreActionBar();
        checkNavDrawer();
    }

    /**
     * Keeps the drawer unlocked only at the root (no entries) and locked above it, and closes it
     * in both cases.
     */
    private void checkNavDrawer() {
        if (mNavigationDrawerFragment != null) {
            int backStackSize = getSupportFragmentManager().getBackStackEntryCount();
            if (backStackSize == 0) {
                mNavigationDrawerFragment.unlockDrawer();
            } else {
                mNavigationDrawerFragment.lockDrawer();

            }
            mNavigationDrawerFragment.closeDrawer();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d(TAG, "TODO - handle different fragment interactions");
    }

    @Override
    public void OnMainFragmentKnowAnswerClicked(int questionIndex) {
        showQuizFragment(questionIndex);
    }

    @Override
    public void OnQuizQuestionAnswered(int questionIndex, Integer answerIndex) {
        showQuizAnsweredFragment(questionIndex, answerIndex);
    }

    @Override
    public void OnNextQuestionClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the answer screen and returns to the question screen pushed before it. For example,
        // [Quiz, answer] becomes [Quiz].
        fragmentManager.popBackStack();
    }

    @Override
    public void OnConditionsClicked(List<Condition> conditions) {
        showConditionFragment(conditions);
    }

    @Override
    public void onConditionsSelected() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Returns to the screen that opened the condition picker.
        fragmentManager.popBackStack();
    }

    @Override
    public void OnTasksClicked(List<DrivingTask> tasks) {
        showTasksFragment(tasks);
    }

    @Override
    public void OnAutoDriveEnded() {
        // Shows the bar first, then reuses onBackPressed to pop the drive screen and restore the
        // title and drawer.
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        onBackPressed();
    }

    @Override
    public void OnLogMyHoursClicked() {
        gotoLogMyHours();
    }

    @Override
    public void OnDriveSelected(int driveId) {
        showLogMyHoursFragment(driveId);
    }

    @Override
    public void StartDrive(int driveId, HashMap<String, Location> locations) {
        // Starting a drive goes straight to the drive screen with the given drive id and location
        // map.
        gotoDrive(driveId, locations);

    }


    private class Callback extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return (false);
        }
    }

}
