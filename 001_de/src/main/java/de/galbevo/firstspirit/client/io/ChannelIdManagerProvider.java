/*
 * Hands out manager proxies that send every call through a ChannelIdInvoker, so the wrapped
 * manager runs with this provider's channel id and manager caller. Real managers come from the
 * underlying provider. Names are turned into interfaces by the caller's findManager. Both the
 * name-to-interface and the interface-to-proxy lookups are cached with CacheType.HARD and
 * PREVENT_DUPLICATE_CREATION, so repeated requests for one interface return the cached proxy.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.lang.reflect.Proxy;

/**
 * A manager provider, that is bound to a specific channel id. All returned managers use the channel id configuration
 * during invocation.
 */
public class ChannelIdManagerProvider implements ManagerProvider {
  private final ManagerCaller _managerCaller;
  private final ClassLoader _classLoader;
  private final ManagerProvider _managerProvider;
  private final long _channelId;
  private final CachingFactory<String, Class<?>> _interfaces;
  private final CachingFactory<Class<?>, Object> _managers;

  /*package*/ ChannelIdManagerProvider(ManagerCaller managerCaller, ClassLoader classLoader, ManagerProvider managerProvider, long channelId) {
    _managerCaller = managerCaller;
    _classLoader = classLoader;
    _managerProvider = managerProvider;
    _channelId = channelId;
    _interfaces = CachingFactory.create(managerCaller::findManager,
            CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
    _managers = CachingFactory.create(managerInterface -> createManagerProxy((Class) managerInterface),
            CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
  }

  @Override
  public Object getManager(final String managerName) throws ManagerNotFoundException {
    // The name is first resolved to its interface, so lookup by name and lookup by interface share
    // the same cached proxy.
    return getManager(_interfaces.get(managerName));
  }

  @Override
  public <T> T getManager(final Class<T> managerInterface) throws ManagerNotFoundException {
    return (T) _managers.get(managerInterface);
  }

  private <T> T createManagerProxy(final Class<T> managerInterface) {
    final T manager = _managerProvider.getManager(managerInterface);
    // The proxy implements every public interface of the real manager plus the requested one, so
    // it can be cast to any of them; it is defined in the deserialization class loader passed in.
    return (T) Proxy.newProxyInstance(_classLoader, ChannelIdInvoker.getAllInterfaces(manager, managerInterface), new ChannelIdInvoker(manager, _managerCaller, _channelId));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[channel=" + _channelId + ", managerCaller=" + _managerCaller + ", managerProvider=" + _managerProvider + ']';
  }
}
