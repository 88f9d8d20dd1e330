/*
 * Read-only Serializable holder pairing a module id with a page title and URL, all set once in the
 * constructor and exposed only through getters.
 */
package com.sydavia.camejovenjabcg;

import java.io.Serializable;

public class MMAModuleWebPage implements Serializable {

	private String moduleId;
	private String title;
	private String url;
	
	public MMAModuleWebPage(String moduleId, String title, String url) {
		super();
		this.moduleId = moduleId;
		this.title = title;
		this.url = url;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

}
