package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;

import java.util.List;
import java.util.Map;

/**
 * Defines the interface for script containers.
 */
public interface ScriptContainer extends IDProvider
{
    /**
     * Creates a new script folder in this script container.
     *
     * @param name Name of the new script folder
     * @return newly created script folder added to this script container
     */
    ScriptFolder createScriptFolder( final String name ) throws LockException, ElementDeletedException;

    /**
     * Creates a new script folder with the specified display names in this script container.
     *
     * @param name         Name of the new script folder
     * @param displayNames A map containing language specific display names for the new script folder
     * @return newly created script folder added to this script container
     */
    ScriptFolder createScriptFolder( final String name, final Map<Language, String> displayNames ) throws LockException, ElementDeletedException;

    /**
     * Creates a new script with the specified type in this script container.
     *
     * @param name Name of the new script
     * @param type Type of the script
     * @return newly created script added to this script container
     */
    Script createScript( final String name, final String type ) throws LockException, ElementDeletedException;

    /**
     * Creates a new script with the specified display names in this script container.
     *
     * @param name         Name of the new script
     * @param displayNames A map containing language specific display names for the new script
     * @param hidden       Indicates whether the created script will be hidden or not
     * @return newly created script added to this script container
     */
    Script createScript( final String name, final Map<Language, String> displayNames, final boolean hidden ) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    /**
     * Returns the list of scripts of this script container.
     *
     * @return list of scripts
     */
    @Deprecated
    List<Script> getAllScripts();

    /**
     * Returns the script with the given name.
     *
     * @param name reference name of the script to retrieve
     * @return Script instance
     */
    Script getScriptByName( final String name );
}
