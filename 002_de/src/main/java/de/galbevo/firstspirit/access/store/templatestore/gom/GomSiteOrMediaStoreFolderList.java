package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Restricted folder for project sources.
 */

public class GomSiteOrMediaStoreFolderList extends AbstractGomList<GomSiteOrMediaStoreFolder> {

    /**
     * The tag that defines this element.
     */
    public static final String TAG = "SOURCES";

    /**
     * The tag that defines the containing elements.
     */
    public static final String ENTRY_TAG = "FOLDER";

    private static final long serialVersionUID = 2L;

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    public GomSiteOrMediaStoreFolder get(final int index) {
        return super.get(index);
    }

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
        mappings.put(ENTRY_TAG, GomSiteOrMediaStoreFolder.class);
        return mappings;
    }

    /**
     * Converts the folder list into a map of store name and folder names.
     *
     * @return map of store name and folder list pairs
     */
    public Map<String, List<String>> asMap() {
        // Groups folder names by store, keeping their order; duplicate names are kept.
        final Map<String, List<String>> result = new HashMap<>();
        for (GomSiteOrMediaStoreFolder folder : this) {
            final String storeName = folder.getStore();
            if (result.containsKey(storeName)) {
                result.get(storeName).add(folder.getName());
            } else {
                List<String> list = new ArrayList<>();
                list.add(folder.getName());
                result.put(storeName, list);
            }
        }
        return result;
    }

    /**
     * Converts a map typed list of GomSiteOrMediaStoreFolder elements.
     *
     * @param fromMap the map
     * @return restricted folder list
     */
    public static GomSiteOrMediaStoreFolderList fromMap(final Map<String, List<String>> fromMap) {
        GomSiteOrMediaStoreFolderList result = new GomSiteOrMediaStoreFolderList();
        for (Map.Entry<String, List<String>> entry : fromMap.entrySet()) {
            // Each store key yields one folder per listed name, so an empty list adds nothing; the
            // store names come out in the map's iteration order.
            for (final String folderName : entry.getValue()) {
                result.add(new GomSiteOrMediaStoreFolder(entry.getKey(), folderName));
            }
        }
        return result;
    }

}
