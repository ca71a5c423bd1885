package de.galbevo.firstspirit.admin.gui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.access.schedule.FeatureTask;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.access.schedule.ReportingTask;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.access.schedule.ServerUpdateTask;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.scheduler.MaintenanceModeTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.feature.FeatureTaskFactory;
import de.galbevo.firstspirit.server.scheduler.generate.GenerateTaskFactoryImpl;
import de.galbevo.firstspirit.server.scheduler.log.CleanUpLogsTaskFactoryImpl;
import de.galbevo.firstspirit.server.scheduler.mail.MailTaskFactoryImpl;
import de.galbevo.firstspirit.server.scheduler.project.ProjectBackupTask2FactoryImpl;
import de.galbevo.firstspirit.server.scheduler.project.ProjectBackupTaskFactoryImpl;
import de.galbevo.firstspirit.server.scheduler.project.ProjectCleanupTaskFactoryImpl;
import de.galbevo.firstspirit.server.scheduler.report.ReportingTaskFactoryImpl;
import de.galbevo.firstspirit.server.scheduler.script.ScriptTaskFactoryImpl;
import de.galbevo.firstspirit.server.scheduler.update.ServerUpdateTaskFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** Each task factory loads its editor by name; the dialog shows the task and OK writes the edited values into it. */
public class ScheduleTaskDialogsTest {

  /** A server that knows nothing: each call answers empty, an interface by a further such stand-in. */
  private static final ServerConnection SERVER = empty(ServerConnection.class);
  private static final Host HOST = empty(Host.class);

  @Before
  public void needsDisplay() {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    // the console registers its resource bundle; the dialogs take their button texts from there
    LookUp.register(CMSResourceBundle.getResourceBundle());
  }

  @After
  public void disposeAll() {
    // Unregistering the bundle registered in needsDisplay keeps registrations from piling up
    // across tests.
    LookUp.unregister(CMSResourceBundle.getResourceBundle());
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
  }

  @Test
  public void eachTaskFactorysDialogEditsItsTask() throws Exception {
    // The value set is the long 7L, but the getter must yield the int 7. The boxed type of
    // expected has to match the getter's, or assertEquals fails.
    edits(new CleanUpLogsTaskFactoryImpl(), "maxLogAge", 7L, CleanUpLogsTask::getMaxLogAge, 7);
    final String gid = "123e4567-e89b-12d3-a456-426614174000";
    // The gid is compared through its string form, so the getter's type does not matter.
    edits(new FeatureTaskFactory(), "gid", gid, (FeatureTask task) -> task.getGid().toString(), gid);
    // Here the getter is long, so expected is 5L, unlike maxLogAge above.
    edits(new ReportingTaskFactoryImpl(), "maxCompactionRuntime", 5L, ReportingTask::getMaxCompactionRuntime, 5L);
    edits(new MaintenanceModeTaskFactory(), "message", "back soon", MaintenanceModeTask::getMessage, "back soon");
    edits(new GenerateTaskFactoryImpl(), "urlPrefix", "/site", GenerateTask::getUrlPrefix, "/site");
    edits(new ScriptTaskFactoryImpl(), "source", "println 1", ScriptTask::getSource, "println 1");
    edits(new ServerUpdateTaskFactory(), "notifyOnly", true, ServerUpdateTask::getNotifyOnly, true);
    edits(new MailTaskFactoryImpl(), "subject", "report", MailTask::getSubject, "report");
    // 3L is set, and the getter must give the int 3.
    edits(new ProjectCleanupTaskFactoryImpl(), "cleanupAge", 3L, ProjectCleanupTask::getCleanupAge, 3);
    edits(new ProjectBackupTaskFactoryImpl(), "maxRevisionCount", 4L, ProjectBackupTask::getMaxRevisionCount, 4L);
    edits(new ProjectBackupTask2FactoryImpl(), "tagName", "nightly", ProjectBackupTask2::getTagName, "nightly");
  }

  @Test
  public void refusedLoginKeepsDialogOpenAndCancelKeepsTask() throws Exception {
    final ScriptTaskFactoryImpl factory = new ScriptTaskFactoryImpl();
    // The original source is kept so that both refusal paths can check it is unchanged.
    final ScriptTask task = factory.createTask(entry(), factory.createDto());
    final String source = task.getSource();
    final Window dialog = open(task, factory);
    final CompletableFuture<Boolean> result = show(dialog);
    // Runs on the event thread inside the modal loop that show has already started.
    EventQueue.invokeAndWait(() -> {
      set(dialog, "source", "println 1");
      set(dialog, "useCustomConnection", true);
      set(dialog, "login", "nobody");
    });
    // the server knows no such user: an error is shown and nothing is written
    EventQueue.invokeLater(button(dialog, "global_OK")::doClick);
    // Any other window that shows is taken as the error message.
    final Window error = awaitShowing(window -> window != dialog);
    EventQueue.invokeAndWait(error::dispose);
    // then the dialog opens again
    awaitShowing(window -> window == dialog);
    // After a refused login, neither the connection switch nor the new source may reach the task.
    assertFalse(task.getUseCustomConnection());
    assertEquals(source, task.getSource());

    // Cancel must report false and still leave the source untouched.
    EventQueue.invokeLater(button(dialog, "global_Cancel")::doClick);
    assertFalse(result.get(10, TimeUnit.SECONDS));
    assertEquals(source, task.getSource());
  }

