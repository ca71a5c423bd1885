/*
 * Restores module configuration files from the import's "Modules" directory into the module
 * configuration file systems of the server. importFiles hands the ProjectApps, WebApps and Server
 * subdirectories to walkers that descend the expected tree and call per-target overloads. Each
 * overload asks the ModuleManager for a CONF file system described by an EnvironmentDescriptor,
 * registers it with the context for closing, and copies the tree into its root with copyFiles.
 * copyFiles keeps an existing version.txt and sends project_app_group_config.xml through
 * convertGroupIds, which remaps old ids to new ones using the context's ImportIdMap.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.configuration.ProjectAppPerm;
import de.galbevo.firstspirit.module.configuration.ProjectAppPermUtil;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.export.IdConversionHook;
import de.galbevo.firstspirit.server.module.WebAppType;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileHandleProvider;
import de.galbevo.firstspirit.store.access.nexport.exporter.ModulesExporter;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Importer for module configuration files.
 */
public class ModulesImporter extends AbstractGlobalImporter {

	/**
	 * The logging class.
	 */
	public static final Class<ModulesImporter> LOGGER = ModulesImporter.class;

	/**
	 * Initializes the importer.
	 */
	public ModulesImporter() {
		super(ExportUtil.GlobalExport.MODULE_CONFIGS);
	}

	@Override
	public void importFiles(final BaseImportContext context, final FileHandleProvider fileHandleProvider) throws IOException {
		// A missing "Modules" handle, or one that is not a directory, turns the whole import into
		// a no-op.
		final FileHandle modulesDir = fileHandleProvider.getFileHandle("Modules", false);
		if (modulesDir != null && modulesDir.isDirectory()) {
			for (final FileHandle handle : modulesDir.listFiles()) {
				// check for that the subdirectory is a directory and compare its name
				if (handle.isDirectory()) {
					// Any other directory name and any plain file at this level are ignored.
					if ("ProjectApps".equals(handle.getName())) {
						// restore the project app configuration files
						importProjectAppFiles(context, handle);
					}
					else if ("WebApps".equals(handle.getName())) {
						// restore the webapp configuration files
						importWebAppFiles(context, handle);
					}
					else if ("Server".equals(handle.getName())) {
						// restore the server configuration files
						importServerFiles(context, handle);
					}
				}
			}
		}
	}

	/**
	 * Imports project app configurations to a given file handle.
	 *
	 * @param context    the import context.
	 * @param appsDir    the app directory.
	 * @throws IOException If an I/O error occurs.
	 */
	void importProjectAppFiles(final BaseImportContext context, final FileHandle appsDir) throws IOException {
		// Expected layout is ProjectApps/<module>/<component>/…; non-directory entries at either
		// level are skipped, and the component directory's own name later selects the component.
		for (final FileHandle moduleHandle : appsDir.listFiles()) {
			if (moduleHandle.isDirectory()) {
				for (final FileHandle componentHandle : moduleHandle.listFiles()) {
					if (componentHandle.isDirectory()) {
						importProjectAppFiles(context, moduleHandle.getName(), componentHandle);
					}
				}
			}
		}
	}

