/*
 * Drives CustomWeb against the local test site. The site serves a video page with an og:title, a
 * duration and a playlist link, and a master playlist with a subtitle track and three streams. The
 * tests cover what reaches the WebView, the retry alerts for a failed page and a lost connection,
 * refused playlists, the choice between the external player package and a generic view intent, and
 * where links to other hosts go.
 */
package com.seltelio.urplay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.seltelio.urplay.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

public class CustomWebTest extends SiteTest {
	static final String PAGE = "http://urplay.se/program/b.html";
	static final String PLAYLIST = "http://urplay.se/program/b/playlist.m3u8";
	CustomWeb web;

	@Before
	public void serveVideo() throws Exception {
		web = activity.customWeb;
		// The title Svampar and the duration 1740 are what videoTitle, videoLength and the player
		// intent extras are later compared with.
		serve("program/b.html", page("Svampar | UR Play", "<meta property=\"og:title\" content=\"Svampar\">"
				+ "<meta property=\"video:duration\" content=\"1740\"><a href=\"b/playlist.m3u8\">Spela</a>"));
		// The streams are 900000, 300000 and 500000, and the last also carries
		// AVERAGE-BANDWIDTH=800000. Under the default cap of 600000 the tests expect mellan.m3u8,
		// the highest BANDWIDTH not above the cap.
		serve("program/b/playlist.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",URI=\"sv.vtt\"\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=900000\nhog.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=300000\nlag.m3u8\n"
				+ "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=800000,BANDWIDTH=500000\nmellan.m3u8\n");
		open(PAGE);
	}

	void tap(String playlist) throws Exception {
		// CustomWeb must take over a playlist tap and open a progress dialog. Waiting until it
		// closes means the playlist has loaded and the alert or the player start has happened.
		assertTrue(web.shouldOverrideUrlLoading(activity.webView, playlist));
		idleUntil(() -> !web.showingProgressDialog());
	}

	static AlertDialog alert(String message) {
		// Only the latest alert is checked, so each call must follow the action that should have
		// shown it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
		return dialog;
	}

	@Test
	public void pageReachesWebViewWithItsVideo() throws Exception {
		// The page reaches the WebView as data, with its own url as both base and history url, so
		// relative links such as b/playlist.m3u8 resolve against it.
		LoadDataWithBaseURL shown = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
		assertEquals(PAGE, shown.baseUrl);
		assertEquals(PAGE, shown.historyUrl);
		assertEquals("UTF-8", shown.encoding);
		assertTrue(shown.data.contains("b/playlist.m3u8"));
		assertEquals("Svampar | UR Play", web.getCurrentPageTitle());
		assertEquals("Svampar", web.videoTitle);
		assertEquals(1740, web.videoLength);
		assertFalse(web.videoLive);

		serve("live.html", page("Direkt", "<meta property=\"og:title\" content=\"Nyheter\"><meta property=\"video:live\" content=\"true\">"
				+ "<a href=\"live/playlist.m3u8\">"));
		open("http://urplay.se/live.html");
		assertEquals("Nyheter", web.videoTitle);
		assertTrue(web.videoLive);
		// A page without a playlist link leaves the video as it was.
		serve("om.html", page("Om", "<meta property=\"og:title\" content=\"Om UR\">"));
		open("http://urplay.se/om.html");
		assertEquals("Nyheter", web.videoTitle);
	}

	@Test
	public void failedPageAlertRetryLoadsIt() throws Exception {
		// The page is not served yet, so the fetch gets 404 and the error alert shows; serving the
		// page before pressing retry proves the retry fetches again.
		web.shouldOverrideUrlLoading(activity.webView, "http://urplay.se/ny.html");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = alert("Sidan kan inte visas");
		serve("ny.html", page("Ny", ""));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> "Ny".equals(web.getCurrentPageTitle()));
	}

	@Test
	public void playlistTapPlaysChosenStreamInPlaySe() throws Exception {
		// Version 30 of the player package is accepted, while 29 gets an update alert in
		// missingOrOldPlaySeAsksFirst.
		installPlaySe(30);
		tap(PLAYLIST);
		Intent played = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.seltelio.playse.app.PlayerActivity", played.getComponent().getClassName());
		assertEquals("http://urplay.se/program/b/mellan.m3u8", played.getDataString());
		assertEquals("video/mp4", played.getType());
		assertEquals("Svampar", played.getStringExtra("itemTitle"));
		assertEquals(1740, played.getIntExtra("itemLength", 0));
		// This is the chosen stream's BANDWIDTH, not its AVERAGE-BANDWIDTH.
		assertEquals(500000, played.getIntExtra("itemBandwidth", 0));
		assertEquals("http://urplay.se/program/b/sv.vtt", played.getStringExtra("itemSub"));
		assertFalse(played.getBooleanExtra("useHardware", true));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, played.getFlags());
	}

	@Test
	public void missingOrOldPlaySeAsksFirst() throws Exception {
		// With no player package installed, the tap asks first and starts nothing until a button
		// is pressed.
		tap(PLAYLIST);
		AlertDialog dialog = alert("hämta Play SE");
		assertNull(shadowOf(activity).getNextStartedActivity());
		((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		Intent played = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, played.getAction());
		assertNull(played.getComponent());
		assertEquals("video/mp4", played.getType());
		assertEquals("Uppspelning i extern app", PreferenceManager.getDefaultSharedPreferences(activity).getString("playerpref", null));

		// An installed version 29 gets the update alert instead of playing.
		installPlaySe(29);
		tap(PLAYLIST);
		alert("uppdatera Play SE");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void refusedPlaylistsShowTheirAlerts() throws Exception {
		// forbidden.txt lists request paths that the site answers with 403; the second playlist is
		// not served at all and so gets 404.
		serve("forbidden.txt", "/program/b/playlist.m3u8\n");
		tap(PLAYLIST);
		alert("utanför Sverige");
		tap("http://urplay.se/program/saknas/playlist.m3u8");
		alert("mobiltelefoner");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void lostConnectionRetryPlays() throws Exception {
		installPlaySe(30);
		// The port is kept so that the site can be restarted at the address the http.proxyPort
		// property still names.
		int port = server.getAddress().getPort();
		server.stop(0);
		tap(PLAYLIST);
		AlertDialog dialog = alert("Anslutningen misslyckades");
		server = stubs.UrPlaySite.start(port, site.getRoot().toPath());
		// Retry loads the same playlist again and now plays the stream the cap selects.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> !web.showingProgressDialog());
		assertEquals("http://urplay.se/program/b/mellan.m3u8", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void linksAreRouted() throws Exception {
		// about:blank is swallowed and an outside host goes to another activity, and neither
		// enters the history. After root, the video page and root again, the history has three
		// entries.
		assertTrue(web.shouldOverrideUrlLoading(activity.webView, "about:blank"));
		assertTrue(web.shouldOverrideUrlLoading(activity.webView, "http://www.ur.se/"));
		assertEquals("http://www.ur.se/", shadowOf(activity).getNextStartedActivity().getDataString());
		// Only one activity was started, the one for the outside link.
		assertNull(shadowOf(activity).getNextStartedActivity());
		open(START);
		assertEquals(3, web.getHistory().size());
	}
}
