package com.seltelio.urplay.app;

import android.webkit.WebView;

import java.util.ArrayList;

/**
 * What PageLoader and PlaylistLoader report back on the main thread.
 */
public interface TaskCompleteCallback {
	void pageLoaded(String url, String encoding, String data, WebView view, boolean hasPlaylist, int time, String title, String pageTitle, boolean isLive);

	void playlistLoaded(String url, ArrayList<PlayItem> streamList, PlaylistError error, String subData);

	void pageError(WebView view, String url);
}
