/*
 * Draws into a white 176 by 208 image and reads each row's inked span back: a and b are 5 pixels
 * wide, the space 4, and lines fall every 8 rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The small font's layout, read from the pixels it paints: its sheet is one colour, so every
 * glyph is a solid cell of its width and 7 rows.
 */
public class BitmapFontTest {
	/**
	 * Shared by every test, so the currentChar one test sets is put back after each.
	 */
	static BitmapFont font;
	Image image = Image.createImage(176, 208);
	Graphics g = image.getGraphics();

	@BeforeClass
	public static void device() throws Exception {
		GameDriver.start();
		font = new SmallFont();
	}

	@After
	public void reset() {
		font.currentChar = -1;
	}

	/** The inked x range of row y, as {first, last}, or null when the row is blank. */
	int[] ink(int y) {
		int[] row = new int[176];
		image.getRGB(row, 0, 176, 0, y, 176, 1);
		int first = -1, last = -1;
		for (int x = 0; x < 176; x++) {
			// Alpha is masked off, so any pixel but white counts as ink.
			if ((row[x] & 0xffffff) != 0xffffff) {
				if (first < 0) first = x;
				last = x;
			}
		}
		return first < 0 ? null : new int[] { first, last };
	}

	void clear() {
		g.setClip(0, 0, 176, 208);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 208);
	}

	@Test
	public void widthSumsGlyphsAndSkipsCharactersWithoutOne() {
		assertEquals(10, font.getStringWidth("ab"));
		assertEquals(7, font.getStringWidth("m"));
		assertEquals(10, font.getStringWidth("a#b"));
	}

	@Test
	public void alignsLeftCentredAndRightWithinTheWidth() {
		clear();
		font.drawText("ab", g, 20, 10, 100, 0);
		font.drawText("ab", g, 20, 30, 100, 2);
		font.drawText("ab", g, 20, 50, 100, 3);
		assertEquals(20, ink(10)[0]);
		assertEquals(29, ink(10)[1]);
		// Centred: 20 + (100 - 10) / 2 = 65; right: 20 + 100 - 10 = 110, so its last ink is at
		// 119.
		assertEquals(65, ink(30)[0]);
		assertEquals(110, ink(50)[0]);
		assertEquals(119, ink(50)[1]);
	}

	@Test
	public void breaksAtNewlinesAndWrapsWordsToTheWidth() {
		clear();
		font.drawText("ab\nab", g, 0, 0);
		assertEquals(9, ink(8)[1]);
		// Row 7 is the one blank row between lines, as lineSpacing is height 7 plus gap 1.
		assertEquals(null, ink(7));

		clear();
		// This form never wraps, so the 24-pixel line runs past the width of 12.
		font.drawText("ab ab", g, 0, 0, 12, 0);
		assertEquals(null, ink(8));
		assertEquals(23, ink(0)[1]);

		clear();
		font.drawTextBlock("ab ab", g, 0, 0, 12, 0);
		assertEquals(9, ink(0)[1]);
		assertEquals(9, ink(8)[1]);
	}

	@Test
	public void typewriterStopsAfterCurrentCharAndKeepsItsLines() {
		clear();
		Vector lines = new Vector();
		font.currentChar = 3;
		// The lines are a-b and a-b, and the break counts as index 2, so index 3 is the second
		// line's a and drawing stops at its b.
		font.drawText("ab ab", g, false, 0, 0, 12, 50, 0, lines);
		assertEquals(2, lines.size());
		assertTrue(font.scrolling);
		assertEquals(8, font.scrollPos);
		assertEquals(9, ink(0)[1]);
		assertEquals(4, ink(8)[1]);

		clear();
		font.currentChar = -1;
		// The kept lines are drawn again and the new string is ignored, since lines is not empty.
		font.drawText("something else", g, false, 0, 0, 12, 50, 0, lines);
		assertFalse(font.scrolling);
		assertEquals(9, ink(8)[1]);
	}
}
