/*
 * Drives MainActivity's navigation on served and bundled configs. Toolbar items, home buttons,
 * drawer items and the More list open a web page, a link in another app, a call, a map or the
 * notes screen, and back returns through the fragments. Further cases cover the contact chooser
 * when no phone is set, the map's marker, camera and spinner, fragments rebuilt from saved state,
 * and notes kept between visits. Each action is followed by idle, so queued fragment transactions
 * commit before shown is read.
 */
package com.sydavia.camejovenjabcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.sydavia.camejovenjabcg.fragments.DrawerMenuFragment;
import com.sydavia.camejovenjabcg.fragments.ListViewMenuItem;
import com.sydavia.camejovenjabcg.fragments.MapFragment;
import com.sydavia.camejovenjabcg.fragments.NoteFragment;
import com.sydavia.camejovenjabcg.fragments.TilesFragment;
import com.sydavia.camejovenjabcg.fragments.WebFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class NavigationTest extends AppTest {

    private static Menu navigation(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
    }

    private static String lastUrl(MainActivity activity) {
        // Valid only while a WebFragment is shown; any other fragment makes the cast fail.
        return shadowOf(((WebFragment) shown(activity)).webView).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuItemsOpenPagesLinksAndModuleActions() throws Exception {
        MainActivity activity = launch(null);
        Menu items = bottomMenu(activity).findItem(R.id.action_main_menu).getSubMenu();

        // Page items load in the shown web view and target items call the page's goTo with the
        // target name, while link and contact items start another activity.
        activity.onMenuItemClick(item(items, "About us"));
        assertEquals("https://www.example.com/about", lastUrl(activity));
        activity.onMenuItemClick(item(items, "Events"));
        assertEquals("javascript: goTo('Events');", lastUrl(activity));
        activity.onMenuItemClick(item(items, "Blog"));
        assertEquals("https://blog.example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onMenuItemClick(item(items, "Contact"));
        assertEquals("tel:+34910000000", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void homeButtonsAndDrawerItemsOpenTheirPages() throws Exception {
        MainActivity activity = launch(SURF);
        assertEquals(DrawerMenuFragment.class, shown(activity).getClass());
        button(activity, "Lessons").performClick();
        idle();
        assertEquals("https://www.example.net/lessons", lastUrl(activity));

        // Home in the drawer returns to the button grid instead of loading a page.
        activity.onNavigationItemSelected(item(navigation(activity), "Home"));
        idle();
        assertEquals(DrawerMenuFragment.class, shown(activity).getClass());
        activity.onNavigationItemSelected(item(navigation(activity), "Lessons"));
        idle();
        assertEquals("https://www.example.net/lessons", lastUrl(activity));
    }

    @Test
    public void moreListsTheOverflowAndOpensThePickedItem() throws Exception {
        MainActivity activity = launch(BAKERY);
        button(activity, "More").performClick();
        idle();
        ListView list = (ListView) shown(activity).getView();
        // BAKERY's More list holds the three overflow items, the same ones prepareMenu leaves in
        // its toolbar menu.
        assertEquals(3, list.getAdapter().getCount());
        // A second adapter is built over the shared menuItems list before the row is read, and the
        // shown row must still carry its own item's title.
        new ListViewMenuItem(activity, R.layout.item_more, Config.menuItems.subList(0, 1));
        assertEquals(((MMAMenuItem) list.getAdapter().getItem(2)).title, ((TextView) list.getAdapter()
                .getView(2, null, list).findViewById(R.id.textView)).getText().toString());

        // Row 1 opens the map and row 2 the notes; back from the map shows the More list again,
        // while back from the notes shows the home grid.
        list.performItemClick(null, 1, 0);
        idle();
        assertEquals(MapFragment.class, shown(activity).getClass());
        activity.onBackPressed();
        idle();
        list = (ListView) shown(activity).getView();
        list.performItemClick(null, 2, 0);
        idle();
        assertEquals(NoteFragment.class, shown(activity).getClass());
        activity.onBackPressed();
        idle();
        assertEquals(DrawerMenuFragment.class, shown(activity).getClass());
    }

    @Test
    public void contactChoiceRunsThePickedEntryWhenThereIsNoPhone() throws Exception {
        MainActivity activity = launch(SURF);
        activity.onNavigationItemSelected(item(navigation(activity), "Contact"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // SURF has no phone, so Contact offers a two-entry list instead of calling, and the first
        // entry sends an e-mail.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 0, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:surf@example.net", mail.getDataString());
    }

    @Test
    public void directionsShowTheMapAtTheConfigPlace() throws Exception {
        MainActivity activity = launch(null);
        activity.onMenuItemClick(bottomMenu(activity).findItem(R.id.action_map));
        idle();
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) shown(activity)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Marker and camera sit at the lat and lon from the bundled config, and the spinner is
        // hidden once the map is ready.
        assertEquals(40.4168, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-3.7038, map[0].getCameraPosition().target.longitude, 1e-9);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
        MapFragment directions = (MapFragment) shown(activity);
        activity.onBackPressed();
        idle();
        // Leaving the map must disconnect its Google API client, read by field name through
        // reflection.
        assertFalse(((GoogleApiClient) ReflectionHelpers.getField(directions, "mGoogleApiClient")).isConnected());

        // Even a place that matches nothing must hide the spinner that showLoading turned on.
        activity.showLoading();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MapFragment.newInstance("Nowhere")).commitNow();
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
    }

    @Test
    public void fragmentsRecreatedByTheSystemKeepTheirPageAndTheConfigMenu() throws Exception {
        MainActivity activity = launch(SURF);
        button(activity, "Lessons").performClick();
        idle();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // A new WebFragment given the shown page's saved state loads the same URL again without
        // any arguments.
        WebFragment page = new WebFragment();
        page.setInitialSavedState(fragments.saveFragmentInstanceState(shown(activity)));
        fragments.beginTransaction().replace(R.id.container, page).commitNow();
        assertEquals("https://www.example.net/lessons", lastUrl(activity));

        // Home fragments built without arguments must still find the Lessons button, so they build
        // their buttons from Config; button throws if it is missing.
        fragments.beginTransaction().replace(R.id.container, new DrawerMenuFragment()).commitNow();
        button(activity, "Lessons");
        fragments.beginTransaction().replace(R.id.container, new TilesFragment()).commitNow();
        button(activity, "Lessons");
    }

    @Test
    public void notesAreKeptWhenDone() throws Exception {
        MainActivity activity = launch(null);
        Menu items = bottomMenu(activity).findItem(R.id.action_main_menu).getSubMenu();
        activity.onMenuItemClick(item(items, "Notes"));
        idle();
        View notes = shown(activity).getView();
        ((TextView) notes.findViewById(R.id.textView)).setText("Bring the tickets");
        // Done stores the text, so a notes screen opened again from the menu shows it.
        notes.findViewById(R.id.tv_done).performClick();
        idle();

        activity.onMenuItemClick(item(items, "Notes"));
        idle();
        assertEquals("Bring the tickets",
                ((TextView) shown(activity).getView().findViewById(R.id.textView)).getText().toString());
    }
}
