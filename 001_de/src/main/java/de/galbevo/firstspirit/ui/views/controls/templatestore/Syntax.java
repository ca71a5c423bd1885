/*
 * Pairs an editor kit with a check that reports problems through ErrorHandler as a message and a
 * range, which may be null.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.gom.Range;
import de.galbevo.firstspirit.ui.views.View;

import javax.swing.text.EditorKit;

public interface Syntax {

	interface ErrorHandler {
		void handle(String error, Range range);
	}

	EditorKit getKit();
	void check(String input, View view, ErrorHandler errorHandler);
}
