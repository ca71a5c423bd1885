package de.galbevo.firstspirit.common.xml;

/**
 * Implemented by objects that must prepare themselves before they are written to XML and repair
 * their state after they were read from XML (see {@link XmlSerializer}).
 */
public interface XMLSerializerHook
{
  /**
   * Called before the object is written.
   */
  void beforeSave();

  /**
   * Called after the object was read.
   */
  void afterLoad();
}
