/*
 * Client-side IdManager that hands out single ids from blocks of 32 reserved from the server-side
 * manager. init creates a dynamic proxy that forwards IdManager calls through RemoteManagerCaller
 * under the name "IdManager", and stores it as the server manager. init or setIdManager must run
 * before any id is requested. Requests for several ids, getMaxId and updateIdCounter go straight
 * to the server.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ID-manager implementation for the client-side.
 *
 */
public class IdManagerProxy implements IdManager, ManagerCallHandler
{
  static final byte INCREMENT = 32;

  private IdManager _serverIdManager;
  /**
   * Starting at 0 with a maximum of -1 makes the first getNextId call reserve a block.
   */
  private final AtomicLong _id = new AtomicLong(0);
  private final AtomicLong _max = new AtomicLong(-1);

  @Override
  public long getNextId()
  {
    long max = _max.get();
    // The fast path needs no lock, because the atomic increment gives each caller a distinct value
    // within the reserved block.
    long result = _id.incrementAndGet();
    while (result > max)
    {
      synchronized (this)
      {
        // Re-checked under the lock, so only one thread reserves a new block. Threads that lose
        // the race go back to incrementing.
        if (_id.get() > _max.get())
        {
          result = _serverIdManager.getNextId(INCREMENT);
          _id.set(result);
          // The server's result is taken as the first of 32 consecutive ids. If it returns 100,
          // this call gets 100, later calls get 101 to 131, and the call that reaches 132 reserves
          // again.
          _max.set(result + INCREMENT - 1);
          break;
        }
      }

      result = _id.incrementAndGet();
    }
    return result;
  }

  @Override
  public long getNextId(final byte count)
  {
    // Only a single id comes from the local block. Larger counts reserve directly on the server.
    if (count == 1)
    {
      return getNextId();
    }
    else
    {
      return _serverIdManager.getNextId(count);
    }
  }

  @Override
  public long getMaxId()
  {
    return _serverIdManager.getMaxId();
  }

  @Override
  public void updateIdCounter(final long id)
  {
    _serverIdManager.updateIdCounter(id);
  }

  /**
   * Sets up the proxy to the server-side id manager.
   *
   * @return The object that will be used on the client-side.
   */
  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller)
  {
    final DefaultClientHandler handler = new DefaultClientHandler();
    handler.init(managerProvider, managerCaller);

    final RemoteManagerCaller remoteManagerCaller = new RemoteManagerCaller(managerCaller, "IdManager", handler);
    // Every IdManager method called on this proxy is handed to remoteManagerCaller.
    final IdManager idManager = (IdManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IdManager.class}, remoteManagerCaller);
    setIdManager(idManager);

    // Returns this object rather than the proxy, so callers use the local block logic.
    return this;
  }

  final void setIdManager(final IdManager idManager)
  {
    _serverIdManager = idManager;
  }

  @Override
  public Object callManager(final String managerName, final Method method, final Object[] args,
                            final ClassLoader classLoader, final CallContext context)
  {
    // This object only serves as the client-side manager, so calls into it through the handler
    // interface are rejected.
    throw new java.lang.UnsupportedOperationException("callManager");
  }
}
