package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One image loaded from a resource path, as a font sheet is.
 */
public final class Sprite {
	public Image image;

	public static final Sprite create(String path) throws IOException {
		Sprite sprite = new Sprite();
		sprite.image = Image.createImage(path);
		return sprite;
	}
}
