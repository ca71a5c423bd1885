/*
 * When a deleted element's node has the tag "SCHEMA", removes its entries from a GID registry
 * built from the registry manager and session ID of the connection of the store's non-release
 * access store, keyed by the store's project ID and the element ID.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

public class TemplateStoreValidator extends AbstractValidator {

    static boolean isSchemaNode(StoreElementDTO element) {
        final String tag = element.getNode().getTag();
        return "SCHEMA".equals(tag);
    }

    @Override
    public void afterDelete(
            final StoreElementDTO parent, final StoreElementDTO element,
            final long deleteRevisionId, final boolean deleteRoot,
            final boolean couldBeReachableInRelease) {
        if (isSchemaNode(element)) {
            final ServerConnection connection = this.getStore().getAccessStore(false).getConnection();
            GidRegistry gidRegistry = new GidRegistry(connection.getManager(RegistryManager.class),
                    this.getStore().getProjectId(),
                    connection.getSessionId());
            gidRegistry.deleteSchema(element.getId());
        }
    }

}
