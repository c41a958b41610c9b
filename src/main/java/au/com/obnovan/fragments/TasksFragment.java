package au.com.obnovan.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obnovan.R;
import au.com.obnovan.controllers.TaskController;
import au.com.obnovan.models.DrivingTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick the driving tasks practised on a drive. It reuses ConditionFragment's
 * layouts, without section headings. Ticks change selectedTasks in place, so the drive form that
 * handed over the list sees the choice once this screen is popped.
 * Use the {@link TasksFragment#newInstance} factory method to create an instance of this fragment.
 */
public class TasksFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "TasksFragment";

    private List<DrivingTask> tasks;

    private String mParam1;
    private String mParam2;

    public List<DrivingTask> selectedTasks = new ArrayList<DrivingTask>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TasksFragment.
     */
    public static TasksFragment newInstance(String param1, String param2) {
        TasksFragment fragment = new TasksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public TasksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_condition, container, false);

        tasks = TaskController.getTasks(getActivity().getApplicationContext());

        ListView tasksListView = (ListView) view.findViewById(R.id.conditionsList);

        View footer = inflater.inflate(R.layout.save_button_footer, null, false);
        tasksListView.addFooterView(footer);

        final ArrayAdapter tasksArrayAdapter = getListingArrayAdapter();
        tasksListView.setAdapter(tasksArrayAdapter);

        tasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tasks sit at positions 0 to n-1; the footer comes after them.
                if (position < 0 || position >= tasks.size()) {
                    return;
                }

                DrivingTask task = tasks.get(position);
                if (isSelected(task)) {
                    removeFromSelected(task);
                } else {
                    selectedTasks.add(task);
                }

                // Redraws the rows so the ticks follow the new selection.
                tasksArrayAdapter.notifyDataSetChanged();
            }
        });

        setupButtonListeners(view);

        return view;
    }

    private void setupButtonListeners(View view) {
        Button submitButton = (Button) view.findViewById(R.id.saveButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "tasksSelected");
                // Leaves the screen through back navigation; the choices remain in the public
                // selectedTasks list.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Matches by id, so a DrivingTask object loaded separately still counts as selected.
     */
    public boolean isSelected(DrivingTask task) {
        for (DrivingTask thisTask : selectedTasks) {
            if (thisTask.getId() != null && thisTask.getId().equals(task.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every entry with the same id.
     */
    public void removeFromSelected(DrivingTask task) {
        for (int i = selectedTasks.size() - 1; i >= 0; --i) {
            DrivingTask thisTask = selectedTasks.get(i);
            if (thisTask.getId() != null && thisTask.getId().equals(task.getId())) {
                selectedTasks.remove(i);
            }
        }
    }

    private ArrayAdapter getListingArrayAdapter() {
        return new ArrayAdapter<DrivingTask>(
                getActivity().getApplicationContext(),
                R.layout.fragment_condition_cell,
                tasks) {

            class ViewHolder {
                TextView taskItem;
                TextView sectionHeading;
                ImageView tick;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.fragment_condition_cell, parent, false);

                    holder = new ViewHolder();
                    holder.sectionHeading = (TextView) convertView.findViewById(R.id.sectionHeading);
                    holder.taskItem = (TextView) convertView.findViewById(R.id.conditionItem);
                    holder.tick = (ImageView) convertView.findViewById(R.id.conditionTick);

                    // Tasks have no sections, so the heading is always empty and takes no space.
                    holder.sectionHeading.setText("");
                    holder.sectionHeading.setVisibility(View.GONE);
                    // Same row background as ConditionFragment's condition rows.
                    ((View) holder.taskItem.getParent()).setBackgroundColor(Color.WHITE);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                DrivingTask task = getItem(position);
                holder.taskItem.setText(task.getName());
                holder.tick.setVisibility(isSelected(task) ? View.VISIBLE : View.INVISIBLE);

                return convertView;
            }
        };
    }
}
