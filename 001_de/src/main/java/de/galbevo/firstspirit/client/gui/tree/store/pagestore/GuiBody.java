package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.common.io.IoError;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.create.CreateStoreElementOperation;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.Previewable;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiGCASection;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageSectionTransferable;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.pagestore.BodyImpl;
import de.galbevo.firstspirit.store.access.pagestore.SectionImpl;
import de.galbevo.firstspirit.store.access.templatestore.PageTemplateImpl;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.PreviewableView;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

/**
 * GUI object for a body {@link de.galbevo.firstspirit.access.store.pagestore}.
 *
 * The GUI object for a body {@link de.galbevo.firstspirit.access.store.pagestore} can contain GUI objects for elements of the type
 * {@link Section} and {@link SectionReference}.
 */
public class GuiBody extends AbstractRevertable implements GuiPreviewable, TreeExpansionListener {

	/**
	 * Only page-section transfers can be dropped or pasted onto a body; the array is shared, so
	 * callers must not modify it.
	 */
	static final Class<?>[] ALLOWED_TRANSFERABLE_CLASSES = new Class<?>[] {PageSectionTransferable.class};

	/**
	 * Creates a new instance of this class.
	 *
	 * @param object the Body object
	 * @param icon the icon
	 * @param helpId the help id
	 */
	public GuiBody(final StoreElement object, final Icon icon, final String helpId) {
		super(object, icon, helpId);
	}

	@Override
	public AbstractGuiStoreElement getChiefElement() {
		// Actions whose chief element is the body are delegated to the owning page, which may be
		// null when the body has been detached from the tree.
		return getPage();
	}

	BodyImpl getBody() {
		return (BodyImpl) getStoreElement();
	}

	/**
	 * A body's label comes from the page template, so label changes are ignored here.
	 */
	@Override
	public void setLabel(final Language language, final String aLabel) {
	}

