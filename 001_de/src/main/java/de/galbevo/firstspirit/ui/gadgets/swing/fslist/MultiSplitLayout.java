package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

/**
 * The layout of a {@link MultiSplitPane}; in addition to the served layout it knows whether
 * the background of the dividers is painted.
 */
public class MultiSplitLayout extends org.jdesktop.swingx.MultiSplitLayout {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so a new pane paints divider backgrounds until this is switched off.
     */
    private boolean _paintDividersBackground = true;

    public boolean isPaintDividersBackground() {
        return _paintDividersBackground;
    }

    public void setPaintDividersBackground(final boolean paintDividersBackground) {
        _paintDividersBackground = paintDividersBackground;
    }
}
