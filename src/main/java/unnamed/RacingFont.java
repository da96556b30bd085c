/*
 * Defines an uppercase bitmap font whose glyphs are cut from one image. The constructor passes the
 * font name, the image file and three numbers to BitmapFont. defineGlyphs then registers where
 * each character sits in that image.
 */
package unnamed;

public final class RacingFont
        extends BitmapFont
{
    /** Bitmap-Font im Racing-Look. Es besteht nur GROSSSCHRIFT. */
    public RacingFont()
    {
        super("Racing font", "racingfont.png", 5, 0xffffff, 3);
    }

    public final void defineGlyphs()
    {
        // Each entry is {character, x, y, width}. The x of each glyph is the previous x plus the
        // previous width: A is at 0 with width 9, so B is at 9, and M is at 108 with width 12, so
        // N is at 120. The rows start at y 0, 5 and 10, and each row restarts at x 0. No lowercase
        // letters are listed, only capitals, digits, some punctuation and accented capitals.
        // Literals such as Ñ, º and Ü come out right only if the source is compiled with the
        // encoding it was saved in.
        addGlyphs(new int[][]
                {
                        {'A', 0, 0, 9},
                        {'B', 9, 0, 9},
                        {'C', 18, 0, 9},
                        {'D', 27, 0, 9},
                        {'E', 36, 0, 9},
                        {'F', 45, 0, 9},
                        {'G', 54, 0, 9},
                        {'H', 63, 0, 9},

                        {'I', 72, 0, 9},
                        {'J', 81, 0, 9},
                        {'K', 90, 0, 9},
                        {'L', 99, 0, 9},
                        {'M', 108, 0, 12},
                        {'N', 120, 0, 9},
                        {'Ñ', 129, 0, 9},
                        {'O', 138, 0, 9},

                        {'P', 0, 5, 9},
                        {'Q', 9, 5, 9},
                        {'R', 18, 5, 9},
                        {'S', 27, 5, 9},
                        {'T', 36, 5, 9},
                        {'U', 45, 5, 9},
                        {'V', 54, 5, 9},
                        {'W', 63, 5, 12},

                        {'X', 75, 5, 9},
                        {'Y', 84, 5, 9},
                        {'Z', 93, 5, 9},
                        {'0', 102, 5, 9},
                        {'1', 111, 5, 9},
                        {'2', 120, 5, 9},
                        {'3', 129, 5, 9},
                        {'4', 138, 5, 9},

                        {'5', 0, 10, 9},
                        {'6', 9, 10, 9},
                        {'7', 18, 10, 9},
                        {'8', 27, 10, 9},
                        {'9', 36, 10, 9},
                        {':', 45, 10, 2},
                        {';', 47, 10, 2},
                        {'.', 49, 10, 2},

                        {',', 51, 10, 2},
                        {'+', 53, 10, 4},
                        {'-', 57, 10, 4},
                        {'º', 61, 10, 3},
                        {'´', 64, 10, 2},
                        {'!', 66, 10, 2},
                        {'¡', 68, 10, 2},
                        {'¿', 70, 10, 4},

                        {'?', 74, 10, 4},
                        {'>', 78, 10, 4},
                        {'<', 82, 10, 4},
                        {'$', 86, 10, 8},
                        {'Ä', 94, 10, 9},
                        {'Ë', 103, 10, 9},
                        {'Ï', 112, 10, 9},
                        {'Ö', 121, 10, 9},

                        {'Ü', 130, 10, 9},
                        {' ', 139, 10, 9}
                });
    }
}
