package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Typisiert einen Text mit einem bestimmten Font. */
public final class TypewriterText
{
    public BitmapFont font;
    public String text;
    public boolean centered;
    public int x;
    public int y;
    public int width;
    public int height;
    public int align;
    
    /** Die Darstellungsgeschwindigkeit des Textes. */
    public int charsPerSecond = 12;
    
    /** Die Systemzeit, zu der der Textdurchlauf gestartet wurde. */
    public long startTime;
    
    /** Die Anzahl aller Zeichen. */
    public int textLength;
    
    /** Derzeitig ausgewaehlte Zeichen. */
    public int charIndex;
    
    /** Derzeitig sichtbare Zeichen. */
    public int visibleChars;

    /**
     * Scroll threshold, two font lines above the bottom of the field.
     */
    public int scrollLimit;

    /** Y-Position des virtuellen Textfelds. */
    public int scrollY;

    /** Zeile des Textes. */
    public Vector lines;
    
    /** Erzeugt einen neuen Schreibmaschinen-Text. */
    public TypewriterText(BitmapFont font)
    {
        this.font = font;
    }
    
    /**
     * Initialisiert den Textdurchlauf.
     *
     * @param text Der Text (ueber mehrere Zeilen).
     * @param x Horizontale Position des Textfelds.
     * @param y Vertikale Position des Textfelds.
     * @param width Die Breite des Textfelds.
     * @param height Die Hoehe des Textfelds.
     * @param align The font's alignment: 0 left, 2 centred, 3 right.
     */
    public final void setup(String text, boolean centered, int x, int y, int width, int height, int align)
    {
        this.text = text;
        this.centered = centered;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.align = align;

        textLength = text.length();
        lines = new Vector();
        // This uses the font's own line spacing. startTime is not set here;
        // reset sets it.
        scrollLimit = y + height - 2 * font.lineSpacing;
        scrollY = y;
    }
    
    /**
     * Zeichnet den schreibmaschinen-typisierten Text.
     *
     * @return false wenn der Text vollstaendig angezeigt worden ist.
     */
    public final boolean draw(Graphics g, long now)
    {
        return drawFrame(g, now, false);
    }

    /**
     * Returns false once the whole text is revealed; visibleChars then stays at textLength - 1.
     */
    public final boolean drawFrame(Graphics g, long now, boolean scrollOnly)
    {
        boolean running = true;
        
        font.dirty = true;
        // Revealed count example: 500 ms at 12 per second gives 6000 / 1000 = 6. The int cast
        // comes before the division.
        font.setBounds(x, y, width, height);

        // Anzahl der Zeichen fuer den aktuellen Frame
        visibleChars = (int) ((now - startTime) * charsPerSecond) / 1000;
        
        // Ueber die maximale Zeit?
        if(visibleChars >= textLength)
        {
            visibleChars = textLength - 1;
            running = false;
        }
        else if(visibleChars < 0)
        {
            visibleChars = 0;
        }

        g.setClip(x, y, width, height);

        // The new characters run through the font with painting off, which advances its scroll
        // position. Only past scrollLimit does the field move up one font line and repaint.
        if(scrollOnly)
        {
            // Nur das Textfeld scrollen
            font.paintEnabled = false;
            drawRevealedChars(g);
            if(font.scrolling && font.scrollPos > scrollLimit)
            {
                scrollY -= font.lineSpacing;

                font.paintEnabled = true;
                font.currentChar = visibleChars;
                font.drawText(text, g, centered, x, scrollY, width, height, align, lines);
            }
        }
        else
        {
            font.paintEnabled = true;
            font.currentChar = visibleChars;
            font.drawText(text, g, centered, x, scrollY, width, height, align, lines);
        }
        
        // Leaves the font with painting on and currentChar -1, whichever branch ran.
        font.currentChar = -1;
        font.paintEnabled = true;

        font.endFrame();
        
        return running;
    }
    
    private void drawRevealedChars(Graphics g)
    {
        // charIndex persists across frames, so each character passes here once until reset.
        while (charIndex <= visibleChars)
            drawNextChar(g);
    }

    private void drawNextChar(Graphics g)
    {
        // Nur das letzte Zeichen ausgeben
        font.currentChar = charIndex;
        font.drawText(text, g, centered, x, scrollY, width, height, align, lines);
        charIndex++;
    }
    
    /** Setzt den Text-Durchlauf zurueck, sodass erneut der ganze Text angezeigt wird. */
    public final void reset(long initialTime)
    {
        // Resetting charIndex to 0 makes scroll-only mode walk the text again from the first
        // character.
        charIndex = 0;
        visibleChars = 0;
        startTime = initialTime;
    }
}
