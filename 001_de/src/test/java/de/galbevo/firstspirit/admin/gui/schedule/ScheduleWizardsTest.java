package de.galbevo.firstspirit.admin.gui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.FtpTarget;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.admin.ProjectBackupTask2Impl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.ScheduleTaskSpecification;
import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.scheduling.ConfigurableScheduleTask;
import de.galbevo.firstspirit.scheduling.ConfigurableScheduleTaskFactory;
import de.galbevo.firstspirit.scheduling.ScheduleTaskApplication;
import de.galbevo.firstspirit.scheduling.ScheduleTaskData;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutor;
import de.galbevo.firstspirit.scheduling.aspects.ApplicationAspectType;
import de.galbevo.firstspirit.server.scheduler.DefaultScheduleWizardFactory;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTask2DTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.backup.BackupWizardFactory;
import de.galbevo.firstspirit.server.scheduler.deploy.DeployTaskFactoryImpl;
import de.galbevo.firstspirit.server.scheduler.deploy.FileDeployTargetFactory;
import de.galbevo.firstspirit.server.scheduler.deploy.FtpDeployTargetFactory;
import de.galbevo.firstspirit.server.scheduler.deploy.ServletDeployTargetFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The schedule wizards and the deploy / module task editors, opened through their factories' code. */
public class ScheduleWizardsTest {

	/** Calls on the entries the storage hands out. */
	private final List<String> _calls = new ArrayList<String>();

	@Before
	public void needsDisplay() {
		// Skipped without a display, since the wizards open real windows.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// the client host registers its resource bundle; dialogs and target factories read it
		LookUp.register(CMSResourceBundle.getResourceBundle());
	}

