/*
 * Checks RaceEngine's rules directly, without playing through menus. The whole game is started
 * once in this JVM, then before each test the Game statics are set to single player, difficulty 1,
 * car 0 and tournament 0, and a new engine is built. Each test calls start() itself, sometimes
 * after setting the static stage, then inspects the static grid, edge lists, cars, counters and
 * saved record. Private parsers are reached by reflection through call. The state is static, so
 * values a test sets, such as stage, stay set for later tests unless something resets them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.veldator.granturismo.Game;

/** The race's rules, on an engine built as runRace builds it, with the shipped tracks. */
public class RaceRulesTest {
	RaceEngine engine;

	@BeforeClass
	public static void device() throws Exception {
		GameDriver.start();
		GameDriver.waitForMenu(0, 10000);
	}

	@Before
	public void tournamentOne() {
		Game.multiplayer = false;
		Game.setDifficulty((byte)1);
		Game.setPlayerCar((byte)0);
		Game.setTournament((byte)0);
		Game.loadRaceOverlay();
		engine = new RaceEngine((Game)GameDriver.midlet);
	}

	/**
	 * This finds a declared method taking exactly one parameter of the given type, lifts access
	 * checks and invokes it. The target is null for static methods such as parseInterfaces.
	 */
	static Object call(Object target, String name, Class type, Object arg) throws Exception {
		Method method = RaceEngine.class.getDeclaredMethod(name, type);
		method.setAccessible(true);
		return method.invoke(target, arg);
	}

	/**
	 * Coordinates are set and read back with the same byte argument, so the helpers below compare
	 * values in the units the assertions use.
	 */
	static FixedVector point(int x, int y) {
		FixedVector point = new FixedVector();
		point.setX(x, (byte)1);
		point.setY(y, (byte)1);
		return point;
	}

	static int x(java.util.Vector lane, int i) {
		return ((FixedVector)lane.elementAt(i)).getX((byte)1);
	}

	static int y(java.util.Vector lane, int i) {
		return ((FixedVector)lane.elementAt(i)).getY((byte)1);
	}

	@Test
	public void aTrackBecomesAGridAndTwoLanesFromStartToGoal() {
		engine.start();
		// For track 0, the grid is 21 rows by 3 columns.
		assertEquals(21, RaceEngine.gridRows);
		assertEquals(3, RaceEngine.gridCols);
		// Two points for each of 20 straight cells, three in each corner, two in the cell between.
		assertEquals(48, RaceEngine.rightEdges.size());
		assertEquals(140, x(RaceEngine.rightEdges, 0));
		// The first right point lies at 20 * 256 + 192, in the bottom row of a grid whose cells
		// are 256 units. The last point, (2 * 256 + 140, 64), lies in column 2 of the top row, so
		// the lanes run from the bottom to the top.
		assertEquals(20 * 256 + 192, y(RaceEngine.rightEdges, 0));
		// The first left point at x 116 and the first right point at x 140 match the two cars'
		// starting x values.
		assertEquals(116, x(RaceEngine.leftEdges, 0));
		assertEquals(2 * 256 + 140, x(RaceEngine.rightEdges, 47));
		assertEquals(64, y(RaceEngine.rightEdges, 47));
	}

	@Test
	public void aSameWayCellPassedLeftwardsTakesItsPointsReversed() {
		RaceEngine.stage = 1;
		engine.start();
		assertEquals(5, RaceEngine.gridCols);
		// Track 1: 8 straight cells, a corner of three points, then the value-1 cell heading left.
		assertEquals(3 * 256 + 192, x(RaceEngine.rightEdges, 19));
		assertEquals(3 * 256 + 64, x(RaceEngine.rightEdges, 20));
	}

