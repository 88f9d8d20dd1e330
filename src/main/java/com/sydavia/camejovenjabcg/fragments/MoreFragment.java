package com.sydavia.camejovenjabcg.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sydavia.camejovenjabcg.Config;
import com.sydavia.camejovenjabcg.MMAMenuItem;
import com.sydavia.camejovenjabcg.MainActivity;
import com.sydavia.camejovenjabcg.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the menu items that did not fit on the buttons; row n stands for item n of the navigation
 * menu.
 */
public class MoreFragment extends Fragment {

    public static final String TAG = "MoreFragment";
    /**
     * Neither field goes into the fragment's arguments, so a recreated fragment has both null.
     */
    private List<MMAMenuItem> mMenuItems;
    private Menu mMenu;

    public MoreFragment() {
        // Required empty public constructor
    }

    public static MoreFragment newInstance(List<MMAMenuItem> menuItems, Menu menu) {
        MoreFragment fragment = new MoreFragment();
        fragment.mMenuItems = menuItems;
        fragment.mMenu = menu;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title is set each time the view is built, including on return from the back stack.
        getActivity().setTitle(getString(R.string.action_more));
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Config.colorViewBackground);
        // One that the system recreates through the empty constructor lists nothing: MainActivity
        // replaces it once its menu is built again.
        listView.setAdapter(new ListViewMenuItem(getActivity(), R.layout.item_more,
                mMenuItems != null ? mMenuItems : new ArrayList<MMAMenuItem>()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((MainActivity) getActivity()).showFromMore(mMenu.getItem(position));
            }
        });
        return listView;
    }
}
