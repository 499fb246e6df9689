/*
 * Downloads one page on a worker thread and decodes it with the charset named in its Content-Type,
 * or UTF-8 otherwise. Back on the main thread it reads the title element, the og:title,
 * video:duration and video:live meta values, and whether any href contains playlist.m3u8, then
 * reports them through TaskCompleteCallback. url and encoding are set in doInBackground and read
 * in onPostExecute, so each instance serves one load. fetch is also used by PlaylistLoader.
 */
package com.seltelio.urplay.app;

import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a page in the background and hands its HTML, with what it says of its video, to the
 * callback on the main thread.
 */
public class PageLoader extends AsyncTask<String, Void, String> {
	/**
	 * Takes the name after charset=, with or without an opening quote, so "text/html;
	 * charset=UTF-8" gives UTF-8.
	 */
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Lazy and DOTALL, so only the first title is taken, even when it spans lines.
	 */
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Any double-quoted href containing playlist.m3u8 counts, for example href="b/playlist.m3u8".
	 */
	private static final Pattern PLAYLIST_LINK = Pattern.compile("href=\"[^\"]*playlist\\.m3u8");

	private final TaskCompleteCallback callback;
	private final WebView view;
	private String url;
	private String encoding;

	public PageLoader(TaskCompleteCallback callback, WebView view) {
		this.callback = callback;
		this.view = view;
	}

	/** The body of a 200 answer, or null for any other answer. */
	static byte[] fetch(HttpURLConnection connection) throws IOException {
		try {
			// The connection is closed in finally on every path, so callers read headers such as
			// the content type or response code before calling this.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Set before any return so that onPostExecute always has a value; it is replaced only
			// when the header names a charset.
			encoding = "UTF-8";
			String type = connection.getContentType();
			byte[] body = fetch(connection);
			if (body == null)
				return null;
			Matcher m = CHARSET.matcher(type == null ? "" : type);
			if (m.find())
				encoding = m.group(1);
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException, so the page is reported as an error.
			return new String(body, encoding);
		} catch (IOException e) {
			return null;
		}
	}

	private static String meta(String html, String property) {
		// The property attribute must come before content inside the tag; quoting the property
		// makes its dots and colons match literally.
		Matcher m = Pattern.compile("<meta[^>]*property=\"" + Pattern.quote(property) + "\"[^>]*content=\"([^\"]*)\"").matcher(html);
		return m.find() ? m.group(1) : null;
	}

	@Override
	protected void onPostExecute(String html) {
		if (html == null) {
			callback.pageError(view, url);
			return;
		}
		Matcher title = TITLE.matcher(html);
		String duration = meta(html, "video:duration");
		// The duration is trimmed before parsing, so " 1740 " gives 1740, and a missing tag gives
		// 0. The og:title becomes the video title and the title element the page title.
		callback.pageLoaded(url, encoding, html, view, PLAYLIST_LINK.matcher(html).find(),
				duration == null ? 0 : Integer.parseInt(duration.trim()), meta(html, "og:title"),
				title.find() ? title.group(1).trim() : null, "true".equals(meta(html, "video:live")));
	}
}
