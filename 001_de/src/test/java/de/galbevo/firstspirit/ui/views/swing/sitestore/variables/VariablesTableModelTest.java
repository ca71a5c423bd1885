package de.galbevo.firstspirit.ui.views.swing.sitestore.variables;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

public class VariablesTableModelTest {

  @Test
  public void reloadingTheSameVariablesAddsAVariableOnce() {
    final Variables variables = new Variables(stub(SpecialistsBroker.class), stub(SiteStoreFolder.class));
    final VariablesTableModel model = new VariablesTableModel(null, null);
    model.load(variables);
    model.load(variables);

    variables.set("greeting", null, "hello");

    assertEquals(1, model.getRowCount());
  }

  /** Answers every interface-typed call with another stub, lists with an empty list. */
  private static <T> T stub(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      final Class<?> returnType = method.getReturnType();
      if (method.getName().equals("requireSpecialist")) {
        return stub(LanguageAgent.class);
      }
      if (returnType.isAssignableFrom(Collections.emptyList().getClass())) {
        return Collections.emptyList();
      }
      return returnType.isInterface() ? stub(returnType) : null;
    }));
  }
}
