package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.or.Session;

import java.lang.reflect.Proxy;
import java.util.ListResourceBundle;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The selection dialog resolves its data through the broker the operation was made with. */
public class SelectContentOperationImplTest {

  private final GuiHost _host = proxy(GuiHost.class, new ExtendedResourceBundle(new ListResourceBundle() {
    @Override protected Object[][] getContents() {
      return new Object[][] {{"global_Choose", "Choose"}};
    }
  }, Locale.ENGLISH));
  // lets the host build a broker of its own
  private final ActionProcessor _processor = proxy(ActionProcessor.class, null);

  @Before
  public void registerHost() {
    LookUp.register(_host);
    LookUp.register(_processor);
  }

  @After
  public void unregisterHost() {
    LookUp.unregister(_processor);
    LookUp.unregister(_host);
  }

  @Test(expected = GivenBrokerAsked.class)
  public void performAsksTheGivenBroker() {
    final SelectContentOperationImpl operation = new SelectContentOperationImpl(new SpecialistsBroker() {
      @Override public <S> S requestSpecialist(SpecialistType<S> type) {
        throw new GivenBrokerAsked();
      }
    }, false);
    final Session session = proxy(Session.class, null);
    final Schema schema = proxy(Schema.class, session);
    operation.setTemplate(proxy(TableTemplate.class, schema));
    operation.perform();
  }

  private static final class GivenBrokerAsked extends RuntimeException {
  }

  /** A stand-in whose methods return the given value where its type fits, else false or null. */
  private static <T> T proxy(final Class<T> type, final Object value) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getName().equals("equals")) {
        return proxy == args[0];
      }
      if (method.getReturnType() == boolean.class) {
        return false;
      }
      return method.getReturnType().isInstance(value) ? value : null;
    }));
  }
}
