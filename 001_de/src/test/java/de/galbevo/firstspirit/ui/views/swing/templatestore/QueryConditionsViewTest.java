package de.galbevo.firstspirit.ui.views.swing.templatestore;

import static org.junit.Assert.assertTrue;

import de.galbevo.common.lang.TypeToken;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.or.Session;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.EntityType;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** A query stored in wizard mode whose statement the wizard rejects opens in the XML editor. */
public class QueryConditionsViewTest {

  private static final String XML = "<QUERY entityType=\"gone\"/>";

  @Test
  public void statementTheWizardRejectsIsShownInTheXmlEditor() throws Exception {
    // the entity type the statement names is not among the schema's entity types
    final de.galbevo.or.schema.Schema orSchema = stub(de.galbevo.or.schema.Schema.class, (proxy, method, args) ->
        "getEntityType".equals(method.getName()) ? stub(EntityType.class, null) : null);
    final Session session = stub(Session.class, (proxy, method, args) ->
        "getSchema".equals(method.getName()) ? orSchema : null);
    final Schema schema = stub(Schema.class, (proxy, method, args) ->
        "getSession".equals(method.getName()) ? session : null);
    final Select select = stub(Select.class, (proxy, method, args) -> {
      switch (method.getName()) {
        case "clone":
          return proxy;
        case "getXML":
          return XML;
        case "getEntityTypeName":
          return "gone";
        default:
          return null;
      }
    });
    final Query query = stub(Query.class, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getWizardMode":
          return true;
        case "getSelectStatement":
          return select;
        case "getSchema":
          return schema;
        default:
          return null;
      }
    });
    final AtomicReference<JComponent> component = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      final QueryConditionsView view = new QueryConditionsView(query, stub(ViewContext.class, null));
      component.set(view.getComponent());
      view.load();
    });
    // the select view is put in place on the event thread after the load
    SwingUtilities.invokeAndWait(() -> { });
    final AtomicReference<Boolean> shown = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> shown.set(showsText(component.get(), XML)));
    assertTrue(shown.get());
  }

  private static boolean showsText(final Component component, final String text) {
    if (component instanceof JTextComponent && text.equals(((JTextComponent) component).getText())) {
      return true;
    }
    if (component instanceof Container) {
      for (final Component child : ((Container) component).getComponents()) {
        if (showsText(child, text)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Answers with the handler's value, an agent or operation for a type token, an empty list or a default. */
  @SuppressWarnings("unchecked")
  private static <T> T stub(final Class<T> type, final InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(QueryConditionsViewTest.class.getClassLoader(), new Class<?>[]{type},
        (proxy, method, args) -> {
          final Object answer = handler == null ? null : handler.invoke(proxy, method, args);
          if (answer != null) {
            return answer;
          }
          if (args != null && args.length == 1 && args[0] instanceof TypeToken) {
            return stub(args[0].getClass().getEnclosingClass(), null);
          }
          final Class<?> returned = method.getReturnType();
          if (returned != Object.class && returned.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>();
          }
          if (returned.isPrimitive() && returned != void.class) {
            return Array.get(Array.newInstance(returned, 1), 0);
          }
          return null;
        });
  }
}
