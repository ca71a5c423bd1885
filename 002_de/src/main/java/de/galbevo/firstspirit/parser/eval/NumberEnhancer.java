package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ChoiceFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Formatting and comparison helpers for any Number.
 */
public class NumberEnhancer {

  private static final String DEFAULT_HUMANREADABLE_FORMAT = "#0 {U}";

  /**
   * Equals Double.MIN_NORMAL, so equals() below is in effect exact for all but subnormal
   * differences.
   */
  private static final double DELTA = 2.2250738585072014E-308d;

  private enum BinaryPrefix {
    /** Binary: Kibi */
    KiB(2, 10),
    /** Binary: Mebi */
    MiB(2, 10 * 2),
    /** Binary: Gibi */
    GiB(2, 10 * 3),
    /** Binary: Tebi */
    TiB(2, 10 * 4),
    /** Binary: Pebi */
    PiB(2, 10 * 5),
    /** Binary: Exbi */
    EiB(2, 10 * 6),
    /** Binary: Zebi */
    ZiB(2, 10 * 7),
    /** Binary: Yobi */
    YiB(2, 10 * 8),

    /** Metric: Kilo */
    kB(10, 3),
    /** Metric: Mega */
    MB(10, 2 * 3),
    /** Metric: Giga */
    GB(10, 3 * 3),
    /** Metric: Tera */
    TB(10, 4 * 3),
    /** Metric: Peta */
    PB(10, 5 * 3),
    /** Metric: Exa */
    EB(10, 6 * 3),
    /** Metric: Zetta */
    ZB(10, 7 * 3),
    /** Metric: Yotta */
    YB(10, 8 * 3),;

    /**
     * The prefix divides by _base raised to _factor, e.g. MiB is 2^20 and MB is 10^6.
     */
    private int _base;
    private int _factor;

    BinaryPrefix(int base, int factor) {
      _base = base;
      _factor = factor;
    }

    public String getSymbol() {
      return toString();
    }


    public int getBase() {
      return _base;
    }

    public int getFactor() {
      return _factor;
    }

    public BigDecimal calculate(BigInteger number) {
      BigInteger base = BigInteger.valueOf(getBase());
      // This division throws ArithmeticException if the quotient has no terminating decimal;
      // powers of 2 and 10 always terminate, so it never throws here.
      return new BigDecimal(number).divide(new BigDecimal(base.pow(getFactor())));
    }

    public static BinaryPrefix forSymbol(String symbol) {
      return valueOf(symbol);
    }

    public static BinaryPrefix findSmallest(BigInteger number, int base) {
      // Scans from the largest prefix down and returns the first one whose value is at least 1,
      // e.g. 1500000 in base 10 gives MB, 1.5.
      for (int i = values().length - 1; i >= 0; i--) {
        BinaryPrefix prefix = values()[i];
        if (prefix.getBase() == base && prefix.calculate(number).doubleValue() >= 1.0) {
          return prefix;
        }
      }
      // Numbers below one kilo still use the smallest prefix, so 500 gives 0.5 kB.
      return base == 2 ? NumberEnhancer.BinaryPrefix.KiB : NumberEnhancer.BinaryPrefix.kB;
    }
  }

  /**
   * singleton
   */
  private NumberEnhancer() {
  }


  /**
   * Methode format fuer numerische Zahlen
   *
   * @param num     Zahl
   * @param pattern Muster
   * @return formatierte Zahl
   */
  public static String format(final Evaluator evaluator, final Number num, final String pattern) {
    // The "choice=" prefix selects a ChoiceFormat for the rest of the pattern; any other pattern
    // is a DecimalFormat in the evaluator locale.
    if (pattern.startsWith("choice=")) {
      return new ChoiceFormat(pattern.substring(7)).format(num);
    }
    return new DecimalFormat(pattern,
                             new DecimalFormatSymbols(evaluator.getLocale())).format(num);
  }

  /**
   * Formatter for human readable file sizes.
   *
   * @return nicely formatted number
   */
  public static String humanReadable(final Evaluator evaluator, final Number num, final String unit) {
    return humanReadable(evaluator, num, unit, DEFAULT_HUMANREADABLE_FORMAT);
  }

