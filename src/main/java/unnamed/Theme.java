package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The first scene: a cleared screen until the loop shows the menu.
 */
public final class Theme extends Scene {

	public final void paint(Graphics g) {
		g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
	}
}
