/*
 * Component that lists the entry types it keeps registries for and returns the registry for one of
 * them.
 */
package de.galbevo.common.base.control;

import java.util.Collection;

public interface Registries extends ActionProcessingComponent {

    Collection<Class<? extends RegistryEntry>> getRegistryTypes();

    <T extends RegistryEntry> Registry<T> getRegistry(Class<T> type) throws IllegalArgumentException;
}
