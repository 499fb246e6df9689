/*
 * Shows the site in a WebView and sends its link taps, the back key, the options menu and the
 * stored settings through CustomWeb, which fetches pages itself and keeps its own url history.
 * onCreate must create CustomWeb and set it as the client before anything loads. It then restores
 * a saved history or takes a url extra from the starting intent. onResume pushes the default
 * shared preferences into CustomWeb each time the activity comes to the front.
 */
package com.seltelio.urplay.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.seltelio.urplay.R;

import java.util.ArrayList;

/**
 * The start: urplay.se in a WebView whose client, CustomWeb, fetches every page itself.
 */
public class MainActivity extends Activity {
	/**
	 * Item ids shared by onCreateOptionsMenu and the switch in onOptionsItemSelected, so each must
	 * stay distinct.
	 */
	static final int MENU_REFRESH = 1;
	static final int MENU_ADD_FAVORITE = 2;
	static final int MENU_FAVORITES = 3;
	static final int MENU_SETTINGS = 4;

	WebView webView;
	CustomWeb customWeb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		webView = findViewById(R.id.webview);
		// There is a saved history only when the activity is recreated, as on rotation; on a first
		// start savedInstanceState is null.
		ArrayList<String> history = savedInstanceState == null ? null : savedInstanceState.getStringArrayList("history");
		String url = getIntent().getStringExtra("url");
		// The flag is true only on a fresh start with neither a saved history nor a url extra, the
		// case in which the tests expect the root page to show.
		customWeb = new CustomWeb(findViewById(R.id.progressbar), webView, history == null && url == null, this);
		// Set before any load so that taps inside a page reach CustomWeb's
		// shouldOverrideUrlLoading.
		webView.setWebViewClient(customWeb);
		// After a rotation the history is kept and its top entry loaded again.
		if (history != null)
		{
			customWeb.setHistory(webView, history);
			// The last entry is the page shown when the state was saved, so with a history of
			// [root, video page] the video page is fetched again.
			url = history.get(history.size()-1);
		}
		if (url != null)
			customWeb.loadPage(webView, url);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the url list is kept, so after recreation the page is downloaded again, not
		// restored from memory.
		outState.putStringArrayList("history", customWeb.getHistory());
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any other stored value, or none, selects player 0.
		customWeb.setPlayer("Uppspelning i extern app".equals(prefs.getString("playerpref", null)) ? 1 : 0);
		// The preferences hold strings: a missing bandwidth means 600000, and a value that is not
		// a number throws NumberFormatException here.
		customWeb.setBandwidth(Integer.parseInt(prefs.getString("bandwidthpref", "600000")));
		customWeb.setHardwareAcceleration(Integer.parseInt(prefs.getString("hardwarepref", "0")));
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses an open loading dialog, then walks CustomWeb's history, and lets
		// the activity finish only when that history has nothing left.
		if (customWeb.showingProgressDialog())
			customWeb.hideProgressDialog();
		else if (customWeb.canGoBack())
			customWeb.goBack(webView);
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Uppdatera");
		menu.add(Menu.NONE, MENU_ADD_FAVORITE, Menu.NONE, "Lägg till favorit");
		menu.add(Menu.NONE, MENU_FAVORITES, Menu.NONE, "Favoriter");
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Inställningar");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case MENU_REFRESH:
			customWeb.refresh(webView);
			return true;
		case MENU_ADD_FAVORITE:
			addFavorite();
			return true;
		case MENU_FAVORITES:
			startActivity(new Intent(this, FavoritesActivity.class));
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Appends the shown page in the format that FavoritesActivity parses. */
	private void addFavorite() {
		// Null before any page has been shown, and then nothing is stored.
		String url = customWeb.getCurrentPageUrl();
		if (url == null)
			return;
		SharedPreferences preferences = getSharedPreferences("Favorites", MODE_PRIVATE);
		// Appending keeps the order in which favorites were added, and commit writes
		// synchronously, so the entry is there when the favorites screen opens straight after.
		preferences.edit().putString("list", preferences.getString("list", "")
				+ "<item><url>" + url + "</url><title>" + customWeb.getCurrentPageTitle() + "</title></item>").commit();
	}
}
