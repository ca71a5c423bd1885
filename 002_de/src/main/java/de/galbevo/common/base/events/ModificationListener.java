package de.galbevo.common.base.events;

/**
 * Told when a {@link ModificationAware} object was modified.
 */
public interface ModificationListener {

  /**
   * The source is the object that was modified.
   */
  void onModification(ModificationAware source);
}
