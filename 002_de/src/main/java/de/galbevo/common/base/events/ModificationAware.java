package de.galbevo.common.base.events;

/**
 * Marks an object whose content can be modified and that tells {@link ModificationListener}s about it.
 */
public interface ModificationAware {
}
