/*
 * Popup menu item that pastes into the catalog through the component's "paste" action and passes
 * along where the popup was triggered. Unlike the copy and cut items, its enabled state comes only
 * from the caller's flag, and the element collection does not affect it. setEnabled is always
 * called, so a true flag actively enables the item.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class PasteElementPopupModel<E> extends BaseElementPopupModel<E>
{
	/**
	 * Location handed to the paste action with each selection; it is fixed when the model is
	 * constructed.
	 */
	private final Point _eventLocation;
	private final boolean _enabled;

	public PasteElementPopupModel(final JComponent component, final SpecialistsBroker specialistsBroker,
			final Collection<E> elements, final Point eventLocation, boolean enabled)
	{
		super(component, specialistsBroker, elements);
		_eventLocation = eventLocation;
		_enabled = enabled;
	}

	@Override
	public void setTool(final PopupMenuItem item)
	{
		item.setIcon(IconLibrary.pasteSmallIcon);
		item.setText(getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Paste"));
		final int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		item.setKeyStroke(KeymapUtil.getModifiersText(modifier) + " V");
		item.setEnabled(_enabled);
	}

	@Override
	public void onSelection()
	{
		// noop, handled by onSelection(ActionEvent)
	}

	@Override
	public void onSelection(final ActionEvent actionEvent)
	{
		// The original event is wrapped in a FixedPointActionEvent, so the paste action can read
		// _eventLocation through getPoint while source, id, command, timestamp and modifiers stay
		// the same.
		SwingUtilities.invokeLater( () -> getComponent().getActionMap().get("paste").actionPerformed(new FixedPointActionEvent(actionEvent, _eventLocation)) );
	}
}
