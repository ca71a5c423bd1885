package de.galbevo.firstspirit.client.access.editor;

/**
 * Listener interface for EditorValue events.
 *
 */
public interface EditorValueListener {
  /**
   * Notifies a listener when an EditorValue instance was changed.
   *
   * @param event The event as description of the change. @see:EditorValueChangedEvent
   */
  void editorValueChanged(EditorValueChangedEvent event);
}
