package com.seltelio.urplay.app;

/**
 * One stream of an HLS master playlist.
 */
public class PlayItem {
	String url;
	int bandwidth;

	public PlayItem(String url, int bandwidth) {
		this.url = url;
		this.bandwidth = bandwidth;
	}
}
