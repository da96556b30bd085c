/*
 * Types the 1979 cheat on the main menu, picks car 4 and runs three races, ending each with a
 * cheat key: 7 wins, 9 loses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import com.veldator.granturismo.Game;

public class CheatTest {

	static void race() throws Exception {
		press(FIRE);
		waitForRace();
	}

	@Test
	public void job12_1979OpensEverythingThenSevenWinsAndNineLosesARace() throws Exception {
		start();
		waitForMenu(0, 10000);
		keys('1', '9', '7', '9');
		assertTrue(Game.cheatEnabled);
		go(FIRE, 14);
		assertEquals(4, Game.getDifficulty());
		assertEquals(5, Game.getUnlockLevel());
		go(FIRE, 11);
		keys(DOWN, DOWN, DOWN);
		go(FIRE, 8);
		keys(DOWN, DOWN, DOWN, DOWN);
		go(FIRE, 13);
		assertEquals(4, Game.getCurrentCar());
		race();
		// Only the first race waits, up to 20 seconds, for phase 0 before its key.
		waitForPhase(0, 20000);
		press('7');
		waitForMenu(12, 5000);
		assertEquals(1, RaceEngine.winCount);
		waitForMenu(13, 8000);
		race();
		press('9');
		waitForMenu(12, 5000);
		assertEquals(1, RaceEngine.lossCount);
		waitForMenu(13, 8000);
		race();
		// After one win and one loss, this win ends on menu 11 with the tournament won at stage 3.
		press('7');
		waitForMenu(11, 30000);
		assertTrue(RaceEngine.tournamentWon);
		assertEquals(3, RaceEngine.stage);
	}
}
