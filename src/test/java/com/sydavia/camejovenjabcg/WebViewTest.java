/*
 * Drives MainActivity's web screen under Robolectric: each test launches the activity, takes the
 * MMAWebView of the WebFragment shown and its ShadowWebView, then fires the view's WebViewClient
 * and WebChromeClient callbacks by hand and checks how the activity and view answer. The tests
 * cover the script run when a page finishes and the site menu it sends back, error retry and
 * progress, the order in which back closes things, a menu tap before any menu exists, and file
 * chooser and permission results going back to the page.
 */
package com.sydavia.camejovenjabcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.widget.ProgressBar;

import com.sydavia.camejovenjabcg.fragments.WebFragment;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebViewTest extends AppTest {

    private MainActivity activity;
    private MMAWebView web;

    /**
     * Must run first in each test: it sets activity and web, which mainMenu and the assertions
     * read.
     */
    private ShadowWebView start(String appId) throws Exception {
        activity = launch(appId);
        web = ((WebFragment) shown(activity)).webView;
        return shadowOf(web);
    }

    /**
     * Site menu entries are added to the submenu of the bottom bar's main menu item.
     */
    private Menu mainMenu() {
        return bottomMenu(activity).findItem(R.id.action_main_menu).getSubMenu();
    }

    @Test
    public void finishedPageRunsTheScriptWhoseSiteMenuJoinsTheBottomMenu() throws Exception {
        ShadowWebView page = start(null);
        // Makes the shadow call onPageStarted and onPageFinished on the client at the next
        // loadUrl, so loading Config.url counts as a finished page.
        page.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(Config.url);
        // Runs the work those callbacks posted to the main thread before the spinner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
        // A finished page runs Config.script followed by a call to processHtml(true).
        assertEquals(Config.script + "\nprocessHtml(true);", page.getLastEvaluatedJavascript());

        JsHandler handler = (JsHandler) page.getJavascriptInterface("JsHandler");
        // Calls the JavaScript bridge directly with the JSON array a page script would send.
        handler.onMenuRetrieved("[{\"title\": \"Courses\", \"url\": \"https://www.example.com/courses\"}]");
        // The test waits on isMenuLoaded rather than reading the menu at once.
        waitFor(() -> web.isMenuLoaded);
        // The first site entry gets item id 7, and choosing it loads its url in the web view.
        assertEquals("Courses", mainMenu().findItem(7).getTitle().toString());
        activity.onMenuItemClick(mainMenu().findItem(7));
        assertEquals("https://www.example.com/courses", page.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsTryAgainAndProgressFollowsThePage() throws Exception {
        ShadowWebView page = start(null);
        View tryAgain = activity.findViewById(R.id.button_try_again);
        // A proxy that answers true to every call, so isForMainFrame() is true and the error
        // counts as a failure of the page itself.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true);
        page.getWebViewClient().onPageStarted(web, "https://www.example.com/", null);
        page.getWebViewClient().onReceivedError(web, mainFrame, null);
        // An error followed by a finished page must leave try again showing and run no script.
        page.getWebViewClient().onPageFinished(web, "https://www.example.com/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        assertNull(page.getLastEvaluatedJavascript());

        // Try again reloads once and shows the spinner again.
        tryAgain.performClick();
        assertEquals(1, page.getReloadInvocations());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_spinner).getVisibility());
        ProgressBar progress = (ProgressBar) ((View) web.getParent()).findViewById(R.id.progressBar);
        // Progress of 40 shows the bar at 40; the later finished page hides both the bar and try
        // again.
        page.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        page.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(Config.url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, tryAgain.getVisibility());
    }

    @Test
    public void backClosesPopupThenFullScreenThenGoesBackInHistory() throws Exception {
        ShadowWebView page = start(null);
        WebChromeClient chrome = page.getWebChromeClient();
        // The popup is requested the platform's way, through a Message whose obj is a
        // WebViewTransport, for a non-dialog window opened by a user gesture.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = web.new WebViewTransport();
        chrome.onCreateWindow(web, false, true, open);
        ViewGroup parent = (ViewGroup) web.getParent();
        // The popup adds one view to the web view's parent, giving 5 children; closing it brings
        // this back to 4.
        assertEquals(5, parent.getChildCount());
        final boolean[] hidden = new boolean[1];
        // The callback records that the page was told its full-screen view ended.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        page.setCanGoBack(true);

        // Back undoes the newest layer first: the popup, then the full-screen view, which also
        // makes the web view visible again, then one step of history.
        activity.onBackPressed();
        assertFalse(web.isShowingPopup());
        assertEquals(4, parent.getChildCount());
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web.getVisibility());
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void earlyMenuTapWaitsForTheMenuFromTheWebService() throws Exception {
        // With the CAFE app id the menu comes through getMenuViaApi below.
        ShadowWebView page = start(CAFE);
        // A tap on the main menu item before any menu has loaded shows the loading toast and marks
        // the user as impatient.
        activity.onMenuItemClick(bottomMenu(activity).findItem(R.id.action_main_menu));
        assertEquals(activity.getString(R.string.info_menu_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(web.impatientUser);

        ((JsHandler) page.getJavascriptInterface("JsHandler")).getMenuViaApi();
        waitFor(() -> web.isMenuLoaded);
        assertFalse(web.impatientUser);
        assertEquals("[Menu, Opening hours]", titles(mainMenu()));
        activity.onMenuItemClick(mainMenu().findItem(1));
        assertEquals("https://www.example.com/cafe/hours", page.getLastLoadedUrl());
    }

    @Test
    public void fileChooserAndPermissionAnswersReachThePage() throws Exception {
        ShadowWebView page = start(null);
        final Uri[][] files = new Uri[1][];
        // The chooser starts an activity for result, and this ValueCallback receives the uris that
        // result carries.
        page.getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                files[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            // FileChooserParams is abstract, so each of its abstract methods is given here.
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        });
        // The request code the chooser was started with routes the result back to that callback,
        // the picked uri arriving as the single element.
        int chooser = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        Uri picked = Uri.parse("content://files/1");
        activity.onActivityResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, files[0][0]);

        final String[][] granted = new String[1][];
        // A page asking for video capture makes the activity request the CAMERA permission.
        page.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://www.example.com/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        int asked = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Granting CAMERA hands the resources the page asked for to grant().
        activity.onRequestPermissionsResult(asked, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0][0]);
    }
}
