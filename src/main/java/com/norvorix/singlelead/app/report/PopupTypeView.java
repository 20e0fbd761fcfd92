/*
 * The same three-column, single-choice grid as PopupTimeView, filled from the report type array,
 * with the last option preselected. The title of the shared layout is replaced by the type prompt.
 * It builds PopupTimeView's adapter and takes PopupTimeView's listener type, so a caller registers
 * a PopupTimeView.OnTimeSelectListener and gets the tapped position and item. A click unchecks the
 * item held in model, checks the new one, refreshes the grid and notifies the listener.
 */
package com.norvorix.singlelead.app.report;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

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

public class PopupTypeView extends FrameLayout {

    private RecyclerView recyclerView;
    private Context context;
    private PopupTimeView.PopupTimeAdapter timeAdapter;
    private DataModel model;
    private List<DataModel> modelList;
    private PopupTimeView.OnTimeSelectListener listener;

    public PopupTypeView(@NonNull Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_popup_time_select, this);
        initView();
    }

    public PopupTypeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_popup_time_select, this);
        initView();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        TextView text = findViewById(R.id.text);
        // The layout is shared with the time popup, so its title text is overwritten here.
        text.setText(context.getString(R.string.select_report_type));
        modelList = new ArrayList<>();
        String[] array = context.getResources().getStringArray(R.array.array_report_type);
        for (int i = 0; i < array.length; i++) {
            // Only the final index starts checked. With four types, index 3 is checked and model
            // points at it.
            DataModel dataModel = new DataModel(i, array[i], i == array.length - 1);
            modelList.add(dataModel);
        }
        // Reading index array.length - 1 requires the type array to be non-empty.
        model = modelList.get(array.length - 1);
        timeAdapter = new PopupTimeView.PopupTimeAdapter(context, modelList);
        recyclerView.setAdapter(timeAdapter);
        timeAdapter.setOnItemClickListener((adapter, view, position) -> {
            if (model != null) {
                model.checked = false;
            }
            model = timeAdapter.getItem(position);
            model.checked = true;
            // Redraws both the unchecked item and the newly checked one.
            timeAdapter.notifyDataSetChanged();
            if (listener != null) {
                listener.onTimeSelect(position, model);
            }
        });
    }

    /**
     * Takes the PopupTimeView interface, which is the declared type of the listener field.
     */
    public void setOnTimeSelectListener(PopupTimeView.OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public static class PopupTimeAdapter extends BaseQuickAdapter<DataModel, BaseViewHolder> {

        private Context context;

        public PopupTimeAdapter(Context context, List<DataModel> data) {
            super(R.layout.item_text_view, data);
            this.context = context;
        }

        @Override
        protected void convert(BaseViewHolder helper, DataModel item) {
            // Same drawing as PopupTimeView's adapter: white text and the filled background when
            // checked, dark text and the plain background otherwise.
            helper.setText(R.id.textView, item.arg1);
            helper.setTextColor(R.id.textView, item.checked ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.black6));
            helper.setBackgroundResource(R.id.textView, item.checked ? R.drawable.shape_text_view_bg1 : R.drawable.shape_text_view_bg);
        }
    }

    public interface OnTimeSelectListener {

        void onTimeSelect(int position, DataModel model);
    }
}
