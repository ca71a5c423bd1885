/*
 * Lays buttons out left to right in a padded BoxLayout panel. It starts with horizontal glue, so
 * the buttons sit at the right edge. Each added model gets a StoreHoverButton wrapper through
 * setTool, and the wrapper is kept in a list. update walks that list in insertion order and lets
 * each UpdatableModel refresh its button.
 */
package de.galbevo.firstspirit.ui.views.aspects.toolbar;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContextImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;

public class ToolbarImpl extends JPanel implements Toolbar
{
	private final Store.Type _storeType;
	/**
	 * Holds every added button in order. The shown code never removes an entry.
	 */
	private final List<Updatable> _updatable;

	public ToolbarImpl(final Store.Type storeType)
	{
		super();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(5, 19, 4, 19));
		add(Box.createHorizontalGlue());
		_storeType = storeType;
		_updatable = new ArrayList<Updatable>();
	}

	@Override
	public void addButton(final Button.Model model)
	{
		final ButtonImpl button = new ButtonImpl(_storeType, model);
		// setTool runs before the button joins the panel, so the model can set icon and tooltip
		// first.
		model.setTool(button);
		_updatable.add(button);
		add(button.getComponent());
	}

	@Override
	public void update()
	{
		for (Updatable updatable : _updatable)
		{
			updatable.update();
		}
	}

	// NESTS
	//-------------------------------------------

	private interface Updatable
	{
		void update();
	}

	private static class ButtonImpl implements Button, Updatable
	{
		private final StoreHoverButton _component;

		private final Button.Model _model;

		ButtonImpl(final Store.Type storeType, final Button.Model model)
		{
			super();
			_model = model;
			_component = new StoreHoverButton(storeType);
			_component.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					// The Swing action event is wrapped together with the button component for the
					// model.
					ExecutionContextImpl context = new ExecutionContextImpl(_component, 0, 0, 0, 0, e);
					model.onActivation(context);
				}
			});
		}

		@Override
		public void setStoreType(final Store.Type storeType)
		{
			_component.setStoreType(storeType);
		}

		@Override
		public void setIcon(final Icon icon)
		{
			_component.setIcon(icon);
		}

		@Override
		public void setTooltipText(String tooltipText)
		{
			_component.setToolTipText(tooltipText);
		}

		@Override
		public void setEnabled(boolean enabled)
		{
			_component.setEnabled(enabled);
		}

		@Override
		public boolean isSelected()
		{
			return _component.isSelected();
		}

		@Override
		public void setSelected(boolean selected)
		{
			_component.setSelected(selected);
		}

		@Override
		public void update()
		{
			// Buttons whose model is a plain Button.Model are skipped, so update does nothing for
			// them.
			if (_model instanceof UpdatableModel)
			{
				((UpdatableModel) _model).update(this);
			}
		}

		public StoreHoverButton getComponent()
		{
			return _component;
		}
	}
}
