/*
 * Starts the MIDlet once and walks its menus through the display's keys, reading the shown
 * screen's private fields and pixels; the tests run in name order, each starting where the last
 * left off, with the main menu's cursor back on item 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.veldator.granturismo.Game;

/** The menu jobs, played from the MIDlet's start; each test ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	/**
	 * The highlighted item of the current menu, read from its private byte field.
	 */
	static int selected() throws Exception {
		return ((Byte)field(current(), "selectedIndex")).intValue();
	}

	@Test
	public void job01_startShowsTheSplashLogoThenTheMainMenu() throws Exception {
		waitForMenu(-1, 5000);
		assertEquals(0xc81e1e, screen()[104 * 176 + 88] & 0xffffff); // logo.png, centred on black
		waitForMenu(0, 3000);
		assertEquals(5, ((java.util.Vector)field(current(), "itemLabels")).size());

		Image loading = Image.createImage(176, 208);
		Game.drawLogo(loading.getGraphics());
		int[] row = new int[176];
		loading.getRGB(row, 0, 176, 0, 104, 176, 1);
		assertEquals(0xffffff, row[0] & 0xffffff);
		assertEquals(0x0a0a5a, row[88] & 0xffffff); // text 20 in the racing font, centred
	}

	@Test
	public void job02_keysMoveWithWrapAroundSelectChoosesBackReturns() throws Exception {
		keys(DOWN, DOWN, DOWN, DOWN);
		assertEquals(4, selected());
		press(DOWN);
		assertEquals(0, selected());
		press(UP);
		assertEquals(4, selected());
		// On five items, '2' and '8' move like up and down while '6' and '4' leave the highlight:
		// 4, 3, 2, then 3, then 4 and round to 0.
		keys('2', '2');
		assertEquals(2, selected());
		keys('8', '6', '4');
		assertEquals(3, selected());
		press('8');
		press('8');
		assertEquals(0, selected());
		keys(DOWN, DOWN);
		go(FIRE, 1);
		go(SOFT_RIGHT, 0);
	}

	@Test
	public void job08_optionsSetTheVolumeShowRecordsAndHelp() throws Exception {
		keys(DOWN, DOWN);
		// The left soft key opens the highlighted item just as FIRE does.
		go(SOFT_LEFT, 1);
		go(FIRE, 16);
		keys(DOWN, FIRE);
		assertEquals(25, SoundManager.volume);
		keys(DOWN, DOWN, FIRE);
		assertEquals(75, SoundManager.volume);
		keys(DOWN, FIRE);
		assertEquals(0, SoundManager.volume);
		go(SOFT_RIGHT, 1);

		press(DOWN);
		go(FIRE, 9);
		// Each FIRE turns one page, its number in optionIndex and its title in strings 53 onwards;
		// the third leaves for menu 1.
		for (int page = 0; page < 3; page++) {
			assertEquals(page, ((Byte)field(current(), "optionIndex")).intValue());
			assertEquals(RandomUtil.strings[53 + page], field(current(), "menuTitle"));
			press(FIRE);
		}
		waitForMenu(1, 3000);

		keys(DOWN, DOWN);
		go(FIRE, 4);
		for (int page = 0; page < 6; page++) {
			assertEquals(RandomUtil.strings[84 + page], field(current(), "menuTitle"));
			press(FIRE);
		}
		waitForMenu(1, 3000);
		keys(UP);
		go(FIRE, 0);
	}

	@Test
	public void job09_creditsShowAndReturn() throws Exception {
		keys(DOWN, DOWN, DOWN);
		go(FIRE, 5);
		assertEquals(RandomUtil.strings[83], field(current(), "menuTitle"));
		go(FIRE, 0);
	}

	@Test
	public void job10_exitEndsTheMidlet() throws Exception {
		assertTrue(MIDletBridge.getMIDletContext(midlet) != null);
		keys(UP);
		// The key is pressed but not released, and the half second lets the MIDlet end before its
		// context is read as gone.
		display().keyPressed(FIRE);
		Thread.sleep(500);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
