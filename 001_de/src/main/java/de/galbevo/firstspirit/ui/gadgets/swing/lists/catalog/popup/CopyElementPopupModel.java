/*
 * Popup menu item that copies the catalog elements by running the component's "copy" action.
 * setTool fills in the icon, the localized label and the shortcut text, and disables the item when
 * there are no elements. Selection is handled by onSelection(ActionEvent), which hands the action
 * to the event queue.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class CopyElementPopupModel<E> extends BaseElementPopupModel<E>
{

	public CopyElementPopupModel(final JComponent component, final SpecialistsBroker specialistsBroker,
			final Collection<E> elements)
	{
		super(component, specialistsBroker, elements);
	}

	@Override
	public void setTool(final PopupMenuItem item)
	{
		item.setIcon(IconLibrary.copySmallIcon);
		item.setText(getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Copy"));
		// getMenuShortcutKeyMask gives the platform's menu modifier, such as Ctrl on Windows or
		// Command on macOS, so the shown shortcut is that modifier's text followed by " C".
		final int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		item.setKeyStroke(KeymapUtil.getModifiersText(modifier) + " C");

		if(getElements().isEmpty())
		{
			item.setEnabled(false);
		}
	}

	@Override
	public void onSelection()
	{
		// noop, handled by onSelection(ActionEvent)
	}

	@Override
	public void onSelection(final ActionEvent actionEvent)
	{
		// invokeLater runs the action after the current event has been processed, and the original
		// event is passed on unchanged.
		SwingUtilities.invokeLater( () -> getComponent().getActionMap().get("copy").actionPerformed(actionEvent) );
	}
}
