package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.ui.common.swing.FsTabbedPane;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Extension of the {@link FsTabbedPane} which adjusts its height to the height of the current selected component
 * unless {@link #setAdjustingToSelectedComponent(boolean)} has been passed <code>false</code>.
 *
 */
public class AdjustingTabbedPane extends FsTabbedPane
{
	private boolean _adjustingToSelectedComponent;

	public AdjustingTabbedPane()
	{
		// Adjusting is switched on for each constructor that takes no flag, so it defaults to
		// true.
		setAdjustingToSelectedComponent(true);
	}

	public AdjustingTabbedPane(int tabPlacement)
	{
		super(tabPlacement);
		setAdjustingToSelectedComponent(true);
	}

	public AdjustingTabbedPane(int tabPlacement, int tabLayoutPolicy)
	{
		super(tabPlacement, tabLayoutPolicy);
		setAdjustingToSelectedComponent(true);
	}

	public AdjustingTabbedPane(boolean adjustingToSelectedComponent)
	{
		setAdjustingToSelectedComponent(adjustingToSelectedComponent);
	}

	public AdjustingTabbedPane(int tabPlacement, boolean adjustingToSelectedComponent)
	{
		super(tabPlacement);
		setAdjustingToSelectedComponent(adjustingToSelectedComponent);
	}

	public AdjustingTabbedPane(int tabPlacement, int tabLayoutPolicy, boolean adjustingToSelectedComponent)
	{
		super(tabPlacement, tabLayoutPolicy);
		setAdjustingToSelectedComponent(adjustingToSelectedComponent);
	}

	public boolean isAdjustingToSelectedComponent()
	{
		return _adjustingToSelectedComponent;
	}

	/**
	 * Marks this instance to be adjusted to the selected component or sets it to be adjusted to the maximum bounds of all components.
	 * This state defaults to <code>true</code>.
	 * @param adjustingToSelectedComponent <code>true</code> if this instance should adjust to the size of the component currently selected, <code>false</code> otherwise.
	 */
	public void setAdjustingToSelectedComponent(boolean adjustingToSelectedComponent)
	{
		if(_adjustingToSelectedComponent != adjustingToSelectedComponent)
		{
			_adjustingToSelectedComponent = adjustingToSelectedComponent;
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * This implementation removes the height of the tallest component from the super's preferred size.
	 * It then adds the height of the selected component and returns the result.
	 * </p>
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension preferredSize = super.getPreferredSize();

		// When false, the size from the superclass is returned unchanged, which fits the tallest
		// tab.
		if(isAdjustingToSelectedComponent())
		{
			int maxHeight = 0;

			// Null components are skipped, so tabs without content add nothing to the tallest
			// height.
			for(int i = 0; i < getTabCount(); i++)
			{
				Component componentAt = getComponentAt(i);
				if(componentAt != null)
				{
					maxHeight = Math.max(maxHeight, componentAt.getPreferredSize().height);
				}
			}

			// The tab area and insets are kept; only the body height is swapped. Example: super
			// reports 300 with tallest tab 250, selected tab 120, so the result is 300 - 250 + 120
			// = 170.
			preferredSize.height -= maxHeight;

			Component selectedComponent = getSelectedComponent();
			// With no selection the height ends at super's size minus the tallest tab, leaving
			// only the tab area.
			if(selectedComponent != null)
			{
				preferredSize.height += selectedComponent.getPreferredSize().height;
			}
		}

		return preferredSize;
	}
}
