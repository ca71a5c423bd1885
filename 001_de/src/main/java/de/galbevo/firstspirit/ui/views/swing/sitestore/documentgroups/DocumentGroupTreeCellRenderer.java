/*
 * Draws the nodes of a store-element tree. Values that are not IDProvider keep the plain default
 * label. For an IDProvider the renderer sets its icon and the display name taken from the UIAgent.
 * The font style shows its lock states. Change, lock and, when selected, store-type details are
 * packed into the component name.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.documentgroups;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer fuer die Elemente des Baums.
 */
public class DocumentGroupTreeCellRenderer extends DefaultTreeCellRenderer {

	/**
	 * Kontext der View
	 */
	private final ViewContext _context;

	/**
	 * Konstruktor des Renderers.
	 *
	 * @param context Kontext der View
	 */
	public DocumentGroupTreeCellRenderer(final ViewContext context) {
		// Kept so the UIAgent can be fetched on every render call.
		_context = context;
	}

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
			final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
		// Called first so default colours, text and icon are set even when the value is not an
		// IDProvider.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		if (!(value instanceof IDProvider)) {
			return this;
		}
		final IDProvider element = (IDProvider) value;

		// Icon
		setIcon(StoreElementIcons.getIcon(element));

		// Name
		setText(_context.requireSpecialist(UIAgent.TYPE).getDisplayName(element));

		// Stil
		int style = Font.PLAIN;
		// Flags combine: a locked and write-locked element gets Font.BOLD | Font.ITALIC, and one
		// with neither stays PLAIN.
		if (element.isLocked()) {
			style |= Font.BOLD;
		}
		if (element.getWriteLock()) {
			style |= Font.ITALIC;
		}
		setFont(getFont().deriveFont(style));

		// Farbe
		final AccessTreeCellRenderer.TreeCellRenderParameter renderParam = new AccessTreeCellRenderer.TreeCellRenderParameter();
		if (selected) {
			// The store type is passed only for selected rows.
			renderParam.setStoreType(element.getStore().getType());
		}

		// Counts as changed only if release is supported and the status is CHANGED or
		// NEVER_RELEASED.
		renderParam.setChanged(element.isReleaseSupported() && (element.getReleaseStatus() == IDProvider.CHANGED || element.getReleaseStatus() == IDProvider.NEVER_RELEASED));
		renderParam.setLocked(element.isLocked());

		// The collected parameters reach the component as its name, not as colours set here.
		setName(renderParam.construct());

		return this;
	}

}
