/*
 * Starts whichever activity the launcher intent names and prints what its first screen shows,
 * asserting nothing. A DirectoryActivity reports its search box and shown buttons. A MainActivity,
 * once its container exists, reports the web service requests, title, current fragment and page,
 * bottom and side menus, visible texts and whether the ad shows.
 */
package com.sydavia.camejovenjabcg;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydavia.camejovenjabcg.fragments.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app as the launcher does, against the web service stand-in, and prints
 * what its first screen shows (mvn -q test -Dtest=AppStart; the directory app with -Pdirectory).
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class named by the launch intent is loaded by name; asSubclass throws if it is not
        // an Activity.
        Activity started = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        if (started instanceof DirectoryActivity) {
            System.out.println("Screen: DirectoryActivity");
            System.out.println("Search box: " + (started.findViewById(R.id.searchview).getVisibility() == View.VISIBLE));
            System.out.println("Buttons: " + shownButtons(started, new int[]{R.id.iv_recent, R.id.iv_favourite, R.id.iv_help},
                    new String[]{"Recent", "Favourites", "Help"}));
            return;
        }
        final MainActivity activity = (MainActivity) started;
        // The container is waited for, so what follows reads the screen after startup.
        waitFor(() -> activity.findViewById(R.id.container) != null);
        System.out.println("Web service requests: " + server.getRequests());
        System.out.println("Title: " + activity.getTitle());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("Screen: " + (fragment == null ? "none" : fragment.getClass().getSimpleName()));
        if (fragment instanceof WebFragment) {
            System.out.println("Page: " + shadowOf(((WebFragment) fragment).webView).getLastLoadedUrl());
        }
        ActionMenuView bar = (ActionMenuView) activity.findViewById(R.id.actionMenuView);
        if (bar != null && bar.getVisibility() == View.VISIBLE) {
            printMenu("Bottom menu", bar.getMenu());
        }
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation);
        if (navigation != null) {
            printMenu("Side menu", navigation.getMenu());
        }
        // A screen with no fragment, or whose fragment has no view, prints no Buttons line.
        StringBuilder buttons = fragment == null || fragment.getView() == null
                ? new StringBuilder() : buttons(fragment.getView(), new StringBuilder());
        if (buttons.length() > 0) {
            System.out.println("Buttons: " + buttons);
        }
        System.out.println("Ad shown: " + (activity.findViewById(R.id.adView) != null
                && activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE));
    }

    /**
     * ids and names are parallel arrays; the name at index i is printed when the view with the id
     * at index i is visible.
     */
    private static StringBuilder shownButtons(Activity activity, int[] ids, String[] names) {
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                found.append("[").append(names[i]).append("] ");
            }
        }
        return found;
    }

    /**
     * Submenus are printed under their parent's title with two extra spaces, and this repeats for
     * each deeper level.
     */
    private static void printMenu(String name, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            System.out.println(name + ": " + menu.getItem(i).getTitle());
            if (menu.getItem(i).hasSubMenu()) {
                printMenu("  " + menu.getItem(i).getTitle(), menu.getItem(i).getSubMenu());
            }
        }
    }

    /**
     * Every visible TextView, including buttons, is collected, while a group's own visibility is
     * not checked; visible texts inside a hidden group are still listed.
     */
    private static StringBuilder buttons(View view, StringBuilder found) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.append("[").append(((TextView) view).getText()).append("] ");
        }
        return found;
    }
}
