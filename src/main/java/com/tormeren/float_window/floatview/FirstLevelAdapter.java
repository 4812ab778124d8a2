/*
 * ListView adapter for a list of string labels with one highlighted row. getView builds or reuses
 * a row through a view holder and styles it from selectedPosition. selectItem moves the highlight
 * and keeps the highlighted row's views so the next call can reset them. showChild and hideChild
 * switch the rl_child section of a visible row. type picks the colour scheme: 1 uses lib_color_12
 * and the "current" icon, and any other value uses lib_color_13 and the "selected" icon.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormeren.float_window.R;

import java.util.List;

/**
 * First-level menu list. Highlighting and child toggling edit the visible child views of listView
 * directly; getView gives a recycled row the highlight of the item it shows.
 */
public class FirstLevelAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    /**
     * These point to the row view that was highlighted last. Because rows are recycled, that view
     * may now show a different item, so selectItem resets it without checking.
     */
    private View selectedView = null;
    private ImageView selectedIcon = null;
    private TextView selectedText = null;
    /**
     * -1 means nothing is selected, because no position equals it.
     */
    private int selectedPosition = -1;
    private List<String> items;
    private int type;

    public FirstLevelAdapter(Context ctx, ListView lv, List<String> list, int t) {
        context = ctx;
        listView = lv;
        items = list;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        FirstLevelViewHolder vh;

        if (convertView == null) {
            // With a null parent, layout attributes on the row's root element are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.lib_item_floatingsetting_first, null);
            vh = new FirstLevelViewHolder();
            vh.icon = (ImageView) convertView.findViewById(R.id.iv_img);
            vh.text = (TextView) convertView.findViewById(R.id.tv_name);

            convertView.setTag(vh);
        } else {
            vh = (FirstLevelViewHolder) convertView.getTag();
        }

        // If items.get or setText throws, the stack trace is printed and the row keeps its
        // previous text.
        try {
            vh.text.setText(items.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A recycled row takes the highlight of the item it now shows, not of the one it showed.
        boolean selected = position == selectedPosition;
        convertView.setBackgroundResource(selected ? R.color.lib_color_16 : type == 1 ? R.color.lib_color_12 : R.color.lib_color_13);
        vh.icon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        vh.icon.setBackgroundResource(type == 1 ? R.drawable.floatingsetting_icon_current : R.drawable.floatingsetting_icon_selected);
        vh.text.setTextColor(context.getResources().getColor(selected ? R.color.lib_color_8 : R.color.lib_color_10));
        // Records the row that now carries the highlight so the next selectItem can clear it.
        if (selected) {
            selectedView = convertView;
            selectedIcon = vh.icon;
            selectedText = vh.text;
        }
        return convertView;
    }

    /**
     * The previous highlight is cleared first. A position off screen is highlighted by getView
     * once its row is shown.
     */
    public void selectItem(final int position) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // Stored before the visibility check so a row that is off screen gets the highlight from
        // getView when it scrolls into view.
        selectedPosition = position;

        // Null until the first highlight, so the first call has nothing to clear.
        if (selectedIcon != null) {
            if (type == 1) {
                selectedView.setBackgroundResource(R.color.lib_color_12);
            } else {
                selectedView.setBackgroundResource(R.color.lib_color_13);
            }
            selectedIcon.setVisibility(View.INVISIBLE);
            selectedText.setTextColor(context.getResources().getColor(R.color.lib_color_10));
        }

        // Example: with rows 3 to 8 visible, position 10 returns here, while position 5 goes on to
        // child index 2.
        if (position < first || position > last) {
            return;
        }

        View item = listView.getChildAt(position - first);
        item.setBackgroundResource(R.color.lib_color_16);

        ImageView icon = (ImageView) item.findViewById(R.id.iv_img);
        icon.setVisibility(View.VISIBLE);
        TextView text = (TextView) item.findViewById(R.id.tv_name);
        text.setTextColor(context.getResources().getColor(R.color.lib_color_8));
        if (type == 1) {
            icon.setBackgroundResource(R.drawable.floatingsetting_icon_current);
        } else {
            icon.setBackgroundResource(R.drawable.floatingsetting_icon_selected);
        }

        selectedView = item;
        selectedText = text;
        selectedIcon = icon;
    }

    /**
     * Only visible rows change. getView never sets rl_child, so a recycled row keeps whatever
     * child visibility it last had.
     */
    public void hideChild(final int position) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        if (position < first || position > last) {
            return;
        }

        View item = listView.getChildAt(position - first);

        View layout = item.findViewById(R.id.rl_child);
        layout.setVisibility(View.GONE);
    }

    public void showChild(final int position) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        if (position < first || position > last) {
            return;
        }

        // Child views are indexed from the first visible position, not from the start of the list.
        int index = position - first;

        if (index < listView.getCount()) {
            View item = listView.getChildAt(index);

            View layout = item.findViewById(R.id.rl_child);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached by getView in the row's tag so a recycled row does not repeat its findViewById
     * lookups.
     */
    public static class FirstLevelViewHolder {
        private TextView text;
        private ImageView icon;

        public FirstLevelViewHolder() {
        }
    }
}
