/*
 * Hosts the site's pages and ties them to the app's own screens. When a page finishes without a
 * main-frame error, Config.script runs in it, and the script reports back through the JsHandler
 * object registered under the name "JsHandler"; its listener calls land here and are posted to the
 * UI thread, where addSiteMenu turns the site menu into bottom-menu entries and Config.menuItems
 * entries. Full-screen video, pop-up windows, file choosers and permission prompts go through
 * MainActivity and this view's parent. So the context must be a MainActivity, and its owner must
 * pass activity and permission results to onActivityResult and onRequestPermissionsResult here.
 */
package com.sydavia.camejovenjabcg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The web view of WebFragment. Each page that finishes runs Config.script with a JsHandler, which
 * hands the site's menu to the bottom menu; the page's pop-up windows, full-screen video, file
 * choosers and permission prompts are shown by the app.
 */
public class MMAWebView extends WebView implements JsHandler.Listener {

    private static final String TAG = "MMAWebView";
    /**
     * The file chooser is started on the activity with this code, so its result only reaches the
     * page if the activity passes it back to onActivityResult here.
     */
    private static final int REQUEST_FILE_CHOOSER = 1001;
    private static final int REQUEST_PERMISSIONS = 1002;

    /**
     * Set only once addSiteMenu has added the site menu; after that, later pages cannot add the
     * menu a second time.
     */
    public boolean isMenuLoaded;
    /** Set when the user taps the menu before it is loaded; the menu then opens once it is. */
    public boolean impatientUser;

    /**
     * Created with this view as its listener, so menu and processing callbacks from the page come
     * back to the methods below.
     */
    private JsHandler mJsHandler = new JsHandler(this);
    private ProgressBar mProgressBar;
    private FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private WebView mPopup;
    private boolean mLoadFailed;
    private ValueCallback<Uri[]> mFilePathCallback;
    private PermissionRequest mPermissionRequest;

