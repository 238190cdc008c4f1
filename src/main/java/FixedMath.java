public final class FixedMath {
    /**
     * Fixed point with 12 fraction bits: 1.0 is 4096. PI 12868 / 4096 is about 3.1416.
     */
    private static int SHIFT = 12;
    private static int ONE = 1 << SHIFT;
    private static int FRACTION_MASK = ONE - 1;
    // pi in fixed point
    private static int PI = 12868;
    private static int[] TABLE = new int[]{ONE, 11134, 30266, 82270, 223636};

    public static int toFixed(int value) {
        return value << SHIFT;
    }

    public static int roundToInt(int value) {
        // Adds 0.5 (2048) away from zero before truncating: 1.5 is 6144, plus 2048 gives 8192, and
        // / 4096 gives 2.
        value += divide(toFixed(5), toFixed(10)) * (value < 0 ? -1 : 1);
        return value / ONE;
    }

    private static int divide(int dividend, int divisor) {
        int shift = SHIFT;
        if (divisor == ONE) {
            return dividend;
        } else if ((divisor & FRACTION_MASK) == 0) {
            // A whole-number divisor allows plain integer division with no rescaling.
            return dividend / (divisor >> shift);
        } else {
            boolean negative = dividend < 0 && divisor > 0 || dividend > 0 && divisor < 0;
            if (dividend < 0) {
                dividend = -dividend;
            }

            if (divisor < 0) {
                divisor = -divisor;
            }

            while(true) {
                // scale both operands down until the shifted dividend cannot overflow
                if ((dividend >= divisor ? dividend : divisor) >= 1 << 31 - shift) {
                    dividend >>= 1;
                    divisor >>= 1;
                    --shift;
                } else {
                    int result = (dividend << shift) / divisor;
                    int restore = SHIFT - shift;
                    result <<= restore;
                    if (negative) {
                        return -result;
                    }

                    return result;
                }
            }
        }
    }

    public static int sqrt(int value) {
        if (value < 0) {
            throw new ArithmeticException("Bad Input");
        } else if (value == 0) {
            return 0;
        } else {
            // First guess is (value + 1.0) / 2, refined by 16 Newton steps.
            int root = value + ONE >> 1;

            for(int i = 0; i < 16; ++i) {
                root = root + divide(value, root) >> 1;
            }

            if (root < 0) {
                throw new ArithmeticException("Overflow");
            } else {
                return root;
            }
        }
    }
}
