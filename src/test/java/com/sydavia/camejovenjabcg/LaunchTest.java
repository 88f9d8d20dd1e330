/*
 * Launches MainActivity on the bundled config and checks its start-up against the local server.
 * First the script check and download run, then the config check and download, in that order.
 * After that come the toolbar screen with its menus, the ad view, the analytics key, the
 * first-start toast and the registration service start.
 */
package com.sydavia.camejovenjabcg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.sydavia.camejovenjabcg.fragments.WebFragment;
import com.sydavia.camejovenjabcg.gcm.RegistrationIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTest {

    @Test
    public void launchRunsTheUpdateChainAndShowsTheToolbarScreen() throws Exception {
        // Requests made before this launch are skipped, so only this start's requests are
        // compared.
        int before = server.getRequests().size();
        MainActivity activity = launch(null);

        assertEquals("2", Config.script_version);
        assertEquals("2026-12-10T08:00:00", Config.date);
        assertEquals("[CheckScriptUpdate, GetScript, CheckForUpdate, GetAppConfig]", endpoints(server.getRequests().subList(before, server.getRequests().size())));
        WebFragment shown = (WebFragment) shown(activity);
        assertEquals("https://www.example.com/", shadowOf(shown.webView).getLastLoadedUrl());

        Menu bar = bottomMenu(activity);
        assertEquals("[Menu, Contact, E-mail, Directions]", titles(bar));
        assertEquals("[Home, About us, Contact, Find us, Notes, Blog, Events]",
                titles(bar.findItem(R.id.action_main_menu).getSubMenu()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals("camejovenjabcg-android", FlurryAgent.getApiKey());
        assertEquals(activity.getString(R.string.info_first_start), ShadowToast.getTextOfLatestToast());
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    private static String endpoints(List<String> requests) {
        List<String> endpoints = new ArrayList<>();
        for (String request : requests) {
            // Keeps the path before the query string; a request without '?' makes indexOf return
            // -1 and substring throw.
            endpoints.add(request.substring(0, request.indexOf('?')));
        }
        return endpoints.toString();
    }
}
