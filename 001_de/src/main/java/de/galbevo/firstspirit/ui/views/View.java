package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.aspects.Aspectable;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The base class for any view display component (within the FS framework).
 * <p>
 * The view has an associated identifier to identify it amongst other views.
 * </p>
 */
public interface View extends
	Aspectable
{

	/**
	 * Returns the unique identifier used for this view.
	 *
	 * @return The view's unique identifier.
	 */
	Identifier getIdentifier();

	/**
	 * Returns the icon of this view component, which may be used in the tab header if views are
	 * displayed in tabbed mode.
	 *
	 * @return a view icon, if available or <code>null</code> otherwise.
	 *
	 * @see javax.swing.JTabbedPane#addTab(String, Icon, java.awt.Component)
	 * @see javax.swing.JTabbedPane#setIconAt(int, Icon)
	 */
	Icon getIcon();

	/**
	 * Returns a human-readable and presentable label for this view, which may be used e.g. as the
	 * title of a tab if views are displayed in tabbed mode.
	 *
	 * @return a presentable view label.
	 *
	 * @see javax.swing.JTabbedPane#addTab(String, Icon, java.awt.Component)
	 * @see javax.swing.JTabbedPane#setTitleAt(int, String)
	 * @see javax.swing.JTabbedPane#setToolTipTextAt(int, String)
	 */
	String getDisplayName();

	/**
	 * Returns the top-level GUI component of this view, which may be used to add this view to a
	 * arbitrary environment.
	 *
	 * @return the view's top-level component.
	 */
	JComponent getComponent();

	/**
	 * A view's identifier is used to identify a given view.
	 * It therefore has to be able to identify itself within the given collection.
	 */
	interface Identifier
	{
		/**
		 * Given the collection of views, this method returns the view that fulfills this identifier.
		 * @param views A collection of views to choose from.
		 *
		 * @return A {@link View} that is unique identified by this identifier or <code>null</code> in case none of the views fulfills the identifier.
		 */
		View identify(final Collection<? extends View> views);

		/**
		 * Redeclared to signal that implementations need a meaningful toString, since Object's
		 * default shows only the class and hash code.
		 */
		String toString(); //needs to be overwritten
	}
}
