package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

/**
 * Specification of the methods that a module implementation could possibly implement.
 * These methods are called during the moduls lifecycle.
 */
public interface Module {

    /**
     * This method will be called on module initialisation on the server.
     * Each component of the module will have successfully been registered with their names in the environment after the method call.
     *
     * @param descriptor  The module descriptor representation object.
     * @param environment The server environment for the module.
     */
    void init(ModuleDescriptor descriptor, ServerEnvironment environment);

    /**
     * This method is being called after a modul has successfully been installed on the server.
     */
    void installed();

    /**
     * This method is being called before a modul is uninstalled on the server.
     */
    void uninstalling();

    /**
     * This method is being called after a modul has been updated on the server.
     *
     * @param oldVersion The previously installed version.
     */
    void updated(String oldVersion);

}
