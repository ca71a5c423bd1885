package de.galbevo.firstspirit.client.ui.register;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the cards of a {@link JRegister} from top to bottom over the whole width: a closed card gets its
 * minimum height (its title), the open cards share the rest of the height by their weight.
 */
class RegisterLayoutManager implements LayoutManager {

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Preferred size stacks all children: the widest child's width plus the sum of their heights,
	 * plus the insets.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		final Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		for (Component component : parent.getComponents()) {
			final Dimension size = component.getPreferredSize();
			width = Math.max(width, size.width);
			height += size.height;
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		final Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		for (Component component : parent.getComponents()) {
			final Dimension size = component.getMinimumSize();
			width = Math.max(width, size.width);
			height += size.height;
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	/**
	 * Two passes. The first takes the closed cards' minimum heights off the free height and sums
	 * the open cards' weights. The second places every child top to bottom at full width.
	 */
	public void layoutContainer(Container parent) {
		final JRegister register = (JRegister) parent;
		final Insets insets = parent.getInsets();
		final int width = parent.getWidth() - insets.left - insets.right;
		final int height = parent.getHeight() - insets.top - insets.bottom;
		final Component[] components = parent.getComponents();

		// the height left for the open cards and the sum of their weights
		int rest = height;
		float weights = 0;
		int openCards = 0;
		for (Component component : components) {
			if (isOpen(component)) {
				weights += register.getWeight((RegisterCardComponent) component);
				openCards++;
			} else {
				// Anything that is not an open RegisterCardComponent counts as closed here,
				// including children that are not cards, and gets exactly its minimum height.
				rest -= component.getMinimumSize().height;
			}
		}
		// If the closed cards need more than the register's height, the open cards get 0 height
		// rather than a negative one.
		rest = Math.max(rest, 0);

		int y = insets.top;
		int openLeft = openCards;
		int restLeft = rest;
		for (Component component : components) {
			final int cardHeight;
			if (isOpen(component)) {
				openLeft--;
				if (openLeft == 0) {
					// the last open card takes what is left, so the cards fill the register exactly
					cardHeight = restLeft;
				} else {
					final float weight = register.getWeight((RegisterCardComponent) component);
					// If all weights are 0, every open card gets an equal share.
					final float share = weights > 0 ? weight / weights : 1f / openCards;
					// The share is taken from the total rest, not from what is left. It is raised
					// to the card's minimum height and capped by what is left. Example: rest 300
					// with weights 1 and 2 gives round(300 * 1/3) = 100 for the first card and the
					// remaining 200 for the last.
					cardHeight = Math.min(restLeft, Math.max(component.getMinimumSize().height, Math.round(rest * share)));
				}
				restLeft -= cardHeight;
			} else {
				cardHeight = component.getMinimumSize().height;
			}
			component.setBounds(insets.left, y, width, cardHeight);
			y += cardHeight;
		}
	}

	private static boolean isOpen(Component component) {
		return component instanceof RegisterCardComponent && ((RegisterCardComponent) component).isOpen();
	}
}