	@Test
	public void malformedTrackAndInterfaceTextIsRefused() throws Exception {
		engine.start();
		// Empty track text returns -1, and a line the parser cannot read returns -2.
		assertEquals(-1, call(engine, "parseTrack", String.class, ""));
		RaceEngine.stage = 1;
		engine.start();
		assertEquals(-2, call(engine, "parseTrack", String.class, "6$!!\n"));

		assertEquals(-1, call(null, "parseInterfaces", String.class, ""));
		// Three lines with 3, 6 and 8 fields leave zones[0] null and give zones[1] one entry and
		// zones[2] two.
		assertEquals(0, call(null, "parseInterfaces", String.class, "1@2@3@\n1@2@3@4@5@6@\n1@2@3@4@5@6@7@8@\n"));
		assertNull(RaceEngine.zones[0]);
		assertEquals(1, RaceEngine.zones[1].length);
		assertEquals(2, RaceEngine.zones[2].length);
		// A field that is not a number makes parseInterfaces return -2.
		assertEquals(-2, call(null, "parseInterfaces", String.class, "1@x@3@4@\n"));
		// The parser calls above overwrote the static zones, so the shipped interfaces are loaded
		// again for later tests.
		RaceEngine.loadInterfaces();
	}

	@Test
	public void wallsStopOrBounceTheCarAndOffTrackPullsItBack() {
		engine.start();
		CarSprite car = RaceEngine.cars[0];
		// checkTile returns true only for a wall. On the road, car 0 keeps its start x of 116.
		assertFalse("road", engine.checkTile(128, 5350));
		assertEquals(116, car.getX());

		assertTrue("a stopping wall", engine.checkTile(8, 5350));
		// A stopping wall puts the car back to x 0, where it was before the last move.
		assertEquals("put back where it was before its last move", 0, car.getX());

		car.moveTo(point(116, 5350));
		// The trail is cleared first so the assertion can show that the bounce turned it on.
		car.showTrail = false;
		assertTrue("a bouncing wall", engine.checkTile(40, 5350));
		assertEquals(116, car.getX());
		assertTrue(car.showTrail);

		// Leaving the grid or entering an empty cell returns false but still pulls the car back to
		// x 0.
		assertFalse("off the grid", engine.checkTile(-5, 5350));
		assertEquals(0, car.getX());
		car.moveTo(point(116, 5350));
		assertFalse("an empty cell", engine.checkTile(300, 5350));
		assertEquals(0, car.getX());
	}

	@Test
	public void carsTouchWhenTheirInnerBoxesMeet() {
		engine.start();
		// At the start positions, 116 and 140 at y 5350, the cars do not touch. Moving car 1 to
		// 128 makes their inner boxes overlap.
		assertFalse(engine.carsTouch());
		RaceEngine.cars[1].moveTo(point(128, 5350));
		assertTrue(engine.carsTouch());
	}

	@Test
	public void countdownThenRaceThenTwoWinsEndTheTournamentAndSaveProgress() throws Exception {
		RaceEngine.stage = 1;
		engine.start();
		engine.tick(1000);
		// The argument is the clock. At 6000 the countdown (phase 0) is still running, and by 7030
		// the race is in phase 1.
		engine.tick(6000);
		assertEquals((byte)0, GameDriver.field(engine, "phase"));
		engine.tick(7030);
		assertEquals((byte)1, GameDriver.field(engine, "phase"));

		engine.recordWin();
		// One win makes the next tick set leaveRace but not finalStage.
		engine.tick(7060);
		assertTrue(RaceEngine.leaveRace);
		assertFalse(RaceEngine.finalStage);

		// The test stays in the same engine, so it must clear leaveRace itself before the second
		// win.
		RaceEngine.leaveRace = false;
		engine.recordWin();
		engine.tick(7090);
		assertTrue(RaceEngine.finalStage);
		assertTrue(RaceEngine.tournamentWon);
		assertEquals(2, Game.getDifficulty());
		assertEquals(2, Game.getUnlockLevel());
		// The second win raises difficulty and unlock level to 2, and the saved record reads
		// "2#0#2". The store is then deleted so later loads start empty.
		assertEquals("2#0#2", RandomUtil.loadRecord("srwData"));
		RecordStore.deleteRecordStore("srwData");
	}

