package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.galbevo.common.lang.TypeToken;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** With the list sorted, selection and cell lookups name the elements of the rows shown. */
public class MediaFolderListTest {

  private final IDProvider _late = element(300);
  private final IDProvider _early = element(100);
  private final IDProvider _middle = element(200);
  private final AtomicReference<MediaFolderList> _list = new AtomicReference<>();

  @Before
  public void showListSortedByDate() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      final MediaFolderList list = new MediaFolderList(null, stub(ViewContext.class));
      list._setModelData(Arrays.asList(_late, _early, _middle));
      _list.set(list);
    });
    // the table model is swapped on the event thread after the call above
    SwingUtilities.invokeAndWait(() -> _list.get().getRowSorter().setSortKeys(
        Collections.singletonList(new RowSorter.SortKey(2, SortOrder.ASCENDING))));
  }

  @Test
  public void selectedDataIsTheElementOfTheSelectedRow() throws Exception {
    final AtomicReference<List<Object>> selected = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      _list.get().setRowSelectionInterval(0, 0);
      selected.set(_list.get().getSelectedData());
    });
    assertEquals(Collections.<Object>singletonList(_early), selected.get());
  }

  @Test
  public void setSelectionSelectsTheRowOfTheElement() throws Exception {
    final AtomicReference<Integer> row = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      _list.get().setSelection(Collections.<Object>singletonList(_early));
      row.set(_list.get().getSelectedRow());
    });
    assertEquals(Integer.valueOf(0), row.get());
  }

  @Test
  public void dataAtARowIsTheElementShownThere() throws Exception {
    final AtomicReference<Object> data = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> data.set(_list.get().getDataAt(0, 1)));
    assertSame(_early, data.get());
  }

  private static IDProvider element(final long lastChanged) {
    return (IDProvider) Proxy.newProxyInstance(MediaFolderListTest.class.getClassLoader(), new Class<?>[]{IDProvider.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getLastChanged":
              return lastChanged;
            case "equals":
              return proxy == args[0];
            case "hashCode":
              return System.identityHashCode(proxy);
            case "toString":
              return "element changed at " + lastChanged;
            default:
              return null;
          }
        });
  }

  /** Answers an agent for a type token, else a default value. */
  @SuppressWarnings("unchecked")
  private static <T> T stub(final Class<T> type) {
    return (T) Proxy.newProxyInstance(MediaFolderListTest.class.getClassLoader(), new Class<?>[]{type},
        (proxy, method, args) -> {
          if (args != null && args.length == 1 && args[0] instanceof TypeToken) {
            return stub(args[0].getClass().getEnclosingClass());
          }
          final Class<?> returned = method.getReturnType();
          return returned.isPrimitive() && returned != void.class ? Array.get(Array.newInstance(returned, 1), 0) : null;
        });
  }
}
