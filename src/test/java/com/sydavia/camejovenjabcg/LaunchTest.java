package com.sydavia.camejovenjabcg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.sydavia.camejovenjabcg.fragments.WebFragment;
import com.sydavia.camejovenjabcg.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTest {

    @Test
    public void launchRunsTheUpdateChainAndShowsTheToolbarScreen() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);

        assertEquals("2", Config.script_version);
        assertEquals("2026-12-10T08:00:00", Config.date);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(WebFragment.class, shown.getClass());
        assertEquals("https://www.example.com/", shadowOf(((WebFragment) shown).webView).getLastLoadedUrl());

        Menu bar = ((ActionMenuView) activity.findViewById(R.id.actionMenuView)).getMenu();
        assertEquals("[Menu, Contact, E-mail, Directions]", titles(bar));
        assertEquals("[Home, About us, Contact, Find us, Notes, Blog, Events]",
                titles(bar.findItem(R.id.action_main_menu).getSubMenu()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals("camejovenjabcg-android", FlurryAgent.getApiKey());
        assertEquals(activity.getString(R.string.info_first_start), ShadowToast.getTextOfLatestToast());
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        return "[" + titles + "]";
    }
}
