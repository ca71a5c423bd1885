package de.galbevo.firstspirit.ui.common.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Fixes the dimensions of a swing panel to a prefered size.
 */
public class FixedPanel extends JPanel {
    /**
     * Fixes the component's width dimension.
     */
    public static final byte FIXED_WIDTH = 0;

    /**
     * Fixes the component's height dimension.
     */
    public static final byte FIXED_HEIGHT = 1;

    /**
     * Fixes the component's width and height dimensions.
     */
    public static final byte FIXED_WIDTH_AND_HEIGHT = 2;

    /**
     * the prefered/maximum/minimum width
     */
    private int fixedWidth;

    /**
     * the prefered/maximum/minimum height
     */
    private int fixedHeight;

    /**
     * determines if one or both dimensions are fixed
     */
    private byte fixMode;

    /**
     * Constructs a new <code>FixedPanel</code> with the specified width and height, and a <code>BorderLayout</code>.
     *
     * @param fixedWidth  the width to fix this <code>FixedPanel</code>
     * @param fixedHeight the height to fix this <code>FixedPanel</code>
     */
    public FixedPanel(final int fixedWidth, final int fixedHeight) {
        this(fixedWidth, fixedHeight, new BorderLayout(0, 0));
    }

    /**
     * Constructs a new <code>FixedPanel</code> with the specified fix mode and fix value, and a <code>BorderLayout</code>.
     *
     * @param fixMode  The mode of the fix. (width or height)
     * @param fixValue The value to fix in the given mode.
     */
    public FixedPanel(final byte fixMode, final int fixValue) {
        this(fixMode, fixValue, new BorderLayout(0, 0));
    }

    /**
     * Constructs a new <code>FixedPanel</code> with the specified width and height, and the given layout manager.
     *
     * @param fixedWidth  the width to fix this <code>FixedPanel</code>
     * @param fixedHeight the height to fix this <code>FixedPanel</code>
     * @param layout      the layout manager used with this <code>FixedPanel</code>
     */
    public FixedPanel(final int fixedWidth, final int fixedHeight, final LayoutManager layout) {
        super(layout);
        // Both dimensions fixed; FIXED_WIDTH_AND_HEIGHT is set only here, since the constructor
        // taking a mode rejects it.
        fixMode = FIXED_WIDTH_AND_HEIGHT;
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
    }

    /**
     * Constructs a new <code>FixedPanel</code> with the given layout manager and the specified fix mode and fix value.
     *
     * @param fixMode  The mode of the fix. (width or height)
     * @param fixValue The value to fix in the given mode.
     * @param layout   the layout manager used with this <code>FixedPanel</code>
     * @throws IllegalArgumentException if the given fix mode is illegal.
     */
    public FixedPanel(final byte fixMode, final int fixValue, final LayoutManager layout) {
        super(layout);
        this.fixMode = fixMode;
        switch (fixMode) {
            case FIXED_WIDTH:
                // The other dimension stays 0 and is taken from the layout's preferred size.
                fixedWidth = fixValue;
                break;
            case FIXED_HEIGHT:
                fixedHeight = fixValue;
                break;
            default:
                // Only FIXED_WIDTH or FIXED_HEIGHT may be passed here, so setting both needs the
                // other constructor.
                throw new IllegalArgumentException("Illegal fixMode: " + fixMode);
        }
    }

    /**
     * Returns the preferred size of this component, with the fixed dimensions applied.
     *
     * @return the size of this component
     */
    public Dimension getPreferredSize() {
        switch (fixMode) {
            case FIXED_WIDTH:
                // The free dimension follows the layout; for FIXED_WIDTH 200 with content 50 high,
                // the size is 200 by 50.
                return new Dimension(fixedWidth, (int) super.getPreferredSize().getHeight());
            case FIXED_HEIGHT:
                return new Dimension((int) super.getPreferredSize().getWidth(), fixedHeight);
            case FIXED_WIDTH_AND_HEIGHT:
                return new Dimension(fixedWidth, fixedHeight);
        }
        // Not reached, since every constructor stores a valid mode.
        throw new IllegalStateException("Illegal fixMode: " + fixMode);
    }

    /**
     * @return the small size
     */
    public Dimension getMinimumSize() {
        // Minimum and maximum equal the preferred size, so layouts can neither shrink nor stretch
        // the panel, even in the free dimension.
        return getPreferredSize();
    }

    /**
     * @return the max size
     */
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }
}
