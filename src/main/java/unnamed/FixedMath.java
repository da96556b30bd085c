package unnamed;

/**
 * Static helpers for 20.12 fixed point: an int holds the value times 4096 (ONE), so the low 12
 * bits are the fraction.
 */
public abstract class FixedMath
{
    public static final int ZERO = toFixed(0); // 0 als 20.12-Format
    public static final int ONE = toFixed(1); // 1 als 20.12-Format
    
    /**
     * Sine of each whole degree 0..90, scaled so 4096 is 1.0 (index 90 holds ONE). interpolateSine
     * reads index + 1, so all 91 entries are needed.
     */
    private final static int[] SINE_TABLE = {
            0,      71,     142,    214,    285,    357,    428,    499,
            570,    641,    711,    781,    851,    921,    990,    1060,
            1128,   1197,   1265,   1333,   1400,   1468,   1534,   1600,
            1665,   1730,   1795,   1859,   1922,   1985,   2048,   2109,
            2170,   2230,   2290,   2349,   2407,   2464,   2521,   2577,
            2632,   2686,   2740,   2793,   2845,   2896,   2946,   2995,
            3043,   3091,   3137,   3183,   3227,   3271,   3313,   3355,
            3395,   3434,   3473,   3510,   3547,   3582,   3616,   3649,
            3681,   3712,   3741,   3770,   3797,   3823,   3849,   3872,
            3895,   3917,   3937,   3956,   3974,   3991,   4006,   4020,
            4033,   4045,   4056,   4065,   4073,   4080,   4086,   4090,
            4093,   4095,   4096
    };
    
    /** Konvertiert eine Ganzzahl ins 20.12-Format. */
    public final static int toFixed(int i)
    {
        // Only -524288..524287 fit; larger values wrap without error.
        return i << 12;
    }
    
    /**
     * Liest eine Fixed-Zahl aus einem String ein. Die Nachkommastellen werden immer
     * auf 4 Stellen angepasst.
     *
     * @param str Ein String mit einer Dezimalzahl z.B. "0.1230".
     */
    public final static int parseFixed(String str)
    {
        // The sign is handled separately so that "-0.5" still comes out negative. The integer part
        // must have digits, because ".5" makes Integer.parseInt throw.
        boolean negativ = false;
        if(str.charAt(0) == '-')
            negativ = true;
        
        int punkt;
        // "-1" makes the fraction term (-1 + 1 << 12) / 10000 zero when there is no dot.
        String nachkomma = "-1";
        
        // Nachkommateil bearbeiten
        if((punkt = str.indexOf('.')) >= 0)
        {
            // Example "2.5": fraction "5000" gives (5001 << 12) / 10000 = 2048, for a total of
            // 10240. The + binds before the <<.
            nachkomma = str.substring(punkt + 1, str.length());
            
            // Die Nachkomma-Zahl auf 4 Stellen anpassen
            while(nachkomma.length() < 4)
                nachkomma += "0";
            
            // Digits past the fourth are cut off, not rounded.
            if(nachkomma.length() > 4)
                nachkomma = nachkomma.substring(0, 4);
        }
        else
            punkt = str.length();
        
        // In den Ganzzahlteil umrechnen
        int zahl = Integer.parseInt(str.substring(negativ ? 1 : 0, punkt)) << 12;
        
        // Und noch die Nachkommastellen
        zahl += (Integer.parseInt(nachkomma) + 1 << 12) / 10000;
        
        if(negativ)
            zahl = -zahl;
        
        return zahl;
    }
    
    /**
     * Rundet Fixed zu einer Ganzzahl.
     *
     * @param fixedInt Ein Fixed Integer.
     * @return Einen gerundeten Integer.
     */
    public final static int roundToInt(int fixedInt)
    {
        int runden;
        // Adds half a unit (2048), or subtracts it from a negative value, then divides, which drops
        // the fraction toward zero. For example, 2.5 = 10240 gives 12288 / 4096 = 3, and -1 gives -1.
        if(fixedInt >= 0)
            runden = fixedInt + (ONE >> 1);
        else
            runden = fixedInt - (ONE >> 1);
        
        return runden / ONE;
    }
    
