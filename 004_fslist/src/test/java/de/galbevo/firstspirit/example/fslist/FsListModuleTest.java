package de.galbevo.firstspirit.example.fslist;

import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ServerEnvironmentImpl;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.PublicClassDescriptor;
import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;
import de.galbevo.firstspirit.server.module.ModuleInfo;
import de.galbevo.firstspirit.server.module.ServiceWrapper;
import de.galbevo.firstspirit.server.module.ServiceWrapperImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Reads the plug-in as a module file (zip with META-INF/module.xml) through the server's ModuleInfo, creates
 * its service with ServiceWrapperImpl as the service manager does and starts it on a configuration directory.
 */
public class FsListModuleTest {

	@Rule
	public final TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void dataServiceStartsFromModuleFile() throws Exception {
		final File fsm = _tmp.newFile("fslist.fsm");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fsm));
			 InputStream xml = getClass().getResourceAsStream("/META-INF/module.xml")) {
			zip.putNextEntry(new ZipEntry("META-INF/module.xml"));
			xml.transferTo(zip);
		}
		final ModuleDescriptor module;
		try (ModuleInfo info = new ModuleInfo(fsm.toPath())) {
			module = info.getDescriptor();
		}
		assertNotNull(module.getComponentByName(PublicClassDescriptor.class, "FormDataProviderExample"));
		final ServiceDescriptor descriptor = module.getComponentByName(ServiceDescriptor.class, "DataService");

		final ServiceWrapper<?> wrapper = ServiceWrapperImpl.create(getClass().getClassLoader(), descriptor);
		final File confDir = _tmp.newFolder("conf");
		wrapper.getService().init(descriptor, new ServerEnvironmentImpl(null, EnvironmentDescriptor.create(descriptor), descriptor.getVersion()) {
			@Override
			public FileSystem<? extends FileHandle> getConfDir() {
				try {
					return new FileFileSystem(confDir);
				} catch (final IOException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		wrapper.start();

		final DataService service = (DataService) wrapper;
		assertTrue(wrapper.getService().isRunning());
		assertTrue(new File(confDir, "form.xml").isFile());
		assertEquals(Arrays.asList("id", "name", "city"), service.getColumns());
		assertEquals(Collections.singletonList(2L), service.find("Linus"));
		assertEquals(Arrays.asList("3", "Grace", null), service.get(3L));
	}
}