	/**
	 * Imports webapp configurations to a given file handle.
	 *
	 * @param context    the import context.
	 * @param appsDir    the app directory.
	 * @throws IOException If an I/O error occurs.
	 */
	void importWebAppFiles(final BaseImportContext context, final FileHandle appsDir) throws IOException {
		// Expected layout is WebApps/<module>/<component>/<scope>/…; the scope directory's name is
		// resolved to a WebScope only in the per-scope overload.
		for (final FileHandle moduleHandle : appsDir.listFiles()) {
			if (moduleHandle.isDirectory()) {
				for (final FileHandle componentHandle : moduleHandle.listFiles()) {
					if (componentHandle.isDirectory()) {
						for (final FileHandle scopeHandle : componentHandle.listFiles()) {
							if (scopeHandle.isDirectory()) {
								importWebAppFiles(context, moduleHandle.getName(), componentHandle.getName(), scopeHandle);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Server configuration is restored only for modules absent from ModuleAdminAgent.getModules,
	 * so the server configuration of modules already installed is left as it is.
	 */
	void importServerFiles(final BaseImportContext context, final FileHandle serverDir) throws IOException {
		final ModuleAdminAgent moduleAdminAgent = context.getConnection().getBroker().requestSpecialist(ModuleAdminAgent.TYPE);
		// The assert is checked only when assertions are enabled; otherwise a null agent leads to
		// a NullPointerException on getModules.
		assert moduleAdminAgent != null;
		final Set<String> existingModules = new HashSet<String>();
		for (final ModuleDescriptor module : moduleAdminAgent.getModules()) {
			existingModules.add(module.getName());
		}

		// only modules not yet installed get their server configuration restored
		for (final FileHandle moduleHandle : serverDir.listFiles()) {
			if (moduleHandle.isDirectory() && !existingModules.contains(moduleHandle.getName())) {
				for (final FileHandle typeHandle : moduleHandle.listFiles()) {
					if (typeHandle.isDirectory()) {
						// the server configuration for the Module component
						if (typeHandle.getName().equals("Module")) {
							importServerFiles(context, moduleHandle.getName(), null, typeHandle);
						}
						else {
							for (final FileHandle componentHandle : typeHandle.listFiles()) {
								if (componentHandle.isDirectory()) {
									importServerFiles(context, moduleHandle.getName(), componentHandle.getName(), componentHandle);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Imports project app configuration files.
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	void importProjectAppFiles(final BaseImportContext context, final String moduleName, final FileHandle componentDir) throws IOException {
		final ModuleManager moduleManager = context.getManager(ModuleManager.class);
		final Project project = context.getProject();

		// Project scope: the descriptor carries the imported project's id and no web app type.
		final FileSystem<?> confDir = moduleManager.getFileSystem(
				new EnvironmentDescriptor(moduleName, componentDir.getName(), ComponentDescriptor.Scope.PROJECT, project.getId(), null),
				ModuleManager.DirType.CONF);
		// Closing is left to the context, so the file system stays open while copyFiles writes
		// into it.
		context.addCloseable(confDir);
		copyFiles(context, componentDir, confDir.obtain("/"));
	}

	/**
	 * Imports webapp configuration files.
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	void importWebAppFiles(final BaseImportContext context, final String moduleName, final String componentName, final FileHandle scopeDir) throws IOException {
		final ModuleManager moduleManager = context.getManager(ModuleManager.class);
		final Project project = context.getProject();
		// get the correct scope
		final WebEnvironment.WebScope scope = getWebScope(scopeDir.getName());
		// A directory name that matches no WebScope yields null and that directory is skipped
		// without a message.
		if (scope != null) {
			final FileSystem<?> confDir = moduleManager.getFileSystem(
					new EnvironmentDescriptor(moduleName, componentName, ComponentDescriptor.Scope.WEB, project.getId(), new WebAppType(project.getId(), scope)),
					ModuleManager.DirType.CONF);
			context.addCloseable(confDir);
			copyFiles(context, scopeDir, confDir.obtain("/"));
		}
	}

	/**
	 * Imports server configuration files.
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	void importServerFiles(final BaseImportContext context, final String moduleName, final String componentName, final FileHandle serverDir) throws IOException {
		final ModuleManager moduleManager = context.getManager(ModuleManager.class);
		// Server scope uses -1L as project id and no web app type.
		final FileSystem<?> serverConfig = moduleManager.getFileSystem(
				new EnvironmentDescriptor(moduleName, componentName, ComponentDescriptor.Scope.SERVER, -1L, null),
				ModuleManager.DirType.CONF);
		context.addCloseable(serverConfig);
		copyFiles(context, serverDir, serverConfig.obtain("/"));
	}

	/**
	 * Copies all files from one file handle to another
	 *
	 * @param srcDir source file handle
	 * @param dstDir the destination file handle
	 * @throws IOException If an I/O error occurs.
	 */
	void copyFiles(final BaseImportContext context, final FileHandle srcDir, final FileHandle dstDir) throws IOException {
		// Files overwrite destination entries of the same name, except version.txt once it exists.
		// Example: source holds version.txt and a.xml, destination already has version.txt, so
		// only a.xml is written.
		for (final FileHandle handle : srcDir.listFiles()) {
			if (handle.isFile()) {
				final FileHandle dstFile = dstDir.getChild(handle.getName());
				// an existing version.txt is kept
				if (!dstFile.exists() || !"version.txt".equals(handle.getName())) {
					if ("project_app_group_config.xml".equals(handle.getName())) {
						convertGroupIds(context, handle.load(), dstFile.getOutputStream());
					}
					else {
						IoUtil.copyStream(handle.load(), dstFile.getOutputStream(), true);
					}
				}
			}
			else if (handle.isDirectory()) {
				// Missing subdirectories are created before recursing; entries that are neither
				// file nor directory are skipped.
				final FileHandle dstFile = dstDir.getChild(handle.getName());
				if (!dstFile.exists()) {
					dstFile.mkDirs();
				}
				copyFiles(context, handle, dstFile);
			}
		}
	}

	private void convertGroupIds(BaseImportContext context, InputStream streamContent, OutputStream targetOutputStream) throws IOException {
		// The whole file is read into memory so the same bytes can be parsed and, if no conversion
		// applies, written out unchanged.
		final byte[] content = IoUtil.inputStreamToByteArray(streamContent, 0, true);
		final InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(content), "UTF-8");
		final ImportIdMap importIdMap = context.getImportIdMap();
		// Adapts the ImportIdMap to the Dict the hook expects. If the lookup throws IOException,
		// the error is logged and the old id is returned, so conversion goes on.
		final Dict<Long, Long> idContext = new Dict<Long, Long>() {

			@Override
			public boolean isSet(final Long key) {
				return importIdMap.containsOldId(key);
			}

			@Override
			public Long get(final Long key) {
				try {
					return importIdMap.getNewId(key);
				}
				catch (IOException e) {
					Logging.logError("error during id conversion - " + e, e, LOGGER);
					return key;
				}
			}
		};

		// Deserialized with the connection's class loader so that classes of modules can be
		// resolved.
		final Object object = XmlSerializerUtil.fromXml(reader, context.getConnection().getClassLoader());
		if (object != null && IdConversionHook.class.isAssignableFrom(object.getClass())) {
			final IdConversionHook conversionHook = (IdConversionHook) object;
			conversionHook.convertIds(idContext);
			// ProjectAppPerm objects are written through ProjectAppPermUtil; any other hook is
			// written with XmlSerializer.
			if (ProjectAppPerm.class.isAssignableFrom(object.getClass())) {
				ProjectAppPermUtil.storeConfigurationDto((ProjectAppPerm) object, targetOutputStream);
			}
			else {
				XmlSerializer.save(conversionHook, targetOutputStream);
			}
		}
		else {
			// A null result or an object that is not an IdConversionHook is written back byte for
			// byte.
			IoUtil.copyStream(new ByteArrayInputStream(content), targetOutputStream, true);
		}
	}

	/**
	 * Matches the directory name exactly, case included, against the camel-case form
	 * ModulesExporter.toCamelCase gives each scope name; returns null when nothing matches.
	 */
	WebEnvironment.WebScope getWebScope(final String name) {
		for (final WebEnvironment.WebScope scope : WebEnvironment.WebScope.values()) {
			if (name.equals(ModulesExporter.toCamelCase(scope.name()))) {
				return scope;
			}
		}
		return null;
	}
}