	/**
	 * Nothing is written for the body itself; its changes are saved through its sections and its
	 * page.
	 */
	@Override
	public void writeToServer(final String comment, final boolean tryToUnlock) {
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public boolean isVisible() {
		final GuiPage page = getPage();
		final BodyImpl body = getBody();
		// A body is visible only while its page is visible and the body is not hidden; a body
		// without a page or store element counts as hidden.
		return page != null && page.isVisible() && body != null && !body.isHidden();
	}

	@Override
	public boolean canCreateFolder() {
		return false;
	}

	@Override
	public boolean canRename() {
		return false;
	}

	/**
	 * This method creates a new DAOSection as a child of this node, using {@link AllowedTemplateFilter} to filter the templates that can be used.
	 *
	 * @return The created DAOSection or null if errors have occurred or if no templates were found.
	 * @throws LockException
	 * @throws ElementDeletedException
	 */
	@Override
	public StoreElement createChild() throws LockException, ElementDeletedException {
		// The new section goes in front of the current first section; with an empty body this is
		// null, so no ordering is applied.
		final Section<?> firstChild = (Section<?>) getStoreElement().getChildren(Section.class).getFirst();
		return this.createChild(firstChild);
	}

	@Override
	protected boolean isMoveAllowed(final GuiStoreElement[] nodes) {
		final boolean allowed = super.isMoveAllowed(nodes);
		if (!allowed) {
			return false;
		}
		final GuiPage guiPage = getPage();
		// The page is read from the GUI parent rather than the store element, so a detached body
		// yields null here.
		final Page page = guiPage != null ? (Page) guiPage.getStoreElement() : null;
		// nothing to do if we're cut off from the tree
		if (page == null) {
			return true;
		}
		// Sections from the package pool may only move within pages that are themselves package
		// items; the first offending section shows an error dialog and aborts the whole move.
		if (!page.isPackageItem()) {
			// check for ppool items to be moved...
			for (final GuiStoreElement node : nodes) {
				if (node instanceof GuiSection) {
					final Section<?> section = (Section<?>) node.getStoreElement();
					if (section != null && section.isPackageItem()) {
						// no, with ppool items to be moved
						final String msg = getHost().getResourceBundle().getString(
								"fs-resource.fs.client.gui.tree.store.pagestore.GuiBody_PpoolMoveNotAllowed",
								new String[] {AccessImplUtil.getDisplayNameWithId(getHost(), section),
								section.getPackageName()});
						CMSDialog.showErrorDialog(msg);
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void adjustCopy(final StoreElement copy) {
		if (copy instanceof Section) {
			final Section<?> section = (Section<?>) copy;
			final BodyImpl body = getBody();
			// If the body has no parent page, the copy keeps its name unchanged.
			final Page parent = body != null ? (Page) body.getParent() : null;
			if (parent != null) {
				// make sure the copy has a unique name within its new page
				final String oldName = section.getName();
				// The null third argument means no section is excluded from the uniqueness check,
				// so even the copy's own name counts as taken.
				final String newName = AccessImplUtil.unifySectionName(parent, oldName, null);
				if (!Objects.equal(oldName, newName)) {
					section.setName(newName);
				}
			}
		}
	}

	@Override
	protected void executeMove(final GuiStoreElement[] nodes) {
		executeMove(nodes, moveToTopIndex());
	}

	/**
	 * Allow subclasses to hook up into {@link #executeMove(GuiStoreElement[])},
	 * while still allowing to hook up into
	 * {@link #executeMove(GuiStoreElement[], int)}.
	 *
	 * @return the index to move the object to
	 */
	int moveToTopIndex() {
		// move 'em all to top
		final BodyImpl body = getBody();
		if (body != null) {
			// The first child's index is used instead of 0 so that moved nodes land in front of
			// the existing children.
			final IDProvider firstChild = body.<IDProvider>getChildren(IDProvider.class).getFirst();
			if (firstChild != null) {
				return body.getChildIndex(firstChild);
			}
		}
		return 0;
	}

	/**
	 * Try to move the contained nodes in the right order to the indicated index.
	 * Show confirmation dialog if necessary.
	 *
	 * @param nodes
	 *          the list of nodes to move
	 * @param nextSiblingIndex
	 *          the next sibling index
	 */
	void executeMove(final GuiStoreElement[] nodes, final int nextSiblingIndex) {
		executeMove(nodes, nextSiblingIndex, true);
	}

	/**
	 * Try to move the contained nodes in the right order to the indicated index.
	 *
	 * @param nodes
	 *          the list of nodes to move
	 * @param nextSiblingIndex
	 *          the next sibling index
	 * @param confirmNeeded
	 *          whether confirmation for the operation must be asked
	 */
	void executeMove(final GuiStoreElement[] nodes, final int nextSiblingIndex, final boolean confirmNeeded) {
		// The lock state is read before the move, because the move itself may change it and the
		// choice of notification below depends on the earlier state.
		final boolean wasBlocked = isLocked();
		final Body body = getBody();
		// The order of checks matters: move permission is tested first, and the confirmation
		// dialog appears only after it passes.
		if (body != null && isMoveAllowed(nodes) && !(confirmNeeded && !confirmMove())) {
			// move and fix lock stuff of individual sections
			int index = nextSiblingIndex;
			for (final GuiStoreElement guiNode : nodes) {
				// This is captured before moveChild, since afterwards the node may belong to this
				// body.
				final boolean parentHasNotChanged = Objects.equal(this, guiNode.getParent());

				final StoreElement node = guiNode.getStoreElement();
				if (node instanceof Section) {
					try {
						// let's try to change the section name first
						final Page page = (Page) body.getParent();
						final Section<?> section = (Section<?>) node;
						final boolean wasSectionLocked = section.isLocked();
						// make sure the section keeps a unique name within body
						// if source and destination are on the same page, we don't need to search for
						// possibly conflicting names on the page it is currently attached to
						final Section<?> internalchange = Objects.equal(page, getPage(section)) ? section : null;
						final String newName = AccessImplUtil.unifySectionName(page, section.getName(), internalchange);
						section.setName(newName);
						body.moveChild(section, index);
						if (parentHasNotChanged) {
							if (wasBlocked) {
								beModified();
							}
						} else {
							// toggle the lock status members of all children of the moved section
							if (guiNode instanceof GuiSection && (wasSectionLocked ^ section.isLocked())) {
								((GuiSection) guiNode).notifyLockStatusChanged(wasBlocked, false);
							}
						}
						// for new nodes we need to increment the node insertion point after a move
						index++;
					} catch (final ElementMovedException | LockException e) {
						getHost().handleException(e);
					}
					// The tree jumps to the node even when the move failed and the exception was
					// handled.
					getHost().gotoTreeNode(node);
				}
			}
		}
	}

	void afterSectionDeleted() {
		// A section deletion marks the body modified only while it is locked.
		if (isLocked()) {
			beModified();
		}
	}

	/**
	 * Creates a new DAOSection below a GuiBody.
	 *
	 * @param beforeSection Section to insert the new one before. Method won't take
	 * care on correct ordering if null is passed.
	 */
	public StoreElement createChild(final Section<?> beforeSection) throws LockException, ElementDeletedException {
		/* Get FirstSpirit page and template */
		final BodyImpl body = getBody();
		final Page page = (Page) body.getParent();
		final PageTemplateImpl templ = (PageTemplateImpl) page.getTemplate();
		List<Template> allowedTemplates;
		try {
			// Privileged access is requested so allowed templates can be read even without normal
			// template read rights; the finally block always returns it at the same level.
			templ.requestPrivilegedAccess(3);
			/* Get templates allowed for this page */
			allowedTemplates = templ.getAllowedTemplates(body.getName());
		} finally {
			templ.returnPrivilegedAccess(3);
		}
		// An empty allow-list aborts with an error dialog before any dialog for choosing a
		// template is shown.
		if (allowedTemplates.isEmpty()) {
			CMSDialog.showErrorDialog(getHost().getMasterFrame(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NoTemplatesInProjectMsg"));
			return null;
		}
		final Set<StoreElement> allowed = new HashSet<>(allowedTemplates);

		/* Allow section-templates */
		final TemplateStoreRoot templateStoreRoot = getHost().getTemplateStoreRoot();
		final SectionTemplates sectionTemplates = templateStoreRoot.getSectionTemplates();
		if (sectionTemplates.getPermission().canSee()) {
			allowed.add(sectionTemplates);
		} else {
			// Without visible section templates, type-2 templates are removed because they could
			// not be offered anyway.
			allowed.removeIf(candidate -> candidate instanceof Template && 2 == ((Template) candidate).getType());
		}

		/* Allow schemes */
		final Schemes schemes = templateStoreRoot.getSchemes();
		/* Hybrid sections (template type 2) are always to be connected to body.CONTENT in this implementation. */
		if (!schemes.getPermission().canSee() || !canAppendContent()) {
			allowed.removeIf(candidate -> candidate instanceof Template && 2 == ((Template) candidate).getType());
		}
		final AllowedTemplateFilter allowedTemplateFilter = new AllowedTemplateFilter(allowed);
		final StoreElementFilter selectionFilter = new StoreElementFilter() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean accept(final StoreElement obj) {
				// get the right template
				MasterTemplate t = null;
				if (obj instanceof MasterTemplate) {
					t = (MasterTemplate) obj;
				} else if (obj instanceof Section && obj.getStore().getType() == GuiBody.this.getStoreType()) {
					t = ((Section<?>) obj).getTemplate();
				}
				// check if it's an addable template and also used in this page
				return t != null && (t.getType() == Template.SECTION_TEMPLATE || t.getType() == Template.CONTENT_TEMPLATE) && allowed.contains(t);
			}
		};
		/* Open create dialog */
		final OperationAgent operationAgent = getBroker().requireSpecialist(OperationAgent.TYPE);
		final CreateStoreElementOperation operation = operationAgent.getOperation(CreateStoreElementOperation.TYPE);
		assert operation != null;
		operation.setSelectionFilter((Filter) selectionFilter);
		if (sectionTemplates.getPermission().canSee()) {
			operation.add(sectionTemplates, allowedTemplateFilter);
		}
		if (schemes.getPermission().canSee() && canAppendContent()) {
			operation.add(schemes, allowedTemplateFilter);
		}
		final CreateStoreElementOperation.Selection selection = operation.perform(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ChooseTemplateMsg"));
		// A null selection means the dialog was cancelled, so nothing is created.
		if (selection == null) {
			return null;
		}
		/* If template was chosen, get its specifications and create Section */
		final IDProvider element = selection.getElement();
		// make sure we have a unique name for the new section
		final String uid = selection.getUid();
		// The chosen UID is made unique within the whole page, not just this body.
		final String name = AccessImplUtil.createUniqueSectionName(page, uid, null);
		final Map<Language, String> displayNames = selection.getDisplayNames();
		// -1 tells createSection that no successor is given, so the section is appended.
		long lBeforeId = -1;
		if (beforeSection != null) {
			lBeforeId = beforeSection.getId();
		}
		/* Set state to loading */
		try {
			// The host status shows "loading" until the finally block resets it, including after
			// early returns and exceptions.
			getHost().setStatus(GuiHost.STATUS_WAITING);
			// check if element is in an assigned package and write protected
			if (PackageHelper.elementIsPartOfLockedPackage(page, getBroker())) {
				PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
				return null;
			} else if (element instanceof SectionTemplate) {
				final Section<?> result = body.createSection(name, (SectionTemplate) element, displayNames, lBeforeId);
				// The new section is returned locked so that it can be edited right away.
				result.setLock(true);
				return result;
			} else if (element instanceof Section) {
				return appendSectionCopy((Section) element, beforeSection, name, displayNames);
			} else {    // some other objects used for content generation
				return null;
			}
		} finally {
			getHost().setStatus(GuiHost.STATUS_DEFAULT);
		}
	}

	/**
	 * Creates a copy of a given section template and appends
	 * it to the content of this guibody.
	 * @return returns the new section
	 */
	private Section<?> appendSectionCopy(final Section<?> templateCopy, final Section<?> beforeSection, final String uid, final Map<Language, String> displayNames) throws LockException, ElementDeletedException {
		try {
			// The copy is created directly under this body and is locked without recursion while
			// its name and display names are set.
			final Section<?> section = (Section<?>) AccessUtil.copyStoreElement(templateCopy, getBody());
			section.setLock(true, false);
			section.setName(uid);
			for (final Map.Entry<Language, String> entry: displayNames.entrySet()) {
				final Language lang = entry.getKey();
				final LanguageInfo info = section.getLanguageInfo(lang);
				final String name = entry.getValue();
				info.setDisplayName(name);
			}
			// The save must happen before unlocking; otherwise the display names are lost.
			section.save("@ set displaynames");
			section.setLock(false, false);
			/* Move new Section before the selected one */
			if (beforeSection != null) {
				try {
					final int index = getBody().getChildIndex(beforeSection);
					getBody().moveChild(section, index);
				} catch (final ElementMovedException e) {
					// do nothing -> section remains at the end of the sections
				}
			}
			return section;
		} catch (final IOException ioe) {
			throw new IoError(ioe);
		}
	}

	/**
	 * Get the {@link GuiPage} of this page.
	 */
	private GuiPage getPage() {
		return (GuiPage) getParent();
	}

	/**
	 * Returns a map of treepaths by template name
	 * containing the current selected templates.
	 */
	static LinkedHashMap<String, TreePath> getTreeSelectionMap(final ChildTreeModel model, final AccessChildTreeModel sectionModel, final List<StoreElement> selection) {
		final LinkedHashMap<String, TreePath> treeSelectionMap = new LinkedHashMap<>();
		for (final StoreElement templ : selection) {
			final GuiStoreElement guiStoreElement = sectionModel.getFromCache(templ);
			if(guiStoreElement == null) continue;
			// The key is the label in lowercase English, so labels that differ only in case
			// collide.
			String name = guiStoreElement.getLanguageSpecificLabel().toLowerCase(Locale.ENGLISH);
			TreePath p = treeSelectionMap.get(name); // Section names must be unique over one or more languages...
			if (p != null) {
				final String prefix = "$%$";
				final String templatename = name;
				int cnt = 1;
				// Collisions get the suffix "$%$" and a counter. For example, a second "teaser"
				// becomes "teaser$%$1" and a third becomes "teaser$%$2".
				while (p != null) { name = templatename + prefix + cnt; p = treeSelectionMap.get(name); cnt++; }
			}
			treeSelectionMap.put(name, getTreePath(model, guiStoreElement));
		}
		return treeSelectionMap;
	}

	/**
	 * Method to build an SelectionTreePath from an object.
	 *
	 * @param model From this model the tree-path's nodes are got from, by retrieving the parent.
	 * @param object Get the selection path from this object.
	 * @return The selection path.
	 */
	private static TreePath getTreePath(final ChildTreeModel model, Object object) {
		if (model != null && object != null) {
			final LinkedList<Object> path = new LinkedList<>();
			// The path is built from the node up to the root and then reversed with addFirst,
			// because TreePath expects the root first.
			while (object != null) {
				path.addFirst(object);
				object = model.getParent(object);
			}
			return new TreePath(path.toArray()); // new Tree-Paths have to start with the root.
		}
		return null;
	}

	protected boolean canAppendContent() {
		final BodyImpl body = getBody();
		// Content can be appended only while no Content2Section exists anywhere beneath the body;
		// the true argument extends the search below direct children.
		return body != null && body.getChildren(Content2Section.class, true).getFirst() == null;
	}

	@Override
	public boolean canCreateLeaf() {
		// Creating sections requires permission bit 16 on this element.
		return checkOwnPermission(Permission.CAN_APPEND_LEAF);
	}

	@Override
	public Class<?>[] getAllowedTransferableClasses() {
		return ALLOWED_TRANSFERABLE_CLASSES;
	}

	@Override
	public Object getProperty(final String name) {
		if ("ACTION_NEW_LEAF_TEXT".equals(name)) {
			return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddSectionMsg");
		} else if ("ACTION_NEW_LEAF_TOOLTIP".equals(name)) {
			return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddSectionMsg");
		} else if ("ACTION_NEW_LEAF_ICON".equals(name)) {
			return IconLibrary.PAGESTORE_SECTION;
		}
		return super.getProperty(name);
	}

	@Override
	public boolean appendChild(final StoreElement storeElement) {
		if (storeElement instanceof Section) {
			final StoreElement firstChild = getStoreElement().getFirstChild();
			// A section that is already first is not moved again, and false tells the caller
			// nothing changed.
			if (firstChild != storeElement) {
				getStoreElement().appendChildBefore(storeElement, firstChild);
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isLinkDropAllowed(final GuiStoreElement guiElement) {
		// Global content area sections cannot be linked, and other sections only when their
		// template is allowed in this body.
		return guiElement instanceof GuiSection && !(guiElement instanceof GuiGCASection) && isTemplateAllowed((GuiSection) guiElement);
	}

	@Override
	public boolean isPackagePoolChangeable(final boolean showInfoDialog) {
		final GuiPage page = getPage();
		return page != null && _isPackagePoolChangeable(page.getStoreElement(), showInfoDialog);
	}

	@Override
	public boolean isDropAllowed(final GuiStoreElement guiElement, final int flavor) {
		final boolean allowed = super.isDropAllowed(guiElement, flavor) &&
				guiElement instanceof GuiSection &&
				isTemplateAllowed((GuiSection) guiElement);
		// there cannot be more than one content section.
		if (allowed && guiElement instanceof GuiContentSection) {
			// no links for content sections
			if (flavor == DnDConstants.ACTION_LINK) {
				return false;
			}
			final Page page = (Page) getStoreElement().getParent();
			final Content2Section contentSection = page.<Content2Section>getChildren(Content2Section.class, true).getFirst();
			// Only one content section may exist per page, so a drop is allowed only when none
			// exists yet or when the dropped one is that section and the drop is not a copy.
			return contentSection == null || contentSection.equals(guiElement.getStoreElement()) && flavor != DnDConstants.ACTION_COPY;
		}
		return allowed;
	}

	protected boolean isTemplateAllowed(final GuiSection guiSection) {
		return isTemplateAllowed(guiSection.getTemplate());
	}

	private boolean isTemplateAllowed(final MasterTemplate template) {
		return isTemplateAllowed(getBody(), template);
	}

	protected static boolean isTemplateAllowed(final Body body, final MasterTemplate template) {
		if (body != null) {
			final Page page = (Page) body.getParent();
			// removed (unhooked) section?
			if (page == null) {
				return false;
			}
			final PageTemplate templ = page.getTemplate();
			final TemplateBody pBody = templ.getBody(body.getName());
			return templ.isTemplateAllowed(pBody, template);
		}
		return false;
	}

	@Override
	protected void addLinks(final GuiStoreElement[] linksources) throws LockException, ElementDeletedException {
		// new links are inserted before the first section
		final Section<?> nextSibling = (Section<?>) getBody().getChildren(Section.class).getFirst();
		for (final GuiStoreElement guiSection : linksources) {
			addLink((GuiSection) guiSection, nextSibling);
		}
	}

	/**
	 * Used by Copy & Paste and D&D contexts to
	 * support a unified mechanism to add links to mastertemplates / sectiontemplates. Do <strong>not</strong>
	 * alter this without changing the contexts to support the new results.
	 *
	 * @param linksource GuiSection - the source from which to create the link
	 * @param nextSibling the next sibling for needed placement
	 */
	SectionReference<?> addLink(final GuiSection linksource, final Section<?> nextSibling) throws LockException, ElementDeletedException {
		final BodyImpl body = getBody();
		final SectionImpl sectionToLinkTo = (SectionImpl) linksource.getSection();
		// adapt name of section
		final String oldSectionName = sectionToLinkTo.getName();
		final GuiPage guiPage = getPage();
		final Page page = guiPage != null ? (Page) guiPage.getStoreElement() : null;
		// A null page is passed through when the body is detached.
		final String newSectionName = AccessImplUtil.unifySectionName(page, oldSectionName, null);
		// and the display names
		final Map<Language, String> displayNames = new HashMap<>();
		for (final Language language : getProject().getEditorialLanguages()) {
			final LanguageInfo info = sectionToLinkTo.getLanguageInfo(language, false);
			if (info != null) {
				String displayName = info.getDisplayName();
				// A display name equal to the old section name follows the rename; other display
				// names are kept, and languages without info are left out.
				if (oldSectionName.equals(displayName)) {
					displayName = newSectionName;
				}
				displayNames.put(language, displayName);
			}
		}
		return (SectionReference<?>) body.createSectionReference(newSectionName, (Section) sectionToLinkTo, displayNames, nextSibling);
	}

	@Override
	public void treeExpanded(final TreeExpansionEvent event) {
		// expand all child sections also, so it is easier to
		// manually add links / replace links
		if (event.getSource() instanceof JTree) {
			final JTree tree = (JTree) event.getSource();
			if (tree.getModel() instanceof AccessChildTreeModel) {
				final AccessChildTreeModel model = (AccessChildTreeModel) tree.getModel();
				// Child sections are expanded as well, so that links in them are visible at once.
				final Iterator<IDProvider> iterator = getStoreElement().getChildren(IDProvider.class).iterator();
				while (iterator.hasNext()) {
					final GuiStoreElement child = this.getHost().getGuiStoreElement(iterator.next());
					final TreePath path = model.getPath(child);
					tree.expandPath(path);
				}
			}
		}
	}

	@Override
	public void treeCollapsed(final TreeExpansionEvent event) {
		// default implementation do nothing
	}

	@Override
	public boolean canPreviewView() {
		return this.canRead();
	}

	@Override
	public void preview(final int flags) {
		final IDProvider element = this.getStoreElement();
		if (element != null) {
			final Language language = this.getPreviewLanguage();
			final User user = this.getHost().getUserService().getUser();
			final Previewable.DisplayLogMode logMode = Previewable.DisplayLogMode.forUser(user);
			final boolean isReleased = element.getStore().isRelease();
			// Sections in a release store are previewed in release mode.
			this.preview(flags, language, null, isReleased, null, logMode);
		}
	}

	public Language getPreviewLanguage() {
		final PreviewableView aspect = this.getPreviewableView();
		if (aspect != null) {
			final View.Identifier identifier = aspect.getIdentifier();
			if (identifier instanceof LanguageIdentifier) {
				return ((LanguageIdentifier) identifier).getLanguage();
			}
		}
		// With no view-specific language, the project's master language is used.
		final LanguageAgent agent = this.getBroker().requireSpecialist(LanguageAgent.TYPE);
		return agent.getMasterLanguage();
	}

	@Override
	public void previewExternally(final FocusCoordinator.Model deviceModel) {
		final GuiPage guiPage = getPage();
		if (guiPage != null) {
			guiPage.previewExternally(deviceModel);
		}
	}

	@Override
	public void executeCopy(final GuiStoreElement[] nodes) {
		// Copies are placed in front of the first child, or at the end when the body is empty.
		final IDProvider beforeThis = getStoreElement().<IDProvider>getChildren(IDProvider.class).getFirst();
		_executeCopy(nodes, beforeThis);
	}

	@Override
	protected boolean confirmAddToPackageAfterCopy(final GuiStoreElement[] nodes) {
		final GuiPage guiPage = getPage();
		final IDProvider page = (guiPage != null) ? guiPage.getStoreElement() : null;
		// The copy is offered for the package only when the page is itself a package item.
		return page instanceof PackagePoolItem && ((PackagePoolItem) page).isPackageItem();
	}

	/**
	 * StoreElementFilter, which accepts the given allowed elements and all of their ancestors.
	 */
	private static class AllowedTemplateFilter extends StoreElementFilter {
		private final Set<StoreElement> _allowed;

		/**
		 * Create a new {@link AllowedTemplateFilter}.
		 * @param allowed the elements to accept, together with their ancestors
		 */
		public AllowedTemplateFilter(final Set<StoreElement> allowed) {
			// Ancestors are added too, so the selection tree can show the path down to each
			// allowed template.
			_allowed = new HashSet<>(allowed.size() * 2);
			for (final StoreElement element : allowed) {
				try {
					StoreElement e = element;
					// The walk stops at the first element already in the set, because its
					// ancestors were added before, so shared parents are walked only once.
					while (e != null && _allowed.add(e)) {
						e = e.getParent();
					}
				} catch (final AccessSecurityException ase) {
					// ancestors without access are skipped
				}
			}
		}

		@Override
		public boolean accept(final StoreElement obj) {
			return _allowed.contains(obj);
		}
	}

	private static Page getPage(final Section<?> section) {
		final IDProvider parent = section.getParent();
		// A section's parent is its body, and the body's parent is the page.
		return parent != null ? (Page) parent.getParent() : null;
	}

}
