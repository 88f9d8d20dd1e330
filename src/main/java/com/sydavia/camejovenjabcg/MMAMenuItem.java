/*
 * Menu entry that Gson maps to and from JSON: only fields marked @Expose take part, each under the
 * key in its @SerializedName. Serializable, with a fixed serialVersionUID so the stream class
 * version does not change.
 */
package com.sydavia.camejovenjabcg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MMAMenuItem implements Serializable {

	private static final long serialVersionUID = -4566236340377475812L;
	
	@Expose @SerializedName("menuId")
	public String menuId;
	@Expose @SerializedName("title")
	public String title; 
	@Expose @SerializedName("iconId")
	public String iconId;
	@Expose @SerializedName("url")
	public String url;
	@Expose @SerializedName("externalLink")
	public boolean externalLink;
	@Expose @SerializedName("order") 
	public int order;
	@Expose @SerializedName("moduleId")
	public String moduleId;
	/**
	 * Unlike the other keys, this one is capitalised, so the JSON must use "OriginalUrl".
	 */
	@Expose @SerializedName("OriginalUrl")
	public String originalUrl;
	@Expose @SerializedName("hide") 
	public boolean hide;
	
}
