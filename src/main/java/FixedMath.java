// Fixed-point helpers: values carry six decimal digits (1.0 == 1000000).
public final class FixedMath
{

    private static int scale;

    /**
     * Ends at 100000 after five multiplications by ten.
     */
    static
    {
        scale = 1;
        for (int i = 0; i < 5; i++)
        {
            scale *= 10;
        }
    }

    public static final long divide(long a, long b)
    {
        long dividend = a;
        long divisor = b;
        // Dividing by 1.0 returns the dividend unchanged.
        if (b == 1000000l)
        {
            return a;
        }
        // Two whole numbers are reduced to plain integers so that dividend * 1000000 cannot
        // overflow. divide(17000000, 5000000) becomes 17 * 1000000 / 5 = 3400000, which is 3.4.
        if ((fractionPart(dividend) == 0) && (fractionPart(divisor) == 0))
        {
            dividend /= 1000000l;
            divisor /= 1000000l;
        }
        else
        {
            // Otherwise common trailing zeros are stripped, and large dividends scale both values
            // down further before the fixed-point multiply.
            while ((dividend % 10l == 0l) && (divisor % 10l == 0l))
            {
                dividend /= 10l;
                divisor /= 10l;
            }
            if ((Math.abs(integerPart(dividend)) > 100000) && (Math.abs(integerPart(divisor)) > 100))
            {
                dividend /= scale;
                divisor /= scale;
            }
            else if (((Math.abs(integerPart(dividend)) > 100000) && (Math.abs(integerPart(divisor)) > 1)))
            {
                dividend /= (scale / 100);
                divisor /= (scale / 100);
            }
            else if (Math.abs(Math.abs(dividend) - Math.abs(divisor)) >= 999998999900l)
            {
                throw new ArithmeticException("Overflow");
            }
        }
        return dividend * 1000000l / divisor;
    }

    public static final int integerPart(long a)
    {
        // Truncates toward zero, so 3.9 gives 3.
        return (int) (a / 1000000l);
    }

    public static final int fractionPart(long a)
    {
        return (int) Math.abs(a - (integerPart(a)) * 1000000l);
    }

    public static final int roundToInt(long a)
    {
        // For non-negative values this rounds half up: 3.4 gives 3 and 3.5 gives 4.
        if (fractionPart(a) >= 500000)
        {
            return integerPart(a) + 1;
        }
        return integerPart(a);
    }
}
