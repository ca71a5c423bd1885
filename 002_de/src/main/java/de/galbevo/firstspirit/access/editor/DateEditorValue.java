package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;

import java.util.Date;

/**
 * Editor value for date values.
 *
 * @see EditorValue
 */
public interface DateEditorValue extends EditorValue<Date>
{

  /**
   * Key for the date
   */
  String DATE_KEY = "DATE";
  /**
   * Key for the locale
   */
  String LOCALE_KEY = "LOCALE";

  /**
   * {@inheritDoc}
   */
  @Override
  GomDate getForm();

  /**
   * Reports whether this date value allows that it is 'empty',
   * i.e. its internal {@link Date} object is neither set nor valid, which is per the
   * specification the case, when its underlying XML has neither the {@link #DATE_KEY} nor
   * the {@link #LOCALE_KEY}.
   *
   * @return {@code true} if the date value allows to be set to {@code null}, {@code false}
   * if it is required that the date is set to an actual {@link Date} object.
   */
  boolean getAllowEmpty();
}
