package de.galbevo.firstspirit.opt.examples;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.bootstrap.AppEnvironment;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.client.GadgetComponentServiceImpl;
import de.galbevo.firstspirit.client.LegacyGadgetComponent;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.AbstractManagerHost;
import de.galbevo.firstspirit.server.CMSManager;
import de.galbevo.firstspirit.server.FirstSpiritServer;
import de.galbevo.firstspirit.server.InstallUtil;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.bootstrap.StandaloneApplication;
import de.galbevo.firstspirit.server.module.ModuleManagerImpl;
import de.galbevo.firstspirit.server.setup.SetupManager;
import de.galbevo.firstspirit.ui.gadgets.aspects.LegacyGadget;
import de.galbevo.firstspirit.ui.gadgets.aspects.ValueHolder;
import de.galbevo.firstspirit.ui.gadgets.GadgetContextImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingFormViewMode;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContextImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Installs the module archive that the build made (property {@code fsm}) through the server's module manager and
 * turns its legacy editors into Swing gadgets as the form views do; the plug-in's classes come from the archive only.
 */
public class GomEditorModuleTest {

	@Rule
	public final TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void editorsOfTheArchiveBecomeSwingGadgets() throws Exception {
		// this build's classes are unsigned: like the licence check, the check of API callers' signatures
		// (ContextSecurityManager, switched by TS_209075) is in force in the server, and the test begins behind it
		TsFeatures.TS_209075.setEnabled(false);
		final FirstSpiritServer server = startBehindLicenceCheck(_tmp.newFolder("cmsroot"));
		final ModuleManagerImpl modules = (ModuleManagerImpl) server.getManager(ModuleManager.class);
		try (InputStream in = new FileInputStream(System.getProperty("fsm"))) {
			assertEquals("examples", modules.install(in).getKey());
		}

		final GadgetComponentServiceImpl components = new GadgetComponentServiceImpl(modules);
		for (final String tag : new String[] {"CMS_INPUT_SIMPLE_EDITOR_CONTENT", "CMS_INPUT_COMPOSITE_EDITOR", "CMS_EXAMPLE_GOMCOMBOBOX"}) {
			final LegacyGadgetComponent component = (LegacyGadgetComponent) components.getComponent(tag);
			assertSame(modules.getClassLoader("examples").loadClass(component.getEditor().getClass().getName()), component.getEditor().getClass());
			final GomElement gom = component.getGomType().createElement();
			final SwingGadgetFactory factory = component.getGadgetFactory(SwingGadgetFactory.class);
			final SwingGadget gadget = factory.create(SwingGadgetContextImpl.with(GadgetContextImpl.with(null, null, gom, Store.Type.PAGESTORE,
					null, null, false, true), null, null, false, SwingFormViewMode.DEFAULT, null));
			assertSame(gadget, gadget.getAspect(LegacyGadget.TYPE));
			assertNotNull(tag, gadget.getAspect(ValueHolder.TYPE));
		}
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
