/*
 * Fills a grid with device types, one cell per ConnectTypeItem, showing its icon above its name.
 */
package com.tormeren.device_manager.ui.device_connect.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeren.device_manager.R;
import com.tormeren.device_manager.ui.device_connect.ConnectTypeItem;

import java.util.List;

/**
 * Grid cells of the device types: icon above name.
 */
public class ConnectTypeGridAdapter extends BaseAdapter {

    private Context context;
    private List<ConnectTypeItem> items;

    public ConnectTypeGridAdapter(Context context, List<ConnectTypeItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The list is used as given, not copied, so changes to it show after notifyDataSetChanged.
        return items.size();
    }

    @Override
    public ConnectTypeItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused, so the icon and name must be set on every call to avoid
        // showing another item's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.device_item_connect_type, parent, false);
        }
        ConnectTypeItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(item.getIcon());
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getName());
        return convertView;
    }
}
