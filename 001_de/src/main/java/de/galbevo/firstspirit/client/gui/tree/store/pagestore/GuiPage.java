/*
 * Tree node for a page store element: it supports preview and template lookup, sends lock-removal
 * notices to the editing controls of descendants, and requests editor focus after a save. It
 * refreshes its section nodes when the translation state changes. Folder creation, child creation
 * and property lookups are handed to the parent node, and give null or false when there is no
 * parent. Delete confirmation walks all descendants and asks a descendant only when a reference to
 * it points outside the page. Expanding the page in a JTree also expands its direct children.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.ViewStateActionEvent;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageTransferable;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.Focusable;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;
import de.galbevo.firstspirit.ui.views.swing.FormViewFocus;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

/**
 * This class represents a page in the gui-tree.
 */
public class GuiPage
    extends GuiPreviewableElementWithTemplate
    implements GuiPreviewable, TreeExpansionListener
{

	public GuiPage (final StoreElement storeElement, final Icon icon, final String helpref)
	{
		// The cast means a store element that is not a DataProvider fails here with a
		// ClassCastException, before the node exists.
		super((DataProvider) storeElement, icon, helpref);
	}

	@Override
	public IDProvider getStoreElement()
	{
		return super.getStoreElement();
	}

	@Override
	protected MasterTemplate getTemplate()
	{
		// Only Page elements have a master template here; any other DataProvider yields null.
		final StoreElement storeElement = getStoreElement();
		if (storeElement instanceof Page)
		{
			final Page page = (Page) storeElement;
			return page.getTemplate();
		}
		return null;
	}

  @Override
  protected void onBeforeRemoveLock(final IDProvider storeElement) {
    // The superclass runs first; then each descendant (the recursive flag, as in revalidate) that
    // has an open UI control is told about the lock removal. Descendants without a control are
    // skipped.
    super.onBeforeRemoveLock(storeElement);
    for (final IDProvider child : storeElement.getChildren(IDProvider.class, true)) {
      final EditorialViewControlAgent.UIControl uiControl = getControlAgent().requestControl(child);
      if (uiControl != null) {
        uiControl.onBeforeLockRemoval();
      }
    }
  }

  @Override
  protected void onAfterRemoveLock(final IDProvider storeElement) {
    // Mirrors onBeforeRemoveLock: superclass first, then the after-notice to every descendant that
    // has an open control.
    super.onAfterRemoveLock(storeElement);
    for (final IDProvider child : storeElement.getChildren(IDProvider.class, true)) {
      final EditorialViewControlAgent.UIControl uiControl = getControlAgent().requestControl(child);
      if (uiControl != null) {
        uiControl.onAfterLockRemoval();
      }
    }
  }

    @Override
    protected boolean onAfterSave(long uid, Store.Type storeType, PreviewableView previewableView) {
        // The editor to focus is taken from the saved element's form view if one is open and
        // focused; otherwise an identifier is built from uid and store type.
        EditorIdentifier identifier = null;

        final Store store = getBroker().requireSpecialist(StoreAgent.TYPE).getStore(storeType);
        final IDProvider elementById = store.getStoreElement(uid);
        // A uid that no longer resolves in the store skips straight to the built identifier.
        if (elementById != null) {
            EditorialViewControlAgent.UIControl uiControl = getControlAgent().requestControl(elementById);
            if (uiControl != null) {
                Focusable focusable = uiControl.getAspect(Focusable.TYPE);
                if (focusable != null) {
                    final Object focus = focusable.getFocus();
                    if (focus instanceof FormViewFocus) {
                        identifier = ((FormViewFocus) focus).focusedEditor;
                    }
                }
            }
        }

        if (identifier == null) {
            EditorIdentifier.Builder focusBuilder = EditorIdentifier.on(uid, storeType);

            // The language comes from the given view's identifier if it carries one. Otherwise it
            // comes from getPreviewLanguage, which itself falls back to the master language.
            Language language = null;
            if (previewableView != null) {
                View.Identifier viewId = previewableView.getIdentifier();
                if (viewId instanceof LanguageIdentifier) {
                    language = ((LanguageIdentifier) viewId).getLanguage();
                }
            }
            if (language == null) {
                language = getPreviewLanguage();
            }
            if (language != null) {
                EditorIdentifier.Attachments.LANGUAGE.attach(focusBuilder, language);
            }

            identifier = focusBuilder.build();
        }

        // The focus request is marked internal and also triggers a preview, so saving refreshes
        // the preview of the element.
        final EnumSet<FocusEvents.Qualifier> focusQualifiers = EnumSet.of(FocusEvents.Qualifier.TREAT_INTERNAL, FocusEvents.Qualifier.TRIGGER_PREVIEW);
        final ViewStateActionEvent requestOnEditor = FocusEvents.requestOn(identifier, FocusEvents.Source.EDITOR).demandElement().focus(true).qualifiers(focusQualifiers).toEvent();
        getBroker().requireSpecialist(ActionEventsAgent.TYPE).process(requestOnEditor, null);

        // Reports success unconditionally once the focus event has been processed.
        return true;
    }

    @Override
    public GuiStoreElement createFolder(final String nameSuggestion, final Map<Language, String> displayNames)
        throws LockException, ElementDeletedException
    {
        // Pages hold no folders, so a new folder goes into the parent folder. This happens even
        // though canCreateFolder reports false.
        final GuiStoreElement parent = getParent();
        return parent != null ? parent.createFolder(nameSuggestion, displayNames) : null;
    }

    @Override
    public boolean canCreateFolder()
    {
        return false;
    }

    @Override
    public boolean canCreateLeaf()
    {
        final GuiStoreElement parent = getParent();
        // New leaves are allowed only where the enclosing folder allows them.
        return parent != null && parent.canCreateLeaf();
    }

    @Override
    public StoreElement createChild()
        throws LockException, ElementDeletedException, UploadRejectedException
    {
        final GuiStoreElement parent = getParent();
        return parent != null ? parent.createChild() : null;
    }

    @Override
    public Object getProperty(final String key)
    {
        final GuiStoreElement parent = getParent();
        // Action texts and icons, such as those GuiPageFolder.getProperty supplies for new pages,
        // are therefore the same on a page as on its folder.
        return parent != null ? parent.getProperty(key) : null;
    }

    @Override
    public Class<?> getTransferableRepresentationClass()
    {
        return PageTransferable.class;
    }

	@Override
	public void previewExternally (final FocusCoordinator.Model focusCoordinatorModel)
	{
		if (canPreviewView())
		{
			// requireNonNull turns a vanished element into a NullPointerException instead of a
			// preview with no element.
			getPreviewHost((Previewable) Objects.requireNonNull(getStoreElement()), focusCoordinatorModel).showExternalPreview();
		}
	}

    @Override
    public boolean isEditLockRecursive()
    {
        return true;
    }

    @Override
    protected Map<Type, String> getTypes()
    {
        // The no-argument form always includes the page data entry; getTypes(false) yields only
        // the superclass types.
        return getTypes(true);
    }

    protected Map<Type, String> getTypes(final boolean page)
    {
        // The map from the superclass gets the page data XML type added, labelled from the host
        // resource bundle.
        final Map<Type, String> res = super.getTypes();
        if (page)
        {
            res.put(Types.PAGE_DATA_XML, getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.AbstractRevertable_Data"));
        }
        return res;
    }

    @Override
    public void treeExpanded(final TreeExpansionEvent e)
    {
        // Events from anything but a JTree whose model is an AccessChildTreeModel are ignored.
        if (e.getSource() instanceof JTree) {
        final JTree tree = (JTree) e.getSource();
        if (tree.getModel() instanceof AccessChildTreeModel) {
            final AccessChildTreeModel ctm = (AccessChildTreeModel) tree.getModel();
            final IDProvider storeElement = getStoreElement();
            // Without the recursive flag only direct children are expanded. Each child is mapped
            // to its GUI node, then to a tree path.
            for (IDProvider child : storeElement.getChildren(IDProvider.class)) {
                tree.expandPath(ctm.getPath(getHost().getGuiStoreElement(child)));
            }
        }
        }
    }

    @Override
    public void treeCollapsed(final TreeExpansionEvent e)
    {

    }

    @Override
    public boolean confirmDelete()
    {
        // All descendants are collected up front, so references among them can be recognised as
        // internal to the deleted page.
        final List<IDProvider> childsToDelete = getStoreElement().getChildren(IDProvider.class, true).toList();
        for (final IDProvider child : childsToDelete)
        {
            // do not ask, for references to a reference which will be also deleted with that page
            boolean refsOutsideExist = false;
            for (ReferenceEntry ref : child.getIncomingReferences()) {
                IDProvider referencedElement = ref.getReferencedElement();
                // A reference whose element is null or lies among the descendants does not count.
                // For example, a section referenced only from another section of the same page is
                // deleted without a question.
                if (referencedElement != null && !childsToDelete.contains(referencedElement)) {
                    refsOutsideExist = true;
                    break;
                }
            }
            // A descendant with an outside reference gets its own confirmation; the first refusal
            // cancels the whole delete.
            if (refsOutsideExist && !((AbstractGuiStoreElement) (getGuiStoreElement(child))).confirmDelete())
            {
                return false;
            }
        }
        
        // The page itself is confirmed last, only after every such descendant has agreed.
        return super.confirmDelete();
    }

    @Override
    public boolean isDropAllowed(GuiStoreElement element, int defaultAction)
    {
        return isDropAllowed(element, defaultAction, false);
    }

    /**
	 * Checks if the page is translated in the given language.
	 *
	 * @param language the language
	 * @return whether the page is translated
	 */
	public boolean isTranslated (final Language language)
	{
		final IDProvider page = getStoreElement();
		// False for any element that is not a Page.
		return page instanceof Page && ((Page) page).isTranslated(language);
	}

	/**
	 * Sets the translated state of this page to <code>true</code> for the given language.
	 *
	 * @param language the language
	 */
	public void addTranslated (final Language language)
	{
		final IDProvider page = getStoreElement();
		if (page instanceof Page)
		{
			((Page) page).addTranslated(language);
		}
		// revalidate runs even when the element is not a Page, so section nodes are refreshed in
		// either case.
		revalidate();
	}

	/**
	 * Sets the translated state of this page to <code>false</code> for the given language.
	 *
	 * @param language the language
	 */
	public void removeTranslated (final Language language)
	{
		final IDProvider page = getStoreElement();
		if (page instanceof Page)
		{
			((Page) page).removeTranslated(language);
		}
		revalidate();
	}

	@Override
	public void revalidate ()
	{
		// The node itself is revalidated first, then each section node below it. Nodes that are
		// not AbstractGuiStoreElement are skipped, and a null element skips the children.
		super.revalidate();
		final IDProvider elem = getStoreElement();
		if (elem != null)
		{
			// visit accessible children (recursively)
			for (final IDProvider child : elem.getChildren(Section.class, true))
			{
				// the gui tree-node that has to be visited
				final GuiStoreElement guiNode = getGuiStoreElement(child);
				if (guiNode instanceof AbstractGuiStoreElement)
				{
					((AbstractGuiStoreElement) guiNode).revalidate();
				}
			}
		}
	}

}
