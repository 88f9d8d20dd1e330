/*
 * Lets the user search apps by name, mark favourites and open one. Typing three or more characters
 * sends a paged name lookup through WebService, and onData turns the JSON array into SearchResult
 * rows, flagging those already stored as favourites. Tapping a row saves its id under
 * "recent_app_id" and requests that app's config, as does the recent button with the saved id; a
 * config that parses starts MainActivity. The static searchResults list backs the adapter and is
 * re-flagged when FavouritesActivity returns. A three-page tutorial overlays the screen and closes
 * on Skip, on Back, or when the user drags past its last page.
 */
package com.sydavia.camejovenjabcg;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryActivity extends AppCompatActivity implements WebService.Listener {

	private ListView listView;
	private SearchView searchView;
	private ListViewSearchResultAdapter adapter;
	/**
	 * Static and shared with the adapter built in onData, so it is cleared and refilled in place
	 * for each response; row clicks index it by list position.
	 */
	public static ArrayList<SearchResult> searchResults = new ArrayList<>();
	/**
	 * Reloaded from preferences before each result set is flagged and again when the favourites
	 * screen returns.
	 */
	public static ArrayList<SearchResult> favouriteList = new ArrayList<>();
	private ViewPager viewPager;
	private TutorialAdapter tutorialAdapter;
	/**
	 * Set when a drag starts on the last tutorial page and read by onPageScrolled to decide
	 * whether to close the tutorial.
	 */
	private boolean isLastPage;
	SharedPreferences sharedPreferences;
	int[] tutorialImages = {
			R.drawable.tutorial_1,
			R.drawable.tutorial_2,
			R.drawable.tutorial_3
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fresco has to be initialized before any SimpleDraweeView, such as the row thumbnails,
		// loads an image.
		Fresco.initialize(this);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_directory);
		listView = (ListView) findViewById(R.id.listview);
		searchView = (SearchView) findViewById(R.id.searchview);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		findViewById(R.id.iv_recent).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty default means no app has been opened from a list yet.
				String recentAppId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("recent_app_id", "");
				if (recentAppId.equals("")) {
					Toast.makeText(getApplicationContext(), "No recently visited app", Toast.LENGTH_SHORT).show();
				} else {
					getConfig(recentAppId);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position maps straight into searchResults because the adapter shows that
				// list in the same order.
				String appId = searchResults.get(position).getId();
				getConfig(appId);
				// The id is stored as the recent app whether or not the config request later
				// succeeds.
				sharedPreferences.edit().putString("recent_app_id", appId).commit();
			}
		});

		findViewById(R.id.iv_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTutorial();
			}
		});

		// A click listener, even an empty one, makes the overlay clickable so it swallows taps
		// meant for the views beneath it while the tutorial shows.
		findViewById(R.id.transparent_background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Same as above: the progress overlay blocks taps while a request is running.
		findViewById(R.id.progress_holder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideTutorial();
			}
		});

		findViewById(R.id.iv_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTutorial();
			}
		});

		findViewById(R.id.iv_favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request code lets onActivityResult refresh the star flags on return.
				startActivityForResult(new Intent(getApplicationContext(), FavouritesActivity.class), REQUEST_CODE_FAVOURITES);
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Queries under three characters clear the list instead of querying; submit and
				// every text change run the same check, so each keystroke from the third character
				// on sends a request.
				if (s.equals("") || s.length() < 3) {
					listView.setAdapter(null);
				} else {
					getAppsByName(s);
				}
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				if (s.equals("") || s.length() < 3) {
					listView.setAdapter(null);
				} else {
					getAppsByName(s);
				}
				return false;
			}
		});
	}

	/**
	 * The help icon's visibility doubles as the flag onBackPressed uses to tell whether the
	 * tutorial is open.
	 */
	private void hideTutorial() {
		findViewById(R.id.tutorial_holder).setVisibility(View.GONE);
		findViewById(R.id.transparent_background).setVisibility(View.GONE);
		findViewById(R.id.iv_help).setVisibility(View.VISIBLE);
	}

	/**
	 * Each call attaches a new adapter, transformer, indicator binding and page listener, and
	 * hides the help icon while the tutorial is open.
	 */
	private void showTutorial() {
		findViewById(R.id.tutorial_holder).setVisibility(View.VISIBLE);
		findViewById(R.id.transparent_background).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_help).setVisibility(View.GONE);

		CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
		tutorialAdapter = new TutorialAdapter(this, tutorialImages);
		viewPager.setAdapter(tutorialAdapter);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		indicator.setViewPager(viewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// With three images lastIdx is 2. After a drag starts on page 2, a drag toward
				// page 1 reports position 1 and leaves the tutorial open, while pulling past the
				// end keeps position at 2 and closes it.
				int lastIdx = tutorialAdapter.getCount() - 1;
				if (isLastPage && position == lastIdx) {
					hideTutorial();
				}
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				int lastIdx = tutorialAdapter.getCount() - 1;
				int curItem = viewPager.getCurrentItem();
				// Any other state, such as settling or idle, clears the flag, so only a drag begun
				// on the last page counts.
				if (curItem == lastIdx && state == ViewPager.SCROLL_STATE_DRAGGING) {
					isLastPage = true;
				} else {
					isLastPage = false;
				}
			}
		});
	}

	private void getAppsByName(String name) {
		// The overlay stays up until onData handles the response.
		findViewById(R.id.progress_holder).setVisibility(View.VISIBLE);
		WebService webService = new WebService(this, getString(R.string.sydavia_json_get_apps_by_name), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetAppsByName);
		// Only page 0 with a page size of 20 is requested; this activity never asks for later
		// pages.
		webService.execute(new BasicNameValuePair("nameStart", name), new BasicNameValuePair("page", "0"), new BasicNameValuePair("pageSize", "20"));
	}

	private int REQUEST_CODE_FAVOURITES = 1;

	@Override
	public void onBackPressed() {
		// A hidden help icon means the tutorial is open, so Back closes it instead of leaving the
		// screen.
		if (findViewById(R.id.iv_help).getVisibility() == View.GONE) {
			hideTutorial();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the notification posted under id 0 before the activity is destroyed.
		notificationManager.cancel(0);
		super.onDestroy();
		System.exit(0);
	}

	/**
	 * Shows the progress overlay and requests the app's config; the answer arrives in onData under
	 * GetConfig.
	 */
	public void getConfig(String appId) {
		findViewById(R.id.progress_holder).setVisibility(View.VISIBLE);
		WebService webService = new WebService(this, getString(R.string.sydavia_json_get_app_config), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig);
		webService.execute(new BasicNameValuePair("applicationId", appId));
	}

	@Override
	public void onData(String data, WebService.RequestCode requestCode) {
		// Both kinds of request report back here, and requestCode tells them apart.
		switch (requestCode) {
			case GetConfig:
				try {
					// The overlay is hidden and MainActivity started only when parseConfig returns
					// normally.
					Config.parseConfig(data, this);
					findViewById(R.id.progress_holder).setVisibility(View.GONE);
					startActivity(new Intent(this, MainActivity.class));
				} catch (Exception e) {

				}
				break;
			case GetAppsByName:
				// Reloaded so rows starred on other screens come back flagged; contains relies on
				// SearchResult.equals.
				favouriteList = FavouritesHelper.getFavourites(sharedPreferences);
				findViewById(R.id.progress_holder).setVisibility(View.GONE);
				hideSoftKeyboard();
				// Cleared before parsing, so a malformed response leaves the list empty.
				searchResults.clear();
				try {
					JSONArray json = new JSONArray(data);
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonObj = json.getJSONObject(i);
						SearchResult item = new SearchResult(jsonObj);
						if (favouriteList.contains(item)) {
							item.setFavourite(true);
						}
						searchResults.add(item);
					}
					adapter = new ListViewSearchResultAdapter(this, 0, searchResults, false);
					// The query is checked again because the user may have shortened it below
					// three characters while the request was running, and a late response must not
					// refill the list.
					if (searchView.getQuery().length() >= 3) {
						listView.setAdapter(adapter);
					} else {
						listView.setAdapter(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listView.setAdapter(null);
				}
				break;
		}
	}

	public void hideSoftKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager =
					(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only clears flags for rows no longer stored; rows starred on the favourites screen are
		// not set here. A null adapter means no search has run yet.
		if (requestCode == REQUEST_CODE_FAVOURITES) {
			if (adapter != null) {
				favouriteList = FavouritesHelper.getFavourites(sharedPreferences);
				for (int i = 0; i < searchResults.size(); i++) {
					if (!favouriteList.contains(searchResults.get(i))) {
						searchResults.get(i).setFavourite(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
}
