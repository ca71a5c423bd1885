package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Marks forms to optionally allow relations.
 */
public interface RelationEnabling {

  /**
   * @return Whether the form element might be used to store dependency information.
   */
  boolean allowsRelations();

}
