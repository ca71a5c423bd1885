/*
 * Entry that names the registry types it belongs in.
 */
package de.galbevo.common.base.control;

import java.util.Collection;

public interface RegistryEntry extends ActionProcessingComponent {

    Collection<Class<? extends RegistryEntry>> getRegistryTypes();
}
