/*
 * Turns a Style into localized display text: createScopePhrase describes which table cells the
 * style covers, and getTypeName gives a single word classing it as a column, row or cell rule.
 * Both methods classify the style with the region checks of Style, and every phrase part comes
 * from the LocalizationAgent passed to the constructor.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.styles;

import de.galbevo.firstspirit.agency.LocalizationAgent;

public class StyleRenderer {

  private final LocalizationAgent _localizationAgent;

  public StyleRenderer(final LocalizationAgent localizationAgent) {
    _localizationAgent = localizationAgent;
  }

  /**
   * The checks run in order, so the final combined phrase is reached only when both regions are
   * not ALL. Example: column region CUSTOM with column 3 and row region ODD is neither a column
   * nor a row rule, so the result is the column phrase, ", " and the row phrase, such as "Column
   * 3, Odd rows". A style with both regions ALL yields an empty string.
   */
  public String createScopePhrase(final Style style) {
    if (style.isColumnRule()) {
      return getColumScopePhrase(style);
    }
    if (style.isRowRule()) {
      return getRowScopePhrase(style);
    }
    if (style.isAllRule()) {
      return "";
    }
    return getColumScopePhrase(style) + ", " + getRowScopePhrase(style);
  }


  /**
   * CUSTOM appends the stored row number after the localized word, and ALL maps to an empty
   * string. A region with no case here throws IllegalArgumentException, and a null rowRegion makes
   * the switch itself throw NullPointerException.
   */
  private String getRowScopePhrase(final Style style) {
    switch (style.rowRegion) {
      case CUSTOM:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Row") + " " + style.row;
      case EVEN:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_EvenRows");
      case ODD:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_OddRows");
      case FIRST:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_FirstRow");
      case LAST:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_LastRow");
      case ALL:
        return "";
      default:
        throw new IllegalArgumentException("unhandled style '" + style + "'");
    }
  }


  /**
   * Mirrors getRowScopePhrase for the column side, using column and columnRegion instead of row
   * and rowRegion.
   */
  private String getColumScopePhrase(final Style style) {
    switch (style.columnRegion) {
      case CUSTOM:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Column") + " " + style.column;
      case EVEN:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_EvenColumns");
      case ODD:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_OddColumns");
      case FIRST:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_FirstColumn");
      case LAST:
        return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_LastColumn");
      case ALL:
        return "";
      default:
        throw new IllegalArgumentException("unhandled style '" + style + "'");
    }
  }

  /**
   * isAllRule is not checked here, so a style with both regions ALL falls through to the cell
   * name, just like a style with both regions set to something other than ALL.
   */
  public String getTypeName(final Style style) {
    if (style.isColumnRule()) {
      return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Column");
    }
    if (style.isRowRule()) {
      return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Row");
    }
    return _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_Cell");
  }
}
