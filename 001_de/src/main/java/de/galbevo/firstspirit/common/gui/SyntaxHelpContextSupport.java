package de.galbevo.firstspirit.common.gui;

import jsyntaxpane.SyntaxHelpContext;

/**
 * Providing support for context help for text areas using syntax highlighting.
 *
 */
public interface SyntaxHelpContextSupport {
	/**
	 * Install syntax help context handler.
	 *
	 * @param onText the syntax help context
	 */
	void installHelpContextHandler(SyntaxHelpContext onText);
}
