/*
 * Popup menu item that cuts the catalog elements by running the component's "cut" action. It works
 * like the copy item but also takes an enabled flag from the caller. The item is disabled when
 * that flag is false or when there are no elements.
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

public class CutElementPopupModel<E> extends BaseElementPopupModel<E>
{

	/**
	 * The caller's decision whether cutting is allowed; setTool combines it with the
	 * empty-elements check.
	 */
	private final boolean _enabled;

	public CutElementPopupModel(final JComponent component, final SpecialistsBroker specialistsBroker,
			final Collection<E> elements, final boolean enabled)
	{
		super(component, specialistsBroker, elements);
		_enabled = enabled;
	}

	@Override
	public void setTool(final PopupMenuItem item)
	{
		item.setIcon(IconLibrary.cutSmallIcon);
		item.setText(getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Cut"));
		final int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		item.setKeyStroke(KeymapUtil.getModifiersText(modifier) + " X");

		// This branch only ever disables. With _enabled true and elements present, setEnabled is
		// not called, so the item keeps whatever enabled state it already has.
		if (!_enabled || getElements().isEmpty())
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
		// The "cut" entry is looked up in the action map when the deferred task runs, not when the
		// item is built.
		SwingUtilities.invokeLater( () -> getComponent().getActionMap().get("cut").actionPerformed(actionEvent) );
	}
}
