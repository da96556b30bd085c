package unnamed;

/**
 * A 2D vector in FixedMath fixed point. Where a method takes precision, 0 means the value is
 * already fixed point and anything else means a whole number to convert.
 */
public final class FixedVector {

    private int x = FixedMath.ZERO, y = FixedMath.ZERO;

    static {
        FixedMath.parseFixed("0.001");
    }

    // Precision 0 returns the raw fixed-point value, anything else a rounded int
    public final int getX(byte precision) {
        switch (precision) {
            case 0:
                return x;
            default:
                return FixedMath.roundToInt(x);
        }
    }

    // The precise flag dictates the format we operate in...
    public final int getY(byte precision) {
        switch (precision) {
            case 0:
                return y;
            default:
                return FixedMath.roundToInt(y);
        }
    }

    // Allows for fixed and non-fixed inputs....
    public final void setX(int value, byte precision) {
        switch (precision) {
            case 0:
                x = value;
                break;
            default:
                x = FixedMath.toFixed(value);
                break;
        }
    }

    // Allows for fixed and non-fixed inputs....
    public final void setY(int value, byte precision) {
        switch (precision) {
            case 0:
                y = value;
                break;
            default:
                y = FixedMath.toFixed(value);
                break;
        }
    }

    // Sums two vectors, both in fixed point
    public static final FixedVector add(FixedVector v1, FixedVector v2) {
        // Results are new vectors, and neither input is changed.
        FixedVector sum = new FixedVector();
        sum.x = FixedMath.add(v1.x, v2.x);
        sum.y = FixedMath.add(v1.y, v2.y);
        return sum;
    }

    // Subtract two vector quantities (p_1 - p_2) You know...
    public static final FixedVector subtract(FixedVector v1, FixedVector v2) {
        FixedVector difference = new FixedVector();
        difference.x = FixedMath.subtract(v1.x, v2.x);
        difference.y = FixedMath.subtract(v1.y, v2.y);
        return difference;
    }

    // Scales a vector by c
    public static final FixedVector scale(FixedVector v, int c, byte precision) {
        FixedVector result = new FixedVector();
        int scaling = 0;
        // Quick pesky conversion, if the scaling term needs conversion...
        switch (precision) {
            case 0:
                scaling = c;
                break;
            default:
                scaling = FixedMath.toFixed(c);
                break;
        }
        result.x = FixedMath.multiply(v.x, scaling);
        result.y = FixedMath.multiply(v.y, scaling);
        return result;
    }

    // Divides a vector by c
    public static final FixedVector divide(FixedVector v, int c, byte precision) {
        FixedVector result = new FixedVector();
        int scaling = 0;
         // Quick pesky conversion, if the scaling term needs conversion...
        switch (precision) {
            case 0:
                scaling = c;
                break;
            default:
                scaling = FixedMath.toFixed(c);
                break;
        }
        result.x = FixedMath.divide(v.x, scaling);
        result.y = FixedMath.divide(v.y, scaling);
        return result;
    }

    // Builds a vector from a radius and an angle
	public static final FixedVector fromPolar(int radius, short angle) {
        FixedVector v = new FixedVector();
        // The angle is in degrees and goes through FixedMath.degreesToAngle. The radius goes into
        // FixedMath.multiply unconverted, so pass it in fixed point.
        v.x = FixedMath.multiply(radius, FixedMath.cos(FixedMath.degreesToAngle(angle)));
        v.y = FixedMath.multiply(radius, FixedMath.sin(FixedMath.degreesToAngle(angle)));
        return v;
    }

    // Copies source into dest
    public static final void copyTo(FixedVector source, FixedVector dest) {
        // Copies the two ints, so later changes to source do not reach dest.
        dest.x = source.x;
        dest.y = source.y;
    }
	    
}
