package de.galbevo.firstspirit.server.usermanagement;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.server.ManagerHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class UserManagerImplTest {

  /** A mem-only user manager starts again after a stop, with its Admin user. */
  @Test
  public void memOnlyManagerStartsAgain() {
    final AtomicLong ids = new AtomicLong(100);
    // Every IdManager call returns a new id, counting up from 101.
    final IdManager idManager = proxy(IdManager.class, (p, method, args) -> ids.incrementAndGet());
    final EventManager eventManager = proxy(EventManager.class, (p, method, args) -> null);
    // Calls without arguments get null. Otherwise the first argument picks which manager proxy to
    // return.
    final ManagerHost host = proxy(ManagerHost.class,
        (p, method, args) -> args == null ? null : args[0] == IdManager.class ? idManager : args[0] == EventManager.class ? eventManager : null);
    final UserManagerImpl manager = new UserManagerImpl();
    manager.setMemOnlyMode(true);
    manager.init(host);
    manager.startManager();
    manager.stopManager();

    // A second start after stop must work in mem-only mode and create the Admin user again.
    manager.startManager();

    assertEquals("Admin", manager.getAdminUser().getLoginName());
  }

  private static <T> T proxy(final Class<T> type, final InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }
}
