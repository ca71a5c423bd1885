package de.galbevo.firstspirit.ui.gadgets.swing.error;

import de.galbevo.common.LocalizableError;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.gadgets.ComponentConstructionException;
import de.galbevo.firstspirit.ui.gadgets.ComponentConstructionException.Level;
import de.galbevo.firstspirit.ui.gadgets.aspects.Editable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Hideable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Labelable;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A gadget which displays information about the failed construction of a {@link SwingGadget}.
 *
 * If the given exception is a {@link ComponentConstructionException} of level {@link Level#INFO INFO}, the label is simply followed by the message.
 * Otherwise the label is prefixed by the localized message <code>fs-resource.fs.client.access.editor_ErrorDisplayingEditor</code> and followed by the message.
 * The displayed text additionally contains the stack trace of the exception.
 *
 * @see ComponentConstructionException
 */
public class ErrorSwingGadget implements SwingGadget, Editable, Hideable {

	/** Height constraint for display of error messages. */
	private static final int MAXIMUM_COMPONENT_HEIGHT = 300;
	
	private final String _label;
	private final String _detailMessage;
	private JComponent _wrappedComponent;
	private final Level _level;
	private final boolean _showInitially;

	/**
	 * Constructs an error editor.
	 *
	 * @param broker the specialist broker.
	 * @param label the label.
	 * @param exception the runtime exception to display.
	 * @param showInitially whether or not this editor should be visible initially
	 */
	public ErrorSwingGadget(final SpecialistsBroker broker, final String label, final RuntimeException exception, final boolean showInitially) {
		// Builds a display label and a detail text holding the full stack trace. The level
		// defaults to ERROR unless the exception carries its own level.
		this._showInitially = showInitially;

		final String message;

		if (exception instanceof LocalizableError) {
			final LocalizableError lerr = (LocalizableError)exception;
			// Localizable errors are resolved through the localization agent, so the text follows
			// the client language instead of the raw exception message.
			message = broker.requireSpecialist(LocalizationAgent.TYPE).parseMessage(lerr.getErrorCode(), lerr.getContext());
		} else {
			message = exception.getMessage();
		}

		// there are two different display names:
		// a) if level is INFO, the label followed by the message
		// b) otherwise, a localized error text followed by the label and the message

		this._level = (exception instanceof ComponentConstructionException) ? ((ComponentConstructionException) exception).getLevel() : Level.ERROR;

		// INFO example: label "Title" and message "m" give "Title - m"; other levels get the
		// localized error prefix and the quoted label.
		if (Level.INFO == this._level) {
			this._label = label + " - " + message;
		} else {
			final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
			this._label = localizationAgent.getMessage("fs-resource.fs.client.access.editor_ErrorDisplayingEditor") + " '" + label + "': " + message;
		}

		final StringWriter stringWriter = new StringWriter();
		exception.printStackTrace(new PrintWriter(stringWriter));

		this._detailMessage = this._label + '\n' + stringWriter.toString();
	}

	@Override
	public <T> T getAspect(final AspectType<T> type) {
		// Only the editable, labelable and hideable aspects are served; every other aspect type
		// yields null.
		if ((type == Editable.TYPE) || (type == Labelable.TYPE) || (type == Hideable.TYPE)) {
			return type.cast(this);
		}
		return null;
	}

	@Override
	public JComponent getComponent() {
		// The component is created lazily once and then reused.
		if (this._wrappedComponent == null) {
			final FsTextArea textArea = new FsTextArea(true);

			textArea.setText(this._detailMessage);
			textArea.setOpaque(true);
			textArea.setTabSize(4);
			textArea.setEditable(false);

			textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			this._wrappedComponent = new WheelingScrollPane(textArea);
			this._wrappedComponent.setBorder(BorderFactory.createEmptyBorder());
			this._wrappedComponent.setMinimumSize(new Dimension(1, 1));
			// The preferred height is the text height plus 25, capped at 300 pixels; a width of 1
			// leaves the width to the surrounding layout.
			this._wrappedComponent.setPreferredSize(new Dimension(1, Math.min(MAXIMUM_COMPONENT_HEIGHT, textArea.getPreferredSize().height + 25)));
		}
		return this._wrappedComponent;
	}

	@Override
	public void setEditable(final boolean editable) {
		// intentionally empty
	}

	@Override
	public boolean shallInitiallyBeShown() {
		return this._showInitially;
	}

	public String getLabel() {
		return this._label;
	}

	public Mark getMark() {
		switch (this._level) {
			case INFO:  return Mark.CONSTRUCTION_INFORMATION;
			case WARN:  return Mark.CONSTRUCTION_WARNING;
			// Every level other than INFO and WARN, including ERROR, is marked as a construction
			// error.
			default:    return Mark.CONSTRUCTION_ERROR;
		}
	}
}
