/*
 * A ListView-style adapter for the home menu: each DataModel supplies an icon resource through
 * index and its text through arg1. getView inflates simple_list_item_with_icon only when no
 * recycled view is passed in. It caches the two child views in a ViewHolder stored as the view's
 * tag, so reused views skip findViewById.
 */
package com.norvorix.singlelead.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.model.DataModel;

import java.util.List;

public class HomeMenuAdapter extends BaseAdapter {

    private List<DataModel> dataModels;
    private LayoutInflater mInflater;

    public HomeMenuAdapter(Context context, List<DataModel> data) {
        this.dataModels = data;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, but getItem and getView call get on the list directly, so
        // they need a non-null list and a position inside it.
        return dataModels == null ? 0 : dataModels.size();
    }

    @Override
    public Object getItem(int position) {
        return dataModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot, not the DataModel, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the row root's layout parameters are not resolved
            // against the parent.
            view = mInflater.inflate(R.layout.simple_list_item_with_icon, null);
            holder.menuIcon = view.findViewById(R.id.menuIcon);
            holder.text = view.findViewById(R.id.text);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        DataModel data = dataModels.get(position);
        holder.menuIcon.setImageResource(data.index);
        holder.text.setText(data.arg1);

        return view;
    }

    /**
     * Holds the row's two child views; it is kept in the view's tag so a recycled view can be
     * rebound without lookups.
     */
    static class ViewHolder {
        public ImageView menuIcon;
        public TextView text;
    }

}
