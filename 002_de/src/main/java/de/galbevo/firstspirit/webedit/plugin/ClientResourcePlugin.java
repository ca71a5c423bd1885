package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.client.plugin.Plugin;

import java.util.List;

/**
 * Provides the ability to load custom client resources like JavaScript or CSS.
 *
 */
public interface ClientResourcePlugin extends Plugin {

	/**
	 * List of URLs that will be loaded, e.g. new URL( SteamBridge.getBaseUrl(), "myresource" ).
	 * @return list of urls to load
	 */
	List<String> getScriptUrls();

	/**
	 * List of URLs that will be loaded, e.g. new URL( SteamBridge.getBaseUrl(), "myresource" ).
	 * @return list of urls to load
	 */
	List<String> getStylesheetUrls();

}
