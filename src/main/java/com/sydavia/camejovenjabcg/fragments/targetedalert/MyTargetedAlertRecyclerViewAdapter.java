/*
 * Shows a list of categories with one check box per row and keeps the checked ones in mSelected.
 * setSelectedCategories loads a saved selection and rebinds the rows; each row's listener then
 * adds or removes its category, and getSelectedCategories reads the result back in list order.
 */
package com.sydavia.camejovenjabcg.fragments.targetedalert;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sydavia.camejovenjabcg.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row with a check box for each alert category.
 */
public class MyTargetedAlertRecyclerViewAdapter extends RecyclerView.Adapter<MyTargetedAlertRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<String> mCategories;
    /**
     * This list may hold categories that are not in mCategories; getSelectedCategories leaves
     * those out.
     */
    private final List<String> mSelected = new ArrayList<>();

    public MyTargetedAlertRecyclerViewAdapter(ArrayList<String> categories) {
        mCategories = categories;
    }

    public void setSelectedCategories(List<String> selected) {
        mSelected.clear();
        mSelected.addAll(selected);
        notifyDataSetChanged();
    }

    /**
     * The checked categories, in the order they are listed.
     */
    public List<String> getSelectedCategories() {
        // The result follows mCategories, not click order. For example, with categories [Waves,
        // Lessons], checking Lessons and then Waves still returns [Waves, Lessons].
        List<String> selection = new ArrayList<>();
        for (String category : mCategories) {
            if (mSelected.contains(category)) {
                selection.add(category);
            }
        }
        return selection;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_targetedalert, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String category = mCategories.get(position);
        // The old listener is removed before setChecked, so a recycled row does not report the
        // check state of its new category against the category it showed before.
        holder.mCheckBox.setOnCheckedChangeListener(null);
        holder.mCheckBox.setText(category);
        holder.mCheckBox.setChecked(mSelected.contains(category));
        holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Removing first keeps each category in the list at most once, however often the
                // box is toggled.
                mSelected.remove(category);
                if (isChecked) {
                    mSelected.add(category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox mCheckBox;

        public ViewHolder(View view) {
            super(view);
            mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }
}
