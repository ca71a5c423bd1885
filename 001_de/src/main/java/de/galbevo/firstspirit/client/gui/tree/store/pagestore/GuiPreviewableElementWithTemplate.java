/*
 * Abstract base for previewable tree nodes of data providers whose content comes from a template;
 * subclasses supply the template through getTemplate. It finds the preview language from the open
 * previewable view, falling back to the project master language. A preview call gathers the
 * element's store release flag and effective revision, and the log mode for the current user. It
 * then hands them to the full preview method from the Previewable interface.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.gui.tree.Previewable;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

import javax.swing.Icon;

/**
 * Base class for previewable gui-tree elements that are based on a template.
 */
abstract class GuiPreviewableElementWithTemplate
    extends AbstractRevertable
    implements Previewable
{

	GuiPreviewableElementWithTemplate (final DataProvider storeElement, final Icon icon, final String helpref)
	{
		// Package-private, so only node classes in this package can extend it.
		super(storeElement, icon, helpref);
	}

	protected abstract MasterTemplate getTemplate ();

	/**
	 * Returns the data provider of this preview.
	 *
	 * @return the data provider of this preview.
	 */
	public DataProvider getElement ()
	{
		return (DataProvider) getStoreElement();
	}

	/**
	 * Returns the preview language of this preview.
	 *
	 * @return the preview language of this preview.
	 */
	public Language getPreviewLanguage ()
	{
		// The language of an open previewable view wins when its identifier is a
		// LanguageIdentifier. Otherwise the master language from LanguageAgent is used.
		final PreviewableView view = getPreviewableView();
		if (view != null)
		{
			final View.Identifier id = view.getIdentifier();
			if (id instanceof LanguageIdentifier)
			{
				return ((LanguageIdentifier) id).getLanguage();
			}
		}
		return getBroker().requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
	}

    @Override
    public void preview(final int modifiers)
    {
        final IDProvider storeElement = getStoreElement();
        // No preview is started when the node has no store element.
        if (storeElement == null)
        {
            return;
        }
        
        final Language lang = getPreviewLanguage();
        final boolean isRelease = storeElement.getStore().isRelease();
        final Revision revision = StoreElements.getEffectiveRevision(storeElement);
        final User user = getBroker().requireSpecialist(UserAgent.TYPE).getUser();
        // The log display mode depends on the current user. The two null arguments leave those
        // preview parameters unset.
        final Previewable.DisplayLogMode logMode = Previewable.DisplayLogMode.forUser(user);
        preview(storeElement, modifiers, lang, null, isRelease, revision, null, logMode);
    }

}
