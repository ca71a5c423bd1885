package de.galbevo.firstspirit.access.editor;

/**
 * Superinterface of all EditorValues that contain a String as the main value of the editor. TextualEditorValues may provide more than
 * one value, but the TEXT-key should always be a String based value.
 *
 */
public interface TextualEditorValue extends EditorValue<String> {
  
  /** Key for the text value (of type {@link String}). */
  String TEXT_KEY = "TEXT";
  
}
