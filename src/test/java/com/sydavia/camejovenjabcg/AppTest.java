/*
 * Base for the Robolectric tests. Before each test it starts a local StandInServer that serves the
 * files under stubs/webservice/data, on the port taken from the app's web service URL string, so
 * the app's requests reach it. Subclasses start MainActivity through launch, which can first store
 * an app config from that same data folder in the default shared preferences. launch then drives
 * the main looper with waitFor until the UI exists. The other helpers find the shown fragment, the
 * toolbar's bottom menu, a touchable view by its text and a menu item by its title, and render a
 * menu's titles as a bracketed list for assertions.
 */
package com.sydavia.camejovenjabcg;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.StandInServer;

/**
 * Starts the web service stand-in on the address that the app's URL strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Apps of the stand-in's data: ButtonsWithMore, ButtonsWithSideBar, WindowsMobile, Free with no items. */
    public static final String BAKERY = "3b9e4f10-5a6c-4d7e-8f90-a1b2c3d4e5f6";
    public static final String SURF = "5c0f1a2b-3d4e-4f50-8a6b-7c8d9e0f1a29";
    public static final String MUSEUM = "7e1a2b3c-4d5e-4f60-9a7b-8c9d0e1f2a39";
    public static final String CAFE = "9a0b1c2d-3e4f-4a5b-8c6d-7e8f9a0b1c29";

    /**
     * Set by startServer before each test; subclasses read its request log to see which endpoints
     * the app called.
     */
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Only the port of the configured URL is used, so the server listens wherever the app's
        // strings point; Uri.getPort gives -1 when the URL names no port.
        String url = RuntimeEnvironment.getApplication().getString(R.string.sydavia_json_webservice_url);
        server = StandInServer.start(Uri.parse(url).getPort(), new File("stubs/webservice/data"));
    }

    /** Runs what the main looper is given (web service answers among it) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds of wall time. It checks the condition after each looper drain
        // and sleeps 10 ms between rounds, so answers posted from other threads have time to
        // arrive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs everything already queued on the main looper, so a condition met
            // by queued work passes in the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    public static String appConfig(String appId) throws Exception {
        // Reads an app's raw JSON from the apps folder of the served data as UTF-8; an unknown id
        // throws NoSuchFileException.
        return new String(Files.readAllBytes(Paths.get("stubs/webservice/data/apps", appId + ".json")), StandardCharsets.UTF_8);
    }

    /** Starts the app on the bundled config (null) or, as after an earlier run, on a stored app's config. */
    public static <T extends MainActivity> T launch(Class<T> activityClass, String appId) throws Exception {
        // commit writes synchronously, so the stored config is there before the activity is built
        // and reads it.
        if (appId != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("config", appConfig(appId)).commit();
        }
        final T activity = Robolectric.buildActivity(activityClass).setup().get();
        // The container is waited for because the fragment host may appear only after queued work;
        // the idle afterwards lets transactions posted during creation finish.
        waitFor(() -> activity.findViewById(R.id.container) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static MainActivity launch(String appId) throws Exception {
        return launch(MainActivity.class, appId);
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The bottom menu of the toolbar types. */
    public static Menu bottomMenu(MainActivity activity) {
        return ((ActionMenuView) activity.findViewById(R.id.actionMenuView)).getMenu();
    }

    /** The home button or tile of the shown screen that reads text. */
    public static TextView button(MainActivity activity, String text) {
        // Only the touchables of the shown fragment are searched, and the first TextView whose
        // text matches exactly wins; a fragment without a view throws NullPointerException.
        for (View view : shown(activity).getView().getTouchables()) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        throw new AssertionError("No button " + text);
    }

    public static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    public static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // The separator goes before every item but the first, so items A, B, C give [A, B, C]
            // and an empty menu gives [].
            titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        return "[" + titles + "]";
    }
}
