package com.seltelio.urplay.app;

/**
 * A favorite: its name is the page title and its other string is the page address.
 */
public class FavoriteParcelable {
	private String name;
	private String other;

	public String getname() {
		return name;
	}

	public void setname(String name) {
		this.name = name;
	}

	public String getother() {
		return other;
	}

	public void setother(String other) {
		this.other = other;
	}
}
