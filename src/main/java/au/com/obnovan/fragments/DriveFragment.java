/*
 * Records a drive in progress. It stamps the drive's start time, collects fused location fixes and
 * shows the running distance and elapsed time. On stop it writes the distance and end time back
 * and tells the host activity. The Google API client is built in onCreate and connected in
 * onStart; once connected it starts high-accuracy updates that feed onLocationChanged. The fixes
 * list is saved and restored across re-creation together with the drive's stored start time, while
 * a handler-driven runnable refreshes the elapsed time while the fragment is resumed.
 */
package au.com.obnovan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.obnovan.R;
import au.com.obnovan.controllers.DriveController;
import au.com.obnovan.models.Drive;
import au.com.prirerex.utils.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class DriveFragment extends Fragment implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    private static final String ARG_DRIVEID = "driveId";
    private static final String STATE_LOCATIONS = "locations";

    private static final String TAG = "DriveFragment";
    private static final Integer UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * The client asks for a fix about every 1000 ms and accepts them as often as every 100 ms.
     */
    private static final Integer FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 100;

    private Drive drive;
    /**
     * Location fixes in arrival order. The first and last become start and end in stop(), and the
     * list is saved in the instance state.
     */
    private ArrayList locations;
    private OnAutoDriveEndedListener mAutoDriveEndedListener;
    private Handler driveTimeHandler = new Handler();
    /**
     * Base for the elapsed drive time. On re-creation it is set back to the drive's stored start
     * date.
     */
    private GregorianCalendar driveStartTime;
    /**
     * Stays 0 unless an id is passed in the arguments.
     */
    private int driveId;

    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;

    /*
        Store the calculated start and end locations
     */
    public HashMap<String, Location> startEndlocations;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DriveFragment.
     */
    public static DriveFragment newInstance() {
        // The bundle is empty but non-null, so onCreate still reads driveId and gets 0.
        DriveFragment fragment = new DriveFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static DriveFragment newInstance(int driveId) {
        DriveFragment fragment = new DriveFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRIVEID, driveId);
        fragment.setArguments(args);
        return fragment;
    }

    public DriveFragment() {
        locations = new ArrayList();
        driveId = 0;
        startEndlocations = new HashMap<String, Location>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // stop() calls this listener once the drive has been saved.
            mAutoDriveEndedListener = (OnAutoDriveEndedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAutoDriveEndedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start with an empty list of locations
        locations = new ArrayList();
        if (getArguments() != null) {
            driveId = getArguments().getInt(ARG_DRIVEID);
            // The drive loaded here is what the start-time code below reads and writes.
            this.drive = DriveController.getDrive(driveId, getActivity());
        }

        driveStartTime = new GregorianCalendar();
        if (savedInstanceState == null) {
            // On first creation the current time becomes the drive's start date and is saved at
            // once, so later re-creations can read it back.
            drive.setStartDate(driveStartTime.getTime());
            DriveController.updateDrive(getActivity(), drive);
        } else {
            // Re-created, for example on rotation: the drive keeps its start time and its fixes.
            driveStartTime.setTime(drive.getStartDate());
            // Reads the same STATE_LOCATIONS key that onSaveInstanceState writes.
            locations = savedInstanceState.getParcelableArrayList(STATE_LOCATIONS);
        }
        // Built here and connected in onStart; updates begin only after onConnected.
        buildGoogleApiClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drive, container, false);

        addClickHandlers(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(STATE_LOCATIONS, locations);
    }

    @Override
    public void onStart() {
        super.onStart();

        mGoogleApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if GPS is enabled
        checkIfGpsIsEnabled();
        // Runs the runnable at once; it then reposts itself until onPause removes it.
        driveTimeHandler.postDelayed(driveTimeRunnable, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer so it does not update views while the fragment is not resumed.
        driveTimeHandler.removeCallbacks(driveTimeRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop() may already have disconnected, so the client is disconnected only if it is still
        // connected.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAutoDriveEndedListener = null;
    }

    private void checkIfGpsIsEnabled() {
        LocationManager service = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider. If it is off, the alert offers the location settings or
        // ends the drive.
        final boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled) {
            displayGpsDisabledAlert();
        }
    }

    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The request is prepared together with the client and used later by startLocationUpdates.
        createLocationRequest();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void addClickHandlers(View view) {

        // Ending an auto drive
        Button endDriveButton = (Button) view.findViewById(R.id.autoDriveEndDriveButton);
        endDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
    }

    /**
     * Reloads the drive by id instead of using the field, then writes the rounded metres and the
     * current time as the end date and saves it. Location updates are removed and the client
     * disconnected only while it is connected, and then the host is notified. With no fixes the
     * distance is 0 and startEndlocations is left unchanged.
     */
    public void stop() {

        // Update the drive
        Drive drive = DriveController.getDrive(driveId, getActivity());

        float totalDistanceMetres = totalDistance(locations);

        // Math.round on a float gives an int, e.g. 1234.6 m becomes 1235.
        drive.setDistance(Math.round(totalDistanceMetres));
        drive.setEndDate(new Date());

        if (locations.size() > 0) {

            Location startLocation = (Location)locations.get(0);
            Location endLocation = (Location)locations.get(locations.size()-1);

            startEndlocations.put("start", startLocation);
            startEndlocations.put("end", endLocation);
        }

        DriveController.updateDrive(getActivity(), drive);

        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }

        // Notify the listener that the drive has ended
        mAutoDriveEndedListener.OnAutoDriveEnded();
    }

    /**
     * Sums the straight-line distances in metres between consecutive fixes in list order. Example:
     * fixes A, B, C give d(A,B) + d(B,C), while zero or one fix gives 0. The begin flag makes the
     * first element serve only as the initial point.
     */
    public static float totalDistance(ArrayList<Location> locations) {
        float totalDistance = 0;
        Location start = null;
        if (locations.size() > 0) {
            start = locations.get(0);
            boolean begin = false;
            for (Location location : locations) {
                // Our first location will be start
                // Any other location will begin the calculation
                if (begin) {
                    float[] results = new float[1];
                    // results[0] receives the distance in metres; the array has one slot because
                    // only that value is read.
                    Location.distanceBetween(start.getLatitude(), start.getLongitude(), location.getLatitude(), location.getLongitude(), results);
                    totalDistance += results[0];
                    start = location;
                }
                begin = true;
            }
        }
        return totalDistance;
    }

    protected void displayGpsDisabledAlert() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.gps_error));
        alert.setMessage(getResources().getString(R.string.gps_error_message));
        alert.setPositiveButton(getResources().getString(R.string.turn_on), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent localIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(localIntent);
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining to turn on GPS ends the drive at once and saves whatever distance was
                // collected.
                stop();
            }
        });
        alert.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is appended before summing, and the whole list is summed again on every fix, so
        // the cost grows with the number of fixes.
        locations.add(location);

        float totalDistanceMetres = totalDistance(locations);
        // Example: 1500 m gives 1.5 km, shown as "1.50 km".
        float totalDistanceKm = totalDistanceMetres / 1000;

        TextView driveDistance = (TextView) getView().findViewById(R.id.driveDistance);
        driveDistance.setText(String.format("%.2f", totalDistanceKm)+" km");

        Log.d(TAG, "totalDistanceMetres: "+totalDistanceMetres);
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
        // Updates are requested only once connected. This fragment is the listener, so the fixes
        // arrive in onLocationChanged.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection suspended");
        // On reconnection, onConnected runs again and requests the updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    private void updateDriveTime() {
        TextView driveTimeText = (TextView)getView().findViewById(R.id.autoDriveTime);
        driveTimeText.setText(getCurrentDriveTime());
    }

    /**
     * Whole minutes elapsed since driveStartTime, formatted by
     * DateUtils.hoursAndMinutesFromMinutes. Example: 5,400,000 ms gives 90 minutes.
     */
    private String getCurrentDriveTime() {
        GregorianCalendar now = new GregorianCalendar();

        long difference = now.getTimeInMillis() - driveStartTime.getTimeInMillis();

        int driveLengthInMinutes = (int)difference / (60 * 1000);
        String currentTime = DateUtils.hoursAndMinutesFromMinutes(driveLengthInMinutes);

        return currentTime;
    }

    // Refreshes the displayed drive time once a minute
    private Runnable driveTimeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Posts the text update to the UI thread because it changes a view.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDriveTime();
                }
            });

            // The runnable reschedules itself, so the loop continues until onPause removes the
            // callback.
            driveTimeHandler.postDelayed(this, 60000L);
        }
    };

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnAutoDriveEndedListener {
        /**
         * Called from stop() after the drive's distance and end date have been saved.
         */
        public void OnAutoDriveEnded();
    }
}
