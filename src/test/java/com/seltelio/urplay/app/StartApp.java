package com.seltelio.urplay.app;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

import stubs.UrPlaySite;

/**
 * The start command's host (README): the stand-in site from stubs/site, and MainActivity under
 * Robolectric pointed at it by the http proxy setting. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		HttpServer site = UrPlaySite.start(0, Path.of("stubs/site"));
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + site.getAddress().getPort());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SiteTest.idleUntil(() -> activity.customWeb.getCurrentPageUrl() != null);
		System.out.println("MainActivity shows " + activity.customWeb.getCurrentPageUrl() + " \"" + activity.customWeb.getCurrentPageTitle() + "\"");
		site.stop(0);
	}
}
