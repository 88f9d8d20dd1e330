/*
 * Shows a web page in the app's custom web view, with a title, a progress bar and a try-again
 * button that reloads. The URL and title come from newInstance and are saved with the web view's
 * state, so after recreation onCreate restores them and onCreateView restores the page instead of
 * reloading it. onCreateView shows the host's loading indicator, sets titles, and wires the custom
 * view container and the progress bar. When an action bar exists, the bar is taken from the
 * activity's root view. The inner classes open new-window requests in a popup web view and keep
 * link loads inside the view.
 */
package com.sydavia.camejovenjabcg.fragments;

import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sydavia.camejovenjabcg.Config;
import com.sydavia.camejovenjabcg.MMAWebView;
import com.sydavia.camejovenjabcg.MainActivity;
import com.sydavia.camejovenjabcg.R;

public class WebFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "WebFragment";

    private String mUrl;
    private String mTitle;
    /**
     * Null until onCreateView runs, which is why isMenuLoaded and onSaveInstanceState check it.
     */
    public MMAWebView webView;

    private FrameLayout customViewContainer;

    public WebFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance  using
     * the provided parameters.
     *
     * @param webUrl URL of web site to load.
     * @param title Title to show.
     *
     * @return A new instance of fragment WebFragment.
     */
    public static WebFragment newInstance(String webUrl, String title) {
        WebFragment fragment = new WebFragment();
        fragment.mUrl = webUrl;
        fragment.mTitle = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated by the system gets back the URL and title it was given.
        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString("url");
            mTitle = savedInstanceState.getString("title");
        }

        // Web contents debugging is turned on only for debuggable builds on API 19 or higher,
        // where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getContext()).showLoading();

        if (((MainActivity)getContext()).isDirectory()) {
            ((MainActivity) getContext()).setBackHolderTitle(mTitle);
        }
        getActivity().setTitle(mTitle);

        View view = inflater.inflate(R.layout.fragment_web, container, false);

        customViewContainer = (FrameLayout) view.findViewById(R.id.customViewContainer);

        webView = (MMAWebView) view.findViewById(R.id.webview);

        // WebView
        webView.setCustomViewContainer(customViewContainer);
        WebSettings webSettings = webView.getSettings();
        // A wide viewport lets pages size themselves from their viewport meta tag.
        webSettings.setUseWideViewPort(true);

        Button tryAgainButton = (Button) view.findViewById(R.id.button_try_again);
        tryAgainButton.setOnClickListener(this);

        // For any menu type except Toolbar, the menu counts as loaded at once; with Toolbar the
        // flag keeps whatever value the web view holds.
        if (Config.menuType != Config.MenuType.Toolbar) {
            webView.isMenuLoaded = true;
        }

        ProgressBar progressBar;
        // With an action bar, the progress bar is in the activity layout and is reached through
        // the container's root view, so container must be non-null in that case.
        if (((MainActivity)getActivity()).getSupportActionBar() != null)
            progressBar = (ProgressBar) container.getRootView().findViewById(R.id.progressBar);
        else
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView.setProgressbar(progressBar);

        // A fresh start loads mUrl; after recreation the saved WebView state is restored instead,
        // or mUrl loaded when no page was saved.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(mUrl);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these keys back.
        outState.putString("url", mUrl);
        outState.putString("title", mTitle);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Sets the URL and title to show.
     * @param newUrl
     * @param title
     */
    public void navigateToPage(String newUrl, String title) {
        // Only stores the values; nothing loads until onCreateView runs again and reads them.
        mUrl = newUrl;
        mTitle = title;
    }

    public boolean isMenuLoaded() {
        if (webView != null)
            return webView.isMenuLoaded;
        else
            return false;
    }

    class UriChromeClient extends WebChromeClient{
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

            // The popup fills the web view's parent, which must be a RelativeLayout, and is handed
            // back through the transport so the page's new window loads into it.
            WebView popupWebView = new WebView(view.getContext());
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.setWebViewClient(new UriWebViewClient());

            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.getSettings().setSavePassword(false);
            popupWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ((RelativeLayout)view.getParent()).addView(popupWebView);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            // Sending the message completes the new-window request, and returning true reports
            // that a window was created.
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.d("onCloseWindow", "called");
        }
    }

    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){

            // Every link loads in the same view, and returning true skips the default handling.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", error.toString());
            // The superclass handling cancels the request, so a page with a certificate error does
            // not load.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onClick(View view) {
        ((MainActivity)getActivity()).showLoading();
        webView.reload();
    }
}
