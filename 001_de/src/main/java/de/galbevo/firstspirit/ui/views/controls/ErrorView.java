/*
 * Shows an exception's full stack trace as a read-only, scrollable text view. The constructor
 * turns the trace into a string once, and getComponent builds the Swing panel lazily on its first
 * call. The broker serves both the localization agent for the identifier and the panel setup.
 */
package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.swing.LabeledViewIdentifier;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Our ErrorView is just a primitive text view showing the concrete exception surfaced to us.
 */
public class ErrorView implements View {
	private final SpecialistsBroker _broker;
	private final String _message;
	private ViewPanel _component;

	public ErrorView(SpecialistsBroker broker, Exception e) {
		_broker = broker;
		// Printing into a StringWriter keeps the whole trace, causes included, as one string.
		final StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		_message = stringWriter.toString();
	}

	@Override
	public de.galbevo.firstspirit.ui.views.View.Identifier getIdentifier() {
		// Each call builds a new identifier from the "global_Error" key, so the broker must supply
		// a LocalizationAgent.
		return new LabeledViewIdentifier("global_Error", _broker.requireSpecialist(LocalizationAgent.TYPE));
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public String getDisplayName() {
		return getIdentifier().toString();
	}

	@Override
	public JComponent getComponent() {
		// The panel is created once and cached, so later calls return the same component.
		if (_component == null) {
			_component = GridBag.panel(_broker);

			final FsTextArea textArea = new FsTextArea(true);
			textArea.setText(_message);
			textArea.setOpaque(true);
			textArea.setTabSize(4);
			textArea.setEditable(false);
			textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			final WheelingScrollPane scrollPane = new WheelingScrollPane(textArea);
			// The vertical weight of 1.0 lets the scroll pane take up all extra height.
			_component.add(scrollPane, GridBag.forRemainingCells().fillBoth().anchorNorth().vertical(1.0).getConstraints());

		}
		return _component;
	}

	@Override
	public <T> T getAspect(AspectType<T> aspectType) {
		// This view offers no aspects, so every lookup yields null.
		return null;
	}
}