    /**
     * Dividiert 2 Fixed-Zahlen.
     *
     * @param o1 Eine Zahl im 20.12-Format.
     * @param o2 Eine Zahl im 20.12-Format.
     * @return Das Ergebnis im 20.12-Format.
     * @throws ArithmeticException
     */
    public final static int divide(int o1, int o2)
    {
        boolean isNegativ = false;
        int zaehler;
        int nenner;
        
        // For ONE, o1 is returned unchanged. An integer divisor is divided directly and the result
        // stays in 20.12. A zero divisor takes that integer branch and throws ArithmeticException.
        if(o2 == ONE)
            return o1;
        else if((o2 & 4095) == 0)
        {
            // "Aufgehende" Division, o2 ist eine Ganzzahl
            return o1 / (o2 >> 12);
        }
        else
        {
            // Das immer das Vorzeichen rechnen
            if(o1 < 0)
            {
                zaehler = -o1;
                isNegativ = true;
            }
            else
                zaehler = o1;
            
            if(o2 < 0)
            {
                nenner = -o2;
                isNegativ = !isNegativ;
            }
            else
                nenner = o2;
            
            // Larger numerators get a bigger shift so that zaehler << (12 - shift) stays below
            // 2^31; for example, 413695 << 12 is 1694494720. The denominator drops the same bits,
            // so the total scaling stays at 12.
            int shift = 0;
            
            // Eventuell Verschiebung um den Zaehler
            if(zaehler > 413695)
                shift = 3;
            if(zaehler > 4100095)
                shift = 4;
            if(zaehler > 8257535)
                shift = 6;
            if(zaehler > 32833535)
                shift = 8;
            if(zaehler > 132120575)
                shift = 10;
            
            // 2 << (shift - 1) equals 1 << shift. It keeps nenner >> shift at least 1, so the
            // division never sees zero.
            if(shift > 0)
            {
                // Zaehler und Nenner korrigieren
                zaehler += 2 << (shift - 1);
                nenner += 2 << (shift - 1);
            }
            
            int ret = ((zaehler << (12 - shift)) / (nenner >> shift));
            
            if(isNegativ)
                return -ret;
            else
                return ret;
        }
    }
    
    /**
     * Multipliziert 2 Fixed-Zahlen.
     *
     * @param o1 Eine Zahl im 20.12-Format.
     * @param o2 Eine Zahl im 20.12-Format.
     * @return Das Ergebnis im 20.12-Format
     * @throw ArithmeticException bei Ueberlauf.
     */
    public final static int multiply(int o1, int o2)
    {
        int zahl;
        
        // With an integer operand a plain multiply keeps 20.12. These paths skip the overflow
        // check below.
        if((o1 & 4095) == 0)
            return (o1 >> 12) * o2;
        else if((o2 & 4095) == 0)
            return o1 * (o2 >> 12);
        else
        {
            // Das immer das Vorzeichen rechnen
            boolean isNegativ = false;
            
            if((o1 < 0 && o2 > 0) || (o1 > 0 && o2 < 0))
                isNegativ = true;
            
            if(o1 < 0)
                o1 = -o1;
            if(o2 < 0)
                o2 = -o2;
            
            int shift = 0;
            
            if(o1 > 413695 || o2 > 413695)
                shift = 2;
            if(o1 > 4100095 || o2 > 4100095)
                shift = 4;
            if(o1 > 41025535 || o2 > 41025535)
                shift = 6;
            
            if(shift > 0)
            {
                o1 += 2 << (shift - 1);
                o2 += 2 << (shift - 1);
            }
            
            // Splits (ai + af)(bi + bf) into four terms. The cross terms lose 2 * shift bits, so
            // they shift by 12 - (shift << 1), and the subtraction binds first. Example 1.5 * 2.5:
            // 8192 + 1024 + 2048 + 4096 = 15360 (3.75).
            zahl = (((o1 >> 12) * (o2 >> 12)) << 12)//ganzzahl
                    + ((o1 & 0x0fff) * (o2 & 0x0fff) >> 12)//nachkomma
                    + ((((o1 & 0xfffff000) >> shift) * ((o2 & 0x0fff) >> shift)) >> 12 - (shift << 1))
                    + ((((o1 & 0x0fff) >> shift) * ((o2 & 0xfffff000) >> shift)) >> 12 - (shift << 1));
            
            // Both operands are non-negative here, so a negative sum means the int wrapped.
            if(zahl < 0)
                throw new ArithmeticException("Overflow");
            
            if(isNegativ)
                return -zahl;
            else
                return zahl;
        }
    }
    
    public final static int add(int o1, int o2)
    {
        return o1 + o2;
    }
    
    public final static int subtract(int o1, int o2)
    {
        return o1 - o2;
    }
    
