package de.galbevo.firstspirit.manager;

/**
 * Meta data of an editor.
 *
 */
public interface EditorMetaData extends MetaData
{
  /**
   * Returns the class name of the editor.
   */
  String getClassName();

  /**
   * Get definition of editor.
   *
   * @return definition of editor
   */
  String getConfiguration();
}
