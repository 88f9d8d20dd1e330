/*
 * Adapter that shows each menu item as one row holding its title, with a black-filtered icon to
 * the left. Rows are inflated from item_more once and then reused through a ViewHolder kept as the
 * view's tag. The icon is sized only after layout: a one-time global layout listener scales it to
 * the text view's measured height, keeps its aspect ratio, and then removes itself.
 */
package com.sydavia.camejovenjabcg.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydavia.camejovenjabcg.Config;
import com.sydavia.camejovenjabcg.MMAMenuItem;
import com.sydavia.camejovenjabcg.R;

import java.util.List;

public class ListViewMenuItem extends ArrayAdapter<MMAMenuItem> {

    /**
     * The list passed to this adapter.
     */
    private List<MMAMenuItem> mList;
    private Context mContext = null;
    private LayoutInflater layoutInflater;


    public ListViewMenuItem(Context context, int textViewResourceId, List<MMAMenuItem> list) {
        super(context, textViewResourceId, list);
        mContext = context;
        mList = list;
        layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder, so only new rows are inflated and looked
        // up.
        if (convertView == null) {
            // The row is inflated with no parent, so the row layout's root gets no layout params
            // from the list.
            convertView = layoutInflater.inflate(R.layout.item_more, null);
            holder = new ViewHolder();

            holder.tv = (TextView) convertView.findViewById(R.id.textView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MMAMenuItem item = mList.get(position);

        holder.tv.setText(item.title);

         // A new Drawable is fetched on every bind. It is final so the listener below can capture
         // it.
         final Drawable icon = mContext.getResources().getDrawable(Config.getDrawableId(item.iconId));
        icon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

        // Measured height is known only after layout, so sizing waits for the next global layout
        // pass.
        holder.tv.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        // Width scales with height to keep the aspect ratio; e.g. a 48 by 48 icon
                        // in a 60-pixel-high view gets bounds 60 by 60. setCompoundDrawables needs
                        // these explicit bounds.
                        icon.setBounds(0, 0, icon.getIntrinsicWidth()
                                * holder.tv.getMeasuredHeight() / icon.getIntrinsicHeight(), holder.tv.getMeasuredHeight());
                        holder.tv.setCompoundDrawables(icon, null, null, null);

                        // Remove the listener before proceeding
                        holder.tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });



        return convertView;
    }



    /**
     * Caches the row's text view so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tv;
    }
}
