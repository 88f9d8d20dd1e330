/*
 * Persists the favourites as a single Gson JSON string under the "favourites" preference key. Each
 * add or remove reads the whole list, changes it, and writes it all back with a synchronous
 * commit.
 */
package com.sydavia.camejovenjabcg;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FavouritesHelper {
	public static void saveFavourites(SharedPreferences sharedPref, ArrayList<SearchResult> list){
		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		Gson gson = new Gson();
		String json = gson.toJson(list);
		prefsEditor.putString("favourites", json);
		prefsEditor.commit();
	}

	public static ArrayList<SearchResult> getFavourites(SharedPreferences sharedPref){
		ArrayList<SearchResult> list;
		Gson gson = new Gson();
		String json = sharedPref.getString("favourites", "");
		// A missing key reads as the default and gives a new empty list instead of a parse.
		if (json.isEmpty()) {
			list = new ArrayList<SearchResult>();
		} else {
			// The TypeToken keeps the element type so Gson builds SearchResult objects rather than
			// maps.
			Type type = new TypeToken<ArrayList<SearchResult>>() {}.getType();
			list = gson.fromJson(json, type);
		}
		return list;
	}

	public static void addToFavourites(Context context, SharedPreferences sharedPref, SearchResult item){
		ArrayList<SearchResult> list = getFavourites(sharedPref);
		// Items are appended without checking for an existing id, so adding one twice stores two
		// entries.
		list.add(item);
		saveFavourites(sharedPref, list);
		Toast.makeText(context, "Added to favourites", Toast.LENGTH_SHORT).show();
	}

	public static void removeFromFavourites(Context context, SharedPreferences sharedPref, SearchResult item){
		ArrayList<SearchResult> list = getFavourites(sharedPref);
		// Matches by id, removes only the first match and saves only when one is found; the toast
		// shows either way.
		for (int i = 0;i<list.size();i++){
			if(item.getId().equals(list.get(i).getId())){
				list.remove(i);
				saveFavourites(sharedPref, list);
				break;
			}
		}
		Toast.makeText(context, "Removed from favourites", Toast.LENGTH_SHORT).show();
	}
}
