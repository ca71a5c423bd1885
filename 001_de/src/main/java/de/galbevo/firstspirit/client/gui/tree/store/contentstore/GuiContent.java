package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.GuiScriptContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.ContentTransferable;
import de.galbevo.firstspirit.store.access.contentstore.Content2ScriptContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;
import de.galbevo.firstspirit.ui.views.controls.contentstore.ReleaseStateProviding;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * Tree node representation for a content source.
 */
public class GuiContent extends AbstractRevertable implements GuiPreviewable {
	/**
	 * The constructor.
	 *
	 * @param node    the underlying node
	 * @param icon    the icon
	 * @param helpKey the help key
	 */
	public GuiContent(final StoreElement node, final Icon icon, final String helpKey) {
		super(node, icon, helpKey);
	}


	@Override
	public boolean canCreateLeaf() {
		final Content2 content = getContent();
		// Leaves are never offered in the release view or for read-only schemas, matching the
		// state in which datasets could not be saved.
		return super.canCreateLeaf() && !isInReleaseView() && (content != null) && !content.getSchema().isReadOnly();
	}

	@Override
	public StoreElement createChild() throws LockException, ElementDeletedException {
		return createChild(null);
	}

	/**
	 * Creates a new child using a given dataset as a template.
	 * If the dataset is provided, its entity is copied and the workflow and user columns are reset.
	 *
	 * @param reference dataset to be used as a template
	 * @return StoreElement representing a dataset
	 */
	public StoreElement createChild(final Dataset reference) {
		final Content2 content = getContent();
		if (content != null) {
			final Entity entity;
			if (reference != null) {
				// copy current entity
				final Entity referenceEntity = reference.getEntity();
				// The copy keeps the reference's values but drops workflow state and user stamps,
				// so the new dataset starts with no workflow and no editor recorded.
				entity = referenceEntity.copy();
				entity.setValue("wf col", null);
				entity.setValue("wf id", null);
				entity.setValue("released by", null);
				entity.setValue("changed by", null);
				// The copy stays new and uncommitted; it is persisted only when the dataset is saved.
			} else {
				// create minimal entity
				final Schema schema = content.getSchema();
				// Without a reference only an unsaved placeholder entity of the content's type is
				// created; nothing is committed here.
				entity = new MockEntity(schema.getSession(), content.getEntityType());
			}
			return content.getDataset(entity);
		}
		// Null when this node has no content source.
		return null;
	}

	public Workflowable getWorkflowable(final Dataset dataset) {
		final Content2 content = getContent();
		return (content != null && dataset != null) ? content.getWorkflowable(dataset.getEntity()) : null;
	}

