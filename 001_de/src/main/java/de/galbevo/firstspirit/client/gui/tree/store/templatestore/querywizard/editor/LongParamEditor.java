/*
 * Reuses IntParamEditor's combo box and parsing for Long values, overriding only the conversion so
 * parsed whole numbers stay Long.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.editor;

/**
 * ParamEditor for java.lang.Long.
 */
public class LongParamEditor
  extends IntParamEditor
{
  public LongParamEditor(boolean simpleMode) {
    super(simpleMode, Long.class);
  }

  Number convertValue(Number number) {
    if (number instanceof Long)
      return number;
    else
      return number.longValue();
  }
}
