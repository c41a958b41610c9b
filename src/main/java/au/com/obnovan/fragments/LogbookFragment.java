/*
 * Shows the logged drives for the current licence level as a list, newest order decided by the
 * start-date sort, and reports a tapped row to the host activity. onCreateView loads the drives,
 * builds an ArrayAdapter over that same list and wires the click handler, so list positions and
 * adapter positions line up. Each row shows a formatted start date, a location summary and an
 * incomplete marker. The host activity must implement both listener interfaces declared here,
 * because onAttach casts it to each one and fails otherwise.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obnovan.R;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.controllers.SettingsController;
import au.com.obnovan.models.Drive;
import au.com.prirerex.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LogbookFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "LogbookFragment";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private OnDriveSelectedListener mDriveSelectedListener;

    /**
     * Backing list for the adapter. It is reassigned in onCreateView before the adapter is built,
     * so the adapter and the click handler both index into the same list.
     */
    private List<Drive> drives = new ArrayList<Drive>();

    /**
     * Formats as abbreviated month, day, four-digit year, then 12-hour time with an AM/PM marker.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy, h:mm a");

    public static LogbookFragment newInstance(String param1, String param2) {
        LogbookFragment fragment = new LogbookFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public LogbookFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_logbook, container, false);

        // Must run before getListingArrayAdapter, which captures whatever list drives points to at
        // that moment; reassigning drives later would leave the adapter showing the old list while
        // clicks read the new one.
        drives = DriveController.getAllDrivesSortedByStartDate(getActivity(), SettingsController.getLicenceLevel(getActivity()));

        ListView drivesListView = (ListView) view.findViewById(R.id.drivesList);

        ArrayAdapter<Drive> arrayAdapter = getListingArrayAdapter();
        drivesListView.setAdapter(arrayAdapter);

        drivesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Drive drive = drives.get(position);
                // The row position indexes drives directly, which holds because the adapter was
                // built on this list. The drive id is narrowed to int for the listener.
                mDriveSelectedListener.OnDriveSelected(drive.getId().intValue());
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts must succeed, so a host missing either interface fails at attach time with a
        // message naming the interface it lacks.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        try {
            mDriveSelectedListener = (OnDriveSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDriveSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public interface OnDriveSelectedListener {
        void OnDriveSelected(int id);
    }

    private ArrayAdapter getListingArrayAdapter() {

        ArrayAdapter<Drive> adapter;

        // The layout id given here is only the adapter's default; getView inflates its own rows
        // and fills them itself.
        adapter = new ArrayAdapter<Drive>(getActivity().getApplicationContext(), R.layout.logbook_drive_cell, drives) {

            // Shared by all rows, but getView reassigns it from the new row or from the recycled
            // row's tag before each use.
            ViewHolder holder;

            class ViewHolder {
                TextView startDate;
                TextView driveLocations;
                TextView incompleteExclaimation;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final LayoutInflater inflater = (LayoutInflater) LogbookFragment.this.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // get the current drive
                Drive drive = getItem(position);

                // A null convertView means no recycled row exists, so the row is inflated and its
                // three child views are looked up once and cached in the tag; recycled rows skip
                // those lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.logbook_drive_cell, null);

                    holder = new ViewHolder();
                    holder.startDate = (TextView) convertView.findViewById(R.id.startDate);
                    holder.driveLocations = (TextView) convertView.findViewById(R.id.locationSummary);
                    holder.incompleteExclaimation = (TextView) convertView.findViewById(R.id.incompleteExclaimation);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                
                // populate the view with the start date
                String startDateString = DateUtils.format(drive.getStartDate(), dateFormat, getResources().getString(R.string.no_drive_time));
                // DateUtils is given a fallback string resource as well as the pattern, so a drive
                // without a usable start date still gets a label.
                holder.startDate.setText(startDateString);

                // populate the view with the locations
                String locationSummary = DriveController.getLocationSummary(getActivity(), drive);
                holder.driveLocations.setText(locationSummary);

                // add the exclaimation if this drive is incomplete
                if (DriveController.isThisDriveComplete(drive)) {
                    // Both branches set visibility because a recycled row keeps whatever state the
                    // last drive it showed left on the marker.
                    holder.incompleteExclaimation.setVisibility(View.GONE);
                } else {
                    holder.incompleteExclaimation.setVisibility(View.VISIBLE);
                }

                return convertView;
            }
        };

        return adapter;
    }
}
