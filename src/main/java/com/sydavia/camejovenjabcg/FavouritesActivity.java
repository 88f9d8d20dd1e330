/*
 * Shows the stored favourites in a drag-sortable list with a browse mode and an edit mode. In
 * browse mode, tapping a row saves it as the recent app and requests its config, opening
 * MainActivity once that config parses. In edit mode, rows show a delete icon and can be
 * reordered. The adapter calls back into showDeleteAlert for every delete, and a confirmed delete
 * updates both preferences and the local list. The screen finishes when MainActivity returns
 * result code 1.
 */
package com.sydavia.camejovenjabcg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;

import com.sydavia.camejovenjabcg.customview.SwipeDragListView;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class FavouritesActivity extends AppCompatActivity implements WebService.Listener {

	private SwipeDragListView listView;
	private ArrayList<SearchResult> list = new ArrayList<>();
	private ListViewSearchResultAdapter adapter;
	private SharedPreferences sharedPreferences;
	/**
	 * False means browse mode, the state the screen opens in, with sorting off.
	 */
	private boolean isShowEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fresco.initialize(this);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_favourites);
		// Reordering saves items with their edit flag set, so every stored favourite is reset to
		// browse mode, written back and read again before display.
		list = FavouritesHelper.getFavourites(sharedPreferences);
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setShowEdit(false);
		}
		FavouritesHelper.saveFavourites(sharedPreferences, list);
		list = FavouritesHelper.getFavourites(sharedPreferences);
		listView = (SwipeDragListView) findViewById(R.id.listview);
		listView.getDragSortController().setSortEnabled(isShowEdit);

		findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.tv_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rows get the new mode before the flag flips, which is why the value is negated
				// here.
				for (int i = 0; i < list.size(); i++) {
					list.get(i).setShowEdit(!isShowEdit);
				}
				if (isShowEdit) {
					isShowEdit = false;
				} else {
					isShowEdit = true;
				}
				// Swipe-remove is enabled only outside edit mode and drag-sorting only inside it.
				listView.getDragSortController().setRemoveEnabled(!isShowEdit);
				listView.getDragSortController().setSortEnabled(isShowEdit);
				adapter.notifyDataSetChanged();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Taps are ignored in edit mode so reordering or deleting does not open an app.
				if (!isShowEdit) {
					findViewById(R.id.progress_holder).setVisibility(View.VISIBLE);
					String appId = list.get(position).getId();
					getConfig(appId);
					sharedPreferences.edit().putString("recent_app_id", appId).commit();
				}
			}
		});

		// The empty listener makes the progress overlay swallow taps while the config loads.
		findViewById(R.id.progress_holder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Passing true makes every row show a selected star and turns off star toggling.
		adapter = new ListViewSearchResultAdapter(this, 0, list, true);
		listView.setAdapter(adapter);
	}

	public void getConfig(String appId) {
		WebService webService = new WebService(this, getString(R.string.sydavia_json_get_app_config), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig);
		webService.execute(new BasicNameValuePair("applicationId", appId));
	}

	@Override
	public void onData(String data, WebService.RequestCode requestCode) {
		switch (requestCode) {
			case GetConfig:
				try {
					Config.parseConfig(data, this);
					findViewById(R.id.progress_holder).setVisibility(View.GONE);
					Intent intent = new Intent(this, MainActivity.class);
					// Started for a result so that result code 1 from MainActivity also closes
					// this screen.
					startActivityForResult(intent, 1);
				} catch (Exception e) {

				}
				break;
		}
	}

	/**
	 * Removes the item by id from preferences first, then by position from the list the adapter
	 * shows.
	 */
	public void deleteFromFavourites(int position) {
		FavouritesHelper.removeFromFavourites(getApplicationContext(), sharedPreferences, list.get(position));
		list.remove(position);
		adapter.notifyDataSetChanged();
	}

	public void showDeleteAlert(final int position, boolean isFromIcon) {
		// A swipe asks for confirmation only while remove is enabled; the delete icon always asks.
		if (listView.getDragSortController().isRemoveEnabled() || isFromIcon) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want delete?");
			builder.setCancelable(true);
			builder.setPositiveButton(
					"Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteFromFavourites(position);
							dialog.cancel();
						}
					});
			builder.setNegativeButton(
					"No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Redraws the list when the delete is declined, keeping the row shown.
							adapter.notifyDataSetChanged();
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 matches the startActivityForResult call in onData.
		if (requestCode == 1 && resultCode == 1) {
			finish();
		}
	}
}
