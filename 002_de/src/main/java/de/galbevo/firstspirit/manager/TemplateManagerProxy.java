/*
 * Wraps the remote TemplateManager in a client-side proxy that answers presentation channel
 * lookups from a local cache and forwards every other call to the server. init first builds a
 * remote TemplateManager proxy and wraps it in a CachingTemplateManagerImpl. It then registers a
 * server event listener that empties that cache whenever presentation channels change on the
 * server. The returned proxy sends calls declared in CachingTemplateManager to the cache and all
 * remaining TemplateManager calls through the same ExtendedClientHandler.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ServerEvent;
import de.galbevo.firstspirit.server.io.CallContext;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Proxy for the TemplateManager that caches Presentation Channels in local maps
 */
public class TemplateManagerProxy implements ManagerCallHandler {
  /**
   * Set by init to the cache that the returned proxy dispatches CachingTemplateManager calls to.
   */
  private CachingTemplateManagerImpl _cachingTemplateManager;

  @Override
  public Object init(ManagerProvider managerProvider, ManagerCaller managerCaller) {
    // One handler serves two roles: it backs the remote TemplateManager that the cache loads from,
    // and it carries the uncached calls from the outer proxy.
    ExtendedClientHandler callHandler = new ExtendedClientHandler();
    callHandler.init(managerProvider, managerCaller);
    final TemplateManager templateManager = (TemplateManager) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[]{TemplateManager.class}, new RemoteManagerCaller(managerCaller, TemplateManager.NAME, callHandler));
    _cachingTemplateManager = init(templateManager, managerProvider.getManager(EventManager.class));
    final ClassLoader classLoader = getClass().getClassLoader();
    return Proxy.newProxyInstance(classLoader, new Class[]{CachingTemplateManager.class, TemplateManager.class}, new InvocationHandler() {
      @Override
      public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final Class<?> declaringClass = method.getDeclaringClass();
        try {
          if (declaringClass == Object.class) {
            // Object methods such as equals, hashCode and toString run on this handler instance
            // instead of being sent to the server.
            return method.invoke(this, args);
          } else if (declaringClass == CachingTemplateManager.class) {
            return method.invoke(_cachingTemplateManager, args);
          }
        } catch (InvocationTargetException e) {
          // Unwrapping the reflective wrapper lets callers of the proxy see the exception that the
          // cache itself threw.
          throw e.getCause();
        }
        // Any method not declared in Object or CachingTemplateManager, for example
        // setConversionTable, goes to the server with a null class loader and a null call context.
        return callHandler.callManager(TemplateManager.NAME, method, args, null, null);
      }
    });
  }

  /**
   * Builds the cache over the given manager and ties its validity to PRESENTATION_CHANNELS_CHANGED
   * server events, so the first lookup after such an event reloads from the server.
   */
  public CachingTemplateManagerImpl init(final TemplateManager templateManager, EventManager em) {
    final CachingTemplateManagerImpl cachingTemplateManager = new CachingTemplateManagerImpl(templateManager);
    em.addEventListener(new PresentationChannelChangedEventFilter(), new EventListener<ServerEvent>() {
      @Override
      public void onEvent(ServerEvent event) {
        cachingTemplateManager.clear();
      }
    });
    return cachingTemplateManager;
  }

  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext context) throws Throwable {
    // Calls reach the server only through the proxy built in init, so this entry point is not
    // supported.
    throw new UnsupportedOperationException();
  }

  private static final class CachingTemplateManagerImpl implements CachingTemplateManager {
    private final TemplateManager _serverTemplateManager;

    private List<PresentationChannelImpl> _cachedPresentationChannels;
    private final Map<Long, PresentationChannelImpl> _cachedId2PresentationChannels;
    private final Map<String, PresentationChannelImpl> _cachedName2PresentationChannels;

    CachingTemplateManagerImpl(TemplateManager serverTemplateManager) {
      _serverTemplateManager = serverTemplateManager;
      _cachedId2PresentationChannels = new HashMap<Long, PresentationChannelImpl>();
      _cachedName2PresentationChannels = new HashMap<String, PresentationChannelImpl>();
    }

    @Override
    public void addPresentationChannel(PresentationChannelImpl newChannel) {
      // Writes through to the server and then drops the cache, so the next read fetches a list
      // that includes the new channel.
      _serverTemplateManager.addPresentationChannel(newChannel);
      clear();
    }

    @Override
    public List<PresentationChannelImpl> getPresentationChannels() {
      return getCreateCache();
    }

    private List<PresentationChannelImpl> getCreateCache() {
      // A null list means the cache was never loaded or has been cleared. Both maps are filled in
      // the same pass, so the list, id and name views stay consistent. If two channels share a
      // name, the one later in the server's list wins in the name map.
      if (_cachedPresentationChannels == null) {
        _cachedPresentationChannels = _serverTemplateManager.getPresentationChannels();
        for (PresentationChannelImpl presentationChannel : _cachedPresentationChannels) {
          _cachedId2PresentationChannels.put(presentationChannel.getId(), presentationChannel);
          _cachedName2PresentationChannels.put(presentationChannel.getName(), presentationChannel);
        }
      }
      return _cachedPresentationChannels;
    }

    @Override
    public PresentationChannelImpl getPresentationChannel(long channelID) {
      getCreateCache();
      return _cachedId2PresentationChannels.get(channelID);
    }

    @Override
    public PresentationChannelImpl getPresentationChannel(String name) {
      getCreateCache();
      return _cachedName2PresentationChannels.get(name);
    }

    /**
     * Called by the event listener and after an add; setting the list back to null makes the next
     * getCreateCache fetch from the server again.
     */
    public void clear() {
      _cachedPresentationChannels = null;
      _cachedId2PresentationChannels.clear();
      _cachedName2PresentationChannels.clear();
    }
  }

  private static class PresentationChannelChangedEventFilter implements EventFilter<ServerEvent> {
    private static final long serialVersionUID = 2L;

    @Override
    public Event.EventType getType() {
      return Event.EventType.SERVER;
    }

    @Override
    public boolean acceptEvent(ServerEvent event) {
      return event.getOperation() == ServerEvent.Operation.PRESENTATION_CHANNELS_CHANGED;
    }
  }
}
