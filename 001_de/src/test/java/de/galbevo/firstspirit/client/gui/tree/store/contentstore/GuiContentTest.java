package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class GuiContentTest {

  private static <T> T stub(final Class<T> type, final Object result) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "hashCode": return System.identityHashCode(proxy);
        case "equals": return proxy == args[0];
        case "isDeleted": return true;
        case "getId": return 1L;
        default: return method.getReturnType().isInstance(result) ? result : null;
      }
    }));
  }

  @Test
  public void creatingFromTemplateCommitsNothing() {
    final AtomicInteger commits = new AtomicInteger();
    final Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[]{Session.class},
        (proxy, method, args) -> {
          if (method.getName().equals("commit")) {
            commits.incrementAndGet();
          }
          return null;
        });
    final Entity copy = stub(Entity.class, session);
    final Dataset reference = stub(Dataset.class, stub(Entity.class, copy));
    final Dataset created = stub(Dataset.class, copy);
    final GuiContent guiContent = new GuiContent(stub(Content2.class, created), null, null);

    assertSame(created, guiContent.createChild(reference));
    assertEquals(0, commits.get());
  }
}
