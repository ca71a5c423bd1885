package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import static org.junit.Assert.assertSame;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.OperatorValueWrapper;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.QueryBuilder2;
import de.galbevo.or.Session;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ConstraintsTableModelTest {

  @Test
  public void removingAColumnKeepsTheValuesOfTheOtherColumns() {
    final QueryBuilder2 query = new QueryBuilder2(empty(Session.class));
    final ConstraintsTableModel table = new ConstraintsTableModel(query, new SpecialistsBroker() {
      @Override
      @SuppressWarnings("unchecked")
      public <S> S requestSpecialist(final SpecialistType<S> type) {
        return (S) empty(LocalizationAgent.class);
      }
    });
    // Two attribute columns, first at index 0 and second at index 1.
    final Object first = query.addAttribute(new String[] {"first"});
    query.addAttribute(new String[] {"second"});
    final OperatorValueWrapper value = new OperatorValueWrapper(String.class);
    value.setOperator(Operator.EQUALS);
    // The value goes into column 1, the second attribute.
    table.setValueAt(value, 0, 1);

    // Removing the first attribute moves the second to column 0. Its value must move with it.
    query.removeAttribute(first);

    assertSame(value, table.getValueAt(0, 0));
  }

  private static <T> T empty(final Class<T> type) {
    // Every call returns null. A method with a primitive return type would throw on that null, so
    // only object-returning methods may be reached.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
  }
}
