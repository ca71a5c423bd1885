package de.galbevo.firstspirit.ui.views.swing.sitestore.documentgroups;

import static org.junit.Assert.assertFalse;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

/** Loading a document group is no edit, so the model reports no change right after it. */
public class DocumentGroupTreeModelTest {

  @Test
  public void loadingLeavesTheModelUnchanged() {
    final Listable<?> noLinks = (Listable<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{Listable.class}, (proxy, method, args) -> Collections.emptyIterator());
    final DocumentGroup group = (DocumentGroup) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{DocumentGroup.class},
        (proxy, method, args) -> "getChildren".equals(method.getName()) ? noLinks : null);
    final DocumentGroupTreeModel model = new DocumentGroupTreeModel(group);
    model.load();
    assertFalse(model.hasChanged());
  }
}
