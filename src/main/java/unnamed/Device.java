package unnamed;

public final class Device {

	/**
	 * Public and static, so assigning another KeyMap changes what charAt returns everywhere.
	 */
	public static KeyMap table = new DefaultKeyMap();

	// Default screen size
	public static int screenWidth = 176;
    public static int screenHeight = 208;

	public static final char charAt(int index) {
		return table.getChar(index);
	}

}
