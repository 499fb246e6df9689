package com.seltelio.urplay.app;

/**
 * A favorite: its name is the page title and its url is the page address.
 */
public class FavoriteParcelable {
	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
