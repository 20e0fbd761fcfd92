/*
 * A four-tab bottom bar. The constructor inflates the tab layout, looks up each tab's container,
 * icon and label, fills the labels from a string array resource and registers itself as the click
 * handler for the four containers. A click maps the container's id to a tab index from 0 to 3,
 * reports it to the one registered listener, then repaints all four tabs through setSelect. After
 * that, exactly one tab shows the selected background, a white icon and its label. setSelect can
 * also be called directly to change the highlighted tab without notifying the listener.
 */
package com.norvorix.singlelead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvorix.singlelead.R;

public class HomeTabView extends FrameLayout implements View.OnClickListener{

    private LinearLayout layoutHome;
    private LinearLayout layoutReport;
    private LinearLayout layoutMall;
    private LinearLayout layoutMine;
    private ImageView imageHome;
    private ImageView imageReport;
    private ImageView imageMall;
    private ImageView imageMine;
    private TextView textHome;
    private TextView textReport;
    private TextView textMall;
    private TextView textMine;
    /**
     * Last tab index chosen by a click; it starts at 0 and stays unchanged when a click comes from
     * an unknown view id.
     */
    private int index = 0;
    private Context context;

    private OnCheckedChangeListener listener;

    /**
     * Static, so it is shared by every instance and overwritten with the resource array each time
     * an instance is constructed.
     */
    private static String[] TAB_TITLES = new String[0];

    public HomeTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with this view as root attaches the layout as its children, which initView
        // then searches by id.
        LayoutInflater.from(context).inflate(R.layout.layout_home_tab_view, this);
        initView();
        addListener();
    }

    private void initView(){
        layoutHome = findViewById(R.id.layoutHome);
        layoutReport = findViewById(R.id.layoutReport);
        layoutMall = findViewById(R.id.layoutMall);
        layoutMine = findViewById(R.id.layoutMine);
        imageHome = findViewById(R.id.imageHome);
        imageReport = findViewById(R.id.imageReport);
        imageMall = findViewById(R.id.imageMall);
        imageMine = findViewById(R.id.imageMine);
        textHome = findViewById(R.id.textHome);
        textReport = findViewById(R.id.textReport);
        textMall = findViewById(R.id.textMall);
        textMine = findViewById(R.id.textMine);
        // The string array must hold at least four entries; indexes 0 to 3 are read below in tab
        // order Home, Report, Mall, Mine.
        TAB_TITLES = context.getResources().getStringArray(R.array.array_home_tab);
        textHome.setText(TAB_TITLES[0]);
        textReport.setText(TAB_TITLES[1]);
        textMall.setText(TAB_TITLES[2]);
        textMine.setText(TAB_TITLES[3]);
    }

    /**
     * All four containers share this view as their handler, so onClick tells them apart by view
     * id.
     */
    private void addListener(){
        layoutHome.setOnClickListener(this);
        layoutReport.setOnClickListener(this);
        layoutMall.setOnClickListener(this);
        layoutMine.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layoutHome:
                index = 0;
                break;
            case R.id.layoutReport:
                index = 1;
                break;
            case R.id.layoutMall:
                index = 2;
                break;
            case R.id.layoutMine:
                index = 3;
                break;
            default:
                break;
        }
        // The listener runs before the tabs are repainted, and it is called on every click,
        // including a click on the tab already selected. Example: tapping the Mall container sets
        // index 2, the listener receives 2, then setSelect(2) highlights Mall and greys the other
        // three.
        if (listener != null){
            listener.onTabChecked(index);
        }
        setSelect(index);
    }

    /**
     * Each branch sets all four tabs, so the result does not depend on the previous selection;
     * values outside 0 to 3 leave the bar unchanged. It neither updates index nor notifies the
     * listener, and the constructor never calls it, so the initial look comes from the inflated
     * layout.
     */
    public void setSelect(int checkedId){
        if (checkedId == 0){
            layoutHome.setBackgroundResource(R.drawable.shape_home_tab_select);
            imageHome.setImageResource(R.drawable.ic_baseline_home_white);
            textHome.setVisibility(VISIBLE);
            layoutReport.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageReport.setImageResource(R.drawable.ic_baseline_report_gray);
            textReport.setVisibility(GONE);
            layoutMall.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageMall.setImageResource(R.drawable.ic_baseline_mall_gray);
            textMall.setVisibility(GONE);
            layoutMine.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageMine.setImageResource(R.drawable.ic_baseline_mine_gray);
            textMine.setVisibility(GONE);
        }else if (checkedId == 1){
            layoutHome.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageHome.setImageResource(R.drawable.ic_baseline_home_gray);
            textHome.setVisibility(GONE);
            layoutReport.setBackgroundResource(R.drawable.shape_home_tab_select);
            imageReport.setImageResource(R.drawable.ic_baseline_report_white);
            textReport.setVisibility(VISIBLE);
            layoutMall.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageMall.setImageResource(R.drawable.ic_baseline_mall_gray);
            textMall.setVisibility(GONE);
            layoutMine.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageMine.setImageResource(R.drawable.ic_baseline_mine_gray);
            textMine.setVisibility(GONE);
        }else if (checkedId == 2){
            layoutHome.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageHome.setImageResource(R.drawable.ic_baseline_home_gray);
            textHome.setVisibility(GONE);
            layoutReport.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageReport.setImageResource(R.drawable.ic_baseline_report_gray);
            textReport.setVisibility(GONE);
            layoutMall.setBackgroundResource(R.drawable.shape_home_tab_select);
            imageMall.setImageResource(R.drawable.ic_baseline_mall_white);
            textMall.setVisibility(VISIBLE);
            layoutMine.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageMine.setImageResource(R.drawable.ic_baseline_mine_gray);
            textMine.setVisibility(GONE);
        }else if (checkedId == 3){
            layoutHome.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageHome.setImageResource(R.drawable.ic_baseline_home_gray);
            textHome.setVisibility(GONE);
            layoutReport.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageReport.setImageResource(R.drawable.ic_baseline_report_gray);
            textReport.setVisibility(GONE);
            layoutMall.setBackgroundResource(R.drawable.shape_home_tab_unselect);
            imageMall.setImageResource(R.drawable.ic_baseline_mall_gray);
            textMall.setVisibility(GONE);
            layoutMine.setBackgroundResource(R.drawable.shape_home_tab_select);
            imageMine.setImageResource(R.drawable.ic_baseline_mine_white);
            textMine.setVisibility(VISIBLE);
        }
    }

    public interface OnCheckedChangeListener{
        void onTabChecked(int index);
    }

    /**
     * Keeps a single listener; a later call replaces it, and passing null stops notifications.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener){
        this.listener = listener;
    }

}
