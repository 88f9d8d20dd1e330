/*
 * Renders SearchResult rows for both the search screen and the favourites screen, chosen by
 * isFromFavourites, and receives SwipeDragListView's drag-sort callbacks. On the search screen the
 * star toggles both the stored favourite and the item's flag. On the favourites screen every star
 * shows selected and the delete icon appears in edit mode. Removals go to FavouritesActivity,
 * while drops are saved straight to preferences. The caller's list is used directly, so changes
 * made here and in the activity are seen by both.
 */
package com.sydavia.camejovenjabcg;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydavia.camejovenjabcg.customview.SwipeDragListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ListViewSearchResultAdapter extends ArrayAdapter<SearchResult> implements SwipeDragListView.DragSortListener {
	/**
	 * Caches a row's child views on its tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		private TextView tvName;
		private SimpleDraweeView thumbnail;
		private ImageView ivFavourite;
		private ImageView delete;
		private RelativeLayout holder;
	}

	private Context mContext = null;
	private ArrayList<SearchResult> mList = new ArrayList<SearchResult>();
	private SharedPreferences sharedPref;
	private boolean isFromFavourites;
	private LayoutInflater layoutInflater;

	public ListViewSearchResultAdapter(Context context, int layoutResourceId, ArrayList<SearchResult> list, boolean isFromFavourites) {
		super(context, layoutResourceId, list);
		mContext = context;
		mList = list;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		this.isFromFavourites = isFromFavourites;
		layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			row = layoutInflater.inflate(R.layout.item_search_result, null);

			holder = new ViewHolder();
			holder.tvName = (TextView) row.findViewById(R.id.tv_name);
			holder.thumbnail = (SimpleDraweeView) row.findViewById(R.id.thumbnail);
			holder.ivFavourite = (ImageView) row.findViewById(R.id.iv_favourite);
			holder.delete = (ImageView) row.findViewById(R.id.iv_delete);
			holder.holder = (RelativeLayout) row.findViewById(R.id.search_result_holder);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		final SearchResult item = mList.get(position);

		// The delete icon shows only on the favourites screen, and only in edit mode.
		if (isFromFavourites && item.isShowEdit()) {
			holder.delete.setVisibility(View.VISIBLE);
		} else {
			holder.delete.setVisibility(View.GONE);
		}

		// Rebound on every call because a recycled row may now show another position; the icon is
		// only visible on the favourites screen, which is where the cast applies.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((FavouritesActivity)mContext).showDeleteAlert(position, true);
			}
		});
		holder.tvName.setText(item.getName());
		holder.thumbnail.setImageURI(Uri.parse(item.getIconUrl()));
		// The favourites screen always shows the selected star, whatever the item's flag says.
		if (item.isFavourite() || isFromFavourites) {
			holder.ivFavourite.setImageResource(R.drawable.ic_favourite_selected);
		} else {
			holder.ivFavourite.setImageResource(R.drawable.ic_favourite_unselected);
		}

		holder.ivFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stars do nothing on the favourites screen.
				if (!isFromFavourites) {
					if (item.isFavourite()) {
						FavouritesHelper.removeFromFavourites(mContext, sharedPref, item);
						item.setFavourite(false);
					} else {
						FavouritesHelper.addToFavourites(mContext, sharedPref, item);
						item.setFavourite(true);
					}
					notifyDataSetChanged();
				}
			}
		});

		return row;
	}

	@Override
	public void drag(int from, int to) {

	}

	/**
	 * Shifts each row between from and to one step toward from, then puts the moved item at to.
	 * Moving 0 to 2 in [A,B,C] sets index 0 to B, index 1 to C, then index 2 to A, giving [B,C,A],
	 * which is saved at once.
	 */
	@Override
	public void drop(int from, int to) {
		if (from != to) {
			SearchResult item = mList.get(from);
			int dir = from < to ? 1 : -1;

			for (int i = from; i != to; i += dir) {
				mList.set(i, mList.get(i+dir));
			}

			mList.set(to, item);
			FavouritesHelper.saveFavourites(sharedPref, mList);
			notifyDataSetChanged();
		}
	}

	@Override
	public void remove(int which) {
		((FavouritesActivity)mContext).showDeleteAlert(which, false);
	}
}
