package de.galbevo.firstspirit.service.ppool.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Pressing OK in the dependent package chooser with nothing selected keeps the dependent package as it was. */
public class EditPackagePropertiesDialogTest {

  @Before
  public void needsDisplay() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void disposeAll() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window window : Window.getWindows()) {
        window.dispose();
      }
    });
  }

  @Test
  public void okWithoutSelectionInDependentChooserKeepsTemplatePackage() throws Exception {
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    final GuiHost host = stub(GuiHost.class, calls, name -> name.equals("getResourceBundle") ? CMSResourceBundle.getResourceBundle() : null);
    final PackageManager packages = stub(PackageManager.class, calls, name -> null);
    final ContentPackage content = stub(ContentPackage.class, calls,
        name -> name.equals("getType") ? (Object) Package.CONTENT_PACKAGE : name.equals("getName") ? "news" : null);

    final AtomicReference<EditPackagePropertiesDialog> dialog = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      dialog.set(new EditPackagePropertiesDialog(null, host, packages, Collections.<String>emptyList(), EditPackagePropertiesDialog.EDIT));
      dialog.get().setValue(content);
    });
    final JButton dependentButton = (JButton) field(EditPackagePropertiesDialog.class, "_dependentBtn").get(dialog.get());

    final AtomicReference<Throwable> failure = new AtomicReference<>();
    final CountDownLatch done = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      try {
        dependentButton.doClick();
      } catch (Throwable t) {
        failure.set(t);
      } finally {
        done.countDown();
      }
    });

    Window chooser = null;
    for (int i = 0; i < 100 && chooser == null; i++) {
      Thread.sleep(50);
      for (Window window : Window.getWindows()) {
        if (window.isShowing() && window.getClass().getSimpleName().equals("SelectionDialog")) {
          chooser = window;
        }
      }
    }
    assertNotNull("no chooser shown", chooser);
    final JButton ok = (JButton) field(chooser.getClass(), "_okBtn").get(chooser);
    SwingUtilities.invokeLater(ok::doClick);

    assertTrue("chooser did not close", done.await(10, TimeUnit.SECONDS));
    assertNull(String.valueOf(failure.get()), failure.get());
    assertTrue(calls.toString(), !calls.contains("setTemplatePackage"));
  }

  private static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
    final Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** Records the called method names and answers them; missing answers become empty values. */
  @SuppressWarnings("unchecked")
  private static <T> T stub(final Class<T> type, final List<String> calls, final Function<String, Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      calls.add(method.getName());
      final Object given = answer.apply(method.getName());
      final Class<?> result = method.getReturnType();
      if (given != null || result == void.class) {
        return given;
      } else if (result.isPrimitive()) {
        return Array.get(Array.newInstance(result, 1), 0);
      } else if (result.isAssignableFrom(ArrayList.class)) {
        return new ArrayList<>();
      } else if (result.isInterface()) {
        return stub(result, calls, name -> null);
      }
      return null;
    });
  }
}
