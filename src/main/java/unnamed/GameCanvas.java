/*
 * A full-screen MIDP canvas that hands each repaint to its scene field. Every key, pointer and
 * show/hide callback has an empty body, so this canvas reacts to none of those events.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas
{
    /** The scene this canvas paints. */
    public Scene scene;
    
    public GameCanvas()
    {
        super.setFullScreenMode(true);
    }
    
    public final void paint(Graphics graphics)
    {
        // The scene must be assigned before the first repaint, or this call fails with a
        // NullPointerException.
        scene.paint(graphics);
    }
    
    public final void keyPressed(int key)
    {
    }
    
    public final void keyReleased(int key)
    {
    }
    
    public final void keyRepeated(int key)
    {
    }
    
    public final void showNotify()
    {
    }
    
    public final void hideNotify()
    {
    }

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerDragged(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }
}
