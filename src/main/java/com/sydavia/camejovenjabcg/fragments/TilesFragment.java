/*
 * Home screen that fills the tiles layout with menu items, one per text view, and hides the text
 * views left over. Items come from newInstance or, when null, from Config. The layout's text views
 * are gathered depth-first in layout order. Each shown tile gets its item's icon above the title.
 * The count of items shown is rounded down to a multiple of three.
 */
package com.sydavia.camejovenjabcg.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydavia.camejovenjabcg.Config;
import com.sydavia.camejovenjabcg.MMAMenuItem;
import com.sydavia.camejovenjabcg.MainActivity;
import com.sydavia.camejovenjabcg.R;

import java.util.ArrayList;

public class TilesFragment extends Fragment {

    private static final String TAG = "TilesFragment";
    /**
     * Held in a plain field; one that the system recreates through the empty constructor takes
     * Config's items.
     */
    private ArrayList<MMAMenuItem> mMenuItems;
    /**
     * Filled by findTiles and consumed from the front, so what remains is hidden.
     */
    ArrayList<TextView> mTiles = new ArrayList<>();

    public TilesFragment() {
        // Required empty public constructor
    }

    public static TilesFragment newInstance(@NonNull ArrayList<MMAMenuItem> menuItems) {
        TilesFragment fragment = new TilesFragment();
        fragment.mMenuItems = menuItems;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mMenuItems == null) {
            mMenuItems = Config.menuItems;
        }
        // Inflate the layout for this fragment
        getActivity().setTitle(getString(R.string.title_home_tiles));
        ((MainActivity)getActivity()).hideLoading();
        View root = inflater.inflate(R.layout.fragment_home_tiles, container, false);

        // findTiles only appends and this list outlives the view, so it is cleared first.
        mTiles.clear();
        findTiles(root);

        // Load buttons
        int id = 0;
        // Rounds down to a multiple of three; e.g. 8 items gives 8 - 2 = 6 tiles, and 2 items
        // gives none.
        int numTiles = mMenuItems.size() - (mMenuItems.size() % 3);

        // The loop also stops early if the layout runs out of text views.
        for (int i = 0; i < numTiles && !mTiles.isEmpty(); i++) {
            TextView tile = mTiles.remove(0);

            tile.setVisibility(View.VISIBLE);
            // Tile ids are the item indexes, which MainActivity.onClick looks up.
            tile.setId(id);
            tile.setCompoundDrawablesWithIntrinsicBounds(0, Config.getDrawableId(mMenuItems.get(i).iconId), 0, 0);
            tile.setText(mMenuItems.get(i).title);

            id++;
        }

        // Hide extra buttons
        if (!mTiles.isEmpty()) {
            for (TextView view : mTiles) {
                view.setVisibility(View.GONE);
            }
        }

        return root;
    }

    /**
     * Recurses through every child in index order and collects leaf TextViews, Buttons included.
     * An exception is printed instead of thrown.
     */
    private void findTiles(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);

                    findTiles(child);

                }
            } else if (v instanceof TextView) {
                mTiles.add((TextView)v);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
