/*
 * Builds GridBagConstraints by cloning a prototype and overwriting only the grid position plus
 * whichever of span, weights, anchor, fill or insets a create overload takes. Every other field
 * keeps the prototype's value. The shared standard instance uses a default GridBagConstraints as
 * prototype, and the public constructor lets callers supply their own. Because each result is a
 * clone, it can be changed without affecting the prototype or earlier results.
 */
package de.galbevo.firstspirit.client.gui.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GBCFactory {
    /**
     * Created on the first getStandardInstance call and reused afterwards.
     */
    private static GBCFactory standardInstance;

    public static GBCFactory getStandardInstance() {
        if (standardInstance == null) {
            standardInstance = new GBCFactory();
        }
        return standardInstance;
    }

    private GridBagConstraints prototype;

    private GBCFactory() {
        this(new GridBagConstraints());
    }

    public GBCFactory(GridBagConstraints prototype) {
        setPrototype(prototype);
    }

    /**
     * Stored by reference, so later changes to this object affect all constraints created
     * afterwards. A null prototype makes every create throw NullPointerException.
     */
    public void setPrototype(GridBagConstraints proto) {
        prototype = proto;
    }

    public GridBagConstraints getPrototype() {
        return prototype;
    }

    public GridBagConstraints create(int gridx, int gridy) {
        // Example: create(2, 3) on the standard instance gives gridx 2 and gridy 3, with gridwidth
        // and gridheight 1 and both weights 0 taken from the default constraints.
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gridx;
        c.gridy = gridy;
        return c;
    }

    public GridBagConstraints create(int gridx, int gridy, Insets insets) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gridx;
        c.gridy = gridy;
        // The Insets object is assigned, not copied, so the caller's instance is shared with the
        // result.
        c.insets = insets;
        return c;
    }

    public GridBagConstraints create(int gridx, int gridy, double weightx, double weighty) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gridx;
        c.gridy = gridy;
        c.weightx = weightx;
        c.weighty = weighty;
        return c;
    }

    public GridBagConstraints create(int gridx, int gridy, double weightx, double weighty, int fill) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gridx;
        c.gridy = gridy;
        c.weightx = weightx;
        c.weighty = weighty;
        c.fill = fill;
        return c;
    }

    /**
     * Three ints pick this fill overload. Four ints pick the span overload below.
     */
    public GridBagConstraints create(int gridx, int gridy, int fill) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gridx;
        c.gridy = gridy;
        c.fill = fill;
        return c;
    }

    /**
     * Passing integer weights, as in create(1, 0, 1, 1), selects this span overload instead of the
     * double weight one.
     */
    public GridBagConstraints create(int gx, int gy, int gw, int gh) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gx;
        c.gridy = gy;
        c.gridwidth = gw;
        c.gridheight = gh;
        return c;
    }

    public GridBagConstraints create(int gx, int gy, int gw, int gh, int fill) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gx;
        c.gridy = gy;
        c.gridwidth = gw;
        c.gridheight = gh;
        c.fill = fill;
        return c;
    }

    /**
     * Anchor comes before fill, in the same order as the eight-argument overload.
     */
    public GridBagConstraints create(int gx, int gy, int gw, int gh, int anchor, int fill) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gx;
        c.gridy = gy;
        c.gridwidth = gw;
        c.gridheight = gh;
        c.anchor = anchor;
        c.fill = fill;
        return c;
    }

    public GridBagConstraints create(int gx, int gy, int gw, int gh, double wx, double wy) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gx;
        c.gridy = gy;
        c.gridwidth = gw;
        c.gridheight = gh;
        c.weightx = wx;
        c.weighty = wy;
        return c;
    }

    /**
     * A gridwidth of 0 here is GridBagConstraints.REMAINDER, making the component the last one in
     * its row.
     */
    public GridBagConstraints create(int gx, int gy, int gw, int gh, double wx, double wy, int fill) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gx;
        c.gridy = gy;
        c.gridwidth = gw;
        c.gridheight = gh;
        c.weightx = wx;
        c.weighty = wy;
        c.fill = fill;
        return c;
    }

    public GridBagConstraints create(int gx, int gy, int gw, int gh, double weightx, double weighty, int anchor,
        int fill) {
        GridBagConstraints c = (GridBagConstraints) getPrototype().clone();
        c.gridx = gx;
        c.gridy = gy;
        c.gridwidth = gw;
        c.gridheight = gh;
        c.weightx = weightx;
        c.weighty = weighty;
        c.anchor = anchor;
        c.fill = fill;
        return c;
    }
}
