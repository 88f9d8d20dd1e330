/*
 * Exercises the directory build. On DirectoryActivity it covers search, the recent app, the
 * tutorial and the favourites list with its remove and sort modes. It also runs MainActivity with
 * is_directory reading true, which DirectoryMainActivity arranges by overriding getResources.
 * Those launches check the header (back holder and menu icon), the drawer and swipe gestures,
 * full-screen video turned by accelerometer events, and that the shown screen survives recreation.
 * Helpers search through the SearchView and wait for the list adapter, wait for started
 * activities, feed accelerometer readings, step the drawer's animation and send a rightward swipe.
 */
package com.sydavia.camejovenjabcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.sydavia.camejovenjabcg.customview.SwipeDragListView;
import com.sydavia.camejovenjabcg.fragments.DrawerMenuFragment;
import com.sydavia.camejovenjabcg.fragments.WebFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class DirectoryTest extends AppTest {

    /**
     * The same default preferences the app uses for favourites, the recent app id and the launch
     * config.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** MainActivity as the directory build has it: its resources read is_directory as true. */
    public static class DirectoryMainActivity extends MainActivity {
        /**
         * Built on first call and reused, so every later lookup goes through the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // The wrapper forces only R.bool.is_directory to true and hands every other id to
                // the real lookup.
                resources = new Resources(getClassLoader()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.is_directory || super.getBoolean(id);
                    }
                };
                // Sharing the base ResourcesImpl makes strings, layouts and colours resolve as
                // they do without the wrapper.
                resources.setImpl(base.getImpl());
            }
            return resources;
        }
    }

    private static ListAdapter search(DirectoryActivity directory, String query) throws Exception {
        final ListView list = (ListView) directory.findViewById(R.id.listview);
        // Clearing the adapter first lets the wait tell this search's result apart from the
        // previous one's.
        list.setAdapter(null);
        ((SearchView) directory.findViewById(R.id.searchview)).setQuery(query, false);
        // setQuery without submitting fires the query listener; the adapter is set only once the
        // server's results arrive.
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    private static Intent nextStarted(final DirectoryActivity directory) throws Exception {
        // peek leaves the intent queued so that the following get consumes exactly this one.
        waitFor(() -> shadowOf(directory).peekNextStartedActivity() != null);
        return shadowOf(directory).getNextStartedActivity();
    }

    @Test
    public void searchListsAppsOpensThePickedOneAndKeepsItRecent() throws Exception {
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        directory.findViewById(R.id.iv_recent).performClick();
        // With nothing stored under recent_app_id, the recent button only shows a toast.
        assertEquals("No recently visited app", ShadowToast.getTextOfLatestToast());

        ListAdapter found = search(directory, "bay");
        assertEquals(2, found.getCount());
        assertEquals("Bay Surf School", ((SearchResult) found.getItem(1)).getName());
        ((SearchView) directory.findViewById(R.id.searchview)).setQuery("ba", false);
        assertNull(((ListView) directory.findViewById(R.id.listview)).getAdapter());

        search(directory, "bay");
        ListView list = (ListView) directory.findViewById(R.id.listview);
        // Picking row 1 sets Config.appId, stores it as the recent app and starts MainActivity.
        list.performItemClick(null, 1, 0);
        assertEquals(MainActivity.class.getName(), nextStarted(directory).getComponent().getClassName());
        assertEquals(SURF, Config.appId);
        assertEquals(SURF, prefs.getString("recent_app_id", ""));
        // With appId cleared, the recent button must set it again from the stored preference.
        Config.appId = null;
        directory.findViewById(R.id.iv_recent).performClick();
        nextStarted(directory);
        assertEquals(SURF, Config.appId);
    }

    @Test
    public void tutorialShowsItsPagesUntilSkippedOrBack() {
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        View tutorial = directory.findViewById(R.id.tutorial_holder);
        directory.findViewById(R.id.iv_help).performClick();
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(3, ((ViewPager) directory.findViewById(R.id.viewpager)).getAdapter().getCount());
        directory.findViewById(R.id.tv_skip).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        directory.findViewById(R.id.iv_help).performClick();
        // Back while the tutorial shows only hides it; the activity keeps running.
        directory.onBackPressed();
        assertEquals(View.GONE, tutorial.getVisibility());
        assertFalse(directory.isFinishing());
    }

    @Test
    public void favouritesAreMarkedSortedRemovedAndOpened() throws Exception {
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        ListView results = (ListView) directory.findViewById(R.id.listview);
        search(directory, "bay");
        // Each row's star marks that result as a favourite: two bay results plus one bak result
        // make three.
        results.getAdapter().getView(0, null, results).findViewById(R.id.iv_favourite).performClick();
        results.getAdapter().getView(1, null, results).findViewById(R.id.iv_favourite).performClick();
        search(directory, "bak");
        results.getAdapter().getView(0, null, results).findViewById(R.id.iv_favourite).performClick();
        assertEquals(3, FavouritesHelper.getFavourites(prefs).size());

        directory.findViewById(R.id.iv_favourite).performClick();
        // The favourites screen is built from the very intent the directory started for a result.
        FavouritesActivity favourites = Robolectric.buildActivity(FavouritesActivity.class,
                shadowOf(directory).getNextStartedActivityForResult().intent).setup().get();
        SwipeDragListView list = (SwipeDragListView) favourites.findViewById(R.id.listview);
        DragSortController controller = list.getDragSortController();
        // Outside edit mode rows can be swiped away; edit mode switches to drag sorting and shows
        // each row's delete icon.
        assertTrue(controller.isRemoveEnabled());
        favourites.findViewById(R.id.tv_edit).performClick();
        assertTrue(controller.isSortEnabled());
        assertFalse(controller.isRemoveEnabled());
        assertEquals(View.VISIBLE, list.getInputAdapter().getView(0, null, list).findViewById(R.id.iv_delete).getVisibility());

        // Moving the third favourite, the one added from the bak search, to the top is written to
        // the stored list at once.
        list.moveItem(2, 0);
        assertEquals("Bakery Central", FavouritesHelper.getFavourites(prefs).get(0).getName());
        // Deleting asks for confirmation; the stored list shrinks to two only after the positive
        // button and a looper drain.
        list.getInputAdapter().getView(0, null, list).findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, FavouritesHelper.getFavourites(prefs).size());

        // Leaving edit mode lets a row click open the app, started for a result with request code
        // 1.
        favourites.findViewById(R.id.tv_edit).performClick();
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(favourites).peekNextStartedActivityForResult() != null);
        assertEquals(1, shadowOf(favourites).getNextStartedActivityForResult().requestCode);
        // Result code 1 from the opened app makes the favourites screen finish as well.
        favourites.onActivityResult(1, 1, null);
        assertTrue(favourites.isFinishing());

        // On return the directory refreshes its results' marks; the current results come from the
        // bak search, whose first entry was the favourite deleted above.
        directory.onActivityResult(1, 0, null);
        assertFalse(DirectoryActivity.searchResults.get(0).isFavourite());
    }

    @Test
    public void directoryModeHeaderFollowsTheScreensAndSwipeGoesBack() throws Exception {
        // SURF opens on its home buttons, and in directory mode the header shows both the back
        // holder and the menu icon.
        MainActivity activity = launch(DirectoryMainActivity.class, SURF);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View navigation = activity.findViewById(R.id.navigation);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_holder).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_menu).getVisibility());

        // The menu icon opens the drawer; settle runs the slide to its end.
        activity.findViewById(R.id.iv_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(navigation));
        // A swipe with the drawer open closes it, and the drawer ends up locked closed.
        swipe(activity);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(navigation));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(navigation));

        button(activity, "Lessons").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The header title follows the opened page and is empty again on the home screen after
        // iv_back.
        assertEquals("Lessons", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        activity.findViewById(R.id.iv_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawerMenuFragment.class, shown(activity).getClass());
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        // The same swipe on the home screen, drawer closed, finishes the activity with result code
        // 1.
        swipe(activity);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoTurnsWithTheDeviceUntilTheScreenIsDestroyed() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registered before the activity is built, so the accelerometer is there when the activity
        // registers its listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<DirectoryMainActivity> controller = Robolectric.buildActivity(DirectoryMainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor(() -> shown(activity) != null);
        WebChromeClient chrome = shadowOf(((WebFragment) shown(activity)).webView).getWebChromeClient();

        // While a custom view is shown, a tilt reading sets landscape; back leaves full screen and
        // sets portrait.
        chrome.onShowCustomView(new View(activity), () -> { });
        tilt(sensors, 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        tilt(sensors, 2);
        chrome.onShowCustomView(new View(activity), () -> { });
        tilt(sensors, 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Destroying the activity must remove its sensor listener.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void directoryAppIsRecreatedOnItsHomeOnAPageAndOnMore() throws Exception {
        // SURF recreated on its home keeps the menu icon and, on a page, keeps the back holder;
        // BAKERY recreated on its More list only has to come back visible.
        assertEquals(View.VISIBLE, recreated(SURF, null).findViewById(R.id.iv_menu).getVisibility());
        assertEquals(View.VISIBLE, recreated(SURF, "Lessons").findViewById(R.id.back_holder).getVisibility());
        recreated(BAKERY, "More");
    }

    /** Starts the app, opens the screen of the home button (when given) and recreates the activity. */
    private MainActivity recreated(String appId, String homeButton) throws Exception {
        // Stored before building so the app starts on this config instead of the bundled one.
        prefs.edit().putString("config", appConfig(appId)).commit();
        final ActivityController<DirectoryMainActivity> controller = Robolectric.buildActivity(DirectoryMainActivity.class).setup();
        waitFor(() -> shown(controller.get()) != null);
        if (homeButton != null) {
            button(controller.get(), homeButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.recreate();
        // The recreated activity restores its fragment from saved state; the wait ends once that
        // fragment is visible.
        waitFor(() -> shown(controller.get()).isVisible());
        return controller.get();
    }

    private static void tilt(SensorManager sensors, float longAxis) {
        // Readings are x, y and z; only y changes between calls, with x at 0 and z at 9.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, longAxis, 9}).build());
    }

    /** Runs the drawer's slide as its frames would. */
    private static void settle(DrawerLayout drawer) {
        // Fifty 20 ms steps give one second of animation time, and computeScroll advances the
        // drawer's drag after each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    private static void swipe(MainActivity activity) {
        long now = SystemClock.uptimeMillis();
        // Down at x 10 and up at x 400 within 100 ms, almost level (y from 300 to 310), forms a
        // fast rightward swipe from the left edge.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 400, 310, 0));
    }
}
