package unnamed;

/**
 * Turns a device key code into the character the input queue holds, '\b' for none.
 */
public interface KeyMap {
	char getChar(int keyCode);
}
