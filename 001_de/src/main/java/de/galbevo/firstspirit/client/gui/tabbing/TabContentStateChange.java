/*
 * Pairs a tab context with arbitrary change data in a holder whose fields are final; toString
 * prints both fields.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

/**
 * Represents a generic tab change description.
 */
public class TabContentStateChange {
  private final TabContext _context;
  private final Object _data;

  public TabContentStateChange(final TabContext context, final Object data) {
    _context = context;
    _data = data;
  }

  public final TabContext getTabContext() {
    return _context;
  }

  public final Object getData() {
    return _data;
  }

  @Override
  public String toString() {
    // Example output: TCSC[<context>, data=<data>], using each field's own toString.
    return "TCSC[" + _context + ", data=" + _data + "]";
  }
}
