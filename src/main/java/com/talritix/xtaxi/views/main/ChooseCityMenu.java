/*
 * Shows a city list as an overlay view added to the activity's root layout, just below the action
 * bar. The constructor inflates and wires the list, show and dismiss add and remove that one view,
 * and a row tap removes the overlay before passing the tapped row's text to the listener.
 */
package com.talritix.xtaxi.views.main;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritix.xtaxi.R;

import java.util.List;

public class ChooseCityMenu {
    public static interface OnCitySelectListener {
        public void onCitySelect(String cityName);
    }

    private MainActivity activity;
    private RelativeLayout rootView;
    private View menu;
    public ChooseCityMenu(final MainActivity activity, List<String> cities, final OnCitySelectListener listener) {
        this.activity = activity;
        this.rootView = (RelativeLayout) activity.findViewById(R.id.root);
        // Inflated with no parent, so the view has no layout params yet; setTopOffset supplies
        // them.
        this.menu = LayoutInflater.from(activity).inflate(R.layout.select_city_dialog, null, false);
        ListView listView = (ListView) menu.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter(activity, R.layout.select_city_item, R.id.text, cities));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The overlay is removed first, then the listener gets the text read from the
                // tapped row's TextView, so it receives exactly what was displayed.
                dismiss();
                if(listener != null) {
                    listener.onCitySelect(((TextView)view.findViewById(R.id.text)).getText().toString());
                }
            }
        });

        setTopOffset();
    }

    public void show() {
        rootView.addView(menu);
    }

    public void dismiss() {
        rootView.removeView(menu);
    }

    private void setTopOffset() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)menu.getLayoutParams();
        if(lp == null) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        // The top margin equals the action bar height as measured at construction, so the overlay
        // starts just under the bar.
        lp.topMargin = activity.getSupportActionBar().getHeight();
        menu.setLayoutParams(lp);
    }
}
