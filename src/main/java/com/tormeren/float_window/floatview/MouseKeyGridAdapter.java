/*
 * GridView adapter that shows one key icon per item. getView reads the Integer under "id" in each
 * item map and passes it, together with the prefix and type given to the constructor, to
 * KeyConfigMapper.getKeyIconRes. The drawable resource it returns becomes the background of the
 * row's text view. The icon image is made visible on every bind.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeren.float_window.R;
import com.tormeren.keymap.KeyConfigMapper;

import java.util.List;
import java.util.Map;

public class MouseKeyGridAdapter extends BaseAdapter {
    private Context context;
    private GridView gridView;
    private List<Map<String, Object>> items;
    private final String resourcePrefix;
    private final int type;

    public MouseKeyGridAdapter(Context ctx, GridView gv, List<Map<String, Object>> list, String prefix, int t) {
        context = ctx;
        gridView = gv;
        items = list;
        resourcePrefix = prefix;
        type = t;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MouseKeyViewHolder vh;

        if (convertView == null) {
            // With a null parent, layout attributes on the item's root element are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.lib_item_floatingsetting_mousekey, null);
            vh = new MouseKeyViewHolder();
            vh.text = (TextView) convertView.findViewById(R.id.tv_name);
            vh.icon = (ImageView) convertView.findViewById(R.id.iv_img);

            convertView.setTag(vh);
        } else {
            vh = (MouseKeyViewHolder) convertView.getTag();
        }

        // Each map must hold an Integer under "id". Any other type throws ClassCastException here.
        vh.text.setBackgroundResource(KeyConfigMapper.getKeyIconRes((Integer) items.get(position).get("id"), resourcePrefix, type));
        // Set on every bind, so a recycled cell always shows its icon.
        vh.icon.setVisibility(View.VISIBLE);

        return convertView;
    }

    public static class MouseKeyViewHolder {
        private TextView text;
        private ImageView icon;
    }
}
