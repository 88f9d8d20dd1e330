/*
 * Holds one app from a JSON search answer. Only the id, name and icon URL come from the JSON,
 * while the favourite and edit flags start false and are set later.
 */
package com.sydavia.camejovenjabcg;

import org.json.JSONObject;

/**
 * One app of the apps-by-name answer; two results are equal when their ids are.
 */
public class SearchResult {

	private String id;
	private String name;
	private String iconUrl;
	private boolean favourite;
	private boolean showEdit;

	public SearchResult(JSONObject json) {
		// optString returns an empty string for a missing key, so id is never null and equals and
		// hashCode cannot throw; two results that both lack an id count as equal.
		id = json.optString("ApplicationId");
		name = json.optString("Name");
		iconUrl = json.optString("IconUrl");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public boolean isShowEdit() {
		return showEdit;
	}

	public void setShowEdit(boolean showEdit) {
		this.showEdit = showEdit;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SearchResult && id.equals(((SearchResult) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
