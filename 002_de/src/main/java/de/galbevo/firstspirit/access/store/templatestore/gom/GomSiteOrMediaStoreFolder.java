package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Folder element for sitestore- and mediastore-based folder restrictions.
 *
 *
 * @since 4.2
 */
@GomDoc(description = "Folder element for sitestore- and mediastore-based folder restrictions.",
        since = "4.2")
public class GomSiteOrMediaStoreFolder extends GomStoreFolder {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty restricted folder declaration.
     */
    public GomSiteOrMediaStoreFolder() {
    }

    /**
     * Creates a folder declaration with the defined storeType.
     *
     * @param storeType either mediastore or sitestore
     * @param name      the folder name
     */
    public GomSiteOrMediaStoreFolder(final String storeType, final String name) {
        // The store type is not checked here; verify rejects anything other than sitestore or
        // mediastore.
        super(storeType, name);
    }

    /**
     * The store name.
     *
     * @return one from sitestore, mediastore ...
     *
     * @since 4.2
     */
    @Override
    @GomDoc(description = "The store name, either sitestore or mediastore.",
            since = "4.2")
    @Default("sitestore")
    public String getStore() {
        final String store = super.getStore();
        // A missing store attribute counts as sitestore, matching the @Default annotation, so
        // verify and asMap never see null.
        return store == null ? Store.Type.SITESTORE.getName() : store;
    }

    @Override
    public void verify() throws IllegalStateException {
        super.verify();
        // Compares against the store names, so a store given in any other spelling is rejected.
        if (!Store.Type.SITESTORE.getName().equals(getStore()) && !Store.Type.MEDIASTORE.getName().equals(getStore())) {
            throw new IllegalStateException("Store must be either " + Store.Type.MEDIASTORE.getName() + " or " + Store.Type.SITESTORE.getName() + "!");
        }
    }
}