	@Test
	public void twoLossesEndTheTournamentWithoutProgress() {
		engine.start();
		engine.recordLoss();
		engine.recordLoss();
		// After two losses, one tick ends the tournament as lost, and difficulty stays 1.
		engine.tick(100000);
		assertTrue(RaceEngine.finalStage);
		assertFalse(RaceEngine.tournamentWon);
		assertEquals(1, Game.getDifficulty());
	}

	@Test
	public void progressIsSavedAndLoadedAndDefaultsWhenMissing() throws Exception {
		Game.setDifficulty((byte)3);
		Game.setUnlockLevel((byte)4);
		Game.setTournament((byte)2);
		RaceEngine.saveResult();
		Game.setDifficulty((byte)1);
		// loadResult returns true and restores difficulty 3, tournament 2 and unlock level 4,
		// overwriting the difficulty of 1 set just before.
		assertTrue(RaceEngine.loadResult());
		assertEquals(3, Game.getDifficulty());
		assertEquals(2, Game.getTournament());
		assertEquals(4, Game.getUnlockLevel());

		RecordStore.deleteRecordStore("srwData");
		// With the store deleted, loadResult returns false and difficulty and unlock level fall
		// back to 1.
		assertFalse(RaceEngine.loadResult());
		assertEquals(1, Game.getDifficulty());
		assertEquals(1, Game.getUnlockLevel());
	}

	@Test
	public void aCarsSpeedPicksItsTierAndAFreeHeadingSnapsToFortyFive() throws Exception {
		CarSprite car = new CarSprite(true);
		car.init();
		int[] speedRange = (int[])GameDriver.field(car, "speedRange");
		// A new car's speed range runs from the first value of tier 3 to the first value of tier
		// 4.
		assertEquals(CarSprite.speedTier3[0], speedRange[0]);
		assertEquals(CarSprite.speedTier4[0], speedRange[1]);

		car.setAngle((short)200);
		car.update();
		// Headings snap to multiples of 45. The midpoint between 180 and 225 is 202.5, so 200
		// becomes 180 and 203 becomes 225.
		assertEquals(180, car.angle);
		car.setAngle((short)203);
		car.update();
		assertEquals(225, car.angle);
		assertEquals(16, CarSprite.angleToIndex((short)180));
		assertEquals(0, CarSprite.angleToIndex((short)355));

		CarSprite fast = new CarSprite(true);
		fast.init();
		fast.steering = true;
		java.lang.reflect.Field speed = CarSprite.class.getDeclaredField("currentSpeed");
		speed.setAccessible(true);
		// currentSpeed is private, so it is set by reflection to the fixed-point form of 1000, a
		// speed above the top tier.
		speed.setInt(fast, FixedMath.toFixed(1000));
		fast.saveState();
		for (int i = 0; i < 4; i++) {
			fast.update();
		}
		// After four updates at that speed, speedStart must equal the first value of tier 6.
		assertEquals("past the top tier the leg starts again at the top speed", CarSprite.speedTier6[0], GameDriver.field(fast, "speedStart"));
	}

	@Test
	public void aSkiddingCarIsDrawnInEveryFrameAtAnyHeading() {
		Game.loadRaceImages();
		CarSprite player = new CarSprite(true), other = new CarSprite(false);
		player.setPosition((short)40, (short)60, (short)0);
		other.setPosition((short)120, (short)60, (short)0);
		player.showTrail = other.showTrail = true;
		RaceCanvas.cameraX = RaceCanvas.cameraY = 0;
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		int[] pixel = new int[1];
		// Each of 30 frames clears the image, draws both skidding cars and samples one pixel 32
		// below each car's position, comparing colours with the alpha byte masked off.
		for (int i = 0; i < 30; i++) {
			image.getGraphics().fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
			player.render(image.getGraphics());
			other.render(image.getGraphics());
			image.getRGB(pixel, 0, 1, 40, 60 + 32, 1, 1);
			assertEquals("car0.png", 0xc80000, pixel[0] & 0xffffff);
			image.getRGB(pixel, 0, 1, 120, 60 + 32, 1, 1);
			assertEquals("car1.png, the other car", 0x005ac8, pixel[0] & 0xffffff);
		}
	}
}
