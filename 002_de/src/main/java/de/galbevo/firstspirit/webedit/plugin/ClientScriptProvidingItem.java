package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.access.BaseContext;

/**
 * Provides a client script that will be executed on the according context.
 * The context type to operate on may be specified as generic type C.
 */
public interface ClientScriptProvidingItem<C extends BaseContext> {
	/**
	 * Returns the label that will be shown in the user interface.
	 * @return the label of this item
	 */
	String getLabel( C context );

	/**
	 * Provide an icon for this item.
	 * @return the icon path for this item
	 */
	String getIconPath( C context );

	/**
	 * This method provides a client script that will be executed on the according context.
	 * Keep in mind that if script will be injected into the iframe of the preview-page, you can ensure compatibility
	 * by <ul>
	 *     <li>avoiding jQuery</li>
	 *     <li>using ECMAScript 5</li>
	 *     <li>using ParamHelper to load resources</li>
	 *     <li>use FS context objects fs.post, fs.get and fs.put for any frontend communication</li>
	 * </ul>
	 * @NfsSync
	 * @return the client-side script implementation
	 */
	String getScript( C context );
}
