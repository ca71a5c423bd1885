/*
 * Formats a number for a table cell, always right-aligned and with no icon. A GomNumber element
 * supplies a DecimalFormat for the abbreviation of the persistence language. Any other element
 * falls back to String.valueOf.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.IconTextRenderer;

import java.text.DecimalFormat;

public class NumberRenderableFactory implements RenderableFactory<Number> {

  @Override
  public Renderable<?> create(Number value, GomFormElement gom, RenderContext context, boolean isDefault) {

    if (gom instanceof GomNumber) {
      final GomNumber gomNumber = (GomNumber) gom;
      // The format depends on the language, so separators and grouping follow the locale that the
      // form element defines for that abbreviation.
      final DecimalFormat format = gomNumber.getDecimalFormat(context.getPersistencyLanguage().getAbbreviation());

      return new DefaultRenderable(null, format.format(value), isDefault, IconTextRenderer.HorizontalAlignment.RIGHT);
    } else {
      // Without a number form element there is no format, so 1234.5 shows exactly as "1234.5".
      return new DefaultRenderable(null, String.valueOf(value), isDefault, IconTextRenderer.HorizontalAlignment.RIGHT);
    }
  }
}
