package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.veldator.granturismo.Game;

/**
 * Starts the game in MicroEmulator's headless device, in this JVM, and plays it as a player does:
 * keys go in through the display, screens are read from the game's own classes.
 */
public final class GameDriver {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static MIDlet midlet;

	/** Starts the MIDlet; the options go to MicroEmulator before its own, for example "--rms", "file". */
	public static MIDlet start(String... options) throws Exception {
		final List<String> args = new ArrayList<String>(Arrays.asList(options));
		args.addAll(Arrays.asList("--appclassloader", "system", "com.veldator.granturismo.Game"));
		Thread starter = new Thread(new Runnable() {
			public void run() {
				Headless.main(args.toArray(new String[0]));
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

	/** Another JVM on the tests' class path, headless, on the Bluetooth emulator: its options, main class and arguments. */
	public static Process java(String userHome, String... command) throws IOException {
		List<String> line = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Duser.home=" + userHome, "-cp", System.getProperty("java.class.path")));
		line.addAll(Arrays.asList(command));
		return new ProcessBuilder(line).redirectErrorStream(true).start();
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

	/** A private field of the game, read as the screens keep it. */
	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static Object staticField(Class owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The menu screen shown now, or -100 while no menu is. */
	public static int menu() throws Exception {
		Displayable shown = current();
		return shown instanceof MenuScreen ? ((Byte)field(shown, "screenState")).intValue() : -100;
	}

	public static void waitForMenu(final int screen, long millis) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return menu() == screen;
			}
		}, millis);
		Thread.sleep(300);
	}

	public static void waitForRace() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof RaceCanvas;
			}
		}, 5000);
	}

	/** Presses a key and waits for the menu screen it leads to. */
	public static void go(int key, int screen) throws Exception {
		press(key);
		waitForMenu(screen, 3000);
	}

	public static int phase() throws Exception {
		return ((Byte)field(Game.raceScreen, "phase")).intValue();
	}

	public static void waitForPhase(final int phase, long millis) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return current() instanceof RaceCanvas && Game.raceScreen != null && phase() == phase;
			}
		}, millis);
	}

	/**
	 * Steers the locally driven car along its lane, holding left or right as a thumb would until
	 * the car faces the next waypoint, until the race is left for a menu.
	 */
	public static void drive(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		int next = 1;
		while (!(current() instanceof MenuScreen)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the race did not end in " + millis + " ms");
			}
			Thread.sleep(30);
			int local = Game.multiplayer && RaceEngine.role == 0 ? 1 : 0;
			Vector lane = local == 0 ? RaceEngine.leftEdges : RaceEngine.rightEdges;
			if (lane == null || RaceEngine.cars == null || phase() != 1) {
				continue;
			}
			CarSprite car = RaceEngine.cars[local];
			while (next < lane.size() - 1 && (distance(car, lane, next) < 60 || distance(car, lane, next + 1) < distance(car, lane, next))) {
				next++;
			}
			int turn = turnTo(car, (FixedVector)lane.elementAt(next));
			if (Math.abs(turn) > 20) {
				int key = turn > 0 ? RIGHT : LEFT;
				display().keyPressed(key);
				long until = System.currentTimeMillis() + 2000;
				while (Math.abs(turnTo(car, (FixedVector)lane.elementAt(next))) > 8 && System.currentTimeMillis() < until) {
					Thread.sleep(10);
				}
				display().keyReleased(key);
			}
		}
	}

	private static long distance(CarSprite car, Vector lane, int index) {
		FixedVector point = (FixedVector)lane.elementAt(index);
		long dx = point.getX((byte)1) - car.getX();
		long dy = point.getY((byte)1) - car.getY();
		return Trig.sqrt(dx * dx + dy * dy);
	}

	/** Degrees the car must turn, right positive, to face the point. */
	private static int turnTo(CarSprite car, FixedVector point) {
		int heading = Trig.atan2(point.getY((byte)1) - car.getY(), point.getX((byte)1) - car.getX());
		return ((heading - car.angle) % 360 + 540) % 360 - 180;
	}

	/** The screen as the device would show it now. */
	public static int[] screen() {
		Image image = Image.createImage(Device.screenWidth, Device.screenHeight);
		display().paint(image.getGraphics());
		int[] rgb = new int[Device.screenWidth * Device.screenHeight];
		image.getRGB(rgb, 0, Device.screenWidth, 0, 0, Device.screenWidth, Device.screenHeight);
		return rgb;
	}

	public static void screenshot(String file) throws Exception {
		BufferedImage out = new BufferedImage(Device.screenWidth, Device.screenHeight, BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, Device.screenWidth, Device.screenHeight, screen(), 0, Device.screenWidth);
		ImageIO.write(out, "png", new File(file));
	}
}
