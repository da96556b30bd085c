package unnamed;

/**
 * The default key map: the device's select, soft and arrow keys become the control characters
 * the screens read. Number keys are handled by MultiTapInput before this is asked.
 */
public final class DefaultKeyMap implements KeyMap {

	public final char getChar(int keyCode) {
		switch (keyCode) {
			case -5:
				return '\u0000'; // fire / select
			case -7:
				return '\u0001'; // right soft key: back, pause
			case -6:
				return '\u0002'; // left soft key: select
			case -3:
				return '\u0003'; // left
			case -4:
				return '\u0004'; // right
			case -1:
				return '\u0005'; // up
			case -2:
				return '\u0006'; // down
		}
		return '\b';
	}
}
