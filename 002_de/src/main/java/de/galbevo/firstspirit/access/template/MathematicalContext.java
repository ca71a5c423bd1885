package de.galbevo.firstspirit.access.template;

import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Class wrapping a MathContext to access in the CMS Templatemodel; this class is intended to hold the MathContext information for a Evaluator.
 * Default values: precision = 32; roundingMode = RoundingMode.HALF_UP
 */
public final class MathematicalContext {

    /**
     * default MathContext: sets the precision to the default value 32 and the rounding mode to CMS default (= RoundingMode.HALF_UP)
     */
    public static final MathContext DEFAULT_MATH_CONTEXT = new MathContext(32,
            RoundingMode.HALF_UP);

    /**
     * Never null: the constructor sets the default and every setter either rejects null or builds
     * a new context from non-null values.
     */
    private MathContext _mathContext;

    /**
     * creates new MathematicalContext instance; default values: precision = 32; roundingMode = RoundingMode.HALF_UP
     */
    public MathematicalContext() {
        // Guarantees that setPrecision and setRoundingMode always have a context to read from.
        useDefault();
    }

    public MathContext getMathContext() {
        return _mathContext;
    }

    public void setMathContext(final MathContext value) {
        if (value == null) {
            // Rejecting null keeps _mathContext non-null for the other setters.
            throw new NullPointerException();
        }
        _mathContext = value;
    }

    /**
     * sets the precision, keeping the current rounding mode; negative values are rejected
     */
    public void setPrecision(int precision) {
        // No new object is created when nothing changes. Because a stored precision is never
        // negative, a negative argument always differs and always reaches the check below.
        if (precision != _mathContext.getPrecision()) {
            // Zero is accepted; in java.math.MathContext a precision of 0 means unlimited
            // precision.
            if (precision < 0)
                throw new IllegalArgumentException(Integer.toString(precision));
            // MathContext is immutable, so changing one setting means building a new instance that
            // keeps the other setting.
            _mathContext = new MathContext(precision, _mathContext.getRoundingMode());
        }
    }

    public void setRoundingMode(final RoundingMode roundingMode) {
        if (roundingMode == null) {
            throw new NullPointerException();
        }
        if (_mathContext.getRoundingMode() != roundingMode) {
            // Keeps the current precision; for example, precision 32 with HALF_UP becomes
            // precision 32 with the new mode.
            _mathContext = new MathContext(_mathContext.getPrecision(), roundingMode);
        }
    }

    /**
     * sets the MathContext to the default values
     */
    public void useDefault() {
        // The shared constant can be reused safely because MathContext is immutable and the
        // setters always replace it.
        _mathContext = DEFAULT_MATH_CONTEXT;
    }
}
