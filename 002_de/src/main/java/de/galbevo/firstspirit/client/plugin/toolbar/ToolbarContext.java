package de.galbevo.firstspirit.client.plugin.toolbar;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

/**
 * This interface provides information about the current FirstSpirit client context. The
 * FirstSpirit client creates an instance of this interface to inform the {@link ToolbarItem}
 * about the various settings.
 *
 *
 * @see de.galbevo.firstspirit.client.plugin.ui.UIContext
 */
public interface ToolbarContext extends BaseContext {
	/**
	 * Returns the type of the {@link de.galbevo.firstspirit.access.store.Store} related with the
	 * {@link de.galbevo.firstspirit.access.store.IDProvider} returned by {@link #getElement}.
	 *
	 * @return the type of the store.
	 */
	Store.Type getStoreType();

	/**
	 * Returns the element for which this context is called.
	 *
	 * @return the element.
	 */
	IDProvider getElement();

	/**
	 * Returns the symbolic project name the element of this context is part of.
	 *
	 * @return the symbolic project name.
	 */
	String getSymbolicProjectName();
}
