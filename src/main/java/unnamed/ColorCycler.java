/*
 * Gives a colour that moves from a start RGB value to an end value over period milliseconds and
 * back over the next period, repeating from the time of the last restart.
 */
package unnamed;

public final class ColorCycler {
    private short startR    = 0;
    private short startG    = 0;
    private short startB    = 0;
    private short deltaR    = 0;
    private short deltaG    = 0;
    private short deltaB    = 0;
    
    /**
     * Must not be zero, since colorAt divides by it.
     */
    public int    period    = 1000; // Period in milliseconds
    private long  startTime = -1;  // System time of period start

    public ColorCycler() {}

    public ColorCycler(int startColor, int endColor) {
        setColors(startColor, endColor);
    }

    public final void setColors(int startColor, int endColor) {
        // Colours are 0xRRGGBB; the deltas may be negative, so a channel can fall as well as rise.
        this.startR     = (short)(startColor >>  16);
        this.startG     = (short)((startColor & 0x00ffff) >> 8);
        this.startB     = (short)(startColor & 0x0000ff);
        short endR      = (short)(endColor >>  16);
        short endG      = (short)((endColor & 0x00ffff) >> 8);
        short endB      = (short)(endColor & 0x0000ff);

        this.deltaR = (short)(endR - this.startR);
        this.deltaG = (short)(endG - this.startG);
        this.deltaB = (short)(endB - this.startB);
        restart();
    }

    public final void restart() {
        this.startTime = System.currentTimeMillis();
    }

    public final int currentColor() {
        return colorAt(System.currentTimeMillis());
    }

    public final int colorAt(long time) {
        int currentTime;
        short red, green, blue;

        // The time is taken modulo twice the period: with start 0x000000, end 0xFF8000 and period
        // 1000, at 500 ms red is 255*500/1000 = 127 and green is 64, giving 0x7F4000; at 1500 ms
        // the second branch uses 1000-500 = 500 and gives the same colour.
        if ((currentTime = (int)((time - this.startTime) % (this.period << 1))) <= this.period) {
            red = (short)(this.startR + (this.deltaR * currentTime / this.period));
            green = (short)(this.startG + (this.deltaG * currentTime / this.period));
            blue = (short)(this.startB + (this.deltaB * currentTime / this.period));
        } else if(currentTime <= this.period << 1) {
            int reverse = this.period - (currentTime - this.period);
            red = (short)(this.startR + (this.deltaR * reverse / this.period));
            green = (short)(this.startG + (this.deltaG * reverse / this.period));
            blue = (short)(this.startB + (this.deltaB * reverse / this.period));
        } else {
            red = this.startR;
            green = this.startG;
            blue = this.startB;
        }

        return (red << 16) + (green << 8) + blue;
    }
}
