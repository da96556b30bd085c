/*
 * Creates one shared GameCanvas and one Theme and sets the Theme as the canvas's scene; subclasses
 * supply paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
  public static GameCanvas mainLayer = new GameCanvas();
  
  public static Theme mainTheme = new Theme();
  
  static {
    mainLayer.scene = mainTheme;
  }
  
  public abstract void paint(Graphics g);
}
