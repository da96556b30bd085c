package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the game runs as; Game supplies startApp, pauseApp and destroyApp.
 */
public abstract class GameBase extends MIDlet {
}
