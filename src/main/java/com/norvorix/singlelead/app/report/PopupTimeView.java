/*
 * A grid of report time options, three per row, built from a string array resource with the first
 * option preselected. Only one option is selected at a time. The current DataModel is kept in
 * model; a click unchecks it, checks the tapped item, redraws the grid and passes the position and
 * item to the registered OnTimeSelectListener. The nested adapter styles items by their checked
 * flag, and PopupTypeView reuses both it and the listener interface.
 */
package com.norvorix.singlelead.app.report;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.DataModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PopupTimeView extends FrameLayout {

    private RecyclerView recyclerView;
    private Context context;
    private PopupTimeAdapter timeAdapter;
    private DataModel model;
    private List<DataModel> modelList;

    public PopupTimeView(@NonNull Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_popup_time_select, this);
        initView();
    }

    public PopupTimeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_popup_time_select, this);
        initView();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        modelList = new ArrayList<>();
        String[] array = context.getResources().getStringArray(R.array.array_report_time);
        for (int i = 0; i < array.length; i++) {
            // Only index 0 gets true here, which matches the entry taken as model just below.
            DataModel dataModel = new DataModel(i, array[i], i == 0);
            modelList.add(dataModel);
        }
        // Must point at the entry created as checked. Otherwise the first click would not uncheck
        // it and two items would show as checked.
        model = modelList.get(0);
        timeAdapter = new PopupTimeAdapter(context, modelList);
        recyclerView.setAdapter(timeAdapter);
        timeAdapter.setOnItemClickListener((adapter, view, position) -> {
            if (model != null) {
                model.checked = false;
            }
            model = timeAdapter.getItem(position);
            model.checked = true;
            // A full refresh redraws both the old selection and the new one.
            timeAdapter.notifyDataSetChanged();
            if (listener != null) {
                // The listener is optional; without one, a click only changes the display.
                listener.onTimeSelect(position, model);
            }
        });
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    private OnTimeSelectListener listener;

    public interface OnTimeSelectListener {

        void onTimeSelect(int position, DataModel model);
    }

    public static class PopupTimeAdapter extends BaseQuickAdapter<DataModel, BaseViewHolder> {

        private Context context;

        public PopupTimeAdapter(Context context, List<DataModel> data) {
            super(R.layout.item_text_view, data);
            this.context = context;
        }

        @Override
        protected void convert(BaseViewHolder helper, DataModel item) {
            // The look comes only from item.checked: white text on the filled background when
            // checked, dark text on the plain background otherwise. The click handler alone
            // decides which item that is.
            helper.setText(R.id.textView, item.arg1);
            helper.setTextColor(R.id.textView, item.checked ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.black6));
            helper.setBackgroundResource(R.id.textView, item.checked ? R.drawable.shape_text_view_bg1 : R.drawable.shape_text_view_bg);
        }
    }


}
