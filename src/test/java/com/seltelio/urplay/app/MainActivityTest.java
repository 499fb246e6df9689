/*
 * Checks MainActivity against the local test site: the root page on launch, refresh and back
 * following CustomWeb's own history, back closing a loading dialog first, the history surviving
 * recreation, and settings reaching the player choice after a resume. Every test starts on the
 * root page opened by SiteTest, with a video page and a two-stream playlist served.
 */
package com.seltelio.urplay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.util.Arrays;

public class MainActivityTest extends SiteTest {
	static final String VIDEO = "http://urplay.se/program/a.html";

	@Before
	public void serveVideo() throws Exception {
		serve("program/a.html", page("A", "<meta property=\"og:title\" content=\"A\"><a href=\"a/playlist.m3u8\">"));
		// Streams at 300000 and 600000, so the cap of 300000 set in changedSettingsChangeWhatPlays
		// must pick low.m3u8.
		serve("program/a/playlist.m3u8", "#EXT-X-STREAM-INF:BANDWIDTH=300000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=600000\nhigh.m3u8\n");
	}

	@Test
	public void startShowsStartPage() {
		LoadDataWithBaseURL shown = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
		assertEquals(START, shown.baseUrl);
		assertTrue(shown.data.contains("<title>UR Play</title>"));
		assertEquals("UR Play", activity.customWeb.getCurrentPageTitle());
	}

	@Test
	public void refreshAndBackFollowOwnHistory() throws Exception {
		open(VIDEO);
		// A new title at the same path shows that refresh downloads the page again rather than
		// reusing it.
		serve("program/a.html", page("A2", ""));
		shadowOf(activity).clickMenuItem(MainActivity.MENU_REFRESH);
		idleUntil(() -> "A2".equals(activity.customWeb.getCurrentPageTitle()));
		// Refresh adds no history entry.
		assertEquals(Arrays.asList(START, VIDEO), activity.customWeb.getHistory());

		activity.onBackPressed();
		idleUntil(() -> START.equals(activity.customWeb.getCurrentPageUrl()));
		// The first back returns to the root page inside the app; the second finds no history left
		// and finishes the activity.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesLoadingDialogFirst() throws Exception {
		open(VIDEO);
		// There is no wait here, so the dialog is still open when back is pressed.
		activity.customWeb.shouldOverrideUrlLoading(activity.webView, "http://urplay.se/program/a/playlist.m3u8");
		assertTrue(activity.customWeb.showingProgressDialog());
		activity.onBackPressed();
		assertFalse(activity.customWeb.showingProgressDialog());
		// Closing the dialog leaves the current page as it was.
		assertEquals(VIDEO, activity.customWeb.getCurrentPageUrl());
	}

	@Test
	public void rotationKeepsHistory() throws Exception {
		open(VIDEO);
		// recreate saves and restores the instance state, as a rotation does.
		activity = controller.recreate().get();
		assertEquals(Arrays.asList(START, VIDEO), activity.customWeb.getHistory());
		idleUntil(() -> VIDEO.equals(activity.customWeb.getCurrentPageUrl()));
	}

	@Test
	public void changedSettingsChangeWhatPlays() throws Exception {
		shadowOf(activity).clickMenuItem(MainActivity.MENU_SETTINGS);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		// The settings screen holds the three preferences that onResume reads.
		assertEquals(3, screen.getPreferenceScreen().getPreferenceCount());

		// Written directly into the default preferences, under the same keys and strings the
		// settings screen uses.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("playerpref", "Uppspelning i extern app")
				.putString("bandwidthpref", "300000")
				.putString("hardwarepref", "1").commit();
		// Settings are read only in onResume, so a pause and a resume are needed before they take
		// effect.
		controller.pause().resume();
		open(VIDEO);
		activity.customWeb.shouldOverrideUrlLoading(activity.webView, "http://urplay.se/program/a/playlist.m3u8");
		idleUntil(() -> !activity.customWeb.showingProgressDialog());
		Intent played = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://urplay.se/program/a/low.m3u8", played.getDataString());
		// No component: the external-app choice sends a generic intent.
		assertNull(played.getComponent());
		assertTrue(played.getBooleanExtra("useHardware", false));
	}
}
