package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Helpers for control panels using a grid bag layout.
 * <p/>
 * To use the helper methods of this class, do the following:
 * <ol>
 * <li>Create a new control panel using {@link #panel(de.galbevo.firstspirit.agency.SpecialistsBroker)}, e.g. <code>GridBag.panel(_broker)</code>.</li>
 * <li>Add a component to the panel:<br/>
 * <code>component.add(myComponent, GridBag.forCell().getConstraints());</code></li>
 * <li>A blank space can separate specific control views. Therefore add a final spacer:<br/>
 * <code>component.add(GridBag.finalSpacer(), GridBag.forCell().fillNone().getConstraints());</code></li>
 * </ol>
 *
 */
public enum GridBag {
    /**
     * An enum with no constants, used as a holder for static helpers that cannot be instantiated.
     */
    ;

    /**
     * Build a control panel for a bean control.
     *
     * @param broker the specialists broker
     * @return a control panel
     */
    public static ViewPanel panel(final SpecialistsBroker broker) {
        return panel(broker, true);
    }

    /**
     * Build a control panel for a bean control.
     *
     * @param broker the specialists broker
     * @param scrolledOnOverflow flag passed on to the {@link ViewPanel}
     * @return a control panel
     */
    public static ViewPanel panel(final SpecialistsBroker broker, final boolean scrolledOnOverflow) {
        // Every panel starts with an alignment row, so the first column is at least the default
        // label width given by the UIViewAgent.
        final ViewPanel result = new ViewPanel(new GridBagLayout(), scrolledOnOverflow);
        // requireSpecialist is expected to provide the agent, so the result is used without a null
        // check.
        final UIViewAgent agent = broker.requireSpecialist(UIViewAgent.TYPE);
        final int defaultLabelWidth = agent.getDefaultLabelWidth();
        addAlignmentRow(result, defaultLabelWidth);
        return result;
    }

    /**
     * Adds an alignment row to the given panel:
     * <ol>
     * <li>a horizontal strut of the given width in the first cell: <code>GridBag.forCell().noInsets().getConstraints()</code></li>
     * <li>a horizontal glue in the remaining cells: <code>GridBag.forRemainingCells().noInsets().getConstraints()</code></li>
     * </ol>
     *
     * @param component the panel to add the row to
     * @param width     for the first cell
     */
    public static void addAlignmentRow(final JPanel component, final int width) {
        // first row
        component.add(Box.createHorizontalStrut(width), GridBag.forCell().noInsets().getConstraints());
        // REMAINDER ends the row, and the weight of 1.0 gives all extra horizontal space to the
        // second column.
        component.add(Box.createHorizontalGlue(), GridBag.forRemainingCells().noInsets().getConstraints());
    }

    /**
     * Spacer having a free space in row. Return
     * a simple 'Box.createVerticalStrut(10)'
     *
     * @return a control option spacer
     */
    public static Component finalSpacer() {
        // Leaves a fixed 10 pixel vertical gap.
        return Box.createVerticalStrut(10);
    }

    /**
     * Indents the given component.
     *
     * @param component the component
     * @return a panel including indented given component
     */
    public static JComponent indentedComponent(final JComponent component) {
        final JPanel indent = new JPanel(new BorderLayout());
        // Indents by 24 pixels on the left only.
        indent.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
        indent.add(component, BorderLayout.CENTER);
        return indent;
    }

    /**
     * Same as forCell().remainingCells().horizontal(1.0)
     *
     * @return initialized constraint builder
     */
    public static Builder forRemainingCells() {
        // Spans to the end of the row and takes all extra horizontal space.
        return forCell().remainingCells().horizontal(1.0d);
    }

    /**
     * Same as forCell().top(5)
     *
     * @return initialized constraint builder
     */
    public static Builder forLabel() {
        // The extra top inset of 5 pixels, instead of 3, moves a label down, presumably to line it
        // up with the text of the component next to it.
        return forCell().top(5);
    }

    /**
     * Same as forRemainingCells().vertical(1.0).fillBoth(), having the rest of the view to it.
     *
     * @return initialized constraint builder
     */
    public static Builder forExpansionCell() {
        // Also takes all extra vertical space, so the cell fills the rest of the panel.
        return forRemainingCells().vertical(1.0d).fillBoth();
    }

    /**
     * Same as new Builder().
     *
     * @return initialized constraint builder
     */
    public static Builder forCell() {
        return new Builder();
    }

    /**
     * Construction for a grid bag constraints set.
     * <p/>
     * Usage: invoke the needed methods and then get the resulting grid bag constraints.
     */
    public static class Builder {
        /**
         * Defaults: horizontal fill, north-west anchor, insets of 3 pixels top and bottom and 2
         * pixels left and right, one cell, and no weight.
         */
        private int _fill = GridBagConstraints.HORIZONTAL; // Change to VERTICAL or BOTH, if necessary.
        private int _anchor = GridBagConstraints.NORTHWEST; // Change to NORTH, SOUTH, etc. as necessary.
        /**
         * Each builder has its own Insets instance, so the inset setters of one builder do not
         * affect another builder.
         */
        private Insets _insets = new Insets(3, 2, 3, 2);
        private int _width = 1;
        private int _height = 1;
        private double _horizontalWeight = 0d;
        private double _verticalWeight = 0d;
        private int _rowSpan;

        /**
         * Fill the cell vertical.
         *
         * @return builder for chaining.
         */
        public Builder fillVertical() {
            _fill = GridBagConstraints.VERTICAL;
            return this;
        }

        /**
         * Don't fill.
         *
         * @return builder for chaining.
         */
        public Builder fillNone() {
            _fill = GridBagConstraints.NONE;
            return this;
        }

        /**
         * Fill the cell vertical and horizontal.
         *
         * @return builder for chaining.
         */
        public Builder fillBoth() {
            _fill = GridBagConstraints.BOTH;
            return this;
        }

        /**
         * Anchor the cell's content to the north.
         *
         * @return builder for chaining.
         */
        public Builder anchorNorth() {
            _anchor = GridBagConstraints.NORTH;
            return this;
        }

        /**
         * Anchor the cell's content to the south.
         *
         * @return builder for chaining.
         */
        public Builder anchorSouth() {
            _anchor = GridBagConstraints.SOUTH;
            return this;
        }

        /**
         * Anchor the cell's content to the top left corner.
         *
         * @return builder for chaining.
         */
        public Builder anchorToFirstLineStart() {
            _anchor = GridBagConstraints.FIRST_LINE_START;
            return this;
        }

        /**
         * Anchor the cell's content to the top right corner.
         *
         * @return builder for chaining.
         */
        public Builder anchorToFirstLineEnd() {
            _anchor = GridBagConstraints.FIRST_LINE_END;
            return this;
        }

        /**
         * Set top inset of the cell.
         *
         * @param size inset size in pixels.
         * @return builder for chaining.
         */
        public Builder top(final int size) {
            _insets.top = size;
            return this;
        }

        /**
         * Set left inset of the cell.
         *
         * @param size inset size in pixels.
         * @return builder for chaining.
         */
        public Builder left(final int size) {
            _insets.left = size;
            return this;
        }

        /**
         * Set right inset of the cell.
         *
         * @param size inset size in pixels.
         * @return builder for chaining.
         */
        public Builder right(final int size) {
            _insets.right = size;
            return this;
        }

        /**
         * Set bottom inset of the cell.
         *
         * @param size inset size in pixels.
         * @return builder for chaining.
         */
        public Builder bottom(final int size) {
            _insets.bottom = size;
            return this;
        }

        /**
         * Set no inset at all.
         *
         * @return builder for chaining.
         */
        public Builder noInsets() {
            return top(0).left(0).right(0).bottom(0);
        }

        /**
         * Adjust cell width to fill complete x-axis.
         *
         * @return builder for chaining.
         */
        public Builder remainingCells() {
            // REMAINDER makes the component the last one in its row.
            _width = GridBagConstraints.REMAINDER;
            return this;
        }

        /**
         * Set number of cells occupied horizontally.
         *
         * @param count number of cell occupied.
         * @return builder for chaining.
         */
        public Builder width(final int count) {
            _width = count;
            return this;
        }

        /**
         * Set number of cells occupied vertically.
         *
         * @param count number of cell occupied.
         * @return builder for chaining.
         */
        public Builder height(final int count) {
            _height = count;
            return this;
        }

        /**
         * Set horizontal weight of row to expand.
         *
         * @param weight the horizontal weight
         * @return builder for chaining.
         */
        public Builder horizontal(final double weight) {
            _horizontalWeight = weight;
            return this;
        }

        /**
         * Set vertical weight of row to expand.
         *
         * @param weight the vertical weight
         * @return builder for chaining.
         */
        public Builder vertical(final double weight) {
            _verticalWeight = weight;
            return this;
        }

        /**
         * Return a gridbag constraints applying the internal state refering to this builder.
         *
         * @return gridbag constraints for cell
         */
        public GridBagConstraints getConstraints() {
            // gridx and gridy stay at their RELATIVE default, so cells are placed in the order
            // they are added.
            final GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = _fill;
            constraints.anchor = _anchor;
            // The builder's Insets object is handed over directly, without a copy.
            constraints.insets = _insets;
            constraints.gridwidth = _width;
            constraints.gridheight = _height;
            constraints.weightx = _horizontalWeight;
            constraints.weighty = _verticalWeight;
            return constraints;
        }

    }

}
