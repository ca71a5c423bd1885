package de.galbevo.firstspirit.ui.views.swing.templatestore.styles;

import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;

/**
 * Lightweight wrapper for {@link StyleTemplateLink}.
 */
public class Style {

  /**
   * Selector for the column of this style.
   * <code>-1</code>: column is undefined.
   */
  public int column;

  /**
   * Instructs which columns in table are affected by this style.
   */
  public StyleTemplateLink.Region columnRegion;

  /**
   * Selector for the row of this style.
   * <code>-1</code>: row is undefined.
   */
  public int row;

  /**
   * Instructs which rows in table are affected by this style.
   */
  public StyleTemplateLink.Region rowRegion;

  /**
   * Target template.
   */
  public StyleTemplate targetTemplate;

  /**
   * If set true, this style can be removed by the user.
   */
  public boolean deletable;

  /**
   * If set true, this style can be changed in its content by the user.
   */
  public boolean editable;

  /**
   * Original style link defined in table format.
   */
  public StyleTemplateLink link;

  /**
   * Defaults describe a rule for every cell: both regions ALL, no row or column selected, and the
   * user may edit and delete it.
   */
  public Style() {
    columnRegion = StyleTemplateLink.Region.ALL;
    row = -1;
    rowRegion = StyleTemplateLink.Region.ALL;
    column = -1;
    editable = true;
    deletable = true;
  }

  /**
   * Copies every field of the link and keeps the link itself, so the wrapper can later be matched
   * back to the table format entry.
   */
  static Style from(final StyleTemplateLink link) {
    final Style style = new Style();
    style.targetTemplate = link.getTargetTemplate();
    style.column = link.getColumn();
    style.columnRegion = link.getColumnRegion();
    style.row = link.getRow();
    style.rowRegion = link.getRowRegion();
    style.deletable = link.isDeletable();
    style.editable = link.isEditable();
    style.link = link;
    return style;
  }

  /**
   * A column rule narrows columns only; if both regions are narrowed the style is neither a column
   * nor a row rule.
   */
  boolean isColumnRule() {
    return rowRegion.equals(StyleTemplateLink.Region.ALL) && !columnRegion.equals(StyleTemplateLink.Region.ALL);
  }

  boolean isRowRule() {
    return !rowRegion.equals(StyleTemplateLink.Region.ALL) && columnRegion.equals(StyleTemplateLink.Region.ALL);
  }

  public boolean isAllRule() {
    return rowRegion.equals(StyleTemplateLink.Region.ALL) && columnRegion.equals(StyleTemplateLink.Region.ALL);
  }

  /**
   * Only pure column or row rules may be deletable; all-rules and cell rules (both regions
   * narrowed) are not.
   */
  public boolean supportsDeletable() {
    return isColumnRule() || isRowRule();
  }
}
