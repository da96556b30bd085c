package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefaultKeyMapTest {

	@Test
	public void mapsTheDeviceKeysToTheScreensControlCharacters() {
		DefaultKeyMap table = new DefaultKeyMap();
		assertEquals('\u0000', table.getChar(GameDriver.FIRE));
		assertEquals('\u0001', table.getChar(GameDriver.SOFT_RIGHT));
		assertEquals('\u0002', table.getChar(GameDriver.SOFT_LEFT));
		assertEquals('\u0003', table.getChar(GameDriver.LEFT));
		assertEquals('\u0004', table.getChar(GameDriver.RIGHT));
		assertEquals('\u0005', table.getChar(GameDriver.UP));
		assertEquals('\u0006', table.getChar(GameDriver.DOWN));
		assertEquals('\b', table.getChar(-8));
		assertEquals('\b', table.getChar('5'));
	}
}
