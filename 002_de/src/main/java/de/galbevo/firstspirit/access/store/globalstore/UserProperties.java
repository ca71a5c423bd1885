package de.galbevo.firstspirit.access.store.globalstore;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Das Interface für die Settings der Userinformationen.
 */
public interface UserProperties extends IDProvider, RootFolder {

}
