/*
 * Adds conversions for project, store and push types to the server call handler. Arguments arrive
 * in compact forms and are rebuilt here: a Long becomes a project looked up by id or a push
 * listener proxy, and an Object[] becomes a store element resolved through the store manager, or a
 * collection of them. Any argument not matched falls through to the parent conversion. On the way
 * back, a ServerActionHandle is reduced to its action id before the parent packing runs.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.client.push.PushMessageListener;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.ServerPushMessageManager;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

public class ExtendedServerHandler extends DefaultServerHandler {
  private final ProjectManager _projectManager;
  private final ServerStoreManager _storeManager;
  private final ServerPushMessageManager _pushManager;

  public ExtendedServerHandler(final ManagerProvider host, final CMSManager manager) {
    super(host, manager);
    _projectManager = host.getManager(ProjectManager.class);
    _storeManager = host.getManager(ServerStoreManager.class);
    _pushManager = host.getManager(ServerPushMessageManager.class);
  }

  ServerStoreManager getStoreManager() {
    return _storeManager;
  }

  @Override
  protected Object unpackParameter(final Class<?> type, final Object arg, final CallContext callContext)
      throws IOException {
    // Each branch needs both the declared type and the runtime form of arg to match, so a value
    // that is already in its final form passes on to the parent unchanged.
    if (ProjectDTO.class.isAssignableFrom(type) && arg instanceof Long) {
      final Long projectId = (Long) arg;
      return _projectManager.getProject(projectId);
    } else if (IDProvider.class.isAssignableFrom(type) && arg instanceof Object[]) {
      return deserializeIDProvider((Object[]) arg);
    } else if (Collection.class.isAssignableFrom(type) && arg instanceof Object[]) {
      return deserializeCollection(type, (Object[]) arg, callContext);
    } else if (PushMessageListener.class.isAssignableFrom(type) && arg instanceof Long) {
      return unpackPushMessageListener(arg, callContext);
    }
    return super.unpackParameter(type, arg, callContext);
  }

  /**
   * Expects objects as [collection type ordinal, collection class name, element, element, ...];
   * for example {ordinal of ID_PROVIDER, "java.util.ArrayList", e1, e2} yields an ArrayList
   * holding the two resolved IDProviders.
   */
  Object deserializeCollection(final Class<?> type, final Object[] objects, final CallContext callContext)
      throws IOException {
    // Fewer than two entries cannot hold the ordinal and class name, so the array goes to the
    // parent conversion as it is.
    if (objects.length < 2) {
      return super.unpackParameter(type, objects, callContext);
    }
    try {
      final CollectionType collectionType = CollectionType.values()[(Integer) objects[0]];
      // Loads the named class without initialising it, through this handler's class loader.
      final Class<?> clazz = Class.forName((String) objects[1], false, ExtendedServerHandler.class.getClassLoader());

      // The named class must be a Collection and must also fit the declared parameter type.
      if (!Collection.class.isAssignableFrom(clazz) || !type.isAssignableFrom(clazz)) {
        throw new NotSerializableException("could not deserialize collection ; class is not a collection: type="
                                           + collectionType + " / class=" + clazz.getName() + " / objects=" + Arrays.asList(objects));
      }

      final Collection<?> collection;
      switch (collectionType) {
        case ID_PROVIDER:
          collection = deserializeIDProviderCollection(clazz, objects);
          break;
        default:
          throw new NotSerializableException("unknown collection type: " + collectionType);
      }
      return collection;
    } catch (final Exception e) {
      // Any failure here, including the NotSerializableExceptions above, a bad ordinal or an
      // unknown class name, falls back to the parent conversion of the raw array instead of
      // propagating.
      return super.unpackParameter(type, objects, callContext);
    }
  }

  private Collection<IDProvider> deserializeIDProviderCollection(final Class<?> clazz,
                                                                 final Object[] objects) throws NotSerializableException, IllegalAccessException, InstantiationException {
    // The named class needs a no-argument constructor that can be called from here.
    final Collection<IDProvider> result = (Collection<IDProvider>) clazz.newInstance();
    // Elements start at index 2, after the ordinal and class name; null elements are kept as null.
    for (int index = 2; index < objects.length; index++) {
      final Object object = objects[index];
      try {
        if (object == null) {
          result.add(null);
        } else {
          result.add(deserializeIDProvider((Object[]) object));
        }
      } catch (Exception e) {
        throw new NotSerializableException("could not deserialize collection of IDProvider: object=" + Arrays.asList(object)
                                           + " / objects=" + Arrays.asList(objects));
      }
    }
    return result;
  }

  /**
   * Expects arg as [project id, store type, release flag, element id] with an optional fifth key
   * entry; the first four are cast directly, so a wrong type fails with ClassCastException.
   */
  IDProvider deserializeIDProvider(final Object[] arg) throws NotSerializableException {
    final Long projectId = (Long) arg[0];
    final String storeType = (String) arg[1];
    final Boolean release = (Boolean) arg[2];
    final Long elementId = (Long) arg[3];

    final IDProvider storeElement =
        getStoreManager().getAccessStore(projectId, storeType, release).getStoreElement(elementId);

    // A fifth entry selects one dataset inside a table template or content element instead of the
    // element itself; without it, or when no element is found, the element lookup result (possibly
    // null) is returned.
    if (storeElement != null && arg.length > 4) {
      if (storeElement instanceof TableTemplate) {
        final TableTemplate tableTemplate = (TableTemplate) storeElement;
        // The session is chosen by the release flag, so the key is looked up in release or current
        // data to match the element.
        final Entity entity = tableTemplate.getSchema().getSession(release).find((KeyValue) arg[4]);
        if (entity == null) {
          throw new NotSerializableException("entity is null: TableTemplate={" + AccessImplUtil.getElementLogString(tableTemplate)
                                             + "} ; KeyValue={" + arg[4].toString() + '}');
        }
        return tableTemplate.getDataset(entity);
      } else if (storeElement instanceof Content2) {
        final Content2 content = (Content2) storeElement;
        final Entity entity = content.getEntity(arg[4]);
        if (entity == null) {
          throw new NotSerializableException("entity is null: Content2={" + AccessImplUtil.getElementLogString(content)
                                             + "} ; KeyValue={" + arg[4].toString() + '}');
        }
        return content.getDataset(entity);
      } else {
        // A key was given for an element that is neither a table template nor a content element,
        // so it cannot be resolved to a dataset.
        throw new NotSerializableException("could not deserialize: " + storeElement + " / " + Arrays.asList(arg));
      }
    } else {
      return storeElement;
    }
  }

  @Override
  protected Object packReturnValue(final Method method, final Object returnValue)
      throws IOException {
    if (returnValue == null) {
      return null;
    } else if (ServerActionHandle.class.isAssignableFrom(returnValue.getClass())) {
      // Only the action id goes back to the caller, not the handle object.
      return ((ServerActionHandle) returnValue).getActionId();
    }
    return super.packReturnValue(method, returnValue);
  }

  /**
   * Wraps a registered PushMessageListener into a proxy to react on push message notifications on the server.
   *
   * @param arg the paramater containing the push ID
   * @param callContext the call context
   * @return the proxy
   */
  protected PushMessageListener unpackPushMessageListener(final Object arg, final CallContext callContext) {
    // The cast holds because unpackParameter routes only Long values here.
    return _pushManager.getListenerProxy((Long) arg, callContext);
  }
}
