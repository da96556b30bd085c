/*
 * With the bluecove.stack property cleared before start(), both the host and the join choice under
 * menu 17 must end on menu 23, which FIRE leaves for menu 0.
 */
package unnamed;

import static unnamed.GameDriver.*;

import org.junit.Test;

public class NoBluetoothTest {

	@Test
	public void withoutABluetoothStackCreateAndJoinShowTheErrorScreen() throws Exception {
		System.clearProperty("bluecove.stack");
		start();
		waitForMenu(0, 10000);
		press(DOWN);
		go(FIRE, 17);
		press(FIRE);
		waitForMenu(23, 10000);
		go(FIRE, 0);
		press(DOWN);
		go(FIRE, 17);
		press(DOWN);
		press(FIRE);
		waitForMenu(23, 10000);
	}
}
