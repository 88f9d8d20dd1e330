/*
 * Checks the static Config state that parsing an app's JSON fills: the plan, menu type, menu
 * items, contact data and colours, from both the bundled config and the served ones. It also
 * covers how a config missing a required key is handled, how prepareMenu builds the toolbar's
 * overflow, and how action ids and drawable ids are mapped. Further cases cover how a script
 * answer falls back to the bundled script, and how WebService reports an empty string for a
 * request the local server refuses. Config is static, so each test first sets it with init or
 * parseConfig.
 */
package com.sydavia.camejovenjabcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConfigTest extends AppTest {

    /**
     * The Robolectric application, used for resources and for the default shared preferences that
     * Config writes to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parseConfigReadsPlanModulesMenuTypeAndColours() throws Exception {
        Config.init(context);
        assertEquals(Config.Plan.Free, Config.planSelected);
        assertEquals(Config.MenuType.Toolbar, Config.menuType);
        // the free plan leaves out the notification item
        assertEquals(7, Config.menuItems.size());
        assertEquals("+34910000000", Config.phone);
        assertEquals("-3.7038", Config.lon);
        assertEquals(Arrays.asList("Events", "Offers", "News"), Config.targets);
        assertEquals("https://www.example.com/about", Config.getModuleWebPage("0c1d2e3f-0004-4000-8000-000000000004").getUrl());
        assertEquals(Color.argb(255, 13, 71, 161), Config.colorNavBar);
        assertEquals(ContextCompat.getColor(context, R.color.label), Config.colorLabel);

        // Parsing a served config overwrites the values read from the bundled one.
        Config.parseConfig(appConfig(BAKERY), context);
        assertEquals(Config.Plan.Premium, Config.planSelected);
        assertEquals(Config.MenuType.ButtonsWithMore, Config.menuType);
        assertEquals(8, Config.menuItems.size());
        assertTrue(Config.hide_siteMenu);

        // Only PlanSelected is changed on the premium config, yet the menu type turns into
        // Toolbar, so the plan overrides the requested type.
        JSONObject free = new JSONObject(appConfig(BAKERY)).put("PlanSelected", 1);
        Config.parseConfig(free.toString(), context);
        assertEquals(Config.MenuType.Toolbar, Config.menuType);
    }

    @Test
    public void configMissingARequiredKeyStopsThereAndIsNotStored() throws Exception {
        Config.init(context);
        JSONObject broken = new JSONObject(appConfig(BAKERY));
        // Without Status, parsing stops at that key. The fields read before it, the app id and
        // date, take the new values, while the stored config preference keeps its earlier content,
        // identified by the id checked below.
        broken.remove("Status");
        Config.parseConfig(broken.toString(), context);
        assertEquals(BAKERY, Config.appId);
        assertEquals("2026-11-02T10:00:00", Config.date);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("config", "")
                .contains("8d3f6c1e-2b7a-4c59-9e4d-1a2b3c4d5e6f"));
    }

    @Test
    public void prepareMenuAddsOnlyTheOverflowForMoreTypes() throws Exception {
        Config.parseConfig(appConfig(BAKERY), context);
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        // Seeds a Home item as the toolbar menu has, to show how prepareMenu treats items already
        // present.
        menu.add(0, R.id.action_home, 0, "Home");
        Config.prepareMenu(menu);
        // For a ButtonsWithMore app the Home seed is dropped and only the overflow items remain,
        // the map item keeping its resource id.
        assertEquals("[Contact, Find us, Notes]", titles(menu));
        assertEquals(R.id.action_map, menu.getItem(1).getItemId());

        Config.parseConfig(appConfig(SURF), context);
        menu.clear();
        menu.add(0, R.id.action_home, 0, "Home");
        Config.prepareMenu(menu);
        // For SURF the Home seed stays and the config items are appended; a page item gets id 0,
        // while a module such as Alerts gets its fixed action id.
        assertEquals("[Home, Lessons, Contact, Alerts]", titles(menu));
        assertEquals(0, menu.getItem(1).getItemId());
        assertEquals(R.id.action_history, menu.getItem(3).getItemId());
    }

    @Test
    public void actionIdsAndDrawablesFollowModulesAndIconIds() throws Exception {
        Config.parseConfig(appConfig(BAKERY), context);
        // Page items take their index as their action id (0, 1), while module items map to fixed
        // resource ids such as action_contact.
        assertEquals(0, Config.getActionId(Config.getMenuItem(0)));
        assertEquals(1, Config.getActionId(Config.getMenuItem(1)));
        assertEquals(R.id.action_contact, Config.getActionId(Config.getMenuItem(5)));
        assertEquals(R.id.action_notes, Config.getActionId(Config.getMenuItem(7)));

        assertEquals(R.drawable.map01, Config.getDrawableId("map-01"));
        assertEquals(R.drawable.more01, Config.getDrawableId("more"));
        // An unknown icon id falls back to the about drawable instead of failing.
        assertEquals(R.drawable.about01, Config.getDrawableId("no-such-icon"));
    }

    @Test
    public void parseScriptFallsBackToTheBundledScript() {
        // The Java literal puts \\' into the JSON; the JSON parser reads it as \' and parseScript
        // turns that into a plain quote.
        Config.parseScript("{\"version\": \"7\", \"script\": \"go(\\\\'a\\\\');\"}", context);
        assertEquals("7", Config.script_version);
        assertEquals("go('a');", Config.script);

        // Empty input falls back to the bundled version and script strings, and nothing is stored
        // under "script".
        Config.parseScript("", context);
        assertEquals(context.getString(R.string.script_version), Config.script_version);
        assertEquals(context.getString(R.string.script_processHtml), Config.script);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("script", "").isEmpty());
    }

    @Test
    public void webServiceAnswersEmptyWhenTheServerRefuses() throws Exception {
        final String[] answer = new String[1];
        // The server does not know this app id. The listener then receives an empty string rather
        // than null, which is why the wait below tests for null.
        new WebService(context, context.getString(R.string.sydavia_json_get_app_config), new WebService.Listener() {
            @Override
            public void onData(String data, WebService.RequestCode requestCode) {
                answer[0] = data;
            }
        }, WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig)
                .execute(new org.apache.http.message.BasicNameValuePair("applicationId", "unknown-app"));
        waitFor(() -> answer[0] != null);
        assertEquals("", answer[0]);
    }
}
