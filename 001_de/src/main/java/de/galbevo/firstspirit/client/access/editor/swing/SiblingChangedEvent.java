/*
 * Wraps the GuiEditor passed at construction so receivers can read it back through getSource.
 */
package de.galbevo.firstspirit.client.access.editor.swing;

public class SiblingChangedEvent {
  private final GuiEditor _source;

  public SiblingChangedEvent(final GuiEditor source) {
    _source = source;
  }

  public GuiEditor getSource() {
    return _source;
  }
}
