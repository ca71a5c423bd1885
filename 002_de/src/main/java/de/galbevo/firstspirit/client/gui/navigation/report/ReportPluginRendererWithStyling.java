/*
 * Adds to a data renderer the per-item text font style, text color and border color used for
 * styled report display.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.firstspirit.client.plugin.report.DataRenderer;

import java.awt.Color;

public interface ReportPluginRendererWithStyling<T> extends DataRenderer<T> {
  int getTextFontStyle(T reportPlugin);

  Color getTextColor(T reportPlugin);

  Color getBorderColor(T reportPlugin);
}
