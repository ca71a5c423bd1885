/*
 * Builds a registry of gadget components keyed by name and serves lookups and iteration from it.
 * Legacy UI editors are loaded first and wrapped as LegacyGadgetComponent, then gadget
 * specifications are built from each component's configuration, so a specification with the same
 * name replaces a legacy entry. Every class loader change clears the GOM meta element cache and
 * rebuilds the registry. Each rebuild fills a fresh map and publishes it with one atomic set, so
 * readers see either the old map or the new one, never a half-filled one.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.BinaryFunction;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomHandler;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;
import de.galbevo.firstspirit.module.GadgetSpecification;
import de.galbevo.firstspirit.module.LegacyUiEditor;
import de.galbevo.firstspirit.module.NoSuchComponentException;
import de.galbevo.firstspirit.module.SystemEditor;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.EditorDescriptor;
import de.galbevo.firstspirit.server.module.MutableClassLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class GadgetComponentServiceImpl implements GadgetComponentService,
	MutableClassLoader.ClassLoaderChangeListener {

    private final ModuleManager _moduleManager;
    private final AtomicReference<Map<String, GadgetComponent>> _registry;


    // /////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    // /////////////////////////////////////////////////////////////////////

    public GadgetComponentServiceImpl(final ModuleManager moduleManager) {
	_moduleManager = moduleManager;
	_registry = new AtomicReference<>();

	// Registers for class loader changes; each change rebuilds the registry through
	// classLoaderChanged.
	moduleManager.getServerClassLoader().addChangeListener(this, this);

	init();
    }

    @Override
    public void classLoaderChanged() {
	// The cache is cleared before the rebuild, so the new registry is not built against stale meta
	// element data.
	GomHandler.MetaElement.clearCache();
	init();
    }

    private void init() {
	final Map<String, GadgetComponent> registry = new HashMap<>();

	loadLegacyGadgets(registry);

	final Iterable<ComponentDescriptor> descriptors =
		_moduleManager.getComponents(GadgetSpecification.class);

	for (final ComponentDescriptor metaData : descriptors) {
	    String moduleName = metaData.getModuleName();
	    String name = metaData.getName();
	    String configuration = metaData.getConfiguration();

	    // A component without configuration is logged and skipped; the remaining components still
	    // load.
	    if (configuration == null) {
		Logging.logError(moduleName + '.' + name + ": configuration is missing",
			GadgetComponentServiceImpl.class);
		continue;
	    }

	    // A RuntimeException from one specification is logged and only that entry is dropped, so
	    // one broken module does not empty the registry.
	    try {
		GadgetSpecification specification = new GadgetSpecification(
			name, getClassLoader(moduleName), new Property(configuration));
		registry.put(name, specification);
	    } catch (RuntimeException e) {
		Logging.logError(moduleName + '.' + name + ": failed to load - " + e, e,
			GadgetComponentServiceImpl.class);
	    }
	}

	// The new map replaces the old one only after all entries are in place.
	_registry.set(registry);
    }

    private void loadLegacyGadgets(final Map<String, GadgetComponent> registry) {
	final Iterable<ComponentDescriptor> descriptors =
		_moduleManager.getComponents(LegacyUiEditor.class);

	for (final ComponentDescriptor metaData : descriptors) {
	    final Class<?> editorClass = classForName(metaData.getModuleName(),
		    metaData.getComponentClass());

	    final LegacyUiEditor newEditor = Objects.create(editorClass,
		    LegacyUiEditor.class);

	    // Only SystemEditor instances get init, with their descriptor and a null second argument.
	    if (newEditor instanceof SystemEditor) {
		((SystemEditor) newEditor).init((EditorDescriptor) metaData, null);
	    }

	    final String name = metaData.getName();
	    registry.put(name, new LegacyGadgetComponent(name, newEditor));
	}
    }

    /**
     * A missing class becomes an unchecked IllegalStateException; loadLegacyGadgets does not catch
     * it, so it aborts the whole init and the registry keeps its previous map.
     */
    private Class<?> classForName(final String module, final String className) {
	try {
	    return getClassLoader(module).loadClass(className);
	} catch (ClassNotFoundException e) {
	    throw new IllegalStateException(e);
	}
    }

    private ClassLoader getClassLoader(final String module) {
	return _moduleManager.getClassLoader(module);
    }


    // /////////////////////////////////////////////////////////////////////
    // API
    // /////////////////////////////////////////////////////////////////////

    @Override
    public GadgetComponent getComponent(final String name)
	    throws NoSuchComponentException {

	// Reads the currently published map, so a concurrent rebuild cannot leave this lookup
	// half-done; an unknown name throws NoSuchComponentException instead of returning null.
	final GadgetComponent gadgetComponent = _registry.get().get(name);

	if (gadgetComponent != null) {
	    return gadgetComponent;
	}

	throw new NoSuchComponentException(name);
    }

    @Override
    public void forEach(
	    final BinaryFunction<Boolean, String, GadgetComponent> function) {

	// The map snapshot is taken once, and iteration stops at the first false from the function;
	// the order follows HashMap and is not fixed.
	for (Map.Entry<String, GadgetComponent> entry : _registry.get().entrySet()) {
	    if (!function.invoke(entry.getKey(), entry.getValue())) {
		break;
	    }
	}
    }
}
