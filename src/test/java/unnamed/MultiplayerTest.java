/*
 * Drives a hosted game and a joined game through Bluetooth multiplayer. The class setup starts the
 * emulator server as a child process and polls its port until it accepts a connection. It then
 * launches the second game as a RemotePlayer process and starts the host game in this JVM, so both
 * stand on menu 0. The tests run in name order and share that state, so each job begins on the
 * screens the previous job left both games on. The local game is driven by GameDriver key presses
 * and checked through RaceEngine's static fields. The remote game is driven by text commands, and
 * every answer except "score" must be "ok".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.net.Socket;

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
	static RemotePlayer other;
	/**
	 * Both child JVMs get this option, so the emulator server and the joining game agree on the
	 * registry port.
	 */
	static final String REGISTRY = "-Dbluecove.emu.rmiRegistryPort=" + PORT;

	@BeforeClass
	public static void startServerAndBothGames() throws Exception {
		server = java(System.getProperty("user.home"), REGISTRY, "com.intel.bluetooth.emu.EmuServer", "--port", PORT);
		// The probe returns true once a TCP connection to the port succeeds; any exception, such
		// as a refused connection, returns false, and the limit given to waitFor is 20000.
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
		other = new RemotePlayer(System.getProperty("user.home"), REGISTRY, RemotePlayer.class.getName());
		// This is set before start() so the emulator inside this JVM looks for the same registry
		// port as the server process.
		System.setProperty("bluecove.emu.rmiRegistryPort", PORT);
		start();
		waitForMenu(0, 10000);
		// The remote game answers "ok" only if it reached menu 0; otherwise ask returns "failed
		// ..." with the remote's menu, or "no answer" after 150 seconds, and the assertion shows
		// that text.
		assertEquals("ok", remote("wait 0"));
	}

	@AfterClass
	public static void stopThem() {
		other.process.destroy();
		server.destroy();
	}

	/**
	 * This blocks until the remote prints its answer line or the 150-second wait in ask runs out.
	 */
	static String remote(String command) throws Exception {
		return other.ask(command);
	}

	/** From both versus screens, each drives its own car to the goal; both reach "play again?". */
	static void raceBothToPlayAgain() throws Exception {
		assertEquals("ok", remote("keys -5"));
		press(FIRE);
		waitForRace();
		// The command is sent without waiting, so the remote race runs while drive runs here. The
		// answer is collected afterwards, with up to 120 more seconds allowed.
		other.send("drive");
		drive(120000);
		assertEquals("ok", other.answer(120));
		waitForMenu(21, 20000);
		assertEquals("ok", remote("wait 21"));
	}

	@Test
	public void job1_joinWithNoHostShowsTheErrorScreen() throws Exception {
		press(DOWN);
		go(FIRE, 17);
		press(DOWN);
		// The clock starts just before the search is triggered, so the 6000 ms check covers only
		// the inquiry, even though waitForMenu would accept up to 15000 ms.
		long asked = System.currentTimeMillis();
		press(FIRE);
		waitForMenu(23, 15000);
		assertTrue("the short inquiry", System.currentTimeMillis() - asked < 6000);
		// Going back to menu 0 leaves job2 starting on the main menu.
		go(FIRE, 0);
	}

	@Test
	public void job2_hostAdvertisesAndWaitsUntilAPlayerJoins() throws Exception {
		press(DOWN);
		go(FIRE, 17);
		go(FIRE, 24);
		// After 1500 ms with no joiner, the host must still be on menu 24, its manager in
		// ST_SERVER_WAITING with role 1, and its pipe not yet running.
		Thread.sleep(1500);
		assertEquals(24, menu());
		assertEquals(BluetoothManager.ST_SERVER_WAITING, RaceEngine.pipe.manager.state);
		assertEquals(1, RaceEngine.role);
		assertFalse(RaceEngine.pipe.running);
	}

	@Test
	public void job3_joinFindsTheHostAndConnects() throws Exception {
		// The joining game presses the same pair of key codes on each screen. The host moves to
		// menu 11 only after the connection is made.
		assertEquals("ok", remote("keys -2 -5"));
		assertEquals("ok", remote("wait 17"));
		assertEquals("ok", remote("keys -2 -5"));
		assertEquals("ok", remote("wait 14"));
		waitForMenu(11, 5000);
		assertTrue(RaceEngine.pipe.running);
		// This reflects into the current screen's private itemLabels Vector and expects five
		// entries.
		assertEquals(5, ((java.util.Vector)field(current(), "itemLabels")).size());
	}

	@Test
	public void job4_aMatchIsChosenRacedAndWonOnBothScreens() throws Exception {
		go(FIRE, 18);
		press(DOWN);
		go(FIRE, 14);
		// The host picks stage 1 here, and the remote "score" check below expects the same stage.
		assertEquals(1, Game.getStageToRun());
		go(FIRE, 19);
		Thread.sleep(1000);
		// After a second, the host must still be waiting on menu 19, because the remote has not
		// confirmed yet.
		assertEquals("still waiting for the other driver", 19, menu());
		assertEquals("ok", remote("keys -2 -5"));
		assertEquals("ok", remote("wait 13"));
		waitForMenu(13, 5000);
		assertEquals(1, Game.getOpponent());
		// The score answer is winCount, lossCount and getStageToRun, so "0 0 1" means no results
		// yet and stage 1 on the joining side.
		assertEquals("0 0 1", remote("score"));

		raceBothToPlayAgain();
		// Exactly one game wins. If the host won, 1 + 0 = 1 and the remote's losses equal the
		// host's 1; if the remote won, 0 + 1 = 1 and both counts are 0.
		String[] there = remote("score").split(" ");
		assertEquals(1, RaceEngine.winCount + Integer.parseInt(there[0]));
		assertEquals(RaceEngine.winCount, Integer.parseInt(there[1]));
	}

	@Test
	public void job5_bothYesStartsANewMatch() throws Exception {
		press(FIRE);
		waitForMenu(22, 5000);
		// The pixel array is indexed in screenWidth steps, so the loop covers rows 40 to 69 across
		// the full width, and the mask drops the alpha byte before comparing.
		int[] shown = screen();
		boolean words = false;
		for (int i = 40 * Device.screenWidth; i < 70 * Device.screenWidth; i++) {
			words |= (shown[i] & 0xffffff) == 0x0a0a5a;
		}
		assertTrue("the waiting words in racingfont.png's colour", words);
		// Once the remote also confirms, the host returns to menu 11 and the remote to menu 14,
		// with the connection still running.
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
		// A SOFT_RIGHT on the host after the remote's key press must clear RaceEngine.pipe and
		// bring both games back to menu 0.
		go(SOFT_RIGHT, 0);
		assertEquals(null, RaceEngine.pipe);
		assertEquals("ok", remote("wait 0"));

		// A new game is hosted and joined after that match; then the joining phone goes away.
		press(DOWN);
		go(FIRE, 17);
		go(FIRE, 24);
		assertEquals("ok", remote("keys -2 -5"));
		assertEquals("ok", remote("wait 17"));
		assertEquals("ok", remote("keys -2 -5"));
		assertEquals("ok", remote("wait 14"));
		waitForMenu(11, 5000);
		// The reader thread is captured in a final local before the remote process dies, so the
		// anonymous check can still reach it.
		final Thread reader = RaceEngine.pipe.thread;
		other.process.destroy();
		// The test passes only if the host's reader thread ends within the 20000 limit after its
		// peer process is destroyed.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return !reader.isAlive();
			}
		}, 20000);
	}
}
