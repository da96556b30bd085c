package unnamed;

public final class Glyphs {

	/**
	 * Public and static, so assigning another GlyphSource changes what charAt returns everywhere.
	 */
	public static GlyphSource table = new GlyphTable();

	// Default screen size
	public static int screenWidth = 176;
    public static int screenHeight = 208;

	public static final char charAt(int index) {
		return table.getChar(index);
	}

}
