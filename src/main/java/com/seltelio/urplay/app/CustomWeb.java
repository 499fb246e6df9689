/*
 * Drives an embedded WebView by fetching each page itself and feeding the result into the view,
 * and turns taps on stream playlist links into a playback intent. Page loads go through loadPage,
 * which starts a PageLoader task and records the URL in a hand-kept history; the task reports back
 * through pageLoaded or pageError. A playlist link starts a PlaylistLoader and at once calls
 * startVideo. If the list has not arrived yet, getCorrectStream shows a progress dialog, and
 * playlistLoaded later dismisses it and calls startVideo again. The fields streamList, plError and
 * pDialog carry this state between those calls.
 */
package com.seltelio.urplay.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.seltelio.urplay.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class CustomWeb extends WebViewClient implements TaskCompleteCallback {
	/**
	 * URLs in visit order. loadPage skips a URL equal to the last entry and goBack pops the last
	 * entry, so the last element is the page on screen.
	 */
	ArrayList<String> webHistory;
	String pageTitle;
	String pageUrl;
	private Activity mActivity;
	ProgressBar pbar;
	/**
	 * Null together with a null plError means a playlist request is still running; loadPlaylist
	 * and playlistLoaded always set the two together.
	 */
	ArrayList<PlayItem> streamList;
	/**
	 * Non-null only while a startVideo call is waiting for its playlist; playlistLoaded treats it
	 * as the signal to try playback again.
	 */
	ProgressDialog pDialog;
	PlaylistError plError;
	String videoTitle;
	String playlistUrl;
	String subItem;
	int videoLength;
	boolean videoLive;
	boolean hardwareAcceleration;
	/**
	 * Compared with PlayItem.bandwidth in getCorrectStream; the chosen stream is the highest one
	 * not above this value.
	 */
	int bandwidthSetting;
	/**
	 * When true and startVideo is asked to check, playback is sent only to the companion player
	 * package.
	 */
	boolean useDefaultPlayer;
	
	public CustomWeb(ProgressBar pbar, WebView wv, boolean firstLoad, Activity activity) {
		webHistory = new ArrayList<String>();
		plError = null;
		videoLength = 0;
		videoLive = false;
		hardwareAcceleration = false;
		bandwidthSetting = 600000;
		useDefaultPlayer = true;
		mActivity = activity;
		this.pbar = pbar;
		// With firstLoad false nothing is loaded here, and the caller is left to load or restore a
		// page itself.
		if (firstLoad)
			loadPage(wv, "http://urplay.se/");		
	}
	
	public void refresh(WebView wv) {
		// pageUrl is only set once pageLoaded has run, so before the first page arrives this
		// passes null to loadPage.
		loadPage(wv, getCurrentPageUrl());
	}
	
	/**
	 * Shown by getCorrectStream when the playlist load reported FORBIDDEN; the button only closes
	 * the dialog.
	 */
	private void showAlertForbidden()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
 
		alertDialogBuilder.setTitle("Videon är inte tillgänglig.");
 
		alertDialogBuilder.setMessage("Denna videon är inte tillgänglig utanför Sverige.");
 
		alertDialogBuilder
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {

					dialog.cancel();
 
				}
			  });
 
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		alertDialog.show();
	}
	
	private void showAlertMobile()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setTitle("Videon är inte tillgänglig.");
 
		alertDialogBuilder.setMessage("Denna videon är inte tillgänglig på mobiltelefoner.");
 
		alertDialogBuilder
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
 
					dialog.cancel();
 
				}
			  });
 
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		alertDialog.show();
	}
	
	/**
	 * Offers the store page of the companion player, or playback in another app. If the box is
	 * ticked, that second choice also writes the external-player value under playerpref in the
	 * default shared preferences.
	 */
	private void showAlertMissing()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		
		LayoutInflater adbInflater = LayoutInflater.from(mActivity);
		View checkboxLayout = adbInflater.inflate(R.layout.checkbox, null);
		final CheckBox dontShowAgain = checkboxLayout.findViewById(R.id.skip);
		
		alertDialogBuilder.setView(checkboxLayout);
		alertDialogBuilder.setTitle("Play SE (för svtplay.se) saknas");
 
		alertDialogBuilder.setMessage("För att vara säker på att videon går att spela upp rekommederar vi att hämta Play SE (för svtplay.se) appen. Vill du hämta appen nu?");
 
		alertDialogBuilder
			.setPositiveButton("Hämta nu",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Uri uri = Uri.parse("market://details?id=com.seltelio.playse");
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					dialog.cancel();
 
				}
			  });
		alertDialogBuilder
			.setNegativeButton("Spela videon i annan app",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					if (dontShowAgain.isChecked())
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("playerpref", "Uppspelning i extern app");
						editor.commit();	
					}
					dialog.cancel();
					// Passing false skips the package check, so the intent goes to any app that
					// handles the video type.
					startVideo(false);
 
				}
			  });
 
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		alertDialog.show();
	}
	
	/**
	 * Same choices as showAlertMissing, used by startVideo when the companion player is installed
	 * with a versionCode below 30.
	 */
	private void showAlertOld()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		
		LayoutInflater adbInflater = LayoutInflater.from(mActivity);
		View checkboxLayout = adbInflater.inflate(R.layout.checkbox, null);
		final CheckBox dontShowAgain = checkboxLayout.findViewById(R.id.skip);
		
		alertDialogBuilder.setView(checkboxLayout);
		alertDialogBuilder.setTitle("Play SE (för svtplay.se) saknas");
 
		alertDialogBuilder.setMessage("För att vara säker på att videon går att spela upp rekommederar vi att uppdatera Play SE (för svtplay.se) appen. Vill du hämta appen nu?");
 
		alertDialogBuilder
			.setPositiveButton("Hämta nu",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Uri uri = Uri.parse("market://details?id=com.seltelio.playse");
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					dialog.cancel();
 
				}
			  });
		alertDialogBuilder
			.setNegativeButton("Spela videon i annan app",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					if (dontShowAgain.isChecked())
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("playerpref", "Uppspelning i extern app");
						editor.commit();	
					}
					dialog.cancel();
					startVideo(false);
 
				}
			  });
		
		
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		alertDialog.show();
	}
	
	private void showAlertPageDisconnect(final String url, final WebView view)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
 
		alertDialogBuilder.setTitle("Anslutningen misslyckades ");
 
		alertDialogBuilder.setMessage("UR Play går för tillfället inte att nå. Sidan kan inte visas.");
 
		alertDialogBuilder
			.setPositiveButton("Försök igen",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Goes through loadPage again, which adds the URL to the history only if it
					// differs from the last entry.
					loadPage(view, url);
					dialog.cancel();
 
				}
			  });
		alertDialogBuilder
			.setNegativeButton("Avbryt",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {

					dialog.cancel();
 
				}
			  });
 
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		alertDialog.show();
	}
	
	private void showAlertPlaylistDisconnect(final String url)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

		alertDialogBuilder.setTitle("Videon är inte tillgänglig.");
 
		alertDialogBuilder.setMessage("Anslutningen misslyckades. UR Play går för tillfället inte att nå.");
 
		alertDialogBuilder
			.setPositiveButton("Försök igen",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// loadPlaylist clears streamList, so the following startVideo call finds the
					// list still loading and shows the progress dialog until playlistLoaded runs.
					loadPlaylist(url,videoTitle);
					startVideo(true);
					dialog.cancel();
 
				}
			  });
		alertDialogBuilder
			.setNegativeButton("Avbryt",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {

					dialog.cancel();
 
				}
			  });
		
 
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		alertDialog.show();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon){
		super.onPageStarted(view, url, favicon);
		
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		super.onReceivedError(view, errorCode, description, failingUrl);
		
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		// Last step of the progress sequence: loadPage sets 1, pageLoaded sets 8, and this sets 10
		// before hiding the bar.
		pbar.setProgress(10);
		pbar.invalidate();
		pbar.setVisibility(View.INVISIBLE);
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
		// Raised after the WebView so the bar stays stacked above it for the next load.
		pbar.bringToFront();
	}
	
	/**
	 * Returns null in four cases: the playlist still loading, where a progress dialog is shown; a
	 * reported error, where the matching alert is shown; or an empty list. Otherwise it returns
	 * one stream from the list.
	 */
	public PlayItem getCorrectStream()
	{
		PlayItem correctItem = null;
		if (streamList == null && plError == null)
		{
			try
			{
				// Any exception here is swallowed. pDialog then stays null, so playlistLoaded will
				// not call startVideo again.
				pDialog = ProgressDialog.show(mActivity, "", 
						"Laddar videoklippet. Vänta...", true);
			}
			catch (Exception e)
			{
				
			}

		}
		else if (plError == PlaylistError.CONNECTIONLOST)
			showAlertPlaylistDisconnect(playlistUrl);
		else if (plError == PlaylistError.NOTMOBILE)
			showAlertMobile();
		else if (plError == PlaylistError.FORBIDDEN)
			showAlertForbidden();
		else
		{
			// An empty list gives null with no message to the user.
			if (streamList.size() > 0)
			{
				ArrayList<PlayItem> sortedList = new ArrayList<PlayItem>();
				// Stays 0 when even the lowest stream is above the setting, so the lowest is used.
				// Example: bandwidths 300000, 800000, 500000 sort to 300000, 500000, 800000; with
				// a setting of 600000 the loop stops at 800000 and index 1 (500000) is chosen.
				int correctIndex = 0;
				
				// Sort the streams by ascending bandwidth
				for (int i=0;i<streamList.size();i++)
				{
					int j=0;
					// Insertion sort. The <= places a stream after any equal bandwidths already
					// inserted, so ties keep their input order.
					while (j<sortedList.size() && (sortedList.get(j).bandwidth <= streamList.get(i).bandwidth))
						j++;
					sortedList.add(j, streamList.get(i));
				}
				// Pick the highest bandwidth not above the setting
				for (int i=0;i<sortedList.size() && sortedList.get(i).bandwidth <= bandwidthSetting;i++)
					correctIndex = i;
	     		     	correctItem = sortedList.get(correctIndex);
     		     	Log.w("myApp", sortedList.get(correctIndex).url);
			}
		}
		return correctItem;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		// Returns true on every path, so the WebView never navigates on its own. Playlist links
		// start a download and playback, about:blank is ignored, URLs without the site host open
		// in another app, and the rest load through loadPage.
		if (url.contains("playlist.m3u8"))
		{
			try {
				// UTF-8 is always supported, so the catch is not expected to run; if it did, the
				// URL would be used undecoded.
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			loadPlaylist(url,videoTitle);

			// Usually runs before the playlist arrives, so this first call normally shows the
			// progress dialog instead of starting playback.
			startVideo(true);
		}
		else if (url.equals("about:blank"))
			return true;
		else if (!url.contains("urplay.se"))
		{
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(url));
			mActivity.startActivity(webIntent);
		}
		else
			loadPage(view, url);
		return true;
	}
	
	public void loadPage(WebView view, String url)
	{
		PageLoader ploader = new PageLoader(this,view);
		ploader.execute(url);
		// Appended right after the load starts, before it is known to succeed.
		if (webHistory.size() > 0)
		{
			String lastUrl = webHistory.get(webHistory.size()-1);
			if (!url.equals(lastUrl))
				webHistory.add(url);
		}
		else
			webHistory.add(url);
		pbar.setVisibility(View.VISIBLE);
		pbar.setProgress(1);
		pbar.invalidate();	
	}
	
    /**
     * Builds a view intent for the chosen stream with the type the platform maps to mp4. When
     * checkPlaySE and useDefaultPlayer are both true, it requires the companion package at
     * versionCode 30 or above and routes the intent to its player activity. Otherwise it shows the
     * matching alert and returns without playing.
     */
    private void startVideo(boolean checkPlaySE)
    {
		PlayItem pi = getCorrectStream();
		if (pi != null)
		{
	    	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
	    	Intent mediaIntent = new Intent(android.content.Intent.ACTION_VIEW); 
	    	mediaIntent.setDataAndType(Uri.parse(pi.url), mimeType); 
	
	        if (useDefaultPlayer && checkPlaySE)
	        {
	        	PackageManager mPm = mActivity.getPackageManager();
	        	PackageInfo info = null;
	        	try {
	        	    // getPackageInfo throws NameNotFoundException when the package is absent; the
	        	    // catch turns that into a null info, which leads to showAlertMissing.
	        	    info = mPm.getPackageInfo("com.seltelio.playse", 0);
	        	    if (info.versionCode < 30)
	        	    {
	        	    	showAlertOld();
	        	    	return;
	        	    }
	        	    else
	        	    {
	        	    	info.versionCode = 30;
	        	    }
	        		
	        	} catch (PackageManager.NameNotFoundException e) {
	        	    info = null;
	        	}
	        	Boolean installed = (info != null);
	        	if (!installed)
	        	{
	        		showAlertMissing();
	        		return;
	        	}
	        	else
	        		mediaIntent.setClassName("com.seltelio.playse", "com.seltelio.playse.app.PlayerActivity");
	        }
	
	    	mediaIntent.putExtra("itemTitle", videoTitle);
	    	mediaIntent.putExtra("itemLength", videoLength);
	    	
	    	mediaIntent.putExtra("itemLive", videoLive);
	    	
	    	mediaIntent.putExtra("itemBandwidth", pi.bandwidth);
	    	mediaIntent.putExtra("useHardware", hardwareAcceleration);
	        // itemSub is always sent; an empty string stands for no subtitle data.
	        if (subItem != null)
	        	mediaIntent.putExtra("itemSub", subItem);
	        else
	        	mediaIntent.putExtra("itemSub", "");
	        // Starts the player in a new task of its own, separate from this app's task.
	        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    	mActivity.startActivity(mediaIntent);
		}
    }

	/**
	 * Callback from PageLoader. The HTML is loaded with the page URL as base so relative links
	 * resolve against it. The pageTitle parameter shadows the field, hence this. The video fields
	 * change only when the page has a playlist, otherwise earlier values remain.
	 */
	@Override
	public void pageLoaded(String url, String encoding, String data, WebView view, boolean hasPlaylist, int time, String title, String pageTitle, boolean isLive) {
		pageUrl = url;
		this.pageTitle = pageTitle;
		view.loadDataWithBaseURL(url, data, null, encoding, url);
		pbar.setProgress(8);
		pbar.invalidate();
		if (hasPlaylist)
		{
			videoLength = time;
			videoTitle = title;
			videoLive = isLive;
		}			
	}

	public void setBandwidth(int bandwidth) {
		bandwidthSetting = bandwidth;
	}


	/**
	 * 0 selects the default player; any other value turns it off.
	 */
	public void setPlayer(int setting) {
    	if (setting == 0)
    		useDefaultPlayer = true;
    	else
    		useDefaultPlayer = false;
	}

	public String getCurrentPageTitle() {
		return pageTitle;
	}
	
	public String getCurrentPageUrl() {
		return pageUrl;
	}
	
	private void loadPlaylist(String url,String title)
	{
		// Resetting both fields puts getCorrectStream back in its loading state until
		// playlistLoaded runs.
		plError = null;
		streamList = null;
		playlistUrl = url;
		PlaylistLoader ploader = new PlaylistLoader(this,title);
		ploader.execute(url);
	}

	/**
	 * Stores the result for getCorrectStream. Playback is retried only if a progress dialog shows
	 * that startVideo is waiting; otherwise the result waits for the next startVideo call.
	 */
	@Override
	public void playlistLoaded(String url, ArrayList<PlayItem> streamList, PlaylistError error, String subData) 	{
		if (error == null)
		{
			this.streamList = streamList;
			subItem = subData;
			Log.w("myApp","cw playlist loaded "+streamList);
		}
		else
			this.streamList = null;
		plError = error;
		if (pDialog != null)
		{
			
			pDialog.dismiss();
			// Cleared before startVideo so a second callback cannot start the same playback twice.
			pDialog = null;
			startVideo(true);
		}
	}

	/**
	 * Needs at least two entries, because the last one is the page on screen.
	 */
	public boolean canGoBack() {
		return webHistory.size() > 1;
	}
	
	/**
	 * Callers must check canGoBack first: with one entry the removal empties the list and the
	 * following get at index -1 throws. It calls PageLoader directly, so no history entry is
	 * added.
	 */
	public void goBack(WebView view)
	{
		PageLoader ploader = new PageLoader(this,view);
		webHistory.remove(webHistory.size()-1);
		ploader.execute(webHistory.get(webHistory.size()-1));
		pbar.setVisibility(View.VISIBLE);
		pbar.setProgress(1);
		pbar.invalidate();	
	}

	/**
	 * Returns the list itself, so changes made by the caller change navigation.
	 */
	public ArrayList<String> getHistory() {
		return webHistory;
	}

	/**
	 * Replaces the history only; nothing is reloaded.
	 */
	public void setHistory(WebView wv, ArrayList<String> history) {
		webHistory = history;
	}

	@Override
	public void pageError(WebView view, String url) {
		try
		{
			// Any exception while showing the dialog is swallowed.
			showAlertPageDisconnect(url, view);
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Only 0 and 1 change the field; other values leave it as it was.
	 */
	public void setHardwareAcceleration(int setting) {
    	if (setting == 0)
    		hardwareAcceleration = false;
    	else if(setting == 1)
    		hardwareAcceleration = true;
	}

	/**
	 * True while a playback request is waiting for its playlist.
	 */
	public boolean showingProgressDialog() {
		return pDialog != null;
	}
	
	public void hideProgressDialog()
	{
		if (pDialog != null)
		{
			pDialog.dismiss();
			pDialog = null;
		}
	}

}
