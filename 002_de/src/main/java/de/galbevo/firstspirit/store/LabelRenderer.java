package de.galbevo.firstspirit.store;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.editor.AccessEditorHolder;

import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.NumberFormat;

/**
 * Converts values into the labels that are shown for them in forms.
 */
public class LabelRenderer {

  /**
   * Marker for an unknown value; it is rendered as an empty string.
   */
  @HideJavaDoc
  public static final Object UNKNOWN = new int[0];

  private DateFormat _dateTimeInstance;
  private DateFormat _timeInstance;
  private DateFormat _dateInstance;
  private NumberFormat _numberInstance;

  /**
   * Converts an object to the object that is shown in the list.
   *
   * @param value object to convert
   * @return shown object
   */
  public Object mapObject(Object value) {
    // Order matters here: java.sql.Date and java.sql.Time extend java.util.Date, so they must be
    // tested before the java.util.Date branch or they would get the date-time format.
    if (value instanceof AccessEditorHolder) {
      return mapObject((AccessEditorHolder) value);
    } else if (value instanceof java.lang.Double) {
      return mapObject((Double) value);
    } else if (value instanceof java.sql.Date) {
      return mapObject((Date) value);
    } else if (value instanceof java.sql.Time) {
      return mapObject((Time) value);
    } else if (value instanceof java.util.Date) {
      return mapObject((java.util.Date) value);
    } else if (value == null) {
      return "(NULL)"; // NON-NLS
    } else if (value == UNKNOWN) {
      return "";
    }
    return value;
  }

  /**
   * Renders an editor value by its one-line representation.
   *
   * @param value the editor value
   * @return the object to render.
   */
  public Object mapObject(AccessEditorHolder value) {
    return value.getOneLiner();
  }

  @SuppressWarnings({"MethodMayBeStatic", "UnusedDeclaration"})
  public Object mapObject(Double value) {
    // The formatter is created on first use and then reused by this renderer. It uses the default
    // locale at the time of that first call.
    if (_numberInstance == null) {
      _numberInstance = NumberFormat.getInstance();
    }
    return _numberInstance.format(value);
  }

  @SuppressWarnings({"MethodMayBeStatic", "UnusedDeclaration"})
  public Object mapObject(Date value) {
    // This format is created lazily, so a renderer that never sees a java.sql.Date never builds
    // it.
    if (_dateInstance == null) {
      _dateInstance = DateFormat.getDateInstance();
    }
    return _dateInstance.format(value);
  }

  @SuppressWarnings({"MethodMayBeStatic", "UnusedDeclaration"})
  public Object mapObject(Time value) {
    // This format is created lazily and then reused for every later Time value rendered by this
    // instance.
    if (_timeInstance == null) {
      _timeInstance = DateFormat.getTimeInstance();
    }
    return _timeInstance.format(value);
  }

  @SuppressWarnings({"MethodMayBeStatic", "UnusedDeclaration"})
  public Object mapObject(java.util.Date value) {
    // This format is created lazily and reused, like the other formatters.
    if (_dateTimeInstance == null) {
      _dateTimeInstance = DateFormat.getDateTimeInstance();
    }
    return _dateTimeInstance.format(value);
  }
}
