/*
 * Builds the home menu screen for the configured menu type. onCreateView picks and inflates a
 * layout for that type, and onResume fills the layout's text views with menu items. Menu type and
 * items come from newInstance or, when the type is null, from Config. onResume walks the stored
 * root view depth-first to collect its TextViews in layout order, binds one item per view up to
 * the type's button count (the last may become a more button), and hides the rest. Because
 * onResume searches the root set in onCreateView, onCreateView must run first.
 */
package com.sydavia.camejovenjabcg.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydavia.camejovenjabcg.Config;
import com.sydavia.camejovenjabcg.MMAMenuItem;
import com.sydavia.camejovenjabcg.MainActivity;
import com.sydavia.camejovenjabcg.R;

import java.util.ArrayList;

public class DrawerMenuFragment extends Fragment {

    private static final String TAG = "DrawerMenuFragment";
    private Config.MenuType mMenuType;
    /**
     * Rebuilt on each onResume and consumed from the front, so whatever is left after binding is
     * the set of views to hide.
     */
    private ArrayList<TextView> mButtons = new ArrayList<>();
    private ArrayList<MMAMenuItem> mMenuItems;
    /**
     * Set in onCreateView and searched by onResume.
     */
    private View root;

    public DrawerMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Menu type and items are held in plain fields; one that the system recreates through the
     * empty constructor takes them from Config, as MainActivity does.
     */
    public static DrawerMenuFragment newInstance(@NonNull Config.MenuType menuType, @NonNull ArrayList<MMAMenuItem> menuItems) {
        DrawerMenuFragment fragment = new DrawerMenuFragment();
        fragment.mMenuType = menuType;
        fragment.mMenuItems = menuItems;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null type means newInstance did not set the fields, as when the system recreates the
        // fragment, so both fall back to the Config values.
        if (mMenuType == null) {
            mMenuType = Config.menuType;
            mMenuItems = Config.menuItems;
        }
        // These casts require the host to be MainActivity; any other host throws
        // ClassCastException.
        getActivity().setTitle(getString(R.string.title_home_tiles));
        ((MainActivity)getActivity()).hideLoading();
        ((MainActivity)getActivity()).showMenuButton();
        // getLayoutId chooses the layout from mMenuType.
        root = inflater.inflate(getLayoutId(), container, false);

        // The background color is set only for menu types that report a non-transparent
        // background.
        if (!Config.menuType.hasTransparentBackground()){
            root.setBackgroundColor(Config.colorViewBackground);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // In directory mode the back holder title is cleared, and the menu view is made visible
        // for the WindowsMobile type when it uses no drawer.
        if (((MainActivity)getContext()).isDirectory()) {
            ((MainActivity) getContext()).setBackHolderTitle("");

            if (!Config.menuType.usesDrawer() && Config.menuType == Config.MenuType.WindowsMobile) {
                ((MainActivity) getContext()).setMenuViewVisibility(View.VISIBLE);
            }
        }

        // findButtons only appends, so clearing first keeps views from an earlier resume out of
        // the list.
        mButtons.clear();
        findButtons(root);
        // Binding stops at the smaller of the type's button count and the item count; e.g. 9
        // buttons and 4 items binds 4 views and hides the others.
        int numButtons = mMenuType.getButtonCount();

        for (int i = 0; i < numButtons && i < mMenuItems.size(); i++) {
            // The layout must hold at least as many TextViews as are bound here, because remove(0)
            // on an empty list throws.
            TextView button = mButtons.remove(0);

            String iconId = mMenuItems.get(i).iconId;
            String text = mMenuItems.get(i).title;
            // The view id is the item index, unless the more-button case below replaces it.
            int id = i;

            // Check if this is the more button
            if (i == numButtons - 1 && mMenuItems.size() > numButtons && mMenuType.usesMoreButton()) {
                iconId = "more";
                text = getString(R.string.action_more);
                id = R.id.button_more;
            }

            // LongButtons puts the icon to the left of the text; every other type puts it above.
            Drawable iconLeft = mMenuType == Config.MenuType.LongButtons ? getActivity().getResources().getDrawable(Config
                    .getDrawableId(iconId)) : null;
            Drawable iconTop = mMenuType != Config.MenuType.LongButtons ? getActivity().getResources().getDrawable(Config
                    .getDrawableId(iconId)) : null;

            if (iconLeft != null) {
                iconLeft.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            if (iconTop != null) {
                iconTop.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }

            button.setVisibility(View.VISIBLE);
            button.setId(id);
            button.setCompoundDrawablesWithIntrinsicBounds(iconLeft, iconTop, null, null);
            button.setText(text);
            button.setTextColor(Config.colorTileLabel);
            // Each compound drawable that is present is also tinted with Config.colorTileIcon.
            for (Drawable drawable : button.getCompoundDrawables()) {
                if (drawable != null) {
                    DrawableCompat.setTint(drawable, Config.colorTileIcon);
                }
            }
        }

        // Hide extra buttons
        if (!mButtons.isEmpty()) {
            // This hides the views left over when items or slots run out.
            for (TextView view : mButtons) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Recurses through children in index order, so views are collected in layout order. Only leaf
     * TextViews are gathered, and Buttons count because they extend TextView. An exception is
     * printed instead of thrown.
     */
    private void findButtons(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)v;
                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);

                    findButtons(child);

                }
            } else if (v instanceof TextView) {
                mButtons.add((TextView)v);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both "with more" types share the classic layout, and any type not listed falls to the tiles
     * layout.
     */
    private int getLayoutId() {
        switch (mMenuType) {
            case ButtonsWithMore:
            case Buttons9WithMore:
                return R.layout.fragment_home_classic;
            case LongButtons:
                return R.layout.fragment_home_list;
            case WindowsMobile:
                return R.layout.fragment_home_winmo;
            case DrawOnly:
                return R.layout.fragment_home_drawer;
            default:
                return R.layout.fragment_home_tiles;
        }
    }
}
