package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A font cut from one sprite sheet: defineGlyphs names each character's cell. Text is drawn one
 * line per '\n', aligned 0 left, 2 centred or 3 right within a width; a character without a
 * glyph is skipped.
 */
public abstract class BitmapFont
{
    public Sprite sprite;
    /** Height of one glyph row. */
    public int height;
    /** Distance from one line of text to the next. */
    public int lineSpacing;
    /** Glyphs intersect the clip they find instead of replacing it. */
    public boolean useClipRect = true;
    /** The clip put back after each glyph. */
    public int clipX, clipY, clipWidth, clipHeight;
    /** Set before a frame whose clip comes from setBounds. */
    public boolean dirty;
    /** false advances through the text without painting it. */
    public boolean paintEnabled = true;
    /** -1 draws the whole text, else drawing stops after this character index. */
    public int currentChar = -1;
    /** Whether the last drawing stopped before the end, and the y of the line it stopped on. */
    public boolean scrolling;
    public int scrollPos;

    private Hashtable glyphs = new Hashtable();

    public BitmapFont(String name, String imageName, int height, int color)
    {
        this(name, imageName, height, color, 1);
    }

    public BitmapFont(String name, String imageName, int height, int color, int gap)
    {
        this.sprite = ResourceLoader.getInstance().loadSprite(imageName);
        this.height = height;
        this.lineSpacing = height + gap;
        endFrame();
        defineGlyphs();
    }

    public abstract void defineGlyphs();

    /**
     * Each entry is character, x, y and width of its cell in the sheet.
     */
    public final void addGlyphs(int[][] table)
    {
        for (int i = 0; i < table.length; i++)
            glyphs.put(new Character((char)table[i][0]), new SpriteFrame(this, table[i][1], table[i][2], table[i][3]));
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /** Puts back the whole screen as the clip. */
    public final void endFrame()
    {
        dirty = false;
        setBounds(0, 0, Device.screenWidth, Device.screenHeight);
    }

    public final int getStringWidth(String s)
    {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
        {
            SpriteFrame glyph = (SpriteFrame)glyphs.get(new Character(s.charAt(i)));
            if (glyph != null)
                width += glyph.width;
        }
        return width;
    }

    public final void drawText(String s, Graphics g, int x, int y)
    {
        drawText(s, g, x, y, 0, 0);
    }

    public final void drawText(String s, Graphics g, int x, int y, int width, int align)
    {
        drawLines(wrap(s, -1, new Vector()), g, x, y, width, align, Integer.MAX_VALUE);
    }

    /** Centres the lines vertically within height. */
    public final void drawText(String s, Graphics g, int x, int y, int width, int height, int align)
    {
        Vector lines = wrap(s, -1, new Vector());
        drawLines(lines, g, x, y + (height - lines.size() * lineSpacing) / 2, width, align, Integer.MAX_VALUE);
    }

    /** Wraps the words to width. */
    public final void drawTextBlock(String s, Graphics g, int x, int y, int width, int align)
    {
        drawLines(wrap(s, width, new Vector()), g, x, y, width, align, Integer.MAX_VALUE);
    }

    /**
     * The typewriter's form: lines is filled with the wrapped text when empty and kept for the
     * next frames; nothing is drawn below y + height.
     */
    public final void drawText(String s, Graphics g, boolean centered, int x, int y, int width, int height, int align, Vector lines)
    {
        if (lines.isEmpty())
            wrap(s, width, lines);
        drawLines(lines, g, x, y, width, centered ? 2 : align, y + height);
    }

    /**
     * Splits s at each '\n' and, for a width of 0 or more, between words so that each line fits.
     * A line break stands for the one character it replaces, so character indices match s.
     */
    private Vector wrap(String s, int width, Vector lines)
    {
        String[] paragraphs = RandomUtil.split(s, '\n');
        for (int p = 0; p < paragraphs.length; p++)
        {
            if (width < 0)
            {
                lines.addElement(paragraphs[p]);
                continue;
            }
            String[] words = RandomUtil.split(paragraphs[p], ' ');
            String line = words.length > 0 ? words[0] : "";
            for (int w = 1; w < words.length; w++)
            {
                String longer = line + " " + words[w];
                if (getStringWidth(longer) <= width)
                {
                    line = longer;
                } else
                {
                    lines.addElement(line);
                    line = words[w];
                }
            }
            lines.addElement(line);
        }
        return lines;
    }

    private void drawLines(Vector lines, Graphics g, int x, int y, int width, int align, int bottom)
    {
        if (!dirty)
            endFrame();
        scrolling = false;
        int index = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            int lineY = y + i * lineSpacing;
            String line = (String)lines.elementAt(i);
            if (lineY + height > bottom)
            {
                scrolling = true;
                scrollPos = lineY;
                return;
            }
            int lineX = x;
            if (align == 2)
                lineX += (width - getStringWidth(line)) / 2;
            else if (align == 3)
                lineX += width - getStringWidth(line);
            for (int c = 0; c < line.length(); c++, index++)
            {
                if (currentChar >= 0 && index > currentChar)
                {
                    scrolling = true;
                    scrollPos = lineY;
                    return;
                }
                SpriteFrame glyph = (SpriteFrame)glyphs.get(new Character(line.charAt(c)));
                if (glyph != null)
                    lineX = glyph.drawFrame(g, lineX, lineY, paintEnabled);
            }
            index++;
        }
    }
}
