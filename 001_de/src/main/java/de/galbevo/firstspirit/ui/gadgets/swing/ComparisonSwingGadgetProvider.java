/*
 * Hands out Swing gadgets for GOM elements by asking a delegate provider once per element and
 * caching a wrapped result. Each wrapped gadget passes aspect lookups straight through. It puts
 * the delegate's component inside its own panel, whose layout stretches that single child over the
 * whole panel and reports the child's preferred and minimum sizes as its own.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.GadgetProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComparisonSwingGadgetProvider implements GadgetProvider<SwingGadget> {
	private final GadgetProvider<SwingGadget> _delegate;
	private final HashMap<GomElement,ComparisonSwingGadget> _gadgets;

	public ComparisonSwingGadgetProvider(GadgetProvider<SwingGadget> delegate) {
		_delegate = delegate;
		_gadgets = new HashMap<GomElement,ComparisonSwingGadget>();
	}

	@Override
	public SwingGadget getGadget(GomElement gom) {
		// The check uses containsKey rather than testing get for null, so a stored null still
		// counts as answered and the delegate is not asked again for that element.
		if (!_gadgets.containsKey(gom)) {
			SwingGadget gadget = _delegate.getGadget(gom);
			if (gadget != null) {
				_gadgets.put(gom, new ComparisonSwingGadget(gadget));
			} else {
				_gadgets.put(gom, null);
			}
		}
		return _gadgets.get(gom);
	}

	private static class ComparisonSwingGadget implements SwingGadget {
		private final SwingGadget _delegate;
		private JPanel _component;

		ComparisonSwingGadget(SwingGadget delegate) {
			_delegate = delegate;
		}

		@Override
		public <T> T getAspect(final AspectType<T> aspect) {
			return _delegate.getAspect(aspect);
		}

		@Override
		public JComponent getComponent() {
			// The panel is built on the first call and reused, so the delegate's component is
			// added to one panel only.
			if (_component == null) {
				final JComponent gadgetComponent = _delegate.getComponent();
				_component = new JPanel(new ComparisonSwingGadgetLayout(gadgetComponent));
				_component.add(gadgetComponent);
			}
			return _component;
		}
	}

	private static class ComparisonSwingGadgetLayout implements LayoutManager {
		private final JComponent _component;

		ComparisonSwingGadgetLayout(JComponent component) {
			_component = component;
		}

		@Override
		public void addLayoutComponent(String name, Component comp) {
			// Nothing to do.
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			// Nothing to do.
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			return _component.getPreferredSize();
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return _component.getMinimumSize();
		}

		@Override
		public void layoutContainer(Container parent) {
			// Bounds are set only while the panel is visible; a hidden panel leaves the child at
			// its previous bounds.
			if (parent.isVisible()) {
				_component.setBounds(0, 0, parent.getWidth(), parent.getHeight());
			}
		}
	}
}
