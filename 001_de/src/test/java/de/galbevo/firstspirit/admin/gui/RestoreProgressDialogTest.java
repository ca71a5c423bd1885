package de.galbevo.firstspirit.admin.gui;

import static org.junit.Assert.assertNotNull;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.export.BackupFileInfo;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class RestoreProgressDialogTest {

  @Before
  public void needsDisplay() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @After
  public void disposeAll() {
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
  }

  /** The server reports the import finished together with the exception it ended in: the restore shows an error. */
  @Test
  public void importFinishedWithExceptionIsReportedAsFailure() throws Exception {
    final ImportProgress failed = stub(ImportProgress.class,
        name -> name.equals("isFinished") ? (Object) true : name.equals("getThrowable") ? new IOException("disk full") : null);
    final ServerActionHandle<?, ?> handle = stub(ServerActionHandle.class, name -> failed);
    final AdminImpl admin = new AdminImpl(stub(ServerConnection.class, name -> null)) {
      @Override
      public Layer[] getDatabaseLayers() {
        return new Layer[0];
      }

      @Override
      public ProjectInfo getProjectInfo(final ExportFile exportFile) {
        return stub(ProjectInfo.class, name -> null);
      }

      @Override
      @SuppressWarnings("unchecked")
      public ServerActionHandle<ImportProgress, Boolean> startImport(final ImportParameters importParameters) {
        return (ServerActionHandle<ImportProgress, Boolean>) handle;
      }
    };
    final ExportFile snapshot = stub(ExportFile.class, name -> "7_news_20240101_120000_snap.tar.gz");
    final Map<String, Object> parameters = new HashMap<>();
    parameters.put("Backups", Collections.singletonMap(7L, Collections.singletonList(new BackupFileInfo(snapshot))));
    parameters.put("RestoreProjects", Collections.singletonList(new Pair<>(7L, "news")));
    parameters.put("SelectedRestoreProjects", Collections.singleton(7L));
    EventQueue.invokeAndWait(() -> new RestoreProgressDialog(null, CMSResourceBundle.getResourceBundle(), admin, parameters));

    Window error = null;
    for (int i = 0; i < 100 && error == null; i++) {
      Thread.sleep(100);
      for (Window window : Window.getWindows()) {
        if (window instanceof CMSDialog && window.isShowing()) {
          error = window;
        }
      }
    }
    assertNotNull("no error shown", error);
  }

  /** Answers calls by method name; missing answers become empty values, interfaces further stubs. */
  @SuppressWarnings("unchecked")
  private static <T> T stub(final Class<T> type, final Function<String, Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      final Object given = answer.apply(method.getName());
      Class<?> result = method.getReturnType();
      if (args != null && args.length == 1 && args[0] instanceof Class && result == Object.class) {
        result = (Class<?>) args[0]; // getManager(Class)
      }
      if (given != null || result == void.class) {
        return given;
      } else if (result.isPrimitive()) {
        return Array.get(Array.newInstance(result, 1), 0);
      } else if (result.isAssignableFrom(ArrayList.class)) {
        return new ArrayList<>();
      } else if (result == String.class) {
        return "";
      } else if (result.isInterface()) {
        return stub(result, name -> null);
      }
      return null;
    });
  }
}
