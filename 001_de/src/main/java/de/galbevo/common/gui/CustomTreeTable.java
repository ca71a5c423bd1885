package de.galbevo.common.gui;

import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.JViewport;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * An {@link JXTreeTable} with default configuration including support for special column width setup.
 */
public class CustomTreeTable extends JXTreeTable {
  /**
   * With the default factor, a width of 200 gives preferred 200, max 300 and min 100.
   */
  public static final double DEFAULT_DEVIATION_FACTOR = 0.5;

  public CustomTreeTable() {
    setRolloverEnabled(false);
    GuiUtil.setGuiTestName(this, getClass().getName());
  }

  public CustomTreeTable(final TreeTableModel treeTableModel) {
    super(treeTableModel);
    setRolloverEnabled(false);
    GuiUtil.setGuiTestName(this, getClass().getName());
  }

  /**
   * Explicitly sets the width of the given column.
   *
   * @param column the target column
   * @param absoluteWidth the column width to set
   */
  public void setColumnWidth(int column, int absoluteWidth) {
    setColumnWidth(column, absoluteWidth, DEFAULT_DEVIATION_FACTOR);
  }

  /**
   * Explicitly sets the width of the given column.
   *
   * @param column the target column
   * @param absoluteWidth the column width to set
   * @param deviationFactor the deviation factor, relative to the absolute width, for min and max column width
   */
  public void setColumnWidth(int column, int absoluteWidth, double deviationFactor) {
    getColumn(column).setPreferredWidth(absoluteWidth);
    
    // The minimum is the delta itself, not absoluteWidth minus delta; with factor 0.5 both
    // coincide.
    int delta = (int) (absoluteWidth * deviationFactor);
    getColumn(column).setMaxWidth(absoluteWidth + delta);
    getColumn(column).setMinWidth(delta);
  }

  /**
   * Use this if you want to have a column width relative to the whole table width (e.g. 20 means 20% of the table).
   *
   * @param column the target column
   * @param percentageWidth the column width
   */
  public void setColumnWidth(final int column, final double percentageWidth) {
    setColumnWidth(column, percentageWidth, DEFAULT_DEVIATION_FACTOR);
  }

  /**
   * Use this if you want to have a column width relative to the whole table width (e.g. 20 means 20% of the table).
   *
   * @param column the target column
   * @param percentageWidth the width
   * @param deviationFactor the deviation factor, relative to the percentage width, for min and max column width
   */
  public void setColumnWidth(final int column, final double percentageWidth, final double deviationFactor) {
    // Uses the current table width, so before the table is laid out this yields 0 and every width
    // becomes 0; a table 800 wide with 20 gives 160.
    final double widthPercent = getWidth() / 100.0;
    final int absoluteWidth = (int)(percentageWidth * widthPercent);

    getColumn(column).setPreferredWidth(absoluteWidth);
    final int delta = (int)(absoluteWidth * deviationFactor);
    getColumn(column).setMaxWidth(absoluteWidth + delta);
    getColumn(column).setMinWidth(delta);
  }

  @Override
  public String getToolTipText(MouseEvent mouseEvent) {
    // Outside any column, the table-wide tooltip is returned instead of a cell tooltip.
    if (columnAtPoint(mouseEvent.getPoint()) > -1) {
      return super.getToolTipText(mouseEvent);
    } else {
      return getToolTipText();
    }
  }

  /*
   * The table only fills the viewport vertically if its preferred height is smaller than the
   * viewport's height; outside a viewport it never tracks it.
   */
  @Override
  public boolean getScrollableTracksViewportHeight() {
    Container parent = getParent();
    if (!(parent instanceof JViewport)) {
      return false;
    }

    return getPreferredSize().height < parent.getHeight();
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    Container parent = getParent();
    if (!(parent instanceof JViewport)) {
      return false;
    }

    // An empty table stretches to the viewport only when narrower than it; with rows the
    // superclass rule applies.
    if (getModel().getRowCount() == 0) {

      return getPreferredSize().width < parent.getWidth();
    } else {
      return super.getScrollableTracksViewportWidth();
    }
  }
}
