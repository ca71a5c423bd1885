/*
 * Fills a status bar with the number of list entries and, when something is selected, a filler
 * followed by the number of selected entries. setUp stores the bar and renders it at once, and
 * update rebuilds it by clearing and re-adding every element. Subclasses supply the selection
 * through getSelection.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;
import de.galbevo.firstspirit.ui.gadgets.aspects.statusbar.Label;
import de.galbevo.firstspirit.ui.gadgets.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.statusbar.StatusbarSettingUp;

import java.util.List;

/**
 * Hilfsklasse, welche in den Gadgets zum Füllen der Statuszeile verwendet werden kann.
 *
 */
public abstract class ListsStatusbarSettingUp implements StatusbarSettingUp {

	private final SnippetGridModel<?> _model;
	private final LocalizationAgent _localizationAgent;

	/**
	 * Null until setUp is called, so update does nothing before then.
	 */
	private Statusbar _statusbar;

	public ListsStatusbarSettingUp(final SnippetGridModel<?> model, final LocalizationAgent localizationAgent) {
		_model = model;
		_localizationAgent = localizationAgent;
	}

	/**
	 * Liefert die aktuelle Selektion.
	 *
	 * @return the current selection
	 */
	protected abstract List<?> getSelection();
	
	@Override
	public void setUp(final Statusbar statusbar) {
		_statusbar = statusbar;
		update();
	}

	/**
	 * Aktualisiert die Statuszeile - sollte bei der Änderung des Listeninhaltes und bei einer Änderung der Listenselektion aufgerufen werden.
	 */
	public void update() {
		// update may be called on list or selection changes before any bar exists; returning here
		// avoids dereferencing null.
		if (_statusbar == null) {
			return;
		}

		// Update der Statuszeile
		_statusbar.clear();
		_statusbar.addLabel(new Label.Model() {
			@Override
			public void setTool(final Label label) {
				final int size = _model.size();
				// Only exactly one entry uses the singular key; 0 or 2 and more use the plural key
				// with the count, e.g. a size of 3 passes "3".
				if (size == 1) {
					label.setText(_localizationAgent.getMessage("fs-resource.fs.ui.gadgets.swing.lists.oneEntry"));
				} else {
					label.setText(_localizationAgent.getMessage("fs-resource.fs.ui.gadgets.swing.lists.nEntries", String.valueOf(size)));
				}
			}
		});
		_statusbar.addSeparator();

		// getSelection must not return null, because isEmpty is called on it; the label below
		// keeps this list and shows its size.
		final List<?> selection = getSelection();
		if (!selection.isEmpty()) {
			_statusbar.addFiller();
			_statusbar.addSeparator();
			_statusbar.addLabel(new Label.Model() {
				@Override
				public void setTool(final Label label) {
					label.setText(_localizationAgent.getMessage("fs-resource.fs.ui.gadgets.swing.lists.selected", String.valueOf(selection.size())));
				}
			});
			_statusbar.addSeparator();
		}
	}
}
