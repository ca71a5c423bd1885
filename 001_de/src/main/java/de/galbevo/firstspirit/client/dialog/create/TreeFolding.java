/*
 * Remembers which folders a user has collapsed, as sets of element ids per store type, and keeps
 * them in the user's settings. load reads and parses the saved string. install applies it to a
 * tree by expanding every folder not in the sets, then listens for later expansions and collapses.
 * store writes the sets back after dropping ids whose elements are gone. Only collapsed folders
 * are recorded, so a folder that was never collapsed opens by default.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.tree.FSTree;
import de.galbevo.firstspirit.common.StringUtil;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

/**
 * Persistent info of the visibility states of the tree nodes.
 *
 */
class TreeFolding implements TreeExpansionListener {
	/**
	 * Saved format: one entry per store type, separated by ';', each being the type's char, ':',
	 * then the ids joined by ','; for example, ids 12 and 13 of one store give that store's char
	 * followed by ":12,13".
	 */
	private static final String STORES_DELIMITER = ";";
	private static final String STORE_DELIMITER = ":";
	private static final String ID_DELIMITER = ",";

	private final SpecialistsBroker _broker;
	private final EnumMap<Store.Type, Set<Long>> _storeType2Folding;

	private TreeFolding(SpecialistsBroker broker) {
		_broker = broker;
		_storeType2Folding = new EnumMap<Store.Type, Set<Long>>(Store.Type.class);
	}

	private boolean isCollapsed(IDProvider element) {
		final Set<Long> folding = getFolding(element.getStore().getType());
		return folding.contains(element.getId());
	}

	/**
	 * Creates an empty set on first lookup, so callers always get a live set they can change; even
	 * a plain lookup adds an entry that serialize later writes.
	 */
	private Set<Long> getFolding(final Store.Type storeType) {
		if (!_storeType2Folding.containsKey(storeType)) {
            _storeType2Folding.put(storeType, new HashSet<Long>());
        }
        return _storeType2Folding.get(storeType);
	}

	public void install(FSTree tree) {
		// getRowCount is read again on each pass, so rows revealed by expanding a folder are
		// visited too and nested folders open in one sweep.
		for (int i = 0; i < tree.getRowCount(); i++) {
			boolean expand = true;
			Object obj = tree.getPathForRow(i).getLastPathComponent();
			if (obj instanceof GuiStoreElement) {
				final IDProvider element = ((GuiStoreElement)obj).getStoreElement();
				// Rows that are not store elements are expanded; a missing element or a non-folder
				// is left as it is.
				expand = (element != null) && (element.isFolder() && !isCollapsed(element));
			}
			if (!tree.isExpanded(i) && expand) {
				tree.expandRow(i);
			}
		}
		// Added after the loop so the restoring expansions are not recorded.
		tree.addTreeExpansionListener(this);
	}

	public static TreeFolding load(SpecialistsBroker broker) {
		final UserAgent userAgent = broker.requireSpecialist(UserAgent.TYPE);
		final User user = userAgent.getUser();
		Map<String, String> userBindings = user.getUserBindings();
		final ProjectAgent projectAgent = broker.requireSpecialist(ProjectAgent.TYPE);
		// The key is per project; store gets the same key, as the handler appends the project id to
		// a project setting.
		final String persistenceString = userBindings.get("jc.treeFolding." + projectAgent.getId());

		final TreeFolding result = deserialize(broker, persistenceString);

		return result;
	}

	private static TreeFolding deserialize(SpecialistsBroker broker, String string) {
		TreeFolding treeFolding = new TreeFolding(broker);
		if (string != null) {
			for (String storePart : string.split(STORES_DELIMITER)) {
				final String[] split = storePart.split(STORE_DELIMITER);
				// Parts without exactly one ':' are skipped; an empty id list splits into one
				// empty string, which fails parsing and leaves an empty set for that type.
				if (split.length == 2) {
					final Store.Type type = Store.Type.forTypeChar(split[0].charAt(0));
					final String idString = split[1];

					final Set<Long> ids = treeFolding.getFolding(type);
					for (String id : idString.split(ID_DELIMITER)) {
						try {
							ids.add(Long.parseLong(id));
						}
						catch (NumberFormatException e) {
							//invalid ids are skipped
						}
					}
				}
			}
		}
		return treeFolding;
	}

	public void store() {
		final String persistenceString = serialize();

		final ActionEvent event = UserSettingsHandler.changeUserSetting(Pair.create("jc.treeFolding", persistenceString), true);

		_broker.requireSpecialist(ActionEventsAgent.TYPE).process(event, null);
	}

	private String serialize() {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<Store.Type, Set<Long>> entry : _storeType2Folding.entrySet()) {
			if (out.length() > 0) {
				out.append(STORES_DELIMITER);
			}

			final Store.Type storeType = entry.getKey();
			final Set<Long> ids = entry.getValue();
			// Runs before writing and removes stale ids from the live set as well, so they also
			// disappear from memory.
			validateIntegrity(storeType, ids);

			out.append(storeType.getTypeChar()).append(STORE_DELIMITER);
			out.append(StringUtil.implode(ids, ID_DELIMITER));
		}
		return out.toString();
	}

	private void validateIntegrity(Store.Type storeType, Set<Long> ids) {
		Store store = _broker.requireSpecialist(StoreAgent.TYPE).getStore(storeType, false);
		Iterator<Long> iterator = ids.iterator();
		while (iterator.hasNext()) {
			Long id = iterator.next();
			IDProvider element = store.getStoreElement(id);
			if ((element == null) || (element.isDeleted())) {
				iterator.remove();
			}
		}
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		IDProvider element = getElement(event);
		if (element != null) {
			// Expanding removes the id and collapsing adds it; these changes stay in memory until
			// store is called.
			getFolding(element.getStore().getType()).remove(element.getId());
		}
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		IDProvider element = getElement(event);
		if (element != null) {
			getFolding(element.getStore().getType()).add(element.getId());
		}
	}

	private static IDProvider getElement(TreeExpansionEvent event) {
		final TreePath path = event.getPath();
		final GuiStoreElement guiElement = (GuiStoreElement) path.getLastPathComponent();
		return guiElement.getStoreElement();
	}
}