    public final static int sqrtIterations(int zahl, int iter)
    {
        int w;
        
        if(zahl < 0)
            throw new ArithmeticException("Input Error");
        else if(zahl == 0)
            return 0;
        
        // Newton step w = (w + zahl / w) / 2, starting at (zahl + ONE) / 2. The + binds before the
        // >>.
        w = zahl + ONE >> 1;
        for(int i = 0; i < iter; i++)
        {
            w = (w + divide(zahl, w)) >> 1;
        }
        
        if(w < 0)
            throw new ArithmeticException("Overflow");
        else
            return w;
    }
    
    /**
     * Berechnet die Wurzel einer Fixed-Zahl.
     *
     * @param zahl Eine positive Fixed-Zahl.
     * @return Die Wurzel als Fixed-Zahl.
     */
    public final static int sqrt(int zahl)
    {
        // 409600 is 100.0 and 4096000 is 1000.0. Larger inputs start further from the root and
        // need more steps.
        int iter = 8;
        
        // Umso groesser die Zahl, umso mehr Iterationen
        if(zahl > 409600) iter = 12;
        if(zahl > 4096000) iter = 16;
        
        return sqrtIterations(zahl, iter);
    }
    
    /**
     * Berechnet Sinus in Fixed-Arithmetik.
     *
     * @param angle Der Winkel in Radianten im 20.12-Format
     * @return Der Sinus-Wert in 20.12-Format.
     */
    public final static int sin(int angle)
    {
        //Winkel in den Bereich [0..25736] bringen
        while(angle < 0)
            angle += 25736;
        
        // 25736 is a full turn: twice 12868, which degreesToAngle maps to 180 degrees. Exactly
        // 25736 stays as is and becomes 360 degrees, which is read as index 0.
        if(angle > 25736)
            angle = angle % 25736;
        
        // angle * 10 / 714 gives whole degrees; for example, 6434 gives 90 and 12868 gives 180.
        int intwinkel = 0; //Winkel in Grad (0..360)
        // Tenths of a degree. It is kept 0 at the quarter-turn values: at 12868 it would be 2 and
        // would interpolate index 0 up to 14 instead of 0.
        int winkel2 = 0; //Nachkommastellen des Winkels
        
        //Radianten in Grad umrechnen
        intwinkel = (angle * 10 / 714);
        
        //Zehntelgrad, die noch uebrig sind
        if(angle != 0 && angle != 6434 && angle != 12868 && angle != 19302 && angle != 25736)
            winkel2 = (angle * 100 / 714) - intwinkel * 10;
        
        if(intwinkel <= 90)
            return interpolateSine(intwinkel, winkel2);
        else if(intwinkel < 180) // mirrored in tenths: 100.5 degrees reads 79.5
            return interpolateSine((1800 - intwinkel * 10 - winkel2) / 10, (1800 - intwinkel * 10 - winkel2) % 10);
        else if(intwinkel <= 270)
            return -interpolateSine(intwinkel - 180, winkel2);
        else
            return -interpolateSine((3600 - intwinkel * 10 - winkel2) / 10, (3600 - intwinkel * 10 - winkel2) % 10);
    }
    
    /**
     * Step between whole degrees in tenths. The difference is divided by 10 before multiplying, so
     * index 30 with 5 tenths gives 2048 + 6 * 5 = 2078. The intwinkel < 90 check keeps index + 1
     * inside the table.
     */
    private static int interpolateSine(int intwinkel, int winkel2)
    {
        if(winkel2 > 0 && winkel2 < 10 && intwinkel < 90)
            return SINE_TABLE[intwinkel] + ((SINE_TABLE[intwinkel + 1] - SINE_TABLE[intwinkel]) / 10) * winkel2;
        else
            return SINE_TABLE[intwinkel];
    }
    
    /**
     * Berechnet den Cosinus-Wert in 20.12-Format.
     *
     * @param angle Der Winkel in Radianten
     * @return Der Cosinus-Wert als Fixed.
     * @see #sin
     */
    public final static int cos(int angle)
    {
        // Adds about a quarter turn (25736 / 4 is 6434).
        return sin(angle + 6435); // 25736/4 + x
    }
    
    /**
     * Konvertiert einen Winkel im Bereich [0..360) in Radianten im 20.12-Format
     * im Bereich [0..25736).
     *
     * @param degrees Ein Winkel.
     * @return Eine Zahl im Bereich [0..25736).
     */
    public final static int degreesToAngle(int degrees)
    {
        // Example 90: 90 * 12868 = 1158120 via the integer path, then / 180 gives 6434.
        return divide(multiply(toFixed(degrees), 12868), toFixed(180));
    }
}
