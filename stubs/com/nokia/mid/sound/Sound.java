/*
 * Stand-in for Nokia's device sound API (com.nokia.mid.sound.Sound), which no package registry
 * serves. It plays nothing: it only keeps the state that SoundManager reads, so a ringtone loads,
 * "plays" until stopped and reports it. Only the members the game calls are here.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	/**
	 * A ringtone with no data cannot be loaded, as on the device.
	 */
	public Sound(byte[] data, int type) {
		if (data == null) {
			throw new IllegalArgumentException("no sound data");
		}
	}

	/** Nothing is heard, so the gain has nothing to change. */
	public void setGain(int gain) {
	}

	public void play(int loops) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