  /**
   * Formatter for human readable file sizes; "*" picks a metric unit, "**" a binary unit.
   *
   * @return nicely formatted number
   */
  public static String humanReadable(final Evaluator evaluator, final Number num, String unit, String format) {
    // longValue() drops any fraction, so only the integer part is scaled.
    BigInteger bigInteger = BigInteger.valueOf(num.longValue());

    BinaryPrefix binaryPrefix;
    if ("*".equals(unit)) {
      binaryPrefix = BinaryPrefix.findSmallest(bigInteger, 10);
    } else if ("**".equals(unit)) {
      binaryPrefix = BinaryPrefix.findSmallest(bigInteger, 2);
    } else {
      // valueOf throws IllegalArgumentException for an unknown symbol; case matters, so "kb" is
      // rejected.
      binaryPrefix = BinaryPrefix.forSymbol(unit);
    }
    // Every {U} placeholder becomes the chosen symbol before formatting, e.g. "#0 {U}" becomes "#0
    // MB".
    format = format.replaceAll("\\{U\\}", binaryPrefix.getSymbol());
    return NumberEnhancer.format(evaluator, binaryPrefix.calculate(bigInteger), format);
  }

  /**
   * Gibt die Zahl aus.
   *
   * @param num     Zahl
   * @throws IOException IOException
   */
  public static void print(final Evaluator evaluator, final Number num) throws IOException {
    evaluator.getOut().write(num.toString());
  }


  /**
   * @return num
   */
  public static Number toNumber(final Evaluator evaluator, final Number num) {
    return num;
  }


  /**
   * Vergleichsoperator zwischen Number und Object.
   *
   * @param a Number
   * @param b beliebiges Object
   * @return +1
   * @throws java.lang.ClassCastException if b is not null
   */
  public static int compareTo(final Evaluator evaluator, final Number a, final Object b) {
    if (b == null) {
      return 1;
    }
    // A non-number right-hand side cannot be ordered against a number; only null is accepted.
    throw new ClassCastException(b.getClass().getName() + " cannot be cast to "
        + a.getClass().getName());
  }


  /**
   * Vergleichsoperator zwischen Number und Number.
   *
   * @param a Number
   * @param b beliebiger Number - Typ
   * @return -1, 0, +1
   */
  public static int compareTo(final Evaluator evaluator, final Number a, final Number b) {
    if (b == null) {
      return 1;
    }
    final double aa = a.doubleValue();
    final double bb = b.doubleValue();

    // If either side is NaN, both tests fail and the result is 0.
    return aa > bb ? 1 : (aa < bb ? -1 : 0);
  }


  /**
   * Vergleichsoperator zwischen Double und Number.
   *
   * @param a Double
   * @param b beliebiger Number - Typ
   * @return -1, 0, +1
   */
  public static int compareTo(final Evaluator evaluator, final Double a, final Number b) {
    return compareTo(evaluator, (Number) a, b);
  }

  /**
   * Switch-Vergleich zwischen number und beliebigem Wert.
   *
   * @param a Number
   * @param b Vergleichsobjekt
   * @return true wenn gleich
   */
  public static boolean isCase(final Evaluator evaluator, final Number a, Number b) {
    if (b == null) {
      return false;
    }

    final double aa = a.doubleValue();
    final double bb = b.doubleValue();

    // Double.compare treats NaN as equal to NaN and -0.0 as different from 0.0.
    return Double.compare(aa, bb) == 0;
  }

  /**
   * Vergleichsoperator zwischen Number und Number.
   *
   * @param a Number
   * @param b Number
   * @return true falls beide Werte gleich sind
   */
  public static boolean equals(final Evaluator evaluator, final Number a, final Number b) {
    if (b == null) {
      return false;
    }

    final double aa = a.doubleValue();
    final double bb = b.doubleValue();

    // The difference must be within DELTA; NaN never satisfies this.
    return Math.max(aa, bb) - Math.min(aa, bb) <= DELTA;
  }

}
