/*
 * Builds the logbook summary screen for the current licence level: a button to the logged drives
 * list, a count of incomplete drives, an hours widget and up to four pie graphs of driving
 * conditions. Every onResume recomputes all of these, so edits made elsewhere show when the user
 * returns. The widget and graphs are child fragments swapped into placeholders in this fragment's
 * layout with replace. A graph category with no time gets its placeholder emptied instead of an
 * empty pie. Taps on the logged drives area go to the host activity, which must implement
 * OnClickedLoggedDrivesListener.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.obnovan.R;
import au.com.obnovan.controllers.ConditionController;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.SettingsController;
import au.com.obnovan.models.Drive;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class LogbookGraphsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the click handler calls it without a null check.
     */
    private OnClickedLoggedDrivesListener mClickedLoggedDrivesListener;

    public static LogbookGraphsFragment newInstance() {
        LogbookGraphsFragment fragment = new LogbookGraphsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LogbookGraphsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host activity does not implement the listener.
            mClickedLoggedDrivesListener = (OnClickedLoggedDrivesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnClickedLoggedDrivesListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mClickedLoggedDrivesListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_logbook_graphs, container, false);

        addClickHandlers(view);

        return view;
    }

    @Override
    public void onResume() {
        // Runs after onCreateView, so getView() used by the helpers below returns the inflated
        // layout.
        super.onResume();

        // show the 'my logged drives' button if needed
        checkLoggedDrives();

        // set the incomplete drives count
        setIncompleteCount();

        // load the hours widget
        loadHoursWidget();

        // load the graphs
        loadGraphs();

    }

    private void checkLoggedDrives() {
        // get the views
        RelativeLayout loggedDrivesLayout = (RelativeLayout) getView().findViewById(R.id.loggedDrivesLayout);

        // work out which drives to show
        Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());

        // With no drives at the current level the button is hidden, since the list it opens would
        // be empty.
        boolean haveDrives = DriveController.haveDrivesForLicenceLevel(getActivity(), licenceLevel);
        if (haveDrives) {
            loggedDrivesLayout.setVisibility(View.VISIBLE);
        } else {
            loggedDrivesLayout.setVisibility(View.GONE);
        }
    }

    private void setIncompleteCount() {
        // get the views
        TextView incompleteDriveCountTextView = (TextView) getView().findViewById(R.id.incompleteDrivesCount);

        // work out which drives to show
        Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());

        // A count of zero hides the badge entirely rather than showing 0.
        int incompleteDriveCount = DriveController.numberIncompleteDrives(getActivity(),licenceLevel);

        // display the 'n incomplete' count if there are any incompletes
        if (incompleteDriveCount > 0) {
            incompleteDriveCountTextView.setVisibility(View.VISIBLE);
            // Shows the bare number, e.g. 3 incomplete drives displays "3".
            incompleteDriveCountTextView.setText(String.format("%d", incompleteDriveCount));
        } else {
            incompleteDriveCountTextView.setVisibility(View.GONE);
        }



    }

    private void loadHoursWidget() {
        LogbookHoursWidgetFragment logbookHoursWidgetFragment = LogbookHoursWidgetFragment.newInstance();
        // replace discards whatever fragment was in the container, so repeated resumes never stack
        // hours widgets. The widget and graphs sit in this fragment's own layout, so its child
        // manager holds them.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.logbookHoursWidget, logbookHoursWidgetFragment);
        ft.commit();
    }

    private void addClickHandlers(View view) {

        RelativeLayout loggedDrivesLayout = (RelativeLayout) view.findViewById(R.id.loggedDrivesLayout);
        // Forwards the tap to the host activity, which decides where the logged drives list is
        // shown.
        loggedDrivesLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mClickedLoggedDrivesListener.OnClickedLoggedDrives();
                    }
                });
    }

    private void loadGraphs() {

        Integer licenceLevel = SettingsController.getLicenceLevel(getActivity());

        // Loaded once and handed to all four condition summaries, so the graphs all describe the
        // same set of drives.
        List<Drive> drivesForThisLicenceLevel = DriveController.getAllDrives(getActivity(), licenceLevel);

        LinkedHashMap data = ConditionController.getTrafficConditionsDataForLicenceLevel(getActivity(), drivesForThisLicenceLevel);
        
        // When no category has any time, no empty pie is added, and a graph an earlier resume put
        // in the placeholder is taken out.
        if(haveDataForGraph(data)) {
        
            addGraph(getActivity().getString(R.string.graph_traffic_conditions), data, R.id.trafficConditionsGraph);
        } else {
            removeGraph(R.id.trafficConditionsGraph);
        }

        data = ConditionController.getRoadConditionsDataForLicenceLevel(getActivity(), drivesForThisLicenceLevel);

        if(haveDataForGraph(data)) {
            addGraph(getActivity().getString(R.string.graph_road_conditions), data, R.id.roadConditionsGraph);
        } else {
            removeGraph(R.id.roadConditionsGraph);
        }
        
        data = ConditionController.getVisibilityDataForLicenceLevel(getActivity(), drivesForThisLicenceLevel);
        
        if(haveDataForGraph(data)) {
            addGraph(getActivity().getString(R.string.graph_visibility), data, R.id.visibilityGraph);
        } else {
            removeGraph(R.id.visibilityGraph);
        }
        
        data = ConditionController.getRoadTypeDataForLicenceLevel(getActivity(), drivesForThisLicenceLevel);

        if(haveDataForGraph(data)) {
            addGraph(getActivity().getString(R.string.graph_road_type), data, R.id.roadTypeGraph);
        } else {
            removeGraph(R.id.roadTypeGraph);
        }
    }

    /**
     * Returns true when any value in the map is above zero; an empty map returns false. Every
     * value must be an Integer or the cast throws.
     */
    private boolean haveDataForGraph(LinkedHashMap data) {
        Integer time;

        boolean haveData = false;

        for(Object o: data.values())
        {
            time = (Integer) o;
            // Once haveData turns true it stays true. Values 0, 5, 0 give false, true, true, so
            // the result is true; values 0, 0 give false.
            if (haveData || time > 0) {
                haveData = true;
            } else {
                haveData = false;
            }             

        }   
        
        return haveData;
    }

    private void addGraph(String title, HashMap data, int placeholder) {

        PieGraphFragment pieGraphFragment = PieGraphFragment.newInstance(title, data);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace puts the new pie in place of any graph an earlier resume left in this
        // placeholder.
        ft.replace(placeholder, pieGraphFragment);
        ft.commit();
    }

    /**
     * Takes out the graph left in the placeholder, if there is one.
     */
    private void removeGraph(int placeholder) {
        // Looks the graph up in the child manager, the same manager addGraph commits to.
        Fragment graph = getChildFragmentManager().findFragmentById(placeholder);
        if (graph != null) {
            getChildFragmentManager().beginTransaction().remove(graph).commit();
        }
    }

    public interface OnClickedLoggedDrivesListener {
        void OnClickedLoggedDrives();
    }
}
