package de.galbevo.firstspirit.storage;

/**
 * The type of change, that happend for a certain element during
 * the revision interval specified for a revision query.
 */
public enum ChangeType {

  /**
   * The permission of an element (including inherits and roles) has been changed.
   */
  PERMISSION,

  /**
   * The xml of an element has been changed.
   */
  XML,
  
  /**
   * Additional data of an element a BLOB has been changed.
   */
  DATA_XML,
  
  /**
   * Elements meta data has been changed.
   */
  META_DATA_XML,

  /**
   * The order or existence of child elements has been changed.
   */
  CHILDREN,

  /**
   * The references of an element have been changed.
   */
  REFERENCES
}
