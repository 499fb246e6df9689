package com.seltelio.urplay.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.UrPlaySite;

/**
 * Runs the stand-in site on a folder of the test's own files, reached through the http proxy
 * setting, and starts MainActivity on its start page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	static final String START = "http://urplay.se/";
	HttpServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void startSite() throws Exception {
		server = startProxy(site.getRoot().toPath());
		serve("index.html", page("UR Play", ""));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idleUntil(() -> START.equals(activity.customWeb.getCurrentPageUrl()));
	}

	/** Starts the stand-in site on a folder and makes it the JVM's http proxy. */
	static HttpServer startProxy(Path root) throws IOException {
		HttpServer server = UrPlaySite.start(0, root);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	/** Follows a link the way a tap in the WebView does, and waits for the page. */
	void open(String url) throws Exception {
		activity.customWeb.shouldOverrideUrlLoading(activity.webView, url);
		idleUntil(() -> url.equals(activity.customWeb.getCurrentPageUrl()));
	}

	@After
	public void stopSite() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Serves text at a path of http://urplay.se/. */
	void serve(String path, String text) throws IOException {
		Path file = site.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	static String page(String title, String head) {
		return "<html><head><title>" + title + "</title>" + head + "</head><body></body></html>";
	}

	/** Lets background loads finish and their results reach the main thread. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Clicks a dialog's button; its listener runs from the main looper. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void installPlaySe(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.seltelio.playse";
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
