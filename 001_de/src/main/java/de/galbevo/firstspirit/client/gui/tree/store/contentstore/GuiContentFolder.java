/*
 * Tree node for a content-store folder. It decides who may delete the folder and which drag
 * flavors it accepts, and it creates subfolders and content sources inside the wrapped
 * ContentFolder. Creating a content source first checks for visible table templates and shows an
 * info dialog when there are none. Otherwise it opens a create dialog, where the user picks either
 * a table template, from which a new source is built, or an existing source, which is copied into
 * this folder. A copy is locked, renamed, saved under a free uid and then unlocked.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.common.CheckedException;
import de.galbevo.common.TypedFilter;
import de.galbevo.common.io.IoError;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.create.CreateStoreElementOperation;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.ContentFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.ContentTransferable;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

/**
 * Tree node representation for a folder of a content source node.
 */
public class GuiContentFolder extends AbstractRevertable {
	/**
	 * The constructor.
	 *
	 * @param node    the underlying node
	 * @param icon    the icon
	 * @param helpKey the help key
	 */
	public GuiContentFolder(final StoreElement node, final Icon icon, final String helpKey) {
		super(node, icon, helpKey);
	}

	@Override
	public boolean canDelete() {
		// Admins may always delete. Other users may delete only when no Content2 exists anywhere
		// below this folder: getChildren with true searches recursively, and a null getFirst()
		// means nothing was found.
		if (super.canDelete()) {
			// if the user is admin, it may delete all folders.
			if (getHost().getUserService().getUser().isAdmin()) {
				return true;
			}

			// otherwise, it may delete only folders which contain no content
			// source at all (directly or recursively).
			return getStoreElement().getChildren(Content2.class, true).getFirst() == null;
		}
		return false;
	}

	@Override
	public Class getTransferableRepresentationClass() {
		return ContentFolderTransferable.class;
	}

	/**
	 * Both folder and content-source flavors may be dropped here. The same array instance is
	 * handed to every caller, so its entries must not be changed.
	 */
	static final Class[] ALLOWED_DRAGS = { ContentFolderTransferable.class, ContentTransferable.class };

	@Override
	public Class[] getAllowedTransferableClasses() {
		return ALLOWED_DRAGS;
	}

	private ContentFolder getNode() {
		return (ContentFolder) getStoreElement();
	}

