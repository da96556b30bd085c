package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A single instance holding up to 12 sound slots. kinds marks each slot: 1 for a Nokia Sound, 2
 * for an MMAPI Player, and 0 for empty, which play and stop pass over.
 */
public final class SoundManager {

	private static SoundManager instance;

	private boolean enabled = true;

	public static int volume = 60;

	private static Player[] players;
	private static Sound[] sounds;
	private static int[] kinds;
	private static int loadedCount;
	private static int playingIndex;

	static {
		// This runs after the field initializer, so the starting volume is 40, not 60.
		volume = 40;
	}

	private SoundManager() {
		SoundManager.players = new Player[12];
		SoundManager.sounds = new Sound[12];
		SoundManager.kinds = new int[12];
		// Starts at -1 so the first load increments it into slot 0.
		SoundManager.loadedCount = -1;
	}

	public static final SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	// With checkPriority set, a sound with a higher index that is still playing is not interrupted
	public final void play(int index, boolean loop, boolean checkPriority) {
		// -1 is what load returns on failure, so a failed sound is skipped without error.
		if (index < 12 && index != -1 && enabled) {
			if (checkPriority) {
				getPlayingIndex();
				// Higher indices take priority: a still-playing sound with a larger index keeps
				// playing.
				if (playingIndex > index) {
					return;
				}
			}
			// Only one sound plays at a time, so the current one is stopped first.
			stop(playingIndex);
			playingIndex = index;
			try {
				switch (kinds[index]) {
					case 1:
						// Sound gain runs 0 to 255 while volume runs 0 to 100; volume 40 gives
						// gain 102.
						sounds[index].setGain((volume * 255) / 100);
						// A loop count of 0 repeats the Sound until stopped, and the Player branch
						// uses -1 for the same.
						sounds[index].play(loop ? 0 : 1);
						break;
					case 2:
						((VolumeControl) players[index].getControl("VolumeControl")).setLevel(volume);
						players[index].setLoopCount(loop ? -1 : 1);
						players[index].start();
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only Players get the new level; Nokia Sounds pick it up on their next play.
	 */
	public static final void applyVolume() {
		int i;
		int length = players.length;
		for (i = 0; i < length; i++) {
			if (players[i] != null) {
				((VolumeControl) players[i].getControl("VolumeControl")).setLevel(volume);
			}
		}
	}
	public final void stop(int index) {
		if (index < 12 && index != -1) {
			try {
				switch (kinds[index]) {
					case 1:
						sounds[index].stop();
						break;
					case 2:
						players[index].stop();
						break;
				}
			} catch(Exception e) {
			}
			playingIndex = -1;
		}
	}

	public final int load(String name) {
		String fileName;
		Sound sound;
		Player player;
		byte[] data;

		// The slot counter advances before any check, so a null name or a failed load still uses
		// up a slot.
		loadedCount++;

		if(name == null) {
			return -1;
		}

		//Maximum number of predefined elements
		if(loadedCount == 12) {
			return -1;
		}
		fileName = name + ".mid";
		try {

			// First, we look for midi files..
			if((data = ResourceLoader.getInstance().loadBytes(fileName)) != null) {
				player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
				player.realize();
				players[loadedCount] = player;
				kinds[loadedCount] = 2;

				return loadedCount;

			}

		} catch (Exception e) {
		}

		// Otherwise an OTT ringtone
		fileName = name + ".ott";
		try {
			data = ResourceLoader.getInstance().loadBytes(fileName);
			sound = new Sound(data, 1);
			sounds[loadedCount] = sound;
			kinds[loadedCount] = 1;
			return loadedCount;

		} catch (Exception e) {
		}

		return -1;
	}
	public final int getPlayingIndex() {
		if (playingIndex != -1) {
			// Clears playingIndex once the sound has stopped. For a Nokia Sound, any state other
			// than 0 counts as stopped.
			switch (kinds[playingIndex]) {
				case 1:
					if(sounds[playingIndex].getState() != 0) {
						playingIndex = -1;
					}
					break;
				case 2:
					if (players[playingIndex].getState() != Player.STARTED) {
						playingIndex = -1;
					}
					break;
			}
		}
		return playingIndex;
	}

	public final void stopAll() {
		int i;
		// loadedCount can pass 11 after extra loads, and stop ignores those indices.
		for (i = 0; i <= loadedCount; i++) {
			stop(i);
		}
	}
}
