/*
 * Base list adapter built on the view-holder pattern. A row view is inflated and given a
 * ViewHolder from the subclass only when no recycled view is offered, and that holder is kept as
 * the view's tag. Every getView call then passes the row's position to the holder so the subclass
 * can fill the row.
 */
package com.norledor.base.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> {
    private int layoutResId;
    private LayoutInflater inflater;

    protected Activity activity;

    public BaseArrayAdapter(Activity activity, int layoutResId, List<T> objects) {
        super(activity, layoutResId, objects);
        this.layoutResId = layoutResId;
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        ViewHolder viewHolder;
        // A recycled row already carries its holder in the tag, so bindViews runs once per
        // inflated row rather than once per position.
        if (rowView == null) {
            rowView = inflater.inflate(layoutResId, null);
            viewHolder = createViewHolder();
            viewHolder.bindViews(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        viewHolder.setPosition(position);
        return rowView;
    }

    protected abstract ViewHolder createViewHolder();

    public interface ViewHolder {
        void setPosition(int position);

        void bindViews(View view);
    }
}
