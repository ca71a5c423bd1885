/*
 * Declares the public manager for per-project shortcuts: listing them, looking one up by user, and
 * reserving, registering or unregistering a shortcut.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.client.Shortcut;

import java.util.List;

@PublicManager
public interface ShortcutManager {
	final String NAME = "ShortcutManager";

	List<Shortcut> getShortcuts( final long projectId );

	Shortcut getShortcut( final long projectId, final long userId );

	boolean reserveShortcut( final long projectId, final Shortcut shortcut );

	boolean registerShortcut( final long projectId, final Shortcut shortcut );

	void unregisterShortcut( final long projectId, final Shortcut shortcut );
}
