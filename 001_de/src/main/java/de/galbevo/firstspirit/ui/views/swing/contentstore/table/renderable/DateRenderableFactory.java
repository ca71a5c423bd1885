/*
 * Formats a date into text at creation time, using the date form element's per-language pattern or
 * its mode's default format, and wraps the result in a DefaultRenderable without an icon.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDateLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Creates a {@link Renderable} for a {@link Date}.
 */
public class DateRenderableFactory implements RenderableFactory<Date> {

  @Override
  public Renderable<?> create(final Date value, final GomFormElement gom, final RenderContext context, final boolean isDefault) {
    // The form element must be a GomDate, or the cast throws ClassCastException.
    final DateFormat format = getDateFormat((GomDate) gom, context.getPersistencyLanguage());
    return new DefaultRenderable(null, format.format(value), isDefault);
  }

  private static DateFormat getDateFormat(final GomDate gom, final Language persistencyLanguage) {
    // Language-specific settings are looked up by the persistency language's abbreviation; a
    // missing entry leaves formatString null.
    final GomDateLangInfo langInfo = gom.getLangInfos().resolve(persistencyLanguage.getAbbreviation());
    final String formatString = langInfo != null ? langInfo.getFormat() : null;
    final Locale locale = persistencyLanguage.getLocale();

    final DateFormat dateFormat;
    // A null or empty pattern falls back to the mode's default format for the locale, so an unset
    // pattern never reaches SimpleDateFormat.
    if (formatString != null && formatString.length() != 0) {
      dateFormat = new SimpleDateFormat(formatString, locale);
    } else {
      dateFormat = gom.mode().getDefaultFormat(locale);
    }
    return dateFormat;
  }
}
