package de.galbevo.firstspirit.opt.examples;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.client.LegacyGadgetComponent;
import de.galbevo.firstspirit.module.ClassScanner;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.LegacyUiEditor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.module.ModuleInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reads the plug-in as a module file (zip with META-INF/module.xml) through the server's ModuleInfo and
 * registers its editors as GadgetComponentServiceImpl does for the module manager's LegacyUiEditor components.
 */
public class GomEditorModuleTest {

	@Rule
	public final TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void editorsAreRegisteredUnderTheirTags() throws Exception {
		final File fsm = _tmp.newFile("examples.fsm");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fsm));
			 InputStream xml = getClass().getResourceAsStream("/META-INF/module.xml")) {
			zip.putNextEntry(new ZipEntry("META-INF/module.xml"));
			xml.transferTo(zip);
		}
		final ModuleDescriptor module;
		try (ModuleInfo info = new ModuleInfo(fsm.toPath())) {
			module = info.getDescriptor();
		}

		final ClassLoader loader = getClass().getClassLoader();
		final Map<String, GadgetComponent> registry = new HashMap<>();
		for (final ComponentDescriptor component : module.getComponents()) {
			if (ClassScanner.implementsOrExtendsClass(loader, component.getComponentClass(), LegacyUiEditor.class.getName())) {
				final LegacyUiEditor<?> editor = Objects.create(loader.loadClass(component.getComponentClass()), LegacyUiEditor.class);
				registry.put(component.getName(), new LegacyGadgetComponent(component.getName(), editor));
			}
		}

		assertEquals(new HashSet<>(Arrays.asList("CMS_INPUT_SIMPLE_EDITOR_CONTENT", "CMS_INPUT_COMPOSITE_EDITOR", "CMS_EXAMPLE_GOMCOMBOBOX")), registry.keySet());
		for (final Map.Entry<String, GadgetComponent> entry : registry.entrySet()) {
			final GadgetComponent gadget = entry.getValue();
			assertEquals(entry.getKey(), gadget.getGomType().createElement().getGomElementTag());
			assertTrue(gadget.getGomType().isValue());
			assertEquals(Object.class, gadget.getValueType().getType());
		}
	}
}
