/*
 * Shows a titled, non-interactive pie chart of string-labelled integer counts using
 * MPAndroidChart. The two factory methods store the title, the data map and a colour-scheme flag
 * in the arguments. onCreate reads these back into fields and onCreateView builds the chart from
 * them, so the fragment must be created through a factory for mData to be set. Slices take colours
 * by position, from a six-colour general palette or a three-colour quiz palette.
 */
package au.com.obnovan.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.obnovan.R;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.HashMap;

public class PieGraphFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_DATA = "data";
    private static final String ARG_QUIZCOLORS = "quizColors";

    private String mTitle;
    /**
     * Keys must be Strings and values Integers, because setupPieChart casts each one.
     */
    private HashMap mData;
    private ColorScheme mColorscheme;

    public PieGraphFragment() {
    	
    }

    public static PieGraphFragment newInstance(String title, HashMap data) {
        PieGraphFragment fragment = new PieGraphFragment();
        
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_DATA, data);
        // False selects the general palette; newQuizInstance differs only by setting this flag to
        // true.
        args.putBoolean(ARG_QUIZCOLORS, false);
        fragment.setArguments(args);
        
        return fragment;
    }

    public static PieGraphFragment newQuizInstance(String title, HashMap data) {
    	PieGraphFragment fragment = new PieGraphFragment();
        
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_DATA, data);
        args.putBoolean(ARG_QUIZCOLORS, true);
        
        fragment.setArguments(args);
        return fragment;    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mData = (HashMap) getArguments().getSerializable(ARG_DATA);
            // A missing flag reads as false, which gives the NORMAL scheme.
            mColorscheme = getArguments().getBoolean(ARG_QUIZCOLORS) == true ? ColorScheme.QUIZ : ColorScheme.NORMAL;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {    
    	View view = inflater.inflate(R.layout.fragment_pie_graph, container, false);
    	setTitle(view);
        setupPieChart(view);
    	return view;
    }

    private void setTitle(View view) {
    	TextView titleTextView = (TextView) view.findViewById(R.id.title);
    	titleTextView.setText(mTitle);
    }
    
    private enum ColorScheme{ NORMAL, QUIZ }
    /**
     * Colours are resolved from resource ids on each call. The chart applies them to slices in
     * order and repeats the list when there are more slices than colours.
     */
    private ArrayList getGraphColors() {
    	int[] colorsIds = { R.color.graph_yellow, R.color.graph_green, R.color.graph_orange, R.color.graph_red, R.color.graph_blue, R.color.graph_default };
    	int[] quizColorIds = { R.color.graph_green, R.color.graph_blue, R.color.graph_red };
    	ArrayList<Integer> colors = new ArrayList<Integer>();

    	if(mColorscheme == ColorScheme.QUIZ) {
	    	// The quiz palette gives the first three slices green, blue and red, in that order.
	    	for (int colorId : quizColorIds){
			    colors.add(getResources().getColor(colorId));
			}    		
    	}
    	else {
	    	for (int colorId : colorsIds){
			    colors.add(getResources().getColor(colorId));
			}
    	}
    	return colors;
    }
    
    private void setupPieChart(View view) {
    	PieChart pieChart = (PieChart) view.findViewById(R.id.chart);
    	
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals = new ArrayList<Entry>();

        int i = 0;
        // Each key becomes a label and its value a slice at x-index i, so the labels and entries
        // stay aligned. For example, A=3 and B=5 give labels [A, B] and entries (3, 0) and (5, 1).
        // The order follows the map's keySet iteration.
        for(Object key : mData.keySet()) {
        	xVals.add((String) key);
        	yVals.add(new Entry(((Integer) mData.get(key)), i++));
        }
        
        PieDataSet dataSet = new PieDataSet(yVals, "");

        // Space between slices
        dataSet.setSliceSpace(getResources().getDimension(R.dimen.slice_space));
        dataSet.setColors(getGraphColors());
     
        PieData data = new PieData(xVals, dataSet);
        
        // No numbers are drawn on the slices, so the text comes only from the legend labels.
        data.setDrawValues(false);
        pieChart.setData(data);
        pieChart.setDrawHoleEnabled(false);
        // With touch disabled, the chart cannot be rotated or highlighted.
        pieChart.setTouchEnabled(false);
        pieChart.setDescription("");
        
        Legend legend = pieChart.getLegend();
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
        legend.setXEntrySpace(getResources().getDimension(R.dimen.legend_x_space));
        legend.setYEntrySpace(getResources().getDimension(R.dimen.legend_y_space));
        legend.setTextSize(getResources().getDimension(R.dimen.legend_text));
        legend.setFormSize(getResources().getDimension(R.dimen.legend_form));
    }

}