    public MMAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Multiple-window support is what makes WebView call onCreateWindow for window.open and
        // target links, instead of loading them in this view.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The page's script reaches the handler as window.JsHandler; the name must match what
        // Config.script calls.
        addJavascriptInterface(mJsHandler, "JsHandler");
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient());
    }

    public void setCustomViewContainer(FrameLayout customViewContainer) {
        mCustomViewContainer = customViewContainer;
    }

    public void setProgressbar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public boolean inCustomView() {
        return mCustomView != null;
    }

    public void hideCustomView() {
        if (inCustomView()) {
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewContainer.setVisibility(GONE);
            setVisibility(VISIBLE);
            // mCustomView is cleared before onCustomViewHidden, so if that callback leads back
            // here, inCustomView is already false and nothing is removed twice.
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            if (getActivity().isDirectory()) {
                getActivity().hideBackButton(false);
            }
        }
    }

    public boolean isShowingPopup() {
        return mPopup != null;
    }

    /**
     * Removes the pop-up from the parent it was added to in onCreateWindow, then destroys it and
     * clears the field, so isShowingPopup turns false.
     */
    public void dismissPopUp() {
        ((ViewGroup) getParent()).removeView(mPopup);
        mPopup.destroy();
        mPopup = null;
    }

    /**
     * Hands the files picked for the page's file chooser back to the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_FILE_CHOOSER && mFilePathCallback != null) {
            // Only the result intent's data URI is handed back; a cancelled or empty result passes
            // null, which tells the page that nothing was picked.
            mFilePathCallback.onReceiveValue(resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null
                    ? new Uri[]{intent.getData()} : null);
            // The callback is cleared once used, so a later result with the same code cannot be
            // delivered a second time.
            mFilePathCallback = null;
        }
    }

    /**
     * Grants the page what it asked for only when every permission it needs was granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS && mPermissionRequest != null) {
            // An empty result array counts as refused, and each result is ANDed in. For example,
            // [GRANTED, DENIED] leaves granted false and the page is denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                mPermissionRequest.grant(mPermissionRequest.getResources());
            } else {
                mPermissionRequest.deny();
            }
            mPermissionRequest = null;
        }
    }

    @Override
    public void onHtmlProcessed() {
        Log.v(TAG, "Page processed");
    }

    @Override
    public void onMenuRetrieved(final String menu) {
        // The page calls in on its own thread.
        post(new Runnable() {
            @Override
            public void run() {
                addSiteMenu(menu);
            }
        });
    }

    @Override
    public void getMenuViaApi() {
        post(new Runnable() {
            @Override
            public void run() {
                // The menu answer goes to mJsHandler as the WebService listener, not to this view.
                WebService menuService = new WebService(getContext(), getContext().getString(R.string.sydavia_json_get_site_menu),
                        mJsHandler, WebService.HttpMethod.JSON, WebService.RequestCode.None);
                menuService.execute(new BasicNameValuePair("applicationId", Config.appId));
            }
        });
    }

    /**
     * Adds the site's menu to the bottom menu's main submenu once. The entry ids go on from the
     * config's items, and each entry is added to Config.menuItems at the index of its id.
     */
    private void addSiteMenu(String menu) {
        ActionMenuView menuView = (ActionMenuView) getActivity().findViewById(R.id.actionMenuView);
        MenuItem mainMenu = menuView == null ? null : menuView.getMenu().findItem(R.id.action_main_menu);
        // A menu that is missing or already loaded ends the call without setting isMenuLoaded, so
        // a later page can still add the menu once the bottom menu exists.
        if (isMenuLoaded || mainMenu == null) {
            return;
        }
        try {
            // parseJson appends to jsonObjects, so only the objects from index first onward are
            // new. For example, with 5 items in Config.menuItems and 3 objects appended, start is
            // 5 and the new items get orders 5, 6 and 7.
            int first = mJsHandler.jsonObjects.size();
            int start = Config.menuItems.size();
            mJsHandler.parseJson(mainMenu, new JSONArray(menu), start);
            Gson gson = new Gson();
            for (int i = first; i < mJsHandler.jsonObjects.size(); i++) {
                MMAMenuItem item = gson.fromJson(mJsHandler.jsonObjects.get(i).toString(), MMAMenuItem.class);
                // The order is read before the add, so each new item's order equals its index in
                // Config.menuItems.
                item.order = Config.menuItems.size();
                Config.menuItems.add(item);
            }
            // This is set only after parsing succeeds; a JSONException leaves it false, so the
            // menu can be tried again.
            isMenuLoaded = true;
            // A tap that came before loading is answered now by opening the main submenu as if it
            // had been tapped.
            if (impatientUser) {
                impatientUser = false;
                menuView.getMenu().performIdentifierAction(R.id.action_main_menu, 0);
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * The cast fails unless the view was inflated with a MainActivity as its context.
     */
    private MainActivity getActivity() {
        return (MainActivity) getContext();
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is reset at each start; without this, one failed load would keep the
            // try-again button shown for every later page.
            mLoadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors from images, scripts and other sub-resources are ignored; only a failed main
            // document counts.
            if (request.isForMainFrame()) {
                mLoadFailed = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            getActivity().hideLoading();
            View tryAgain = ((View) getParent()).findViewById(R.id.button_try_again);
            // The try-again button is looked up in the parent, so it must be a sibling of this
            // view.
            if (mLoadFailed) {
                tryAgain.setVisibility(VISIBLE);
            } else {
                tryAgain.setVisibility(GONE);
                // A call to processHtml with Config.hide_siteMenu is appended to the script text,
                // so the script and the call run in one evaluation.
                evaluateJavascript(Config.script + "\nprocessHtml(" + Config.hide_siteMenu + ");", null);
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressBar != null) {
                mProgressBar.setProgress(newProgress);
                // The bar is hidden when progress reaches 100 and shown again for any lower value.
                mProgressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.addView(view);
            mCustomViewContainer.setVisibility(VISIBLE);
            // The web view is hidden while the full-screen view fills the container, and
            // hideCustomView undoes these steps in reverse.
            setVisibility(GONE);
            if (getActivity().isDirectory()) {
                getActivity().hideBackButton(true);
            }
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Only one pop-up is tracked at a time, and it gets its own plain WebViewClient, so it
            // skips the script and try-again handling.
            mPopup = new WebView(getContext());
            mPopup.getSettings().setJavaScriptEnabled(true);
            mPopup.setWebViewClient(new WebViewClient());
            // It shares this chrome client, so its window.close reaches onCloseWindow and its
            // progress drives the same bar.
            mPopup.setWebChromeClient(this);
            mPopup.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) getParent()).addView(mPopup);
            ((WebViewTransport) resultMsg.obj).setWebView(mPopup);
            // The pop-up is handed to the opener through the WebViewTransport, and sending the
            // message completes the window creation.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            if (window == mPopup) {
                dismissPopUp();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // The callback is kept until onActivityResult answers it.
            mFilePathCallback = filePathCallback;
            getActivity().startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER);
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            List<String> permissions = new ArrayList<>();
            // Only camera and microphone resources are mapped to Android permissions; other
            // resources add nothing to the list.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    permissions.add(android.Manifest.permission.CAMERA);
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    permissions.add(android.Manifest.permission.RECORD_AUDIO);
                }
            }
            if (permissions.isEmpty()) {
                // A request with nothing to map is denied at once and is not kept.
                request.deny();
            } else {
                // The request is kept until onRequestPermissionsResult grants or denies it.
                mPermissionRequest = request;
                ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]),
                        REQUEST_PERMISSIONS);
            }
        }
    }
}