  /**
   * Opens the factory's dialog for a fresh task, sets the name and one field, and presses OK. OK
   * must report true and the getter must return expected.
   */
  private static <D extends ScheduleTaskFactory.TaskDto, T extends ScheduleTask> void edits(final ScheduleTaskFactory<D, T> factory,
      final String field, final Object value, final Function<T, Object> setting, final Object expected) throws Exception {
    final T task = factory.createTask(entry(), factory.createDto());
    final Window dialog = open(task, factory);
    final CompletableFuture<Boolean> result = show(dialog);
    // Setting and clicking run in one event, so the dialog is closed with exactly these values.
    EventQueue.invokeAndWait(() -> {
      set(dialog, "name", "edited");
      set(dialog, field, value);
      button(dialog, "global_OK").doClick();
    });
    assertTrue(result.get(10, TimeUnit.SECONDS));
    assertEquals("edited", task.getName());
    assertEquals(expected, setting.apply(task));
  }

  private static ScheduleEntryImpl entry() {
    // Id -1, and an admin over the server that answers every call empty.
    return new ScheduleEntryImpl(new ScheduleEntryDTO(-1, "test"), new AdminImpl(SERVER));
  }

  /** Creates the task's dialog the way EditScheduleEntryDialog does. */
  private static <T extends ScheduleTask> Window open(final T task, final ScheduleTaskFactory<?, T> factory) {
    // Null means the factory offers no dialog editor; the message names the factory.
    final ScheduleTaskDialogFactory dialogFactory = factory.createEditorFactory(ScheduleTaskDialogFactory.class, task);
    assertNotNull(factory.getClass().getSimpleName(), dialogFactory);
    // The cast requires every factory's dialog to be a Window.
    return (Window) dialogFactory.createDialog(HOST);
  }

  /** getResult() blocks in the modal dialog, so it runs on the event thread; returns once the dialog shows. */
  private static CompletableFuture<Boolean> show(final Window dialog) throws InterruptedException {
    final CompletableFuture<Boolean> result = new CompletableFuture<>();
    // The future completes with the dialog's result once the dialog closes.
    EventQueue.invokeLater(() -> result.complete(((ScheduleTaskDialog) dialog).getResult()));
    awaitShowing(window -> window == dialog);
    return result;
  }

  private static Window awaitShowing(final Predicate<Window> which) throws InterruptedException {
    // 300 polls of 50 ms each, about 15 seconds.
    for (int i = 0; i < 300; i++) {
      for (Window window : Window.getWindows()) {
        if (window.isShowing() && which.test(window)) {
          return window;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("window not showing");
  }

  /**
   * Goes through the value API of PropertyDialog, so every dialog here must be one.
   */
  private static void set(final Window dialog, final String field, final Object value) {
    ((PropertyDialog) dialog).setValue(field, value);
  }

  private static AbstractButton button(final Container dialog, final String key) {
    // Buttons are found by localized text from the bundle registered in needsDisplay.
    return find(dialog, CMSResourceBundle.getString(key));
  }

  /** Finds a component by its name, or a button by its text. */
  private static <C extends Component> C find(final Container container, final String name) {
    for (Component component : container.getComponents()) {
      // A component name match or a button text match. && binds tighter than ||, so the text check
      // only applies to buttons.
      if (name.equals(component.getName()) || component instanceof AbstractButton && name.equals(((AbstractButton) component).getText())) {
        @SuppressWarnings("unchecked")
        final C found = (C) component;
        return found;
      }
      if (component instanceof Container) {
        final C found = find((Container) component, name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static <T> T empty(final Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      Class<?> result = method.getReturnType();
      if (method.getName().equals("equals")) {
        // Identity equality: a proxy equals only itself. hashCode falls through to the primitive
        // branch and gives 0.
        return proxy == args[0];
      }
      // A one-argument call taking a Class and returning Object answers with an empty value of
      // that class.
      if (args != null && args.length == 1 && args[0] instanceof Class && result == Object.class) {
        result = (Class<?>) args[0]; // getManager(Class), getService(Class)
      }
      if (result == void.class) {
        return null;
      } else if (result.isPrimitive()) {
        // A fresh one-element array yields the primitive's default: 0, false or '\0'.
        return Array.get(Array.newInstance(result, 1), 0);
      } else if (result.isArray()) {
        return Array.newInstance(result.getComponentType(), 0);
      } else if (result.isAssignableFrom(ArrayList.class)) {
        return new ArrayList<>();
      } else if (result.isAssignableFrom(HashMap.class)) {
        return new HashMap<>();
      } else if (result == String.class) {
        return "";
      } else if (result == ResourceBundle.class) {
        // The bundle is the console's own, so text lookups find their keys.
        return CMSResourceBundle.getResourceBundle();
      } else if (result == Connection.class) {
        // A Connection is answered with the shared server rather than a further proxy.
        return SERVER;
      } else if (result.isInterface()) {
        // Other interfaces recurse into another empty proxy; classes get null.
        return empty(result);
      }
      return null;
    });
  }
}
