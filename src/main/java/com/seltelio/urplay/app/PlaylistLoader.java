/*
 * Reads an HLS master playlist on a worker thread. Each #EXT-X-STREAM-INF line with a BANDWIDTH
 * value becomes a PlayItem whose url is the following line resolved against the playlist url. A
 * subtitle #EXT-X-MEDIA entry sets subData. A 403, a 404 or a failed fetch sets error instead of
 * returning streams. onPostExecute always passes url, streams, error and subData to the callback.
 */
package com.seltelio.urplay.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches an HLS master playlist in the background and hands its streams, or what went wrong, to
 * the callback on the main thread.
 */
public class PlaylistLoader extends AsyncTask<String, Void, ArrayList<PlayItem>> {
	/**
	 * The leading colon or comma stops AVERAGE-BANDWIDTH=800000 from matching, so the test line
	 * with both values yields 500000.
	 */
	private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
	private static final Pattern URI = Pattern.compile("URI=\"([^\"]*)\"");

	private final TaskCompleteCallback callback;
	private final String title;
	private String url;
	private PlaylistError error;
	private String subData;

	public PlaylistLoader(TaskCompleteCallback callback, String title) {
		this.callback = callback;
		this.title = title;
	}

	@Override
	protected ArrayList<PlayItem> doInBackground(String... urls) {
		url = urls[0];
		try {
			URL base = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			// The code is read before fetch, which disconnects and returns null for every answer
			// but 200, so 403 and 404 can only be told apart here.
			int code = connection.getResponseCode();
			byte[] body = PageLoader.fetch(connection);
			if (code == HttpURLConnection.HTTP_FORBIDDEN)
				error = PlaylistError.FORBIDDEN;
			else if (code == HttpURLConnection.HTTP_NOT_FOUND)
				error = PlaylistError.NOTMOBILE;
			else if (body == null)
				error = PlaylistError.CONNECTIONLOST;
			if (error != null)
				return null;
			// A playlist with no stream lines gives an empty list, not an error.
			ArrayList<PlayItem> streams = new ArrayList<PlayItem>();
			String[] lines = new String(body, StandardCharsets.UTF_8).split("\r?\n");
			for (int i = 0; i < lines.length; i++) {
				Matcher bandwidth = BANDWIDTH.matcher(lines[i]);
				Matcher uri = URI.matcher(lines[i]);
				// The i + 1 check keeps a stream tag on the last line from reading past the end.
				// ++i consumes the url line so it is not tested again. hog.m3u8 under
				// .../b/playlist.m3u8 resolves to .../b/hog.m3u8.
				if (lines[i].startsWith("#EXT-X-STREAM-INF:") && bandwidth.find() && i + 1 < lines.length)
					streams.add(new PlayItem(new URL(base, lines[++i].trim()).toString(), Integer.parseInt(bandwidth.group(1))));
				else if (lines[i].startsWith("#EXT-X-MEDIA:") && lines[i].contains("TYPE=SUBTITLES") && uri.find())
					subData = new URL(base, uri.group(1)).toString();
			}
			return streams;
		} catch (IOException e) {
			// A malformed url or a failed read is reported the same way as an unreachable server.
			error = PlaylistError.CONNECTIONLOST;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<PlayItem> streams) {
		// streams is null exactly when error is set, so size is asked for only on success.
		Log.d("PlaylistLoader", title + ": " + (error == null ? streams.size() + " streams" : error));
		callback.playlistLoaded(url, streams, error, subData);
	}
}
