/*
 * Holds the app's configuration in static fields shared across the process and fills them from a
 * JSON document. init first sets default colors from resources, reads the JSON from preferences
 * or, when none is stored, from the bundled config.json asset, passes it to parseConfig, and then
 * loads the stored page script. parseConfig clears and refills the module lists, menu items,
 * colors and flags, and only after every step succeeds stores the JSON in preferences for the next
 * init. prepareMenu, getActionId and getMenuItem read these fields to build menus, so they give
 * meaningful results only after a parse.
 */
package com.sydavia.camejovenjabcg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {

    private static final String TAG = "Config";
    public static String appId;
    /**
     * True when the config's Status string is "3".
     */
    public static boolean app_cancelled;
    public static String externalIdProvider;
    public static String date;
    public static String address;
    public static String script;
    public static String script_version;
    public static String lat;
    public static String lon;
    public static String phone;
    public static String email;
    public static String url;
    public static boolean hide_siteMenu;
    @Deprecated
    public static boolean hide_toolbar;
    @Deprecated
    public static boolean hide_toolbarMenu;
    public static Plan planSelected;
    public static MenuType menuType;
    public static boolean showAd;

    public static String flurry_key;
    public static String gcm_token;

    public static int colorNavBar;
    public static int colorLabel;
    public static int colorMenuBackground;
    public static int colorTileBackground;
    public static int colorViewBackground;
    public static int colorTileIcon;
    public static int colorTileLabel;
    public static int colorNavBarTitle;

    /**
     * Filled in JSON order by convertJsonToMenuItems; prepareMenu and getMenuItem index into it.
     */
    public static ArrayList<MMAMenuItem> menuItems = new ArrayList<>();
    /**
     * Maps each module's UniqueIdentifier to its ModuleName, and also maps some resource strings
     * to the guid of their module, so the one map is read in both directions.
     */
    public static HashMap<String, String> guids;
    public static ArrayList<String> targets = new ArrayList<>();
    public static ArrayList<MMAModuleWebPage> moduleWebPages = new ArrayList<>();

    public static void init(Context appContext) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            guids = new HashMap<>();

            // Runs before parseConfig so design colors found in the config override these resource
            // defaults.
            initColor(appContext);
            String config;


            // A config saved by an earlier successful parseConfig takes precedence over the asset.
            if (!preferences.contains("config")) {
                StringBuilder buf = new StringBuilder();
                InputStream file = appContext.getAssets().open("config.json");
                BufferedReader in = new BufferedReader(new InputStreamReader(file, "UTF-8"));
                String line;

                // readLine drops the line breaks, which the JSON parser does not need.
                while ((line = in.readLine()) != null) {
                    buf.append(line);
                }

                in.close();
                config = buf.toString();
            } else {
                config = preferences.getString("config", "");
            }

            parseConfig(config, appContext);

            // A missing or empty stored script falls back to the script and version bundled as
            // string resources.
            String storedScript = preferences.getString("script", "");
            if (storedScript.isEmpty()) {
                script = appContext.getString(R.string.script_processHtml);
                script_version = appContext.getString(R.string.script_version);
            } else {
                parseScript(storedScript, appContext);
            }


        } catch (Exception e) {
            // Any failure, such as a missing asset, is only logged, and fields keep whatever was
            // set before it.
            Log.w(TAG, e.toString());
        }
    }

    private static void initColor(Context appContext) {
        colorNavBar = ContextCompat.getColor(appContext, R.color.navbar);
        colorLabel = ContextCompat.getColor(appContext, R.color.label);
        colorMenuBackground = ContextCompat.getColor(appContext, R.color.menu_background);
        colorViewBackground = ContextCompat.getColor(appContext, R.color.view_background);
        colorTileBackground = ContextCompat.getColor(appContext, R.color.tile_background);
        colorTileIcon = ContextCompat.getColor(appContext, R.color.tile_icon);
        colorTileLabel = ContextCompat.getColor(appContext, R.color.tile_label);
        colorNavBarTitle = ContextCompat.getColor(appContext, R.color.navbar_title);
    }

    public static void parseConfig(String json, Context appContext) {
        if (guids == null) {
            guids = new HashMap<>();
        }

        try {
            JSONObject configJson = new JSONObject(json);
            // A new config replaces the lists of the one before.
            menuItems.clear();
            targets.clear();
            moduleWebPages.clear();
            // Plan numbers other than 1 and 2 parse as Free.
            planSelected = Plan.parse(configJson.getInt("PlanSelected"));
            appId = configJson.getString("ApplicationId");
            app_cancelled = configJson.getString("Status").equals("3");
            externalIdProvider = configJson.getString("ExternalIdProvider");
            JSONObject config = configJson.getJSONObject("Configuration");
            date = config.getString("ModifiedOn");
            JSONObject sharedData = config.getJSONObject("SharedData");
            url = sharedData.getString("WebsiteUrl");
            flurry_key = sharedData.getString("FlurryApiKeyAndroid");

            JSONArray modules = config.getJSONArray("Modules");
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i).getJSONObject("Module");
                String guid = modules.getJSONObject(i).getString("UniqueIdentifier");
                // Stored so getActionId can map a menu item's moduleId back to its module type.
                guids.put(guid, module.getString("ModuleName"));

                switch (module.getString("ModuleName")) {
                    case "contactus":
                        JSONArray places = modules.getJSONObject(i).getJSONArray("ModuleContent")
                                .getJSONObject(0).getJSONArray("Places");
                        // Only the first place is used; an empty list leaves address, email and
                        // phone unchanged.
                        if (places.length() != 0) {
                            JSONObject content = places.getJSONObject(0);
                            Config.address = content.getString("Address");
                            Config.email = content.getString("Email");
                            Config.phone = content.getString("Phone");
                        }
                        // These entries go from resource string to guid, the reverse direction of
                        // the put above.
                        guids.put(appContext.getString(R.string.flurry_code_call), guid);
                        guids.put(appContext.getString(R.string.flurry_code_email), guid);
                        break;
                    case "directions":
                        JSONObject content = modules.getJSONObject(i).getJSONArray("ModuleContent")
                                .getJSONObject(0);
                        Config.lat = content.getString("Latitude");
                        Config.lon = content.getString("Longitude");
                        guids.put(appContext.getString(R.string.flurry_code_direction), guid);
                        break;
                    case "targetedalerts":
                        JSONArray categories = modules.getJSONObject(i).getJSONArray("ModuleContent")
                                .getJSONObject(0).getJSONArray("Categories");
                        for (int j = 0; j < categories.length(); j++) {
                            targets.add(categories.getString(j));
                        }
                        break;
                    case "webpage":
                        JSONObject moduleObj = modules.getJSONObject(i).getJSONArray("ModuleContent")
                                .getJSONObject(0);
                        moduleWebPages.add(new MMAModuleWebPage(guid, moduleObj.getString("Heading"),
                                moduleObj.getString("Url")));
                        break;
                }
            }

            //since both hide_* fields are marked as deprecated, we'll suppress warnings in this case
            //noinspection deprecation
            Config.hide_toolbar = config.getJSONObject("Menu").optBoolean("HideToolbar");
            //noinspection deprecation
            Config.hide_toolbarMenu = config.getJSONObject("Menu").optBoolean("HideToolbarMenu");
            // HideSiteMenu defaults to true when absent. For non-Free plans MenuType.parse below
            // overwrites these three flags again.
            Config.hide_siteMenu = config.getJSONObject("Menu").optBoolean("HideSiteMenu", true);
            Config.showAd = config.optBoolean("ShowAd", true);

            //Parse design colors
            if (config.has("Design")) {
                parseColors(config.getJSONObject("Design").getJSONArray("colors"));
            }

            //Introduce menu items
            JSONObject menuJson = config.getJSONObject("Menu");
            // Free plans always get Toolbar without calling MenuType.parse, so for them the hide
            // flags keep the values just read from the Menu object.
            if (Config.planSelected == Plan.Free) {
                Config.menuType = MenuType.Toolbar;
            } else {
                // A missing AndroidMenuType gives 1, which maps to Toolbar.
                Config.menuType = MenuType.parse(menuJson.optInt("AndroidMenuType", 1));
            }

            // Must run after planSelected is set, since it filters items by plan.
            convertJsonToMenuItems(menuJson.getJSONArray("MenuItems"));

            //Save into preferences
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("config", json).commit();


        } catch (Exception e) {
            // An exception at any step stops the parse there, keeps the fields set so far and
            // skips saving, so the next init rereads the previously stored config or the asset.
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Expects JSON with "version" and "script" strings; on success the raw JSON is stored so init
     * can parse it again next launch, and on any failure the stored keys are removed and the
     * bundled script and version are used.
     */
    public static void parseScript(String script, Context appContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        try {
            JSONObject json = new JSONObject(script);
            script_version = json.getString("version");
            Config.script = json.getString("script");
            // Turns each backslash-quote pair into a plain quote, so it\'s becomes it's.
            Config.script = Config.script.replace("\\'", "'");
            preferences.edit().putString("script", script).commit();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            preferences.edit().remove("script_version").remove("script").commit();
            Config.script = appContext.getString(R.string.script_processHtml);
            Config.script_version = appContext.getString(R.string.script_version);
        }
    }

    /**
     * Appends to menuItems without clearing it, relying on parseConfig to clear first. On a Free
     * plan, items whose iconId contains "notification" are skipped.
     */
    public static void convertJsonToMenuItems(JSONArray menuItemsArray) throws Exception {
        //Introduce menu items
        Gson gson = new Gson();
        for (int i = 0; i < menuItemsArray.length(); i++) {
            JSONObject itemJson = menuItemsArray.getJSONObject(i);
            MMAMenuItem item = gson.fromJson(itemJson.toString(), MMAMenuItem.class);
            if (Config.planSelected != Plan.Free || !item.iconId.contains("notification")) {
                // order is the position in the JSON array, skipped items included, so with items 0
                // to 3 and item 1 skipped the kept orders are 0, 2 and 3.
                item.order = i;
                if (item.url == null) {
                    // Items without a url navigate by title, e.g. title Home gives javascript:
                    // goTo('Home');
                    item.url = String.format("javascript: goTo('%s');", item.title);
                }
                Config.menuItems.add(item);
            }
        }
    }

    /**
     * Adds the visible menu items to menu, using a running index as the order and, for items with
     * no moduleId, also as the item id.
     */
    public static void prepareMenu(Menu menu) {
        try {
            MMAMenuItem mmaMenuItem;
            int index = 0;

            // Menu types with a More button rebuild the menu from the last button slot, so it
            // lists the items that do not fit on the buttons: ButtonsWithMore has 6 buttons, and
            // with 8 items the loop starts at 5 and adds items 5, 6 and 7; with 6 or fewer items
            // it adds all from 0. Other types keep the existing menu entries and append every
            // visible item.
            if (menuType.usesMoreButton()) {
                menu.clear();
                if (menuItems.size() > menuType.getButtonCount()) {
                    index = menuType.getButtonCount() - 1;
                }
            }

            for (int i = index; i < menuItems.size(); i++) {
                mmaMenuItem = menuItems.get(i);
                // Hidden items do not advance index, so the following items take over their order
                // slots.
                if (!mmaMenuItem.hide) {
                    if (mmaMenuItem.moduleId == null) {
                        menu.add(0, index, index, mmaMenuItem.title);
                    } else {
                        // Module items get a fixed action id from getActionId, so handlers can
                        // recognize them regardless of position.
                        menu.add(0, Config.getActionId(mmaMenuItem), index, mmaMenuItem.title);
                    }
                    index++;
                }
            }
        } catch (Exception e) {
            // Any exception, including a null menuType before the first parse, is only logged and
            // leaves the items added so far in the menu.
            Log.e(TAG, e.toString());
        }
    }

    public static MMAMenuItem getMenuItem(int i) {
        // Returns null for indexes at or past the end of menuItems.
        return i >= menuItems.size() ? null : menuItems.get(i);
    }

    /**
     * Linear search by module guid; returns null when no webpage module has that guid.
     */
    public static MMAModuleWebPage getModuleWebPage(String guid) {

        for (int i = 0; i < moduleWebPages.size(); i++) {
            if (moduleWebPages.get(i).getModuleId().equals(guid)) {
                return moduleWebPages.get(i);
            }
        }

        return null;
    }

    /**
     * Resolves an icon name to a drawable id by reflection on R.drawable after removing hyphens,
     * so "about-01" looks up the field about01; a name with no such field falls back to about01,
     * and "more" maps straight to more01.
     */
    public static int getDrawableId(String iconId) {
        int resId;
        if ("more".equals(iconId)) {
            resId = R.drawable.more01;
        } else {
            try {
                iconId = iconId.replace("-", "");
                Field field = R.drawable.class.getDeclaredField(iconId);
                resId = field.getInt(field);
            } catch (Exception e) {
                Log.w(TAG, "No image found for: " + iconId, e);
                resId = R.drawable.about01;
            }
        }
        return resId;
    }

    /**
     * Items with no module, or the "toolbar" module id, use their order as id; others look up
     * their module name in guids, map four known module types to fixed action ids and otherwise
     * fall back to order.
     */
    public static int getActionId(MMAMenuItem item) {
        if (item.moduleId == null || "toolbar".equals(item.moduleId)) {
            return item.order;
        } else {
            // A moduleId missing from guids yields null here, and switching on a null String
            // throws, which prepareMenu catches.
            switch (guids.get(item.moduleId)) {
                case "targetedalerts":
                    return R.id.action_history;
                case "contactus":
                    return R.id.action_contact;
                case "notes":
                    return R.id.action_notes;
                case "directions":
                    return R.id.action_map;
            }
            return item.order;
        }
    }

    /**
     * Each entry has an int type and a value string of four comma-separated numbers, red, green,
     * blue, alpha: "255, 0, 0, 128" loses its spaces, splits into four parts and becomes
     * Color.argb(128, 255, 0, 0).
     */
    public static void parseColors(JSONArray appColors) throws Exception {
        for (int i = 0; i < appColors.length(); i++) {
            JSONObject appColor = appColors.getJSONObject(i);
            // A missing type gives 0 from optInt, and it and any unknown number map to Navbar.
            AppColors type = AppColors.parse(appColor.optInt("type"));
            // A value with fewer than four numbers or a non-number throws out of this loop, and
            // parseConfig's catch then skips the menu setup that follows the color step.
            String[] rgbaColors = appColor.optString("value").replace(" ", "").split(",");
            int colorInt = Color.argb(
                    Integer.parseInt(rgbaColors[3]),        //alpha
                    Integer.parseInt(rgbaColors[0]),        //red
                    Integer.parseInt(rgbaColors[1]),        //green
                    Integer.parseInt(rgbaColors[2]));       //blue

            switch (type) {
                case Navbar:
                    Config.colorNavBar = colorInt;
                    break;
                case Label:
                    Config.colorLabel = colorInt;
                    break;
                case MenuBackground:
                    Config.colorMenuBackground = colorInt;
                    break;
                case ViewBackground:
                    Config.colorViewBackground = colorInt;
                    break;
                case TileBackground:
                    Config.colorTileBackground = colorInt;
                    break;
                case TileIcon:
                    Config.colorTileIcon = colorInt;
                    break;
                case TileLabel:
                    Config.colorTileLabel = colorInt;
                    break;
                case NavbarTitle:
                    Config.colorNavBarTitle = colorInt;
                    break;


            }
        }
    }

    public enum Plan {
        Free(1),
        Premium(2);
        private int value;

        Plan(int value) {
            this.value = value;
        }

        /**
         * Returns Free for any number that matches no plan.
         */
        public static Plan parse(int type) {
            for (Plan plan : Plan.values()) {
                if (plan.value == type) {
                    return plan;
                }
            }
            return Free;
        }
    }

    public enum MenuType {
        None(0),
        Toolbar(1),
        ToolbarWithoutMenu(2),
        ButtonsWithSideBar(3),
        ButtonsWithMore(4),
        LongButtons(5),
        DrawOnly(6),
        WindowsMobile(7),
        ToolbarWithBackground(8),
        Buttons3WithSideBar(9),
        Buttons9WithMore(10);
        private int value;

        MenuType(int value) {
            this.value = value;
        }

        /**
         * Besides mapping the number, sets the Config hide flags as a side effect: 0 hides the
         * toolbar and shows the site menu, 1 and 2 show the toolbar with 2 also hiding its menu,
         * and any other number shows both and hides the site menu. Numbers matching no type return
         * Toolbar yet still take the default branch, so 42 leaves hide_siteMenu true.
         */
        public static MenuType parse(int type) {
            switch (type) {
                case 0:         //None
                    //noinspection deprecation
                    Config.hide_toolbar = true;
                    Config.hide_siteMenu = false;
                    break;
                case 1:         //Toolbar
                    //noinspection deprecation
                    Config.hide_toolbar = false;
                    break;
                case 2:         //Toolbar Without Menu
                    //noinspection deprecation
                    Config.hide_toolbar = false;
                    //noinspection deprecation
                    Config.hide_toolbarMenu = true;
                    break;
                default:        //All navigation bar types should be the same as the deprecated Config
                    //noinspection deprecation
                    Config.hide_toolbar = false;
                    //noinspection deprecation
                    Config.hide_toolbarMenu = false;
                    Config.hide_siteMenu = true;
                    break;
            }

            for (MenuType menuType : MenuType.values()) {
                if (menuType.value == type) {
                    return menuType;
                }
            }

            return Toolbar;
        }

        public boolean usesDrawer() {
            switch (this) {
                case ButtonsWithSideBar:
                case ButtonsWithMore:
                case LongButtons:
                case DrawOnly:
                case Buttons3WithSideBar:
                case Buttons9WithMore:
                    return true;
                default:
                    return false;
            }
        }

        public boolean usesNavigationBar() {
            switch (this) {
                case ButtonsWithSideBar:
                case DrawOnly:
                case Buttons3WithSideBar:
                    return true;
                default:
                    return false;
            }
        }

        public boolean usesMoreButton() {
            switch (this) {
                case ButtonsWithMore:
                case LongButtons:
                case Buttons9WithMore:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Number of button slots prepareMenu reserves before the overflow menu for More-button
         * types; types without buttons return 0.
         */
        public int getButtonCount() {
            switch (this) {
                case ButtonsWithSideBar:
                case ButtonsWithMore:
                case WindowsMobile:
                    return 6;
                case Buttons3WithSideBar:
                    return 3;
                case Buttons9WithMore:
                    return 9;
                case LongButtons:
                    return 5;
                default:
                    return 0;
            }
        }

        public boolean hasTransparentBackground() {
            switch (this) {
                case DrawOnly:
                case WindowsMobile:
                    return true;
                default:
                    return false;
            }
        }
    }

    public enum AppColors {
        Navbar(0),
        Label(1),
        MenuBackground(2),
        ViewBackground(3),
        TileBackground(4),
        TileIcon(5),
        TileLabel(6),
        NavbarTitle(7);

        private int value;

        AppColors(int value) {
            this.value = value;
        }

        /**
         * Returns Navbar for any number that matches no color type.
         */
        public static AppColors parse(int type) {
            for (AppColors color : AppColors.values()) {
                if (color.value == type) {
                    return color;
                }
            }
            return Navbar;
        }
    }
}
