/*
 * Global store element for user-specific settings with tag name USERSETTINGS. It reports that
 * neither release nor permissions are supported and adds nothing else.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

/**
 * Implementation of a StoreElement representing global, user specific settings.
 */
public class UserPropertiesImpl extends DefaultStoreElement implements UserProperties {

    /**
     * Unlike the other settings elements here, the tag name goes to the base constructor, and the
     * parent is passed without a cast.
     */
    UserPropertiesImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
        super(store, parent, "USERSETTINGS", attributes);
    }

    @Override
    public String getTagName() {
        return "USERSETTINGS";
    }

    @Override
    public boolean isReleaseSupported() {
        return false;
    }

    @Override
    public boolean isPermissionSupported() {
        return false;
    }

}
