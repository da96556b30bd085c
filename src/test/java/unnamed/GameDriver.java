package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device, in this JVM, and plays it as a player does:
 * keys go in through the display, screens are read from the game's own classes.
 */
public final class GameDriver {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static MIDlet midlet;

	public static MIDlet start() throws Exception {
		Thread starter = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--appclassloader", "system", "com.veldator.granturismo.Game" });
			}
		});
		starter.setDaemon(true);
		starter.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		}, 20000);
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** A key pressed and let go, as a thumb does. */
	public static void press(int key) throws InterruptedException {
		hold(key, 60);
	}

	public static void hold(int key, long millis) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(80);
	}

	public static void keys(int... keys) throws InterruptedException {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** The screen as the device would show it now. */
	public static int[] screen() {
		Image image = Image.createImage(Glyphs.screenWidth, Glyphs.screenHeight);
		display().paint(image.getGraphics());
		int[] rgb = new int[Glyphs.screenWidth * Glyphs.screenHeight];
		image.getRGB(rgb, 0, Glyphs.screenWidth, 0, 0, Glyphs.screenWidth, Glyphs.screenHeight);
		return rgb;
	}

	public static void screenshot(String file) throws Exception {
		BufferedImage out = new BufferedImage(Glyphs.screenWidth, Glyphs.screenHeight, BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, Glyphs.screenWidth, Glyphs.screenHeight, screen(), 0, Glyphs.screenWidth);
		ImageIO.write(out, "png", new File(file));
	}
}