	@After
	public void disposeAll() {
		// Undoes the registration in needsDisplay, then closes whatever windows are left.
		LookUp.unregister(CMSResourceBundle.getResourceBundle());
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	public void defaultWizardCreatesAndSavesEntry() throws Exception {
		final Host host = host(null);
		final ScheduleStorage storage = storage(null);
		// getResult blocks in the modal wizard, so it goes through start onto the event thread
		// while this thread drives the dialog.
		final FutureTask<Collection<ScheduleEntry>> result = start(() -> new DefaultScheduleWizardFactory().createDialog(host, null, storage).getResult());

		final PropertyDialog dialog = awaitShowing(PropertyDialog.class);
		confirm(dialog, "name", "Nightly", "description", "every night");

		assertEquals(1, result.get(10, TimeUnit.SECONDS).size());
		// The entry is created with its name, then described, activated, saved and unlocked, in
		// exactly this order.
		assertEquals(Arrays.asList("createScheduleEntry[Nightly]", "setDescription[every night]", "setActive[true]", "save", "unlock"), _calls);
	}

	@Test
	public void backupWizardCreatesEntryWithBackupTask() throws Exception {
		// Every project call answers null.
		final Project project = proxy(Project.class, (p, m, a) -> null);
		// The storage's entries hand out this task from createTask, so the wizard's edits land on
		// it.
		final ProjectBackupTask2 task = new ProjectBackupTask2Impl(new ScheduleEntryImpl(new ScheduleEntryDTO(2, "backup"), null), new ProjectBackupTask2DTO("Enterprise Project Backup"));
		final ScheduleStorage storage = storage(task);
		final FutureTask<Collection<ScheduleEntry>> result = start(() -> new BackupWizardFactory().createDialog(host(project), null, storage).getResult());

		final PropertyDialog dialog = awaitShowing(PropertyDialog.class);
		confirm(dialog, "name", "Backup", "tagName", "release", "isBackup", Boolean.TRUE, "email", "admin@localhost");

		assertEquals(1, result.get(10, TimeUnit.SECONDS).size());
		assertEquals("release", task.getTagName());
		assertTrue(task.getIsBackup());
		assertEquals("admin@localhost", task.getBackupEmail());
		// Arrays.toString of the single argument gives the brackets around the task.
		assertTrue(_calls.contains("addUnifiedTask[" + task + "]"));
		// save must be the second-to-last recorded call, with exactly one call after it.
		assertEquals("save", _calls.get(_calls.size() - 2));
	}

	@Test
	public void deployTaskTargetAndModuleTaskAreEdited() throws Exception {
		final Host host = host(null);
		final ScheduleEntryImpl entry = new ScheduleEntryImpl(new ScheduleEntryDTO(1, "entry"), null);
		final DeployTaskFactoryImpl deployFactory = new DeployTaskFactoryImpl();
		final DeployTask deployTask = deployFactory.createTask(entry, deployFactory.createDto());
		final FutureTask<Boolean> deployed = start(() -> deployFactory.createEditorFactory(ScheduleTaskDialogFactory.class, deployTask).createDialog(host).getResult());

		// The target is picked by its factory's display name; choosing FTP makes the FTP editor
		// show next.
		confirm(awaitShowing(DeployTaskDialog.class), "type", DeployTask.Type.Full, "target", new FtpDeployTargetFactory().getDisplayName());
		confirm(awaitShowing(FtpDeploymentEditorDialog.class), "host", "ftp.localhost", "path", "/www");

		assertTrue(deployed.get(10, TimeUnit.SECONDS));
		assertEquals(DeployTask.Type.Full, deployTask.getType());
		assertEquals("ftp.localhost", ((FtpTarget) deployTask.getTarget()).getHost());
		assertEquals("/www", deployTask.getTarget().getPath());

		// The configuration names Application below; the given class loader must be able to load
		// it.
		final ScheduleTaskSpecification specification = new ScheduleTaskSpecification("module", "cleanup", "cleans up", getClass().getClassLoader(),
				new Property("<configuration><application>" + Application.class.getName() + "</application></configuration>"));
		final ConfigurableScheduleTaskFactory moduleFactory = new ConfigurableScheduleTaskFactory(specification);
		final ConfigurableScheduleTask<?> moduleTask = moduleFactory.createTask(entry, moduleFactory.createDto());
		final FutureTask<Boolean> edited = start(() -> moduleFactory.createEditorFactory(ScheduleTaskDialogFactory.class, moduleTask).createDialog(host).getResult());

		confirm(awaitShowing(PropertyDialog.class), "name", "weekly cleanup", "description", "on sundays");

		assertTrue(edited.get(10, TimeUnit.SECONDS));
		assertEquals("weekly cleanup", moduleTask.getName());
		assertEquals("on sundays", moduleTask.getDescription());
	}

	/** The application a module names in its schedule task specification. */
	public static class Application implements ScheduleTaskApplication<ScheduleTaskData> {
		public <A> A getAspect(final ApplicationAspectType<A> type) {
			return null;
		}

		public String getName(final Locale locale) {
			return "cleanup";
		}

		public String getDescription(final Locale locale) {
			return null;
		}

		public boolean isApplicable(final ScheduleTaskDefinitionContext context) {
			return true;
		}

		public ScheduleTaskExecutor<ScheduleTaskData> getExecutor() {
			return null;
		}

		public ScheduleTaskData createData() {
			return null;
		}
	}

	/** A host whose connection offers the module manager with the three deploy target factories. */
	private static Host host(final Project project) {
		// getPublicClasses gives the three target factory classes; every other module manager call
		// answers null.
		final ModuleManager moduleManager = proxy(ModuleManager.class, (p, m, a) -> "getPublicClasses".equals(m.getName())
				? Arrays.asList(FtpDeployTargetFactory.class, FileDeployTargetFactory.class, ServletDeployTargetFactory.class) : null);
		// Answers only when the first argument is ModuleManager.class. The handler reads a[0], so
		// each call here must pass at least one argument.
		final ServerConnection connection = proxy(ServerConnection.class, (p, m, a) -> ModuleManager.class.equals(a[0]) ? moduleManager : null);
		return proxy(Host.class, (p, m, a) -> {
			switch (m.getName()) {
				case "getResourceBundle": return CMSResourceBundle.getResourceBundle();
				case "getConnection": return connection;
				// Every other call answers the project; with a non-null project, only methods
				// returning a Project type may be called.
				default: return project;
			}
		});
	}

	/** A storage with no entries yet; the entries it creates record the calls and create the given task. */
	private ScheduleStorage storage(final ProjectBackupTask2 task) {
		// Each call is recorded as its name plus its argument list; only createTask answers, with
		// the given task.
		final ScheduleEntry entry = proxy(ScheduleEntry.class, (p, m, a) -> {
			_calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
			return "createTask".equals(m.getName()) ? task : null;
		});
		return proxy(ScheduleStorage.class, (p, m, a) -> {
			// Recorded with its name argument; every call hands out the same entry.
			if (m.getName().equals("createScheduleEntry")) {
				_calls.add(m.getName() + "[" + a[0] + "]");
				return entry;
			}
			// Every other storage call answers an empty list, so the storage starts without
			// entries.
			return Collections.emptyList();
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(final Class<T> type, final InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(ScheduleWizardsTest.class.getClassLoader(), new Class<?>[] {type}, handler);
	}

	/** Runs the (modal, blocking) call on the event thread, as the admin console does. */
	private static <T> FutureTask<T> start(final Callable<T> call) {
		final FutureTask<T> task = new FutureTask<T>(call);
		// invokeLater rather than invokeAndWait: the call blocks in a modal dialog, and the test
		// thread must stay free to drive it.
		EventQueue.invokeLater(task);
		return task;
	}

	/** Sets the named values in the dialog and presses its OK button. */
	private static void confirm(final PropertyDialog dialog, final Object... namesAndValues) throws Exception {
		EventQueue.invokeAndWait(() -> {
			// Arguments alternate between name and value, so their count must be even.
			for (int i = 0; i < namesAndValues.length; i += 2) {
				dialog.setValue((String) namesAndValues[i], namesAndValues[i + 1]);
			}
			final AbstractButton ok = find(dialog, CMSResourceBundle.getString("global_OK"));
			assertNotNull(ok);
			// OK must be enabled, meaning the values set leave the dialog valid.
			assertTrue(ok.isEnabled());
			ok.doClick();
		});
	}

	@SuppressWarnings("unchecked")
	private static <T extends Window> T awaitShowing(final Class<T> type) throws InterruptedException {
		// 100 polls of 100 ms each, about 10 seconds.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return (T) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(type.getSimpleName() + " not showing");
	}

	/**
	 * Depth-first search by button text; null when nothing matches.
	 */
	private static AbstractButton find(final Container container, final String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			}
			if (component instanceof Container) {
				final AbstractButton found = find((Container) component, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
