package com.seltelio.urplay.app;

public enum PlaylistError {
	/** The playlist could not be fetched. */
	CONNECTIONLOST,
	/** There is no stream for phones (404). */
	NOTMOBILE,
	/** The video is refused outside Sweden (403). */
	FORBIDDEN
}
