/*
 * Hosts the app's main screen, whose menus, colours and content come from a Config that is
 * refreshed from the server at start. Startup is a chain of web requests answered in onData: the
 * script-version check may fetch a new script, then the config check may fetch a new config, and
 * only after that does startApp choose a layout, build the toolbar or drawer menus and show the
 * first fragment. Selections from the toolbar, drawer, More screen and layout buttons all lead to
 * processMenuAction or onMmaMenuItemClick, which swap fragments through switchFragment, start
 * other activities or intents, or load a page into the shared WebFragment. The isDirectory
 * resource flag turns on a second mode with its own back bar, a right-side drawer, swipe-to-close
 * and no Flurry setup, while back presses and the accelerometer listener work around the web
 * view's popups and full-screen custom views.
 */
package com.sydavia.camejovenjabcg;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.sydavia.camejovenjabcg.fragments.DrawerMenuFragment;
import com.sydavia.camejovenjabcg.fragments.MapFragment;
import com.sydavia.camejovenjabcg.fragments.MoreFragment;
import com.sydavia.camejovenjabcg.fragments.NoteFragment;
import com.sydavia.camejovenjabcg.fragments.WebFragment;
import com.sydavia.camejovenjabcg.gcm.RegistrationIntentService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends SwipeActivity implements ActionMenuView.OnMenuItemClickListener, WebService.Listener,
        android.support.v7.widget.Toolbar.OnMenuItemClickListener,
        PopupMenu.OnMenuItemClickListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";
    /**
     * Root menu fragment, created by startApp and shown again by the home action, which clears the
     * back stack first.
     */
    private DrawerMenuFragment mDrawerMenuFragment;
    /**
     * Shared web page fragment, created at most once by startApp or setWebView and then reused for
     * every later page; back handling, lifecycle calls, activity results and permission results
     * are all passed to its webView.
     */
    private WebFragment mWebFragment;
    private MoreFragment mMoreFragment;
    private MapFragment mMapFragment;
    /**
     * Item chosen on the More screen that must be replayed after that screen is popped; set by
     * showFromMore and cleared by the next onBackPressed.
     */
    private MenuItem fromMoreItem;

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Toast mExitToast;
    private ActionMenuView menuView;
    /**
     * Read once in onCreate from a boolean resource and never changed, so every mode check in this
     * class sees the same value for the activity's lifetime.
     */
    private boolean isDirectory;
    /**
     * Kept so onDestroy can unregister the exact listener object that onCreate registered.
     */
    private SensorEventListener mSensorListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up Fresco
        Fresco.initialize(this);

        // Directory mode sets a blank layout at once; in the other mode no layout is set until
        // startApp runs after the update checks, and layouts set later replace this one.
        isDirectory = getResources().getBoolean(R.bool.is_directory);
        if (isDirectory)
            setContentView(R.layout.activity_blank);

        // Load the Config with all of the new settings
        Config.init(this);

        // Check if we have Google Play Services installed
        if(checkPlayServices()) {
            // Start the IntentService that registers the device with Google Cloud Messaging
            Intent intentService = new Intent(this, RegistrationIntentService.class);
            // The registration service gets the app id from Config, so Config.init must run before
            // this line.
            intentService.putExtra("appId", Config.appId);
            startService(intentService);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is read from default SharedPreferences; showAlertPopup always sets it back to
        // false, so a pending notification pops up at most once per stored flag.
        boolean hasPendingNotification = prefs.getBoolean("pendingNotification", false);

        if (hasPendingNotification) {
            showAlertPopup(getIntent());
        }

        // Check for a new SydaVia script
        WebService scriptService = new WebService(this, getString(R.string.sydavia_check_script_update), this,
                WebService.HttpMethod.JSON, WebService.RequestCode.CheckScriptUpdate);
        // Starts the startup chain: the answer arrives in onData as CheckScriptUpdate, which leads
        // to checkConfigVersion and finally startApp. Nothing else in onCreate builds the main UI
        // outside directory mode.
        scriptService.execute(
                new BasicNameValuePair("applicationId", Config.appId),
                new BasicNameValuePair("deviceType", "android"),
                new BasicNameValuePair("version", Config.script_version)
        );

        mExitToast = Toast.makeText(this, "Press back again to exit...", Toast.LENGTH_SHORT);

        SensorManager sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        // Rotates the screen by hand only while the web view shows a custom (full-screen) view, as
        // the activity otherwise keeps its requested orientation. The listener is registered for
        // the accelerometer here and unregistered in onDestroy.
        sensorManager.registerListener(mSensorListener = new SensorEventListener() {
            // Last orientation requested: -1 none yet, 0 portrait, 1 landscape. Caching it means
            // setRequestedOrientation is called only when the side changes, not on every sensor
            // event at game rate. It is reset outside a custom view, where hideBackButton may
            // have requested portrait.
            int orientation=-1;
            @Override
            public void onSensorChanged(SensorEvent event) {
                Fragment currentFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.container);

                if (currentFragment != null && currentFragment == mWebFragment) {
                    if (mWebFragment.webView.inCustomView()) {
                        // values[1] is the acceleration along the device's long (y) axis. Held
                        // upright it reads about 9.8 m/s², above 6.5, so portrait is requested;
                        // turned on its side it drops near 0, inside the ±6.5 band, so landscape
                        // is requested.
                        if (event.values[1] < 6.5 && event.values[1] > -6.5) {
                            if (orientation != 1) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                            orientation = 1;
                        } else {
                            if (orientation != 0) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            orientation = 0;
                        }
                    } else {
                        orientation = -1;
                    }
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        },sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onSwipeBack() {
        // Swiping back does nothing outside directory mode.
        if (isDirectory) {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mNavigationView)) {
                mDrawerLayout.closeDrawers();
            } else {
                Fragment currentFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                // While the web view shows a full-screen custom view, the swipe is ignored, so a
                // swipe during video playback does not close the screen.
                if (currentFragment != null && currentFragment == mWebFragment) {
                    if (mWebFragment.webView.inCustomView()) {
                        return;
                    }
                }
                // Result code 1 tells the activity that started this one that it was closed by
                // swiping rather than by other means.
                setResult(1);
                finish();
            }
        }
    }

    private void setupToolbar() {
        // Needs a layout that contains the toolbar, drawer and navigation view, so it is only
        // called after activity_main_drawer is set.
        mToolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(mToolbar);
        mToolbar.setOnMenuItemClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The two zeros are the open and close description string resources passed to the toggle,
        // so no accessibility text is set.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                0, 0
        ) {
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
                // In directory mode with a navigation bar, the drawer is opened by the toolbar or
                // menu button and unlocked there; locking it closed again here stops it from being
                // swiped open by an edge gesture.
                if (isDirectory && Config.menuType.usesNavigationBar())
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };

        // The toggle must listen to the drawer so its arrow icon animates and the onDrawerClosed
        // and onDrawerOpened callbacks above run.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        mNavigationView = (NavigationView) findViewById(R.id.navigation);
        mNavigationView.setNavigationItemSelectedListener(this);

        // All colours come from Config, so Config must already hold the parsed config when this
        // runs.
        mToolbar.setBackgroundColor(Config.colorNavBar);
        mToolbar.setTitleTextColor(Config.colorNavBarTitle);
        mNavigationView.setBackgroundColor(Config.colorMenuBackground);
        mNavigationView.setItemTextColor(ColorStateList.valueOf(Config.colorLabel));
        mDrawerToggle.getDrawerArrowDrawable().setColor(Config.colorNavBarTitle);

        // The toolbar is hidden whenever the menu type has no navigation bar or the app is in
        // directory mode; directory mode draws its own back bar instead.
        if (!Config.menuType.usesNavigationBar() || isDirectory) {
            mToolbar.setVisibility(View.GONE);
            if (!Config.menuType.usesNavigationBar())
                findViewById(R.id.iv_menu).setVisibility(View.INVISIBLE);
            if (isDirectory) {
                DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                        DrawerLayout.LayoutParams.MATCH_PARENT,
                        DrawerLayout.LayoutParams.MATCH_PARENT
                );
                // Anchors the navigation view to the right edge and makes it fill the screen, so
                // in directory mode the drawer covers the whole page from the right.
                params.gravity = Gravity.RIGHT;

                mNavigationView.setLayoutParams(params);
            }
        }
        // Aligns the toggle's icon with whether the drawer starts open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view may not exist yet, for example before startApp has run or when a menu
        // fragment is first shown.
        if (mWebFragment != null && mWebFragment.webView != null)
            mWebFragment.webView.onPause();
    }

    @Override
    public void onDestroy() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted with id 0.
        nMgr.cancel(0);
        try {
            // The receiver is registered only in onResume, so if the activity is destroyed before
            // it ever resumed, Android throws IllegalArgumentException here, which is ignored.
            unregisterReceiver(localeReceiver);
        } catch(IllegalArgumentException e) {}
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(mSensorListener);
        super.onDestroy();
        // Outside directory mode the whole process ends once the activity is destroyed, so no
        // static state such as Config survives to the next launch.
        if (!isDirectory) {
            System.exit(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        // The receiver closes the activity when the device locale changes.
        registerReceiver(localeReceiver, filter);
        if (isDirectory && Config.menuType.usesNavigationBar() && findViewById(R.id.iv_menu) != null) {
            // Reads the back-bar title set by setBackHolderTitle; the menu button reappears only
            // on the start page, where the title is empty or "Home".
            String title = ((TextView)findViewById(R.id.tv_title)).getText().toString();
            if (title.equals("") || title.equals("Home"))
                findViewById(R.id.iv_menu).setVisibility(View.VISIBLE);
        }
        if (mWebFragment != null && mWebFragment.webView != null)
            mWebFragment.webView.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only intents carrying a push message open the popup; others are passed on unchanged.
        if (intent.getStringExtra("gcm_message") != null) {
            showAlertPopup(intent);
        }

        super.onNewIntent(intent);
    }

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closing on a locale change means the screen is built again, with the new language's
            // resources, the next time it is opened.
            finish();
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any class stored in them is loaded by the
        // activity.
        MultiDex.install(this);
    }

    private void showAlertPopup(Intent intent) {
        String broadcastId = intent.getStringExtra("broadcastId");

        // Without a broadcast id no click is logged and no dialog is shown, but the pending flag
        // below is still cleared.
        if (broadcastId != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The token saved under pref_gcm_token identifies this device; an empty string is sent
            // when no token has been stored yet.
            String gcmDeviceToken = prefs.getString(getString(R.string.pref_gcm_token), "");

            // The server's reply comes back to onData as LogOpenedGCM, where it is only logged.
            WebService log_click_through = new WebService(this, getString(R.string.sydavia_json_log_opened_gcm), this, WebService.HttpMethod.JSON, WebService.RequestCode.LogOpenedGCM);
            log_click_through.execute(
                    new BasicNameValuePair("deviceId", gcmDeviceToken),
                    new BasicNameValuePair("broadcastId", broadcastId)
            );

            String message = intent.getStringExtra("gcm_message");

            AlertDialog.Builder popup = new AlertDialog.Builder(this);
            popup.setMessage(message);
            popup.setPositiveButton("OK", null);

            popup.create().show();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes the flag synchronously, so onCreate on the next launch reads the cleared
        // value.
        prefs.edit().putBoolean("pendingNotification", false).commit();
    }

    private void startApp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The first_time flag defaults to true, so the welcome toast shows once and is then
        // switched off for good.
        boolean isFirstTime = prefs.getBoolean("first_time", true);

        if (isFirstTime) {
            Toast.makeText(this, getString(R.string.info_first_start), Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean("first_time", false).commit();
        }

        // Flurry is started only when a key is configured and outside directory mode; Flurry
        // events in onMmaMenuItemClick are skipped in directory mode for the same reason.
        if(!Config.flurry_key.equals("") && !isDirectory) {
            FlurryAgent.init(this, Config.flurry_key);
            FlurryAgent.setVersionName("android");
        }

        Menu menu = null;
        Fragment fragment;
        // A cancelled app or a menu type without a drawer gets the bottom action-menu layout; all
        // other cases get the drawer layout.
        if (Config.app_cancelled || !Config.menuType.usesDrawer()) {
            setContentView(R.layout.activity_main);

            // WindowsMobile shows the menu fragment first; every other non-drawer type opens the
            // home web page straight away.
            if(Config.menuType == Config.MenuType.WindowsMobile) {
                mDrawerMenuFragment = DrawerMenuFragment.newInstance(Config.menuType, Config.menuItems);
                fragment = mDrawerMenuFragment;
            } else {
                mWebFragment = WebFragment.newInstance(Config.url, getString(R.string.title_home));
                fragment = mWebFragment;
            }

            menuView = (ActionMenuView) findViewById(R.id.actionMenuView);

            // Cancelled apps and apps with the toolbar hidden get no action menu, so menu stays
            // null and prepareMenu is skipped.
            if(Config.app_cancelled || Config.hide_toolbar) {
                menuView.setVisibility(View.GONE);
            } else {
                getMenuInflater().inflate(R.menu.global, menuView.getMenu());
                if(Config.hide_toolbarMenu) {
                    menuView.getMenu().removeItem(R.id.action_main_menu);
                } else {
                    // The items Config adds go into the overflow sub-menu of the main menu action.
                    menu = menuView.getMenu().findItem(R.id.action_main_menu).getSubMenu();
                }

                if(Config.phone == null || Config.phone.isEmpty()) {
                    menuView.getMenu().removeItem(R.id.action_contact);
                }

                if(Config.email == null || Config.email.isEmpty()) {
                    menuView.getMenu().removeItem(R.id.action_email);
                }

                // The map action is removed when there is no address, or when both coordinates'
                // string form is exactly "0".
                if(Config.address == null || Config.address.isEmpty() || (String.valueOf(Config.lat).equals("0") && String.valueOf(Config.lon).equals("0"))) {
                    menuView.getMenu().removeItem(R.id.action_map);
                }

                // Paid plans keep one alert entry: the targeted alerts when Config has target
                // categories, otherwise the alert history; the free plan gets neither.
                if(Config.planSelected != Config.Plan.Free){
                    if(Config.targets != null && !Config.targets.isEmpty()){
                        menuView.getMenu().removeItem(R.id.action_history);
                    } else {
                        menuView.getMenu().removeItem(R.id.action_targeted);
                    }
                } else {
                    menuView.getMenu().removeItem(R.id.action_targeted);
                    menuView.getMenu().removeItem(R.id.action_history);
                }

                // The notes action is always removed from the toolbar menu, so it is reachable
                // only through another menu that keeps it.
                menuView.getMenu().removeItem(R.id.action_notes);

                menuView.setOnMenuItemClickListener(this);
                menuView.setVisibility(View.VISIBLE);
                // The menu slides in from the bottom each time startApp runs.
                menuView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
                menuView.animate();
            }


        } else {
            setContentView(R.layout.activity_main_drawer);

            // setupToolbar must run before the lock mode and the navigation view below are used,
            // as it assigns mDrawerLayout, mToolbar and mNavigationView.
            setupToolbar();
            mDrawerMenuFragment = DrawerMenuFragment.newInstance(Config.menuType, Config.menuItems);
            fragment = mDrawerMenuFragment;

            if(!Config.menuType.usesNavigationBar() || isDirectory) {
                // Locking the drawer stops edge swipes from opening it; in directory mode the
                // toolbar's navigation click opens it and unlocks it, and onDrawerClosed locks it
                // again.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                if (isDirectory) {
                    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mNavigationView)) {
                                mDrawerLayout.closeDrawers();
                            } else {
                                // GravityCompat.START opens the drawer on the start edge, while
                                // the menu button below opens the navigation view by reference,
                                // whatever edge it sits on.
                                mDrawerLayout.openDrawer(GravityCompat.START);
                                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            }
                        }
                    });
                }

                if(!Config.menuType.usesNavigationBar()) {

                    DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                            DrawerLayout.LayoutParams.MATCH_PARENT,
                            DrawerLayout.LayoutParams.MATCH_PARENT
                    );
                    params.gravity = Gravity.RIGHT;

                    mNavigationView.setLayoutParams(params);
                }
            }

            // In drawer layouts Config fills the navigation view's menu itself.
            menu = mNavigationView.getMenu();
        }

        // Modifies the menu list according to the Config array
        if(menu != null) Config.prepareMenu(menu);

        // ToolbarWithBackground shows no first fragment; the spinner is hidden so the bare
        // background stays visible.
        if (Config.menuType == Config.MenuType.ToolbarWithBackground) {
            hideLoading();
        } else {
            // The first fragment is not added to the back stack, so pressing back on it falls
            // through to finishing the activity.
            switchFragment(fragment, false);
        }

        // If we want to show ads AND the user is on the free plan, then show the ad
        if (Config.showAd) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            // Ads need both the showAd setting and the free plan; otherwise the AdView keeps the
            // visibility set in the layout.
            if(Config.planSelected == Config.Plan.Free) {
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }

        if (isDirectory) {
            // The directory back bar appears only in directory mode; its back arrow goes through
            // onBackPressed so it acts exactly like the hardware back key.
            findViewById(R.id.back_holder).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(mNavigationView);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // This will pass the response to our web view so it can do things with it
        if (mWebFragment != null) {
            // Lets the web view finish requests it started, such as file pickers, using the same
            // request code.
            mWebFragment.webView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mWebFragment != null) {
            // Permission results are forwarded the same way, so requests made by the web page can
            // continue.
            mWebFragment.webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        // Each reply is routed by the request code given when the WebService was built; only the
        // exact text "true" counts as yes, and any other reply takes the up-to-date path.
        switch(requestCode) {
            case CheckConfigUpdate:
                if(result.equals("true")) {
                    Log.v(TAG, "Fetching new config...");

                    // A new config is fetched; startApp then runs from the GetConfig case once it
                    // has been parsed.
                    WebService configService = new WebService(this, getString(R.string.sydavia_json_get_app_config), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig);
                    configService.execute(new BasicNameValuePair("applicationId", Config.appId));
                } else {
                    Log.v(TAG, "Config is up to date.");
                    // When the config is current, startApp runs with the Config already loaded by
                    // Config.init.
                    startApp();
                }
                break;
            case CheckScriptUpdate:
                if(result.equals("true")) {
                    Log.v(TAG, "New script version found, updating...");

                    // After the script is fetched, the GetScript case below moves on to the config
                    // check, so the script step always runs before the config step.
                    WebService configService = new WebService(this, getString(R.string.sydavia_json_get_script), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetScript);
                    configService.execute(
                            new BasicNameValuePair("applicationId", Config.appId),
                            new BasicNameValuePair("deviceType", "android")
                    );
                } else {
                    Log.v(TAG, "Script is up to date");
                    checkConfigVersion();
                }
                break;
            case GetConfig:
                try {
                    // If parsing throws, the exception is logged and startApp is not called for
                    // this reply.
                    Config.parseConfig(result, this);
                    startApp();
                } catch(Exception ex) {
                    Log.w(TAG, ex);
                }
                break;
            case GetScript:
                // Parsing the script is not wrapped in a try block, so an exception thrown here
                // stops the chain before checkConfigVersion.
                Config.parseScript(result, this);
                Log.v(TAG, "Script updated");
                checkConfigVersion();
                break;
            case LogOpenedGCM:
                if (result.equals("true"))
                    Log.v(TAG, "Click through logged to the server.");
                break;
        }
    }

    private void checkConfigVersion() {
        WebService upToDateService = new WebService(this, getString(R.string.sydavia_json_check_for_update), this, WebService.HttpMethod.JSON, WebService.RequestCode.CheckConfigUpdate);
        // Sends the stored config date; the server replies "true" when a newer config exists,
        // handled in the CheckConfigUpdate case.
        upToDateService.execute(new BasicNameValuePair("applicationId", Config.appId), new BasicNameValuePair("lastUpdated", Config.date));
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        // Any result other than SUCCESS returns false, so onCreate skips push registration; a
        // problem the user can fix shows Google's dialog, any other problem closes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if(apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Back is handled in a fixed order: close the drawer, then in the web fragment dismiss a
     * popup, leave a full-screen view, go back in page history, and only when no history is left
     * drop the web fragment and let the activity handle back.
     */
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mNavigationView)) {
            mDrawerLayout.closeDrawers();
        } else {
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            if (currentFragment != null && currentFragment == mWebFragment) {
                if (mWebFragment.webView.isShowingPopup()) {
                    mWebFragment.webView.dismissPopUp();
                    return;
                }

                if (mWebFragment.webView.inCustomView()) {
                    mWebFragment.webView.hideCustomView();
                    return;
                }

                if (mWebFragment.webView.canGoBack()) {
                    mWebFragment.webView.goBack();
                    return;
                } else {
                    // Leaving the web fragment clears the back-bar title, which makes onResume and
                    // the start page show the menu button again.
                    setBackHolderTitle("");

                    if (!Config.menuType.usesDrawer()) {
                        if (isDirectory()) menuView.setVisibility(View.VISIBLE);
                    }

                    mWebFragment.webView.stopLoading();
                    // The web fragment is removed before super.onBackPressed, which then pops the
                    // back stack or finishes the activity if the stack is empty.
                    getSupportFragmentManager().beginTransaction().remove(mWebFragment).commit();
                }
            }
        }

        // Runs on every path that did not return above, including right after the drawer was
        // closed.
        super.onBackPressed();

        // After the More screen has been popped, the item picked there is replayed; contact and
        // map are skipped because showFromMore already handled them before any back press.
        if (fromMoreItem != null) {
            if (fromMoreItem.getItemId() != R.id.action_contact && fromMoreItem.getItemId() != R.id.action_map) {
                onNavigationItemSelected(fromMoreItem);
            }
            fromMoreItem = null;
        }
    }

    /**
     * Handles clicks on layout buttons: the More button, or buttons whose view id matches a Config
     * menu item.
     */
    public void onClick(View v) {
        if (isDirectory && Config.menuType.usesNavigationBar() )
            findViewById(R.id.iv_menu).setVisibility(View.INVISIBLE);
        if(v.getId() == R.id.button_more) {
            // The More screen lists the last N config items, where N is the navigation menu's
            // size; with 10 config items and 4 menu entries it gets subList(6, 10).
            mMoreFragment = MoreFragment.newInstance(
                    Config.menuItems.subList(Config.menuItems.size() - mNavigationView.getMenu().size(), Config.menuItems.size()),
                    mNavigationView.getMenu());
            switchFragment(mMoreFragment, true);
        } else {
            onMmaMenuItemClick(Config.getMenuItem(v.getId()));
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // On the free plan, a click before the web page has delivered its menu, while Config holds
        // no items, only shows a toast and marks the web view's user as impatient.
        if(Config.planSelected == Config.Plan.Free && !mWebFragment.isMenuLoaded() && Config.menuItems.size() == 0) {
            Toast.makeText(this, getString(R.string.info_menu_loading), Toast.LENGTH_SHORT).show();
            mWebFragment.webView.impatientUser = true;
        } else {
            onNavigationItemSelected(menuItem);
        }

        // Always returns true, so the click counts as handled whichever branch ran.
        return true;
    }

    private void switchFragment(Fragment fragment, boolean addToBackStack) {
        try {
            // getDeclaredField looks only in the fragment's own class, so each fragment class
            // needs its own TAG field; without it the exception is logged and no switch happens.
            Field field = fragment.getClass().getDeclaredField("TAG");
            field.setAccessible(true);
            String tag = field.get(fragment).toString();

            // A fragment that is already on screen is not replaced again, so repeated taps on the
            // same item do nothing here.
            if (!fragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_in_right,
                                R.anim.slide_out_left,
                                R.anim.slide_in_left,
                                R.anim.slide_out_right
                        )
                        .replace(R.id.container, fragment, tag);

                // The TAG doubles as the back-stack entry name, so popping by name can find it.
                if (addToBackStack) transaction.addToBackStack(tag);
                transaction.commit();
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public void showLoading() {
        // The spinner exists only in some layouts, so both show and hide check it first.
        if (findViewById(R.id.loading_spinner) != null)
            findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        if (findViewById(R.id.loading_spinner) != null)
            findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Always returns true so the navigation view marks the item as selected.
        processMenuAction(item.getItemId());

        return true;
    }

    private void onMmaMenuItemClick(MMAMenuItem mmaMenuItem) {
        if (isDirectory && Config.menuType.usesNavigationBar() )
            findViewById(R.id.iv_menu).setVisibility(View.INVISIBLE);

        if (!Config.menuType.usesDrawer()) {
            // In directory mode with bottom menus, the menu bar is hidden while a page is shown;
            // onBackPressed shows it again when the web fragment is removed.
            if (isDirectory()) menuView.setVisibility(View.GONE);
        }

        Map<String, String> params = new HashMap<>();
        params.put(mmaMenuItem.title, mmaMenuItem.url);
        if (!isDirectory)
            FlurryAgent.logEvent(Config.guids.get(getString(R.string.flurry_code_menu)) + "::" + params);
        MMAModuleWebPage moduleWebPage = Config.getModuleWebPage(mmaMenuItem.moduleId);

        // Routing order: external links go to an outside viewer, items without a module load their
        // own url, modules with a web page load that page, and any other module is run as a menu
        // action.
        if (mmaMenuItem.externalLink) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mmaMenuItem.url));
            startActivity(intent);
        }
        else if (mmaMenuItem.moduleId == null) {
            setWebView(mmaMenuItem.url, mmaMenuItem.title);
        }
        else if (moduleWebPage != null) {
            setWebView(moduleWebPage.getUrl(), moduleWebPage.getTitle());
        }
        // Modules without a web page are handled as menu actions
        else {
            processMenuAction(Config.getActionId(mmaMenuItem));
        }
    }

    private void setWebView(String url, String title) {
        // Creating the fragment with the url is enough here; the switch below shows it.
        if (mWebFragment == null) {
            mWebFragment = WebFragment.newInstance(url, title);
        } else if (mWebFragment.isVisible()) {
            // Drawer menus let the fragment handle the page change itself; other menus set the
            // title by hand and load the url into the web view directly.
            if (Config.menuType.usesDrawer()) {
                mWebFragment.navigateToPage(url, title);
            } else {
                if (isDirectory())
                    setBackHolderTitle(title);
                else
                    setTitle(title);
                mWebFragment.webView.loadUrl(url);
            }
        } else {
            mWebFragment.navigateToPage(url, title);
        }

        // Clears the whole back stack first, so each page opened from a menu sits right above the
        // root fragment and one back press returns there.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switchFragment(mWebFragment, true);
    }

    private void processMenuAction(int id) {
        // In directory mode the menu button stays visible only for the home action.
        if (isDirectory && Config.menuType.usesNavigationBar() && id != R.id.action_home )
            findViewById(R.id.iv_menu).setVisibility(View.INVISIBLE);

        Intent intent = new Intent();
        boolean startIntent = false;
        String flurry_code = null;
        switch (id) {
            case R.id.action_home:
                // Home clears every stacked screen and shows the root menu fragment without adding
                // it to the back stack.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                switchFragment(mDrawerMenuFragment, false);

                break;
            case R.id.action_main_menu:
                break;
            case R.id.action_contact:
                // Non-drawer layouts dial the configured phone number at once; drawer layouts
                // instead offer a choice of phone when one is set, email, and cancel.
                if(Config.app_cancelled || !Config.menuType.usesDrawer()) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("tel:" + Config.phone));
                    startIntent = true;
                    flurry_code = getString(R.string.flurry_code_call);
                } else {
                    ArrayList<String> items = new ArrayList<>();
                    if(Config.phone != null && !Config.phone.isEmpty()) items.add(getString(R.string.action_phone));
                    items.add(getString(R.string.action_email));
                    items.add(getString(R.string.action_cancel));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.action_contact);
                    builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PopupMenu p = new PopupMenu(MainActivity.this, null);
                            Menu menu = p.getMenu();
                            getMenuInflater().inflate(R.menu.popup_contact, menu);
                            // The picked dialog entry selects the popup_contact item at the same
                            // position counted from the end, as the phone entry may be left out.
                            onMenuItemClick(menu.getItem(which + menu.size() - items.size()));
                        }
                    });
                    builder.show();
                }
                break;
            case R.id.action_phone:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("tel:" + Config.phone));
                startIntent = true;
                flurry_code = getString(R.string.flurry_code_call);
                break;
            case R.id.action_email:
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + Config.email));
                startIntent = true;
                flurry_code = getString(R.string.flurry_code_email);
                break;
            case R.id.action_map:
                // A new map fragment is made on every map action and put on the back stack, so
                // back returns to the previous screen.
                mMapFragment = MapFragment.newInstance(Config.lat, Config.lon);
                switchFragment(mMapFragment, true);
                flurry_code = getString(R.string.flurry_code_direction);

                break;
            case R.id.action_targeted:
                Intent targetedIntent = new Intent(getApplicationContext(), AlertHistoryActivity.class);
                targetedIntent.putExtra("appId", Config.appId);
                // Both the targeted and history entries open the alert history screen with the app
                // id and the target categories.
                targetedIntent.putStringArrayListExtra("categories", Config.targets);
                startActivity(targetedIntent);
                break;
            case R.id.action_history:
                Intent historyIntent = new Intent(getApplicationContext(), AlertHistoryActivity.class);
                historyIntent.putExtra("appId", Config.appId);
                historyIntent.putStringArrayListExtra("categories", Config.targets);
                startActivity(historyIntent);

                break;
            case R.id.action_cancel:

                break;
            case R.id.action_notes:
                switchFragment(NoteFragment.newInstance(), true);
                break;
            default:
                // Ids that are not fixed actions are taken as Config menu item ids.
                onMmaMenuItemClick(Config.getMenuItem(id));
                break;
        }

        // The analytics event and the external intent run after the switch, and the drawer is
        // closed on every path, including cancel and the main menu action.
        if (flurry_code != null) {
            FlurryAgent.logEvent(Config.guids.get(flurry_code) + "::" + flurry_code);
        }

        if(startIntent) {
            startActivity(intent);
        }

        if ( mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    public void showTargetedAlert() {
        // Opens the targeted alert screen with the same app id and categories used by the alert
        // history.
        Intent intent = new Intent(getApplicationContext(), TargetedAlertActivity.class);
        intent.putExtra("appId", Config.appId);
        intent.putStringArrayListExtra("categories", Config.targets);
        startActivity(intent);
    }

    public void showFromMore(MenuItem item) {
        // Items other than contact and map are run only after onBackPressed has popped the More
        // screen; contact and map run at once, and the stored item is then cleared by the next
        // back press without running again.
        fromMoreItem = item;
        if (fromMoreItem.getItemId() != R.id.action_contact && fromMoreItem.getItemId() != R.id.action_map) {
            onBackPressed();
        } else {
            onNavigationItemSelected(fromMoreItem);
        }
    }

    public void showMenuButton() {
        // Has no effect outside directory mode, without a navigation bar, or when the layout lacks
        // the menu button.
        if (isDirectory && Config.menuType.usesNavigationBar() && findViewById(R.id.iv_menu) != null)
            findViewById(R.id.iv_menu).setVisibility(View.VISIBLE);
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setBackHolderTitle(String title) {
        // Directory layouts show this title in the back bar; other layouts have no such view, so
        // the call does nothing there.
        if (findViewById(R.id.tv_title) != null)
            ((TextView)findViewById(R.id.tv_title)).setText(title);
    }

    public void setMenuViewVisibility(int visibility) {
        menuView.setVisibility(visibility);
    }

    /**
     * Showing the back bar again also requests portrait, which is why the sensor listener resets
     * its cached orientation once the custom view ends.
     */
    public void hideBackButton(boolean hide) {
        if ( hide)
            findViewById(R.id.back_holder).setVisibility(View.GONE);
        else {
            findViewById(R.id.back_holder).setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
