package com.seltelio.urplay.app;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

/**
 * The start command's host (README): the stand-in site from stubs/site, and MainActivity under
 * Robolectric pointed at it by the http proxy setting. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		HttpServer site = SiteTest.startProxy(Path.of("stubs/site"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SiteTest.idleUntil(() -> activity.customWeb.getCurrentPageUrl() != null);
		System.out.println("MainActivity shows " + activity.customWeb.getCurrentPageUrl() + " \"" + activity.customWeb.getCurrentPageTitle() + "\"");
		site.stop(0);
	}
}