	/**
	 * Empty rather than null when the element, its control or its selection aspect is missing, so
	 * callers can iterate without checks.
	 */
	private Collection<Object> getSelection() {
		final Content2 element = (Content2) getStoreElement();
		if (element != null) {
			final EditorialViewControlAgent.UIControl control = getBroker().requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(element);
			if (control != null) {
				final SelectionAware selectionAware = control.getAspect(SelectionAware.TYPE);
				if (selectionAware != null) {
					return selectionAware.getSelection();
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the currently selected content instance (dataset) or {@code null}
	 * if nothing is selected.
	 *
	 * @return the currently selected content instance (dataset) or {@code null}
	 *         if nothing is selected.
	 *
	 * @see #getSelectedDatasets()
	 */
	public Dataset getSelectedDataset() {
		final List<Dataset> datasets = getSelectedDatasets();
		return datasets.isEmpty() ? null : datasets.get(0);
	}

	/**
	 * Returns a list of all currently selected content instances (dataset).
	 *
	 * @return a list of all currently selected content instances (dataset).
	 *
	 * @see #getSelectedDataset()
	 */
	public List<Dataset> getSelectedDatasets() {
		final ArrayList<Dataset> datasets = new ArrayList<>();
		// Without read permission the selection is ignored and an empty list is returned;
		// non-dataset selections are filtered out.
		if (canRead()) {
			for (final Object object : getSelection()) {
				if (object instanceof Dataset) {
					datasets.add((Dataset) object);
				}
			}
		}
		return datasets;
	}

	/**
	 * Returns the currently selected content instance (dataset) or {@code null}
	 * if nothing is selected.
	 *
	 * @return the currently selected content instance (dataset) or {@code null}
	 *         if nothing is selected.
	 *
	 * @see #getSelectedDataset()
	 * @see #getSelectedRows()
	 * @deprecated use {@link #getSelectedDataset()}
	 *
	 */
	@Deprecated
	public Entity getSelectedRow() {
		final Dataset selectedDataset = getSelectedDataset();
		return selectedDataset != null ? selectedDataset.getEntity() : null;
	}

	/**
	 * Returns a list of all currently selected content instances (dataset).
	 *
	 * @return a list of all currently selected content instances (dataset).
	 *
	 * @see #getSelectedRow()
	 * @see #getSelectedDatasets()
	 * @deprecated use {@link #getSelectedDatasets()}
	 *
	 */
	@Deprecated
	public List<Entity> getSelectedRows() {
		final List<Dataset> selectedDatasets = getSelectedDatasets();
		final ArrayList<Entity> entities = new ArrayList<>();
		for (Dataset dataset : selectedDatasets) {
			entities.add(dataset.getEntity());
		}
		return entities;
	}

	/**
	 * @return the {@link Content2} that belongs to the contained {@link StoreElement}.
	 */
	public Content2 getContent() {
		return (Content2) getStoreElement();
	}

	@Override
	public GuiStoreElement getGuiStoreElement(final StoreElement e) {
		if (e instanceof Dataset) {
			return getGuiDataset((Dataset) e);
		}
		return super.getGuiStoreElement(e);
	}

	private GuiDataset getGuiDataset(final Dataset dataset) {
		return new GuiDataset(this, dataset);
	}

	@Override
	public GuiScriptContext getScriptContext(final GuiHost host, final Script script) {
		final IDProvider element = getStoreElement();
		return new Content2ScriptContextImpl(host, script, element, new Content2ScriptContextImpl.SelectionProvider() {
			@Override
			public Entity getSelection() {
				// Only the first dataset in the selection is handed to scripts; other selected
				// objects are skipped.
				final EditorialViewControlAgent.UIControl uiControl = getBroker().requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(element);
				if (uiControl != null) {
					final SelectionAware selectionAware = uiControl.getAspect(SelectionAware.TYPE);
					if (selectionAware != null) {
						final Collection<?> selection = selectionAware.getSelection();
						for (final Object dataset: selection) {
							if (dataset instanceof Dataset) {
								return ((Dataset) dataset).getEntity();
							}
						}
					}
				}
				return null;
			}
		});
	}

	@Override
	public Class<?> getTransferableRepresentationClass() {
		return ContentTransferable.class;
	}

	/**
	 * Returns whether the content source exists and its schema is not read-only.
	 *
	 * @return whether the content source exists and its schema is not read-only.
	 */
	public boolean isReadWrite() {
		return isReadWrite(getContent());
	}

	/**
	 * Helper method that checks the given StoreElement.
	 *
	 * @param content StoreElement representing a content source.
	 * @return <code>true</code> if the given StoreElement has the following attributes:
	 *            <li>StoreElement is not <code>null</code>.
	 *            <li>The associated schema is not read-only.
	 */
	private static boolean isReadWrite(final Content2 content) {
		return content != null && !content.getSchema().isReadOnly();
	}

	@Override
	public Workflowable getWorkflowable() {
		// Acts on the first selected dataset only, and only for readable, writable content
		// sources.
		return canRead() && isReadWrite() ? getWorkflowable(getSelectedDataset()) : null;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns <code>true</code>, if this {@link GuiContent} is readable, has a preview page and exactly one selected element.
	 */
	@Override
	public boolean canPreviewView() {
		try {
			// Preview needs exactly one selected object; zero or several disables it. Any runtime
			// failure during the check also counts as no preview.
			return canRead() && hasPreviewPage() && getSelection().size() == 1;
		} catch (final RuntimeException e) {
			// Backup catch for all unchecked exceptions that may happen during the check.
			// If one happen, a preview is not possible.
			return false;
		}
	}

	private boolean hasPreviewPage() {
		final Content2 content = getContent();
		if (content != null) {
			final TableTemplate template = content.getTemplate();
			// Assumes a non-null template; the preview is only possible when that template names a
			// preview page.
			return template.getPreviewPageRef() != null;
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void preview(final int modifiers) {
		final GuiDataset guiDataset = getPreviewableDataset();
		if (guiDataset != null) {
			final Language language = getBroker().requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
			guiDataset.preview(modifiers, language);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see GuiPreviewable#previewExternally(FocusCoordinator.Model)
	 */
	@Override
	public void previewExternally(final FocusCoordinator.Model model) {
		final GuiDataset guiDataset = getPreviewableDataset();
		if (guiDataset != null) {
			guiDataset.previewExternally(model);
		}
	}

	private GuiDataset getPreviewableDataset() {
		if (hasPreviewPage()) {
			final Dataset dataset = getSelectedDataset();
			if (dataset != null) {
				return getGuiDataset(dataset);
			}
		}
		return null;
	}

	@Override
	public void refresh(final boolean invalidateControl) {
		if (canRead()) {
			final Content2 content2 = (Content2) getStoreElement();
			if (content2 != null) {
				// The schema read timestamp and the template are refreshed too, so schema or
				// template edits are picked up along with the content itself.
				content2.refresh();
				// make sure the schema and its template are refreshed as well
				content2.getSchema().resetReadTimestamp();
				content2.getTemplate().refresh();
			}
		}
		super.refresh(invalidateControl);
	}

	/**
	 * A content source node may be removed if the delete permission is granted and all selected datasets may be deleted.
	 *
	 * @return <code>true</code> if remove operation is permitted, otherwise <code>false</code>.
	 */
	@Override
	public boolean canDelete() {
		boolean canDelete = true;
		if (getProject().checkPermissions()) {
			// Denied by default once permissions are checked; a temporal node or a failing
			// permission lookup leaves it false.
			canDelete = false;
			if (!isTemporal()) {
				try {
					final StoreElement element = getStoreElement();
					if (element != null) {
						final Permission permission = element.getPermission();
						canDelete = permission.isAllowed(Permission.CAN_DELETE_LEAF);
					}
				} catch (final UnsupportedOperationException e) {
					// happens when user has no read permission
					// deletion will fail anyways, but since we do
					// not have the node under question, this is
					// the easiest way to return false
					Logging.logError("GuiContent.canDelete(): " + e, GuiContent.class);
				}
			}
		}

		// Every selected object must be a dataset. Removing a released entity is allowed only
		// while viewing the release state, and an empty selection never qualifies.
		if (canDelete) {
			final Collection<Object> selection = getSelection();
			Set<KeyValue> releasedDeleted = null;
			for (final Object object : selection) {
				if (!(object instanceof Dataset)) {
					return false;
				}
				final Dataset dataset = (Dataset) object;
				final Schema schema = dataset.getTableTemplate().getSchema();
				final Entity entity = dataset.getEntity();
				final Session session = entity.getSession();
				// Do not allow the deletion of an entity which is not in the current view
				if (session.isRelease()) {
					if (releasedDeleted == null) {
						// Loaded once per call from the first released entity's session, on the
						// assumption that all selected datasets share that entity type.
						releasedDeleted = session.getReleasedDeleted(entity.getEntityType().getName());
					}
					// In release view only entities listed as released-and-deleted may be removed;
					// any other selected row makes the whole selection fail.
					if (!releasedDeleted.contains(entity.getKeyValue())) {
						return false;
					}
				}
				final boolean readOnly = schema.isReadOnly() || session.isReadOnly();
				// A read-only schema or session blocks deletion only in the editorial view; in the
				// release view the released-deleted check above governs instead.
				if (readOnly && !session.isRelease()) {
					return false;
				}
			}
			return !selection.isEmpty();
		}
		return false;
	}

	/**
	 * The rename dialog is shown iff a properties or rename operation dialog is permitted.
	 *
	 * @return <code>true</code>, if rename dialog is permitted.
	 */
	@Override
	public boolean canRename() {
		// Uses the inherited check on purpose, so renaming the content source does not depend on
		// the dataset selection rules in canChange.
		return super.canChange();
	}

	/**
	 * Properties or rename operation will be shown, iff an entity is selected and no entity is in release state or read-only.
	 *
	 * @return <code>true</code>, if properties or rename dialog is permitted, otherwise <code>false</code>.
	 */
	@Override
	public boolean canChange() {
		if (super.canChange()) {
			final Collection<Object> selection = getSelection();
			for (final Object object : selection) {
				if (!(object instanceof Dataset)) {
					return false;
				}
				final Dataset dataset = (Dataset) object;
				final Schema schema = dataset.getTableTemplate().getSchema();
				final Entity entity = dataset.getEntity();
				final Session session = entity.getSession();
				// Do not allow changes to released or read-only entities
				if (session.isRelease() || schema.isReadOnly() || session.isReadOnly()) {
					return false;
				}
			}
			// With nothing selected there is nothing to change, so an empty selection yields false
			// even though the loop never rejected anything.
			return !selection.isEmpty();
		}
		return false;
	}

	@Override
	public boolean isLockSupported() {
		return false;
	}

	/**
	 * Deletion will only be applied iff all selected elements are datasets.
	 *
	 * @return <code>true</code> iff deletion invocation is permitted.
	 */
	@Override
	public boolean delete() {
		final IDProvider element = getStoreElement();
		if (element != null) {
			final EditorialViewControlAgent.UIControl control = getBroker().requireSpecialist(EditorialViewControlAgent.TYPE).requestControl(element);
			if (control != null) {
				final SelectionAware selectionAware = control.getAspect(SelectionAware.TYPE);
				if (selectionAware != null) {
					final List<Dataset> datasets = new ArrayList<>();
					final Collection<Object> selection = selectionAware.getSelection();
					for (final Object object : selection) {
						// Any selected object that is not a dataset aborts the whole deletion
						// before anything is removed.
						if (!(object instanceof Dataset)) {
							return false;
						}
						datasets.add((Dataset) object);
					}
					return GuiContentUtil.deleteEntities(getBroker(), datasets);
				}
			}
		}
		return false;
	}

	public void deleteNode() throws IOException, LockException {
		getStoreElement().delete();
	}

	@Override
	public Object getProperty(final String key) {
		if ("ACTION_NEW_LEAF_TEXT".equals(key)
				|| "ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
			final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
			return localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore.GuiDataset_CreateDataset");
		}
		if ("ACTION_NEW_LEAF_ICON".equals(key)) {
			return IconLibrary.CONTENTSTORE_DATASET;
		}
		return super.getProperty(key);
	}

	@Override
	public boolean isLeaf() {
		// Content sources are always shown as leaves; their datasets appear in the editor view,
		// not as tree children.
		return true;
	}

	@Override
	public Icon getIcon() {
		return getStoreElementIcon();
	}


	@Override
	public boolean canCreateFolder() {
		// New folders are created beside this node, in its parent folder.
		final GuiStoreElement parent = getParent();
		return parent != null && parent.canCreateFolder();
	}

	@Override
	public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2nodeName) throws LockException, ElementDeletedException {
		final GuiStoreElement parent = getParent();
		return parent != null ? parent.createFolder(uidSuggestion, lang2nodeName) : null;
	}

	/**
	 * @return <code>true</code> if there is a {@link EditorialViewControlAgent.UIControl} for this {@link GuiContent#getContent()} and this control adapts
	 * to {@link ReleaseStateProviding} which in turn indicates that this content is currently in release state.
	 */
	public boolean isInReleaseView() {
		final Content2 content = getContent();
		if (content != null) {
			final EditorialViewControlAgent.UIControl control = getControlAgent().requestControl(content);
			if (control != null) {
				final ReleaseStateProviding releaseStateProviding = control.getAspect(ReleaseStateProviding.TYPE);
				// False when no control exists or the control does not provide release state, so
				// an unopened content source counts as editorial.
				return releaseStateProviding != null && releaseStateProviding.isRelease();
			}
		}
		return false;
	}
}