	@Override
	public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2nodeName) throws LockException, ElementDeletedException {
		return getGuiStoreElement(getNode().createContentFolder(uidSuggestion, lang2nodeName, true));
	}

	@Override
	public StoreElement createChild() throws LockException, ElementDeletedException {
		final TemplateStoreRoot templateStoreRoot = getHost().getTemplateStoreRoot();
		// Only table templates the user may see are counted, searched recursively below the
		// schemes root. This list is used only to test whether at least one exists.
		final Listable<TableTemplate> templateListable = templateStoreRoot.getSchemes().getChildren(new TypedFilter<TableTemplate>(TableTemplate.class) {
			@Override
			public boolean accept(final TableTemplate e) {
				return e.getPermission().isAllowed(Permission.CAN_SEE);
			}
		}, true);
		final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
		// inform the user via a dialog if there are no table templates at all
		if (templateListable.getFirst() == null) {
			// requireNonNull makes a missing operation fail at once with a NullPointerException
			// rather than at the first call on it.
			final RequestOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
			operation.setKind(RequestOperation.Kind.INFO);
			operation.addOk();
			operation.perform(localizationAgent.getMessage("fs.client.gui.tree.store.contentstore.GuiContentFolder_NoTableTemplatesExisting"));
			return null;
		}
		final CreateStoreElementOperation operation = Objects.requireNonNull(getBroker().requireSpecialist(OperationAgent.TYPE).getOperation(CreateStoreElementOperation.TYPE));
		// The dialog tree lists folders, schemas and non-hidden table templates. Each must either
		// not support permissions or grant CAN_SEE.
		operation.add(templateStoreRoot.getSchemes(), new StoreElementFilter() {
			@Override
			public boolean accept(final StoreElement element) {
				return (!element.isPermissionSupported() || element.getPermission().isAllowed(Permission.CAN_SEE)) &&
						(element.isFolder() || (element instanceof TableTemplate && !((TableTemplate) element).isHidden()) || element instanceof Schema);
			}
		});
		// Only a table template (build a new source) or an existing content source (copy it) may
		// be picked as the result. Folders and schemas serve only for navigation.
		operation.setSelectionFilter(new StoreElementFilter() {
			@Override
			public boolean accept(StoreElement storeElement) {
				return storeElement instanceof TableTemplate || storeElement instanceof Content2;
			}
		});
		final CreateStoreElementOperation.Selection selection = operation.perform(localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.contentstore_CreateContentSource"));
		if (selection != null) {
			// The finally block always resets the waiting status, even when creation throws. A
			// selection of any other type falls through and null is returned.
			getHost().setStatus(GuiHost.STATUS_WAITING);
			try {
				IDProvider element = selection.getElement();
				if (element instanceof TableTemplate) {
					return getNode().createContent((TableTemplate) element, selection.getUid(), selection.getDisplayNames(), true);
				}
				else if (element instanceof Content2) {
					return createCopy((Content2) element, selection.getUid(), selection.getDisplayNames());
				}
			} finally {
				getHost().setStatus(GuiHost.STATUS_DEFAULT);
			}
		}
		return null;
	}

	/**
	 * Copies the given source into this folder and applies the chosen uid and per-language display
	 * names. An IOException from the copy or the save is rethrown unchecked as IoError;
	 * LockException and ElementDeletedException pass through.
	 */
	private Content2 createCopy(Content2 content, String uid, Map<Language, String> lang2nodeName) throws LockException, ElementDeletedException {
		try {
			// create copy
			Content2 copy = AccessUtil.copyStoreElement(content, getNode());
			// set label and uid
			try {
				// The copy must be locked before its language infos and uid can be changed and
				// saved.
				copy.setLock(true, false);
				for (Map.Entry<Language, String> entry : lang2nodeName.entrySet()) {
					Language language = entry.getKey();
					LanguageInfo languageInfo = copy.getLanguageInfo(language);
					String displayName = entry.getValue();
					languageInfo.setDisplayName(displayName);
				}
				// Repeats until a save succeeds. If the uid is already taken,
				// DuplicateReferenceNameException supplies a suggested uid, which replaces the
				// current one for the next attempt. Any other exception leaves the loop.
				while (true) {
					try {
						copy.setUid(uid);
						copy.save("@ set displaynames");
						break;
					} catch (DuplicateReferenceNameException e) {
						uid = e.getSuggestion();
					}
				}
			} finally {
				// Unlocking in finally keeps the copy from staying locked when naming or saving
				// fails. A CheckedException from the unlock is swallowed, so it cannot hide the
				// earlier outcome.
				try {
					copy.setLock(false, false);
				} catch (CheckedException e) {
					// ignore
				}
			}
			return copy;
		} catch (IOException e) {
			throw new IoError(e);
		}
	}

	@Override
	public Object getProperty(final String key) {
		// The text and the tooltip are read from the same resource key.
		if ("ACTION_NEW_LEAF_TEXT".equals(key)) {
			return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.contentstore_CreateContentSource");
		}
		if ("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
			return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.contentstore_CreateContentSource");
		}
		if ("ACTION_NEW_LEAF_ICON".equals(key)) {
			return IconLibrary.CONTENTSTORE_CONTENT;
		}
		return super.getProperty(key);
	}

	@Override
	public boolean canCreateLeaf() {
		// Creating a content source is allowed under the same condition the parent class applies
		// to creating a folder.
		return super.canCreateFolder();
	}
}
