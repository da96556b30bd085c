package unnamed;

/**
 * Integer trigonometry in whole degrees, on FixedMath's sine table. sin and cos are scaled by
 * 1000; atan2 gives the heading 0..359 with y growing downwards, as the screen's.
 */
public abstract class Trig
{
    public final static int sin(int degrees)
    {
        return (int)((long)FixedMath.sin(FixedMath.degreesToAngle(normalize(degrees))) * 1000 >> 12);
    }

    public final static int cos(int degrees)
    {
        return (int)((long)FixedMath.cos(FixedMath.degreesToAngle(normalize(degrees))) * 1000 >> 12);
    }

    private static int normalize(int degrees)
    {
        return (degrees % 360 + 360) % 360;
    }

    /**
     * The angle of the vector (x, y): 0 is along x, 90 along y.
     */
    public final static int atan2(long y, long x)
    {
        long ax = x < 0 ? -x : x;
        long ay = y < 0 ? -y : y;
        int a = ax >= ay ? atanOctant(ay, ax) : 90 - atanOctant(ax, ay);
        if (x < 0)
            a = 180 - a;
        if (y < 0)
            a = 360 - a;
        return a % 360;
    }

    /**
     * atan(num / den) in whole degrees for 0 <= num <= den: the degree whose sine and cosine
     * come closest to the ratio.
     */
    private static int atanOctant(long num, long den)
    {
        if (den == 0)
            return 0;
        int lo = 0;
        int hi = 45;
        while (lo < hi)
        {
            int mid = (lo + hi) >> 1;
            if (tanGap(num, den, mid) >= 0)
                hi = mid;
            else
                lo = mid + 1;
        }
        if (lo > 0 && -tanGap(num, den, lo - 1) < tanGap(num, den, lo))
            lo--;
        return lo;
    }

    private static long tanGap(long num, long den, int degrees)
    {
        return den * sin(degrees) - num * cos(degrees);
    }

    /**
     * The integer square root, rounded down.
     */
    public final static long sqrt(long value)
    {
        if (value <= 0)
            return 0;
        long root = value;
        long next = (root + 1) >> 1;
        while (next < root)
        {
            root = next;
            next = (root + value / root) >> 1;
        }
        return root;
    }
}
