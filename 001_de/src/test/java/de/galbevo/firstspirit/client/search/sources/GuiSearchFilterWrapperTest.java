package de.galbevo.firstspirit.client.search.sources;

import static org.junit.Assert.assertNotNull;

import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A search filter's panel does not depend on the project having a metadata template. */
public class GuiSearchFilterWrapperTest {

  /**
   * Answers specialists with a store agent, interfaces with further stubs and long values with -1
   * (no metadata template).
   */
  private static Object stub(final Class<?> type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      final Class<?> r = method.getReturnType();
      if (method.getName().endsWith("Specialist")) {
        return stub(StoreAgent.class);
      }
      if (r == long.class) {
        return -1L;
      }
      return r.isInterface() ? stub(r) : null;
    });
  }

  private static SearchFilter.SearchFilterUI<?> filterUi() {
    return (SearchFilter.SearchFilterUI<?>) Proxy.newProxyInstance(SearchFilter.class.getClassLoader(),
        new Class<?>[] {SearchFilter.SearchFilterUI.class}, (proxy, method, args) -> {
          if ("getComponent".equals(method.getName())) {
            return new JPanel();
          }
          return "getTitle".equals(method.getName()) ? "Filter" : null;
        });
  }

  @Test
  public void aProjectWithoutMetadataTemplateStillShowsTheFilterPanel() throws Exception {
    final SpecialistsBroker broker = (SpecialistsBroker) stub(SpecialistsBroker.class);
    final GuiSearchFilterWrapper wrapper = new GuiSearchFilterWrapper(broker, "filter", null, filterUi());
    final AtomicReference<JComponent> component = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> component.set(wrapper.getComponent()));
    assertNotNull(component.get());
  }
}
