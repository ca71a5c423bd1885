package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import static org.junit.Assert.assertFalse;

import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Schema;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** The release state column of the content table. */
public class StateColumnTest {

  /** Interface stand-in answering every call with the given value. */
  private static <T> T stub(final Class<T> type, final Object answer) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer));
  }

  @Test
  public void datasetOfNonTemporalSchemaIsNotDeletedFromTheStateCell() {
    // Every Schema call answers false, and every Session call answers that schema.
    final Session session = stub(Session.class, stub(Schema.class, false));
    final Entity entity = stub(Entity.class, session);
    // getEntity gives the entity, and every other call gives a permission that answers true. So
    // only the schema's false can make the cell not executable.
    final Dataset dataset = (Dataset) Proxy.newProxyInstance(Dataset.class.getClassLoader(), new Class<?>[] {Dataset.class},
        (proxy, method, args) -> method.getName().equals("getEntity") ? entity : stub(Permission.class, true));

    assertFalse(new StateColumn(null, null).isExecutable(dataset));
  }
}
