/*
 * Shows all conditions as a list grouped under section headings and lets the user tick or untick
 * them, keeping the choices in selectedConditions. onCreateView first builds a flat list of
 * id/text entries and the positions of the headings. An adapter then draws each row from that
 * list, and a click handler toggles the selection and refreshes the adapter. Headings and
 * condition rows share one list, so a position tells both which entry to draw and whether it is a
 * heading. The save button only leaves the screen, and the selection stays in the public field.
 */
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.obnovan.R;
import au.com.obnovan.controllers.ConditionController;
import au.com.obnovan.models.Condition;
import au.com.prirerex.utils.DimensUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ConditionFragment.OnConditionsSelectedListener} interface.
 * Use the {@link ConditionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ConditionFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "ConditionFragment";

    private List<Condition> conditions;
    /**
     * Flat row model whose index equals the ListView position. Each entry's key is a condition id,
     * and its value is either a section type (heading row) or a condition name.
     */
    private List<AbstractMap.SimpleEntry> conditionsListEntries;
    /**
     * Positions in conditionsListEntries that are headings. The click handler and getView both
     * check it to decide whether a row is a heading.
     */
    private List<Integer> sectionIds;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Assigned from the host activity in onAttach, which throws if the activity does not implement
     * the interface.
     */
    private OnConditionsSelectedListener conditionsSelectedListener;

    /**
     * Conditions the user has ticked. isSelected and removeFromSelected match members by id, not
     * by object identity.
     */
    public List<Condition> selectedConditions = new ArrayList<Condition>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ConditionFragment.
     */
    public static ConditionFragment newInstance(String param1, String param2) {
        ConditionFragment fragment = new ConditionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ConditionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_condition, container, false);

        // Must run before the adapter and click handler are created, since both index into the
        // lists it builds.
        processConditions();

        // Add the conditions into the list
        ListView conditionsListView = (ListView)view.findViewById(R.id.conditionsList);

        LayoutInflater infl = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View footerView = infl.inflate(R.layout.save_button_footer, null, false);
        // The footer holds the save button wired in setupButtonListeners. It is added before
        // setAdapter, an order that older platform versions required.
        conditionsListView.addFooterView(footerView);

        final ArrayAdapter answerArrayAdapter = getListingArrayAdapter();
        conditionsListView.setAdapter(answerArrayAdapter);

        conditionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                boolean section = false;
                // Heading rows ignore clicks; only condition rows toggle.
                if (sectionIds.contains(position)) {
                    section = true;
                }

                if (!section) {
                    AbstractMap.SimpleEntry conditionSec = conditionsListEntries.get(position);
                    // The key is the condition id, which is used to load the full Condition
                    // instead of reusing the list entry.
                    int conditionId = (Integer) conditionSec.getKey();

                    Condition condition = ConditionController.getCondition(getActivity(), conditionId);

                    // Toggle: a ticked condition is removed by id and an unticked one is appended.
                    // Tapping the same row twice adds and then removes that id.
                    if (isSelected(conditionId)) {
                        removeFromSelected(condition);
                    } else {
                        selectedConditions.add(condition);
                    }

                    // Redraws the rows so getView shows or hides each tick for the new selection.
                    answerArrayAdapter.notifyDataSetChanged();
                }
            }
        });

        setupButtonListeners(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Builds the row model in the order the controller returns the conditions. A heading entry
     * goes in whenever a condition's type differs from the previous one's, followed by the
     * condition itself. Example: types A, A, B give rows [A, c1, c2, B, c3] with sectionIds [0,
     * 3]. Same-type conditions that are not adjacent get a second heading.
     */
    private void processConditions() {
        // Conditions
        conditions = ConditionController.getConditions(getActivity().getApplicationContext());

        conditionsListEntries = new ArrayList<AbstractMap.SimpleEntry>();
        sectionIds = new ArrayList<Integer>();

        // The first section starts as soon as the first condition's type differs from this initial
        // value.
        String oldSection = "";
        int key = 0;
        for (Condition condition : conditions) {

            // If the condition type changes we need to create a section title
            if (!condition.getType().equals(oldSection)) {
                // A heading reuses the id of the first condition in its section as its key. That
                // key is never read, because clicks and tick drawing skip heading rows.
                AbstractMap.SimpleEntry sectionEntry = new AbstractMap.SimpleEntry(condition.getId().intValue(), condition.getType());
                // key always equals the current list size here, so this add appends.
                conditionsListEntries.add(key, sectionEntry);

                sectionIds.add(key);

                ++key;
            }

            // Create a key value pair with the key being the id of the condition
            AbstractMap.SimpleEntry conditionsEntry = new AbstractMap.SimpleEntry(condition.getId().intValue(), condition.getName());
            conditionsListEntries.add(key, conditionsEntry);

            oldSection = condition.getType();
            ++key;
        }
    }

    /**
     * The click only triggers the activity's back navigation; the log line is its only other
     * effect.
     */
    private void setupButtonListeners(View view) {
        Button submitButton = (Button) view.findViewById(R.id.saveButton);
        submitButton.setText(getResources().getString(R.string.save_conditions));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "conditionsSelectedListener");
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Linear scan by id. The boxed id is unboxed for the == against the int, so values are
     * compared.
     */
    public boolean isSelected(int conditionId) {
        for(Condition thisCondition : selectedConditions) {
            if (thisCondition.getId() == conditionId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first entry with a matching id and stops, so at most one element goes per
     * call. equals compares the boxed ids by value.
     */
    public void removeFromSelected(Condition condition) {
        for (int i = 0; i < selectedConditions.size(); ++i) {
            if (selectedConditions.get(i).getId().equals(condition.getId())) {
                selectedConditions.remove(i);
                break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            conditionsSelectedListener = (OnConditionsSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConditionsSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Adapter over conditionsListEntries that draws every position with the same cell layout. It
     * fills the heading text or the condition text and blanks the other, depending on the row
     * type.
     */
    private ArrayAdapter getListingArrayAdapter() {
        return new ArrayAdapter<AbstractMap.SimpleEntry>(
                getActivity().getApplicationContext(),
                R.layout.fragment_condition_cell,
                conditionsListEntries) {

            class ViewHolder {
                TextView conditionItem;
                TextView sectionHeading;
                ImageView tick;
            }

            // One holder field is shared across calls. It is reassigned in every getView before
            // use, so it only ever carries the current row's views.
            ViewHolder holder;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                AbstractMap.SimpleEntry conditionEntry = getItem(position);
                boolean section = false;

                // Same positional check as the click handler, so drawing and clicking agree on
                // which rows are headings.
                if (sectionIds.contains(position)) {
                    section = true;
                }

                // A recycled cell keeps its holder in the view tag. A new cell is inflated and its
                // child views are looked up once.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.fragment_condition_cell, null);

                    // Create a ViewHolder and store references to the child views
                    holder = new ViewHolder();
                    holder.sectionHeading = (TextView) convertView.findViewById(R.id.sectionHeading);
                    holder.conditionItem = (TextView) convertView.findViewById(R.id.conditionItem);
                    holder.tick = (ImageView) convertView.findViewById(R.id.conditionTick);

                    // Initialize the tick to be hidden because we're only gonna show it if the current item is selected
                    holder.tick.setVisibility(View.INVISIBLE);

                    // Save the holder for this view
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Turn off the background for the textViews and container for sections
                View parentView = (View)holder.conditionItem.getParent();

                if (section == true) {
                    // Section heading

                    parentView.setBackgroundColor(Color.TRANSPARENT);

                    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Headings get a top margin taken from a dimension resource and converted to
                    // pixels. Condition rows reset it to zero below, because a recycled cell may
                    // have been a heading.
                    llp.setMargins(0, DimensUtils.convertToPx(getResources(), R.dimen.conditions_section_margin_top), 0, 0);
                    holder.sectionHeading.setLayoutParams(llp);

                    holder.sectionHeading.setText((String)conditionEntry.getValue());
                    holder.conditionItem.setText("");
                    // Hidden as GONE for headings. Condition rows set the tick again below, so a
                    // recycled heading cell gets its tick state back.
                    holder.tick.setVisibility(View.GONE);
                }
                else {
                    // Condition item

                    parentView.setBackgroundColor(Color.WHITE);

                    holder.conditionItem.setText((String) conditionEntry.getValue());

                    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(0, 0, 0, 0);
                    holder.sectionHeading.setLayoutParams(llp);

                    holder.sectionHeading.setText("");
                }

                if (section == false) {
                    // The tick follows the current selection by id and is redrawn after each
                    // toggle's notifyDataSetChanged.
                    if (isSelected((Integer) conditionEntry.getKey()) == true) {
                        holder.tick.setVisibility(View.VISIBLE);
                    } else {
                        holder.tick.setVisibility(View.INVISIBLE);
                    }
                }

                return convertView;
            }
        };
    }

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
    public interface OnConditionsSelectedListener {
        public void onConditionsSelected();
    }
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String data);
    }
}
