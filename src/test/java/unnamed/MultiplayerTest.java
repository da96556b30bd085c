package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.veldator.granturismo.Game;

/**
 * Two games over BlueCove's emulator, as the README starts them: the emulator server and the
 * joining game in processes of their own, the hosting game in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest {
	static final String PORT = "8091";
	static Process server;
	static Process remote;
	static PrintStream toRemote;
	static BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	static Process java(String main) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + PORT,
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), main, "--port", PORT);
		builder.redirectErrorStream(true);
		return builder.start();
	}

	@BeforeClass
	public static void startServerAndBothGames() throws Exception {
		server = java("com.intel.bluetooth.emu.EmuServer");
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				try {
					new Socket("localhost", Integer.parseInt(PORT)).close();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}, 20000);
		remote = java(RemotePlayer.class.getName());
		toRemote = new PrintStream(remote.getOutputStream(), true);
		final BufferedReader out = new BufferedReader(new InputStreamReader(remote.getInputStream()));
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = out.readLine()) != null) {
						if (line.startsWith("REMOTE ")) {
							answers.add(line.substring(7));
						}
					}
				} catch (Exception e) {
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		System.setProperty("bluecove.emu.rmiRegistryPort", PORT);
		start();
		waitForMenu(0, 10000);
		assertEquals("ok", remote("wait 0"));
	}

	@AfterClass
	public static void stopThem() {
		remote.destroy();
		server.destroy();
	}

	static String remote(String command) throws Exception {
		toRemote.println(command);
		String answer = answers.poll(150, TimeUnit.SECONDS);
		return answer == null ? "no answer" : answer;
	}

	/** From both versus screens, each drives its own car to the goal; both reach "play again?". */
	static void raceBothToPlayAgain() throws Exception {
		assertEquals("ok", remote("keys -5"));
		press(FIRE);
		toRemote.println("drive");
		drive(120000);
		assertEquals("ok", answers.poll(120, TimeUnit.SECONDS));
		waitForMenu(21, 20000);
		assertEquals("ok", remote("wait 21"));
	}

	@Test
	public void job1_joinWithNoHostShowsTheErrorScreen() throws Exception {
		press(DOWN);
		go(FIRE, 17);
		press(DOWN);
		long asked = System.currentTimeMillis();
		press(FIRE);
		waitForMenu(23, 15000);
		assertTrue("the short inquiry", System.currentTimeMillis() - asked < 6000);
		go(FIRE, 0);
	}

	@Test
	public void job2_hostAdvertisesAndWaitsUntilAPlayerJoins() throws Exception {
		press(DOWN);
		go(FIRE, 17);
		go(FIRE, 24);
		Thread.sleep(1500);
		assertEquals(24, menu());
		assertEquals(BluetoothManager.ST_SERVER_WAITING, RaceEngine.pipe.manager.state);
		assertEquals(1, RaceEngine.role);
		assertFalse(RaceEngine.pipe.running);
	}

	@Test
	public void job3_joinFindsTheHostAndConnects() throws Exception {
		assertEquals("ok", remote("keys -2 -5"));
		assertEquals("ok", remote("wait 17"));
		assertEquals("ok", remote("keys -2 -5"));
		assertEquals("ok", remote("wait 14"));
		waitForMenu(11, 5000);
		assertTrue(RaceEngine.pipe.running);
		assertEquals(5, ((java.util.Vector)field(current(), "itemLabels")).size());
	}

	@Test
	public void job4_aMatchIsChosenRacedAndWonOnBothScreens() throws Exception {
		go(FIRE, 18);
		press(DOWN);
		go(FIRE, 14);
		assertEquals(1, Game.getRaceMode());
		go(FIRE, 19);
		Thread.sleep(1000);
		assertEquals("still waiting for the other driver", 19, menu());
		assertEquals("ok", remote("keys -2 -5"));
		assertEquals("ok", remote("wait 13"));
		waitForMenu(13, 5000);
		assertEquals(1, Game.getOpponent());
		assertEquals("0 0 1", remote("score"));

		raceBothToPlayAgain();
		String[] there = remote("score").split(" ");
		assertEquals(1, RaceEngine.winCount + Integer.parseInt(there[0]));
		assertEquals(RaceEngine.winCount, Integer.parseInt(there[1]));
	}

	@Test
	public void job5_bothYesStartsANewMatch() throws Exception {
		press(FIRE);
		assertEquals("ok", remote("keys -5"));
		waitForMenu(11, 5000);
		assertEquals("ok", remote("wait 14"));
		assertTrue(RaceEngine.pipe.running);
	}

	@Test
	public void job6_oneNoClosesTheConnectionAndBothReturnToTheMainMenu() throws Exception {
		go(FIRE, 18);
		go(FIRE, 14);
		go(FIRE, 19);
		assertEquals("ok", remote("keys -5"));
		waitForMenu(13, 5000);
		assertEquals("ok", remote("wait 13"));
		raceBothToPlayAgain();
		assertEquals("ok", remote("keys -5"));
		go(SOFT_RIGHT, 0);
		assertEquals(null, RaceEngine.pipe);
		assertEquals("ok", remote("wait 0"));
	}
}
