/*
 * Forwards JavaScript callbacks from a web page to a Listener and builds a menu from a JSON page
 * tree. The three @JavascriptInterface methods and onData only pass calls on, with a web service
 * response delivered as a retrieved menu. parseJson walks the page array depth first and adds a
 * submenu entry for each visible, titled page without a module id. It records each such page in
 * jsonObjects in the same order as the item ids it hands out.
 */
package com.sydavia.camejovenjabcg;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsHandler implements WebService.Listener {
	private static final String TAG = "JsHandler";
	private Listener mListener;
	public List<JSONObject> jsonObjects = new ArrayList<>();

	public JsHandler(Listener listener) {
		this.mListener = listener;
	}

	@JavascriptInterface
	public void onHtmlProcessed() {
		mListener.onHtmlProcessed();
	}

	@JavascriptInterface
	public void onMenuRetrieved(String menu) {
		mListener.onMenuRetrieved(menu);
	}

	@JavascriptInterface
	public void getMenuViaApi() {
		mListener.getMenuViaApi();
	}

	/**
	 * Returns the next free item id. Starting at 0 with pages A and B, where B has sub page C,
	 * gives A=0, B=1, C=2 and returns 3. Pages with a module id are skipped along with their sub
	 * pages; hidden pages add no item, but their sub pages are still walked.
	 */
	public int parseJson(MenuItem menuItem, JSONArray leftArray, int start) {
		try {
			for (int i = 0; i < leftArray.length(); i++) {
				JSONObject e = leftArray.getJSONObject(i);
				String module = e.optString("moduleId");
				// org.json's optString turns a JSON null into the text "null", so that counts as
				// no module too.
				if (module.isEmpty() || module.equalsIgnoreCase("null")) {
					if (!e.optBoolean("hide")) {
						String title = e.optString("title");
						// entries without a title are skipped together with their sub pages
						if (title.isEmpty()) {
							continue;
						}
						menuItem.getSubMenu().add(Menu.NONE, start, start, title);
						jsonObjects.add(e);
						start++;
					}
					if (e.optJSONArray("subPages") != null) {
						start = parseJson(menuItem, e.optJSONArray("subPages"), start);
					}
				}
			}
		} catch (Exception e) {
			// A failure stops the walk at that level, but ids already handed out are still
			// reflected in the returned value.
			Log.e(TAG, e.toString());
		}
		return start;
	}

	@Override
	public void onData(String response, WebService.RequestCode requestCode) {
		mListener.onMenuRetrieved(response);
	}

	public interface Listener {
		void onHtmlProcessed();
		void onMenuRetrieved(String menu);
		void getMenuViaApi();
	}
}
