/*
 * Shrinks call parameters before they are sent and turns returned action ids back into client
 * handles. packParameter tests the declared type in a fixed order: project DTOs become their ID,
 * IDProviders become a small Object[] locator, non-empty IDProvider collections become a tagged
 * array of such locators, and push listeners become the result of registering them; anything else
 * goes to the superclass. unpackReturnValue does the reverse only for ServerActionHandle return
 * types.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.push.PushMessageListener;
import de.galbevo.firstspirit.server.action.ServerActionClientHandle;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;

import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * The {@code ExtendedClientHandler} adds the generation of call handles to short representation.
 *
 */
public class ExtendedClientHandler extends DefaultClientHandler {

    @Override
    protected Object packParameter(Method method, Class<?> type, Object arg) throws IOException {

        // A null argument is returned as null before any type check, so none of the casts below
        // ever sees null.
        if (arg == null) {
            // simply ignore nulls
            return null;
        }
        if (ProjectDTO.class.isAssignableFrom(type)) {
            return ((ProjectDTO) arg).getID();
        }
        if (IDProvider.class.isAssignableFrom(type)) {
            return serializeIDProvider((IDProvider) arg);
        }
        // Both the declared type and the runtime value must be collections; a null result (empty
        // or unrecognised collection) falls through to the remaining checks and finally the
        // superclass.
        if (Collection.class.isAssignableFrom(type) && arg instanceof Collection<?>) {
            Object serializedCollection = serializeCollection((Collection<?>) arg);
            if (serializedCollection != null) {
                return serializedCollection;
            }
        }
        if (PushMessageListener.class.isAssignableFrom(type) && arg instanceof PushMessageListener) {
            return packPushMessageListener((PushMessageListener) arg);
        }
        return super.packParameter(method, type, arg);
    }

    Object serializeCollection(final Collection<?> collection) throws IOException {
        if (collection.isEmpty()) {
            return null;
        }

        final CollectionType collectionType = CollectionType.get(collection);
        if (collectionType == null) {
            return null;
        }

        switch (collectionType) {
            case ID_PROVIDER:
                return serializeIDProviderCollection(collection);
            default:
                // A recognised collection type other than ID_PROVIDER fails here rather than
                // falling back to the superclass.
                throw new NotSerializableException("unsupported collection type: type=" + collectionType);
        }
    }

    private Object[] serializeIDProviderCollection(Collection<?> collection) {
        // Slot 0 holds the type ordinal, slot 1 the collection class name, then one entry per
        // element in iteration order; three providers give an array of length 5, and null elements
        // stay null.
        final Object[] result = new Object[collection.size() + 2];
        result[0] = CollectionType.ID_PROVIDER.ordinal();  // used as magic byte
        result[1] = collection.getClass().getName();       // as otherwise hard to reconstruct
        int index = 2;

        for (final Object object : collection) {
            if (object == null) {
                result[index++] = null;
            } else {
                // Every non-null element must be an IDProvider, or this cast throws
                // ClassCastException.
                result[index++] = serializeIDProvider((IDProvider) object);
            }
        }

        return result;
    }

    /**
     * builds up an Object[] with information to retrieve the IDProvider
     */
    Object[] serializeIDProvider(IDProvider idProvider) {
        final Store store = idProvider.getStore();
        // Datasets get five elements ending with the entity key value, and take the release flag
        // from the entity session instead of the store; a dataset without content is addressed
        // through the template store and its table template id. Other providers get four elements
        // ending with the long ID.
        if (idProvider instanceof DatasetImpl) {
            final DatasetImpl dataset = (DatasetImpl) idProvider;
            final boolean releaseSession = dataset.getEntity().getSession().isRelease();
            if (!dataset.hasContent()) {
                return new Object[]{store.getProject().getId(), Store.Type.TEMPLATESTORE.getName(), releaseSession, dataset.getTableTemplate().getId(), dataset.getEntity().getKeyValue()};
            } else {
                return new Object[]{store.getProject().getId(), store.getType().getName(), releaseSession, idProvider.getId(), dataset.getEntity().getKeyValue()};
            }
        } else {
            return new Object[]{store.getProject().getId(), store.getType().getName(), store.isRelease(), idProvider.getLongID()};
        }
    }

    @Override
    protected Object unpackReturnValue(Method method, Object arg) throws IOException {
        if (ServerActionHandle.class.isAssignableFrom(method.getReturnType()) && arg != null) {
            // The raw return value is expected to be an Integer action id.
            Integer actionId = (Integer) arg;
            return new ServerActionClientHandle<>(getActionManager(), actionId);
        }
        return super.unpackReturnValue(method, arg);
    }

    /**
     * The listener object itself is not sent; the value returned by the push message manager's
     * register call takes its place.
     */
    protected Object packPushMessageListener(PushMessageListener listener) {
        return getPushMessageManager().register(listener);
    }
}
