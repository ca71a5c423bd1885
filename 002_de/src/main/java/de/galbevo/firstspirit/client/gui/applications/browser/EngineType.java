package de.galbevo.firstspirit.client.gui.applications.browser;

/**
 * Possible engine types for an embedded {@link BrowserApplication}.<br/>
 * <strong>Please note</strong> that the set of engine types may
 * change dynamically to adapt to the given client environment.
 */

public enum EngineType {
	/**
	 * Recommended behavior for the vast majority of use cases.<br/>
	 * Will select the most appropriate engine depending on the OS environment.<br/>
	 * Chooses the default engine type.
	 */
	DEFAULT,

	/**
	 * Chooses the earliest released firefox engine type.
	 *
	 * @deprecated Use {@link EngineType#DEFAULT}, see {@link EngineType} for further explanations.
	 */
	@Deprecated
	FIREFOX,

	/**
	 * Chooses the engine type, which is supported from firefox 1.5.<br/>
	 *
	 * @deprecated Use {@link EngineType#DEFAULT}, see {@link EngineType} for further explanations.
	 */
	@Deprecated
	FIREFOX15,

	/**
	 * Chooses the IE Engine type.
	 * Overall use of the IE engine is discouraged as it may be completely disabled on some systems depending on the OS environment.
	 *
	 * @deprecated Use {@link EngineType#DEFAULT}, see {@link EngineType} for further explanations.
	 */
	@Deprecated
	IEXPLORER,

	/**
	 * Will use the chrome engine on all systems where a Chrome or Chromium installation has been found.
	 */
	CHROME,

	/**
	 * @hidden
	 * @deprecated Use {@link EngineType#IEXPLORER}
	 */
	@Deprecated
	IE;

}
