/*
 * Plays a single-player career from the main menu inside this JVM. The tests run in name order,
 * and each continues on the screen, the Game and RaceEngine statics and the srwData record the
 * previous test left. selected and tune read private fields by reflection: the current screen's
 * selection and SoundManager's players. The save test also starts the game twice as RemotePlayer
 * processes that share one fresh user home with file storage. The second process must therefore
 * read what the first one saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.veldator.granturismo.Game;

/** A career played from the main menu: a new game, its races, a won tournament, pause and save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		waitForMenu(0, 10000);
	}

	static int selected() throws Exception {
		// The field is stored as a Byte, so it is unboxed here.
		return ((Byte)field(current(), "selectedIndex")).intValue();
	}

	static Player tune(int id) throws Exception {
		return ((Player[])staticField(SoundManager.class, "players"))[id];
	}

	@Test
	public void job03_newGamePicksDriverTournamentAndCarThenTheVersusScreen() throws Exception {
		go(FIRE, 14);
		keys(DOWN, DOWN, UP);
		assertEquals(1, selected());
		// After two DOWN presses and one UP, the second entry is selected, and its speed text is
		// strings[59].
		assertEquals(RandomUtil.strings[59], field(current(), "speedText"));
		go(FIRE, 11);
		assertEquals(1, Game.getPlayerCar());
		press(DOWN);
		// FIRE on a locked entry leaves the screen unchanged, which the 300 ms sleep gives time to
		// show.
		press(FIRE);
		Thread.sleep(300);
		assertEquals("the second tournament is locked", 11, menu());
		press(UP);
		go(FIRE, 8);
		press(DOWN);
		press(FIRE);
		Thread.sleep(300);
		assertEquals("the second car is locked", 8, menu());
		press(UP);
		go(FIRE, 13);
		assertEquals(0, Game.getCurrentCar());
		press(FIRE);
		waitForRace();
	}

	@Test
	public void job04_theRaceCountsDownThenBothCarsDriveAndTheFirstAtTheGoalWins() throws Exception {
		waitForPhase(0, 20000);
		// The cars start at x 116 and 140, as the lanes begin in RaceRulesTest. The track tune
		// plays and the menu tune does not.
		assertEquals(116, RaceEngine.cars[0].getX());
		assertEquals(140, RaceEngine.cars[1].getX());
		assertEquals(5350, RaceEngine.cars[1].getY());
		assertTrue(tune(Game.trackIds[0]).getState() == Player.STARTED);
		assertTrue(tune(Game.menuId).getState() != Player.STARTED);
		waitForPhase(1, 8000);
		Thread.sleep(2000);
		// Two seconds into phase 1, both y values have dropped from 5350, so both cars move up the
		// track.
		assertTrue("the computer car drives", RaceEngine.cars[1].getY() < 5200);
		assertTrue("the player's car drives", RaceEngine.cars[0].getY() < 5300);

		drive(90000);
		assertEquals(1, RaceEngine.winCount);
		assertEquals(0, RaceEngine.lossCount);
		// After the race, RaceEngine.cars is null, and the win is counted.
		assertTrue(RaceEngine.cars == null);
	}

	@Test
	public void job05_resultsLeadToTheNextRaceAndTwoWinsToTheClosingWordsAndProgress() throws Exception {
		waitForMenu(12, 3000);
		// The result time must be minutes and seconds under one minute.
		assertTrue(((String)field(current(), "timeText")).matches("00:[0-5][0-9]"));
		waitForMenu(13, 8000);
		// After the first win, the next race is stage 1.
		assertEquals(1, RaceEngine.stage);
		press(FIRE);
		waitForRace();
		drive(90000);
		assertEquals(2, RaceEngine.winCount);
		assertTrue(RaceEngine.tournamentWon);
		waitForMenu(12, 3000);
		waitForMenu(11, 8000);
		// The won tournament saves "2#0#2", the same record RaceRulesTest expects.
		assertEquals(2, Game.getDifficulty());
		assertEquals(2, Game.getUnlockLevel());
		assertEquals("2#0#2", RandomUtil.loadRecord("srwData"));
	}

	@Test
	public void job06_pauseFreezesTheRaceContinueResumesExitLeaves() throws Exception {
		go(FIRE, 8);
		go(FIRE, 13);
		press(FIRE);
		waitForPhase(0, 20000);
		go(SOFT_RIGHT, 2);
		long frozen = RaceCanvas.frozenTime;
		Thread.sleep(1000);
		press(FIRE);
		waitForRace();
		Thread.sleep(200);
		// The pause lasts 1000 ms and the check comes 200 ms after resuming. RaceEngine.now must
		// still be under 800 ms past frozenTime, so the paused second is not counted.
		assertTrue("the race goes on from the time it was paused", RaceEngine.now - frozen < 800);
		go(SOFT_RIGHT, 2);
		press(DOWN);
		// DOWN then FIRE on the pause screen leaves the race for menu 0.
		go(FIRE, 0);
	}

	@Test
	public void job07_aSaveOffersContinueNewGameAndBackAndIsContinuedAfterARestart() throws Exception {
		RandomUtil.saveRecord("srwData", "3#1#4");
		go(FIRE, 7);
		go(FIRE, 11);
		// The record "3#1#4" loads as difficulty 3, tournament 1 and unlock level 4, so its fields
		// are difficulty, tournament and unlock level.
		assertEquals(3, Game.getDifficulty());
		assertEquals(1, Game.getTournament());
		assertEquals(4, Game.getUnlockLevel());
		go(SOFT_RIGHT, 7);
		keys(DOWN, DOWN);
		go(FIRE, 0);

		go(FIRE, 7);
		press(DOWN);
		go(FIRE, 6);
		go(FIRE, 14);
		// Choosing a new game instead of continuing resets difficulty and unlock level to 1.
		assertEquals(1, Game.getDifficulty());
		assertEquals(1, Game.getUnlockLevel());
		go(SOFT_RIGHT, 7);
		keys(UP);
		go(FIRE, 0);

		// A directory named with the current time gives each run an empty file store.
		String home = new File(System.getProperty("user.home"), "restart" + System.currentTimeMillis()).getPath();
		// The game started twice on one file store: the first run saves (1979 and the driver screen).
		RemotePlayer first = new RemotePlayer(home, RemotePlayer.class.getName(), "--rms", "file");
		assertEquals("ok", first.ask("wait 0"));
		assertEquals("ok", first.ask("keys 49 57 55 57 -5"));
		assertEquals("ok", first.ask("wait 14"));
		assertEquals("ok", first.ask("keys -5"));
		assertEquals("ok", first.ask("wait 11"));
		// close ends the remote's input, so its command loop exits. close then waits up to 20
		// seconds before destroying the process.
		first.close();
		RemotePlayer again = new RemotePlayer(home, RemotePlayer.class.getName(), "--rms", "file");
		assertEquals("ok", again.ask("wait 0"));
		assertEquals("ok", again.ask("keys -5"));
		assertEquals("ok", again.ask("wait 7"));
		assertEquals("ok", again.ask("keys -5"));
		assertEquals("ok", again.ask("wait 11"));
		assertEquals("ok", again.ask("keys -2 -2 -2 -5"));
		// Reaching menu 8 rather than staying on 11 shows the fourth tournament can be chosen,
		// which only the saved progress allows.
		assertEquals("the fourth tournament is open", "ok", again.ask("wait 8"));
		assertEquals("ok", again.ask("keys -5"));
		assertEquals("ok", again.ask("wait 13"));
		assertEquals("ok", again.ask("keys -5"));
		// "race" answers "ok" only once phase 1 is reached within 30000 ms.
		assertEquals("ok", again.ask("race"));
		again.close();
	}

	@Test
	public void job11_theMenuTunePlaysInMenus() throws Exception {
		// Back on the menus after job07, the menu tune plays and the first track tune does not.
		assertEquals(Player.STARTED, tune(Game.menuId).getState());
		assertTrue(tune(Game.trackIds[0]).getState() != Player.STARTED);
	}
}
