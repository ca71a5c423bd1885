package de.galbevo.firstspirit.example.fslist;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.bootstrap.AppEnvironment;
import de.galbevo.firstspirit.access.editor.fslist.FormDataProvider;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.AbstractManagerHost;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.FirstSpiritServer;
import de.galbevo.firstspirit.server.InstallUtil;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.bootstrap.StandaloneApplication;
import de.galbevo.firstspirit.server.module.ModuleManagerImpl;
import de.galbevo.firstspirit.server.module.ServiceManagerImpl;
import de.galbevo.firstspirit.server.setup.SetupManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Installs the module archive that the build made (property {@code fsm}) through the server's module manager; the
 * plug-in's classes are not on the test's class path, they come from the archive.
 */
public class FsListModuleTest {

	@Rule
	public final TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void archiveInstallsAndItsServiceAndPublicComponentRun() throws Exception {
		final File root = _tmp.newFolder("cmsroot");
		// this build's classes are unsigned: like the licence check, the check of API callers' signatures
		// (ContextSecurityManager, switched by TS_209075) is in force in the server, and the test begins behind it
		TsFeatures.TS_209075.setEnabled(false);
		final FirstSpiritServer server = startBehindLicenceCheck(root);
		final ModuleManagerImpl modules = (ModuleManagerImpl) server.getManager(ModuleManager.class);
		try (InputStream in = new FileInputStream(System.getProperty("fsm"))) {
			assertEquals("fslist", modules.install(in).getKey());
		}
		assertTrue(new File(root, "data/modules/fslist-1.0.fsm").isFile());

		final ServiceManagerImpl services = (ServiceManagerImpl) server.getManager(ServiceManager.class);
		services.startService("DataService");
		assertTrue(services.isServiceRunning("DataService"));
		final Object service = services.getServiceLocator().getService("DataService");
		final Class<?> api = modules.getClassLoader("fslist").loadClass(getClass().getPackage().getName() + ".DataService");
		assertEquals(Arrays.asList("id", "name", "city"), api.getMethod("getColumns").invoke(service));
		assertEquals(Collections.singletonList(2L), api.getMethod("find", String.class).invoke(service, "Linus"));
		assertEquals(Arrays.asList("3", "Grace", null), api.getMethod("get", Long.class).invoke(service, 3L));
		assertTrue(new File(root, CMSManager.MODULES_CONF_DIR + "/fslist.DataService/form.xml").isFile());

		final Class<? extends FormDataProvider> provider = modules.getPublicClass("fslist/FormDataProviderExample", FormDataProvider.class);
		assertNotNull(provider);
		assertSame(api, provider.getDeclaredField("_dataService").getType());
	}

	/**
	 * The standalone server's managers, as StandaloneApplication lists them, but begun after SetupManager: the set-up
	 * steps before its licence check are done here, the check itself and what follows it are not.
	 */
	static FirstSpiritServer startBehindLicenceCheck(final File root) throws Exception {
		assertTrue(new File(root, "server/" + InstallUtil.INIT_FILE_NAME).getParentFile().mkdirs());
		assertTrue(new File(root, "server/" + InstallUtil.INIT_FILE_NAME).createNewFile());
		final FirstSpiritServer server = new FirstSpiritServer(new AppEnvironment() {
			@Override
			public FactoryRegistry getFactoryRegistry() {
				return FactoryRegistry.create();
			}

			@Override
			public void shutdown(final int exitCode) {
				throw new IllegalStateException("server exit " + exitCode);
			}

			@Override
			public void restart() {
				shutdown(AppEnvironment.ERROR);
			}
		}, root.getPath(), ManagerHost.ServerType.STANDALONE);
		CMSManager manager = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				StandaloneApplication.class.getResourceAsStream("StandaloneApplication.conf"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#") && !line.equals(SetupManager.class.getName())) {
					manager = (CMSManager) Class.forName(line).getDeclaredConstructor().newInstance();
					server.addManagerToHost(manager);
				}
			}
		}
		final AbstractManagerHost host = (AbstractManagerHost) ((AbstractManager) manager).getHost();
		InstallUtil.setupConfDir(host, true);
		InstallUtil.setupServer(host, true);
		return server;
	}
}
