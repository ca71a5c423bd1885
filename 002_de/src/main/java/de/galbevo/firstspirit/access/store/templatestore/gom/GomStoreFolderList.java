/*
 * Holds store folder entries under the tag SOURCES and converts between that list and a map from
 * store name to folder names. A shared default list, which grants the root folder of six stores,
 * is returned when fromMap finds no folders. The two conversions keep content but not order,
 * because stores are grouped in a HashMap. An empty input map comes back as the default list
 * rather than as an empty one.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.store.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of store+folder elements, denoting a restriction by store folders.
 */
public class GomStoreFolderList extends AbstractGomList<GomStoreFolder> {

    public static final String TAG = "SOURCES";
    public static final String ENTRY_TAG = GomStoreFolder.TAG;

    private static final long serialVersionUID = 2L;

    /**
     * Filled once in the static block with one root-folder entry per store type; fromMap hands out
     * this very instance, so all callers that receive it share it.
     */
    public static final GomStoreFolderList DEFAULT_GOM_STOREFOLDER_LIST = new GomStoreFolderList();

    static {
        DEFAULT_GOM_STOREFOLDER_LIST.add(new GomStoreFolder(Store.Type.PAGESTORE.getName(), GomStoreFolder.STORE_ROOT_IDENTIFIER));
        DEFAULT_GOM_STOREFOLDER_LIST.add(new GomStoreFolder(Store.Type.CONTENTSTORE.getName(), GomStoreFolder.STORE_ROOT_IDENTIFIER));
        DEFAULT_GOM_STOREFOLDER_LIST.add(new GomStoreFolder(Store.Type.MEDIASTORE.getName(), GomStoreFolder.STORE_ROOT_IDENTIFIER));
        DEFAULT_GOM_STOREFOLDER_LIST.add(new GomStoreFolder(Store.Type.SITESTORE.getName(), GomStoreFolder.STORE_ROOT_IDENTIFIER));
        DEFAULT_GOM_STOREFOLDER_LIST.add(new GomStoreFolder(Store.Type.TEMPLATESTORE.getName(), GomStoreFolder.STORE_ROOT_IDENTIFIER));
        DEFAULT_GOM_STOREFOLDER_LIST.add(new GomStoreFolder(Store.Type.GLOBALSTORE.getName(), GomStoreFolder.STORE_ROOT_IDENTIFIER));
    }

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    public GomStoreFolder get(final int index) {
        return super.get(index);
    }

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
        mappings.put(ENTRY_TAG, GomStoreFolder.class);
        return mappings;
    }

    /**
     * @return A map denoting {store => folders} path assignments
     */
    public Map<String, List<String>> asMap() {
        final Map<String, List<String>> result = new HashMap<>();
        // Folders are grouped by store in list order; e.g. [(mediastore, a), (sitestore, root),
        // (mediastore, b)] gives {mediastore=[a, b], sitestore=[root]}, duplicate folders are
        // kept, and a null store name becomes the null key.
        for (final GomStoreFolder folder : this) {
            final String storeName = folder.getStore();
            if (result.containsKey(storeName)) {
                result.get(storeName).add(folder.getName());
            } else {
                final List<String> list = new ArrayList<>();
                list.add(folder.getName());
                result.put(storeName, list);
            }
        }
        return result;
    }

    /**
     * @return A folder list denoting {store => folders} path assignments
     */
    public static GomStoreFolderList fromMap(Map<String, List<String>> fromMap) {
        final GomStoreFolderList result = new GomStoreFolderList();
        for (Map.Entry<String, List<String>> entry : fromMap.entrySet()) {
            // Each folder name under a store becomes its own entry, so {mediastore=[a, b]} yields
            // two folders that share the same store.
            for (String folderName : entry.getValue()) {
                result.add(new GomStoreFolder(entry.getKey(), folderName));
            }
        }
        // If no entries were produced, whether the map is empty or holds only empty lists, the six
        // store-root entries of the default list are returned.
        return result.isEmpty() ? DEFAULT_GOM_STOREFOLDER_LIST : result;
    }
}
