package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's sound device, which the desktop host does not have. It opens its
 * resource as the phone does, so a missing file fails, and prints each clip it plays instead of
 * sounding it.
 */
public class AudioClip {

	private final String resource;

	public AudioClip(int type, String resource) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("no sound resource " + resource);
		}
		in.close();
		this.resource = resource;
	}

	public static boolean isSupported() {
		return true;
	}

	public void play(int loop, int volume) {
		System.out.println("AudioClip.play " + resource + " loop " + loop + " volume " + volume);
	}

	public void stop() {
	}
}
