package de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.util.CollectionListable;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

import org.junit.Test;

public class PackagePoolStoreRootTreeNodeTest {

  /** An update of a start node whose children were loaded shows the element's current children. */
  @Test
  public void updateOfLoadedStartNodeShowsNewChildren() {
    final UserService userService = (UserService) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{UserService.class}, (proxy, method, args) -> null);
    final TestStore store = new TestStore(userService);
    final TestElement start = store.element(1, "start");
    start._children.add(store.element(2, "a"));

    final PackagePoolStoreRootTreeNode root =
        new PackagePoolStoreRootTreeNode(store, new PackagePoolEntryTreeModel(userService, null));
    root.update(Collections.singleton(1L), null);
    final TreeNode startNode = root.getChildAt(0);
    startNode.getChildAt(0); // the tree loads the start node's children

    start._children.add(store.element(3, "b"));
    root.update(Collections.singleton(1L), null);

    assertEquals(2, startNode.getChildCount());
  }

  private static Map<String, String> id(final long id) {
    final Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("id", String.valueOf(id));
    return attributes;
  }

  private static class TestStore extends DefaultStoreRoot {
    private final Map<Long, TestElement> _elements = new HashMap<Long, TestElement>();

    TestStore(final UserService userService) {
      super(userService, null, id(0), false);
    }

    TestElement element(final long id, final String name) {
      final TestElement element = new TestElement(this, id, name);
      _elements.put(id, element);
      return element;
    }

    @Override
    public Store.Type getType() {
      return Store.Type.PAGESTORE;
    }

    @Override
    public boolean hasUid() {
      return false;
    }

    @Override
    public String getName() {
      return "store";
    }

    @Override
    public DefaultStoreElement getStoreElement(final Long id) {
      return _elements.get(id);
    }
  }

  private static class TestElement extends DefaultStoreElement {
    private final String _name;
    private final List<StoreElement> _children = new ArrayList<StoreElement>();

    TestElement(final Store store, final long id, final String name) {
      super(store, (DefaultStoreElement) null, id(id));
      _name = name;
    }

    @Override
    public String getTagName() {
      return "PAGE";
    }

    @Override
    public String getName() {
      return _name;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends StoreElement> Listable<T> getChildren(final Filter.TypedFilter<T> filter, final boolean recurse) {
      return new CollectionListable<T>((List<T>) new ArrayList<StoreElement>(_children));
    }
  }
}
