package de.galbevo.common.gui;

import info.clearthought.layout.TableLayoutConstraints;

/**
 * Builder for {@link info.clearthought.layout.TableLayout TableLayout's} constraints.
 *
 * Is used like this:
 *
 * <pre>
 * JPanel panel = new JPanel(new TableLayout(new double[] {TableLayout.FILL, TableLayout.FILL}, new double[] {TableLayout.FILL, TableLayout.FILL}));
 *
 * TableLayoutConstraintsBuilder tlcb = new TableLayoutConstraintsBuilder();
 * panel.add(new JLabel("Hey hey, now this is magic!"), tlcb.at(0, 0));
 * </pre>
 */
public class TableLayoutConstraintsBuilder {

    /**
     * Gives the possible values for alignments.
     */
    public enum Align {
        /**
         * Different names map to the same code: LEFT and TOP are 0, RIGHT and BOTTOM are 3.
         */
        LEFT(0), RIGHT(3), TOP(0), BOTTOM(3), CENTER(1), FULL(2), LEADING(4), TRAILING(5);

        int align;

        Align(int align) {
            this.align = align;
        }
    }

    /**
     * One constraints object is reused on every call, so each call to at overwrites what the last
     * call returned.
     */
    private TableLayoutConstraints _constraints = new TableLayoutConstraints();

    /**
     * ctor.
     */
    public TableLayoutConstraintsBuilder() {
    }

    /**
     * Spans the component over one or more cells.
     *
     * @param col1 first column.
     * @param row1 first row.
     * @param col2 last column.
     * @param row2 last row.
     * @param hAlign horizontal alignment.
     * @param vAlign vertical alignment.
     * @return {@link info.clearthought.layout.TableLayout TableLayout} compatible constraints object.
     */
    public TableLayoutConstraints at(int col1, int row1, int col2, int row2, Align hAlign, Align vAlign) {
        // The bounds are stored as given and never checked, and col1 is not required to be at most
        // col2.
        _constraints.col1 = col1;
        _constraints.row1 = row1;
        _constraints.col2 = col2;
        _constraints.row2 = row2;
        _constraints.hAlign = hAlign.align;
        _constraints.vAlign = vAlign.align;

        return _constraints;
    }

    public TableLayoutConstraints at(int col, int row) {
        // A single cell is a span whose first and last cell are the same, filling it both ways.
        return at(col, row, col, row, Align.FULL, Align.FULL);
    }

    public TableLayoutConstraints at(int col1, int row1, int col2, int row2) {
        return at(col1, row1, col2, row2, Align.FULL, Align.FULL);
    }

    public TableLayoutConstraints at(int col, int row, Align hAlign, Align vAlign) {
        return at(col, row, col, row, hAlign, vAlign);
    }

}
