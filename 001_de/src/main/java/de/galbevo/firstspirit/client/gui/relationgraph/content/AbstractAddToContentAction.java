/*
 * Swing action over a fixed list of selected nodes: it is enabled while at least one node passes
 * the subclass's canAdd test, and when fired it collects the non-null elements of the passing
 * nodes and passes them to the subclass's execute.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.content;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Abstract base class for all actions that adds an IDProviderProvider object to the content of an IDProvider
 *
 */
public abstract class AbstractAddToContentAction<T extends IDProviderProvider> extends AbstractAction
{
	protected final ActionProcessor _processor;

	private final List<T> _selection;

	public AbstractAddToContentAction(final String name, final ActionProcessor processor, final List<T> selection)
	{
		super(name);

		_processor = processor;

		_selection = selection;
	}

	@Override
	public final boolean isEnabled()
	{
		// Stops at the first addable node; an empty selection yields false, so the action stays
		// disabled.
		for (T node : _selection)
		{
			if (canAdd(node))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		List<IDProvider> elements = new ArrayList<IDProvider>();

		for (T node : _selection)
		{
			if (canAdd(node))
			{
				final IDProvider element = node.getElement();

				// A node can pass canAdd yet have no element; such nodes are skipped, so execute
				// may receive an empty list.
				if (element != null)
				{
					elements.add(element);
				}
			}
		}

		execute(elements);
	}

	protected abstract boolean canAdd(final T node);

	protected abstract void execute(final List<IDProvider> elements);
}
