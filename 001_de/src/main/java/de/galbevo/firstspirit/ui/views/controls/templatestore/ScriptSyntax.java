/*
 * Implements Syntax for script source. The editor kit it hands out never wraps lines, and check
 * passes the text to the script agent's syntax check. A syntax error becomes a Veto against the
 * given view. The Veto carries a deferred task that builds a localized message, maps the error's
 * line and column to a character offset, and passes both to the error handler.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.script.SyntaxError;
import de.galbevo.firstspirit.access.store.templatestore.gom.Range;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ScriptAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.text.NoWrapEditorKit;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.Veto;

import javax.swing.text.EditorKit;

public class ScriptSyntax implements Syntax {

	private final SpecialistsBroker _broker;

	public ScriptSyntax(SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	public EditorKit getKit() {
		// A new kit is created on every call, so no two editors share one instance.
		return new NoWrapEditorKit();
	}

	@Override
	public void check(final String source, final View view, final ErrorHandler errorHandler) {
		try {
			_broker.requireSpecialist(ScriptAgent.TYPE).checkSyntax(source);
		} catch (final SyntaxError e) {
			// The handler is not called at this point. It runs only when the Veto's Runnable is
			// executed.
			throw new Veto(view, new Runnable() {
				@Override
				public void run() {
					handleSyntaxError(e, source, errorHandler);
				}
			});
		}
	}

	private void handleSyntaxError(final SyntaxError e, final String source, final ErrorHandler errorHandler) {
		final Range range;

		final int index = StringUtil.computeIndexFromLineAndColumn(source, e.getLineNumber(), e.getColumnNumber());
		// An index of -1 gives a null range, so the handler gets the message with no position. Any
		// other index gives an empty range at that offset; for example, offset 42 becomes
		// Range(42, 42).
		if (index == -1) {
			range = null;
		} else {
			range = new Range(index, index);
		}

		final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		// The message is the localized heading, a newline, the exception's own message and a
		// closing period.
		final String error = localizationAgent.getMessage("fs-resource.fs.client.tree.store.templatestore.SnippetViewComponent_InvalidSyntax") + '\n' + e.getMessage() + '.';

		errorHandler.handle(error, range);
	}
}
