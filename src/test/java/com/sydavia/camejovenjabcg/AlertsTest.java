/*
 * Checks the alert features end to end under Robolectric: the history screen and its buttons,
 * saving category choices, push-token registration, and showing a push message. Each test drives
 * the real activities and services and waits on their loading spinners or on the recorded state of
 * the server object before asserting.
 */
package com.sydavia.camejovenjabcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sydavia.camejovenjabcg.gcm.RegistrationIntentService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AlertsTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * A RecyclerView only creates its row views after measure and layout, so lists are sized to
     * 480 by 800 before their children are counted.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void historyListsTheAlertsSentToThisDevice() throws Exception {
        MainActivity main = launch(SURF);
        Config.gcm_token = "device-history";
        // Picking the "Alerts" side-menu item should start AlertHistoryActivity, which is then
        // built from that started intent.
        main.onNavigationItemSelected(item(((NavigationView) main.findViewById(R.id.navigation)).getMenu(), "Alerts"));
        final AlertHistoryActivity history = Robolectric.buildActivity(AlertHistoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> history.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        RecyclerView list = laidOut((RecyclerView) history.findViewById(R.id.recycler));
        // Exactly one alert is expected for this device token, and its message and time text are
        // checked.
        assertEquals(1, list.getChildCount());
        assertEquals("Big waves tomorrow", ((TextView) list.getChildAt(0).findViewById(R.id.textView_message)).getText());
        assertEquals("2026-12-03 17:00", ((TextView) list.getChildAt(0).findViewById(R.id.textView_time)).getText());

        history.findViewById(R.id.tv_preferences).performClick();
        Intent preferences = shadowOf(history).getNextStartedActivity();
        assertEquals(TargetedAlertActivity.class.getName(), preferences.getComponent().getClassName());
        // The preferences button must pass the app's categories in order to the category screen.
        assertEquals(Arrays.asList("Waves", "Lessons"), preferences.getStringArrayListExtra("categories"));
        history.findViewById(R.id.tv_done).performClick();
        assertTrue(history.isFinishing());

        // A second app with no alerts should leave the list hidden once loading ends.
        Config.appId = MUSEUM;
        final AlertHistoryActivity none = Robolectric.buildActivity(AlertHistoryActivity.class).setup().get();
        waitFor(() -> none.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        assertEquals(View.GONE, none.findViewById(R.id.recycler).getVisibility());
    }

    @Test
    public void categoriesShowTheSavedSelectionAndSaveSendsEachGroup() throws Exception {
        // The saved set holds only "Lessons", so only the second of the two rows should start
        // checked.
        prefs.edit().putStringSet("alerts", new HashSet<>(Collections.singletonList("Lessons")))
                .putString(context.getString(R.string.pref_gcm_token), "device-groups").commit();
        Intent intent = new Intent().putExtra("appId", SURF)
                .putStringArrayListExtra("categories", new java.util.ArrayList<>(Arrays.asList("Waves", "Lessons")));
        final TargetedAlertActivity screen = Robolectric.buildActivity(TargetedAlertActivity.class, intent).setup().get();
        RecyclerView list = laidOut((RecyclerView) screen.findViewById(R.id.list));
        CheckBox waves = (CheckBox) list.getChildAt(0);
        assertFalse(waves.isChecked());
        assertTrue(((CheckBox) list.getChildAt(1)).isChecked());

        // Checking Waves and saving should send both groups, in list order, for this device token.
        waves.performClick();
        screen.findViewById(R.id.tv_save).performClick();
        waitFor(() -> screen.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Waves", "Lessons"), server.getGroups(SURF, "device-groups"));
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());

        final TargetedAlertActivity unknown = Robolectric.buildActivity(TargetedAlertActivity.class,
                new Intent(intent).putExtra("appId", "no-such-app")).setup().get();
        unknown.findViewById(R.id.tv_save).performClick();
        waitFor(() -> unknown.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        assertEquals(context.getString(R.string.error_alert_settings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationKeepsThePushTokenAndRegistersIt() throws Exception {
        MainActivity main = launch(null);
        // The registration service that MainActivity started on launch is run by hand here.
        Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(main).getNextStartedService())
                .create().startCommand(0, 1);
        final String key = context.getString(R.string.pref_gcm_token);
        // This waits until the token is stored and the server object knows which app the device
        // registered for.
        waitFor(() -> prefs.contains(key) && server.getDeviceApp(prefs.getString(key, "")) != null);
        assertEquals(prefs.getString(key, ""), Config.gcm_token);
        assertEquals("8d3f6c1e-2b7a-4c59-9e4d-1a2b3c4d5e6f", server.getDeviceApp(Config.gcm_token));
    }

    @Test
    public void pushMessageIsNotifiedAndShownWhenOpened() throws Exception {
        prefs.edit().putString(context.getString(R.string.pref_gcm_token), "device-push").commit();
        // The receive action must reach PushMessageReceiver; idling the main looper delivers the
        // broadcast before the notification is read.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Open day").putExtra("broadcastId", "b-1"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertTrue(prefs.getBoolean("pendingNotification", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Open day", message());
        waitFor(() -> server.getOpened().contains("device-push|b-1"));
        assertFalse(prefs.getBoolean("pendingNotification", true));

        // A second message delivered through onNewIntent must replace the dialog text.
        main.onNewIntent(new Intent().putExtra("gcm_message", "Second").putExtra("broadcastId", "b-2"));
        assertEquals("Second", message());
    }

    private static String message() {
        // This reads the message text of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
