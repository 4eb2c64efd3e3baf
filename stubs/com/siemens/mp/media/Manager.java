/*
 * Stand-in for the phone's com.siemens.mp.media.Manager: it hands out Player stand-ins, and fails
 * as the phone does when the named resource or the stream is missing.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {
	/** A locator without a protocol names a resource of the MIDlet's jar. */
	public static Player createPlayer(String locator) throws IOException {
		return createPlayer(Manager.class.getResourceAsStream("/" + locator),
				null);
	}

	public static Player createPlayer(InputStream stream, String type)
			throws IOException {
		if (stream == null)
			throw new IOException("no media");
		stream.close();
		return new Player();
	}
}
