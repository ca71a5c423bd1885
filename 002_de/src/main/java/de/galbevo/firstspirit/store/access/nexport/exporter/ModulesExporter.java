/*
 * Collects module configuration directories that concern the project and turns every file in them
 * into a global export file under "Modules". The first phase walks the project-app and web-app
 * components of all modules and records in a set each module whose configuration produced files.
 * The second phase exports the server-side module and server-component configuration only for the
 * modules recorded in that set. Each configuration FileSystem is registered with the context for
 * closing, and its tree is flattened recursively into BufferedFileInfo entries whose content is
 * copied lazily. Project-app group configuration files are rewritten to carry exported group IDs.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ModuleAdminAgent;
import de.galbevo.firstspirit.agency.WebAppId;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ProjectAppPermImpl;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.module.configuration.ProjectAppPerm;
import de.galbevo.firstspirit.module.configuration.ProjectAppPermUtil;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.module.descriptor.WebAppDescriptor;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;
import de.galbevo.firstspirit.store.access.nexport.xml.XmlSerializerUtil;

import java.io.IOError;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Exportiert projektspezifische Projekt-App- und Web-App-Konfigurationen sowie die
 * Server-Konfigurationen der betroffenen Module.
 * <p>
 * Diese befinden sich unter:
 * <ul>
 * <li>Modules/ProjectApps/modul/komponente/...</li>
 * <li>Modules/WebApps/modul/komponente/webScope/...</li>
 * <li>Modules/Server/modul/Module/...</li>
 * <li>Modules/Server/modul/typ/komponente/...</li>
 * </ul>
 */
public class ModulesExporter extends AbstractGlobalExporter {

    /**
     * These are the path segment names of the layout listed above. VERSION_TXT names the file
     * that, found alone, does not justify an export.
     */
    public static final String MODULES_PATH = "Modules";
    public static final String PROJECT_APPS_PATH = "ProjectApps";
    public static final String WEB_APPS_PATH = "WebApps";
    public static final String SERVER_PATH = "Server";
    public static final String MODULE_PATH = "Module";
    public static final String VERSION_TXT = "version.txt";

    /**
     * If this name appears in the starting path segments, the whole configuration tree is left
     * out.
     */
    static final String CONTENT_TRANSPORT_STORAGE = "Content Transport Storage";

    public ModulesExporter() {
        super(ExportUtil.GlobalExport.MODULE_CONFIGS);
    }

    @Override
    public boolean isExporterFrom(final List<String> path) throws IOException {
        // Accepts paths starting with "Modules" or with "Global" followed by "Modules". For
        // example, ["Global", "Modules", "Server"] matches while ["Global"] does not. The isEmpty
        // check guards get(0).
        if (!path.isEmpty() && MODULES_PATH.equals(path.get(0))) {
            return true;
        } else if (path.size() >= 2) {
            return "Global".equals(path.get(0)) && MODULES_PATH.equals(path.get(1));
        } else {
            return false;
        }
    }

    @Override
    public List<? extends GlobalFileInfo> exportFiles(final BaseExportContext context) {
        try {
            final ModuleAdminAgent moduleAdminAgent = context.getConnection().getBroker().requestSpecialist(ModuleAdminAgent.TYPE);
            // The assert only takes effect when assertions are enabled, so a null agent would
            // otherwise fail at the first call on it.
            assert moduleAdminAgent != null;
            final Project project = context.getProject();
            final List<GlobalFileInfo> files = new ArrayList<>();
            // This set drives the second phase. Adding the same module object for several of its
            // components keeps it once, so its server configuration is exported once.
            final Set<ModuleDescriptor> modules = new HashSet<>();

            /* Projekt-App- und Web-App-Konfigurationen des Projekts abspeichern. */

            try {
                // A SecurityException anywhere in this loop ends the whole first phase. Files
                // collected so far are kept, and the second phase then covers only the modules
                // recorded until then.
                for (final ModuleDescriptor module : moduleAdminAgent.getModules()) {
                    for (final ComponentDescriptor component : module.getComponents()) {
                        if (component instanceof ProjectAppDescriptor) {
                            try {
                                // An IllegalArgumentException is caught per component, so one
                                // missing configuration does not stop the remaining components.
                                final FileSystem<?> projectAppConfig = moduleAdminAgent.getProjectAppConfig(module.getName(), component.getName(), project);
                                exportFiles(context, files, modules, module, projectAppConfig, MODULES_PATH, PROJECT_APPS_PATH, module.getName(), component.getName());
                            } catch (final IllegalArgumentException e) {
                                // Konfiguration nicht verfügbar, ignorieren
                            }
                        } else if (component instanceof WebAppDescriptor) {
                            final WebAppDescriptor webComponent = (WebAppDescriptor) component;
                            // Only web apps offering the PROJECT scope are exported. Every
                            // WebScope value is tried and becomes a folder named by toCamelCase,
                            // so a name like "STAGING" gives "Staging".
                            if (webComponent.getWebAppScopes().contains(WebAppDescriptor.WebAppScope.PROJECT)) {
                                for (final WebEnvironment.WebScope scope : WebEnvironment.WebScope.values()) {
                                    try {
                                        final FileSystem<?> webAppConfig = moduleAdminAgent.getWebAppConfig(module.getName(), component.getName(), WebAppId.Factory.create(project, scope));
                                        exportFiles(context, files, modules, module, webAppConfig, MODULES_PATH, WEB_APPS_PATH, module.getName(), component.getName(), toCamelCase(scope.name()));
                                    } catch (final IllegalArgumentException e) {
                                        // Konfiguration nicht verfügbar, ignorieren
                                    }
                                }
                            }
                        } // andere Komponenten werden nicht exportiert
                    }
                }
            } catch (final SecurityException e) {
                // Zugriff auf die Module nicht erlaubt, ignorieren
            }

            /* Konfiguration der einzelnen Server-Komponenten abspeichern. */

            final ModuleManager moduleManager = context.getManager(ModuleManager.class);
            for (final ModuleDescriptor module : modules) {
                // The module named "System" never has its server configuration exported, even if
                // it was recorded in phase one.
                if ("System".equals(module.getName())) {
                    continue;
                }

                // Server/shortname/Module abspeichern
                try {
                    final FileSystem<?> moduleConfig = moduleManager.getFileSystem(EnvironmentDescriptor.create(module), ModuleManager.DirType.CONF);
                    // A null set and module are passed so this call cannot add to the set being
                    // iterated over, which would fail the loop.
                    exportFiles(context, files, null, null, moduleConfig, MODULES_PATH, SERVER_PATH, module.getName(), MODULE_PATH);
                } catch (final IllegalArgumentException e) {
                    // Konfiguration nicht verfügbar, ignorieren
                }

                // Server/shortname/Typ/name abspeichern
                for (final ComponentDescriptor component : module.getComponents()) {
                    // Only SERVER-scope components are exported. Their type name is camel-cased
                    // into a folder, so a type "SERVICE" becomes "Service".
                    if (ComponentDescriptor.Scope.SERVER == component.getScope()) {
                        try {
                            final String typeDir = toCamelCase(component.getType().name());
                            final FileSystem<?> componentConfig = moduleManager.getFileSystem(new EnvironmentDescriptor(module.getName(), component.getName(), ComponentDescriptor.Scope.SERVER, -1, null), ModuleManager.DirType.CONF);
                            exportFiles(context, files, null, null, componentConfig, MODULES_PATH, SERVER_PATH, module.getName(), typeDir, component.getName());
                        } catch (final IllegalArgumentException e) {
                            // Konfiguration nicht verfügbar, ignorieren
                        }
                    }
                }
            }
            return files;
        } catch (final IOException e) {
            // An IOException from either phase aborts the whole export as an unchecked IOError.
            throw new IOError(e);
        }
    }

    static void exportFiles(final BaseExportContext context, final List<GlobalFileInfo> files, final Set<ModuleDescriptor> modules, final ModuleDescriptor module, final FileSystem<?> config, final String... path) throws IOException {
        // Dateisystem beim Kontext registrieren, damit es später geschlossen wird
        context.addCloseable(config);
        final FileHandle file = config.obtain("/");
        if (file.isDirectory()) {
            final List<GlobalFileInfo> moduleFiles = getModuleFiles(context, file, path);
            if (!moduleFiles.isEmpty()) {
                files.addAll(moduleFiles);
                // A module is recorded only when both arguments are given and the tree produced at
                // least one exported file.
                if (modules != null && module != null) {
                    modules.add(module);
                }
            }
        }
    }

    static List<GlobalFileInfo> getModuleFiles(final BaseExportContext context, final FileHandle file, final String... path) throws IOException {
        // Content Transport Storage wird nicht exportiert
        for (final String p : path) {
            if (p.equals(CONTENT_TRANSPORT_STORAGE)) {
                return Collections.emptyList();
            }
        }

        final List<GlobalFileInfo> files = new ArrayList<>();
        addModuleFiles(context, files, file, path);

        // eine einzelne version.txt wird nicht exportiert
        if (files.size() == 1 && ModulesExporter.VERSION_TXT.equals(files.get(0).getName())) {
            return Collections.emptyList();
        } else {
            return files;
        }
    }

    /**
     * Each directory adds its own name as a new segment in a copied array, so sibling calls keep
     * their parent's path. For example, root "/" holding "conf/a.xml" under
     * Modules/Server/m/Module yields a.xml at Modules/Server/m/Module/conf. Handles that are
     * neither directory nor file are ignored.
     */
    static void addModuleFiles(final BaseExportContext context, final List<GlobalFileInfo> files, final FileHandle file, final String... path) throws IOException {
        final String name = file.getName();
        if (file.isDirectory()) {
            final String[] p;
            // The root handle from obtain("/") is the case without a name here, so its children
            // sit directly at the given path.
            if (!StringUtil.isEmpty(name)) { // Verzeichnis ohne Namen ergibt keine eigene Pfadebene
                p = new String[path.length + 1];
                System.arraycopy(path, 0, p, 0, path.length);
                p[p.length - 1] = name;
            } else {
                p = path;
            }
            for (final FileHandle f : file.listFiles()) {
                addModuleFiles(context, files, f, p);
            }
        } else if (file.isFile()) {
            final GlobalFileInfo info;
            if ("project_app_group_config.xml".equals(name)) {
                info = getProjectAppGroupFileInfo(context, file, path);
            } else {
                info = new BufferedFileInfo(name, false, file.getLastModified(), getMimeType(name), path) {
                    @Override
                    public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
                        // The file is only read when loadContent is called, not while the list is
                        // built.
                        IoUtil.copyStream(file.load(), buffer, true);
                    }
                };
            }
            files.add(info);
        }
    }


    /**
     * Liefert eine Datei-Info für die Gruppenkonfiguration einer Projekt-App. Die darin referenzierten
     * Gruppen des Projekts werden dabei durch ihre exportierten IDs ersetzt.
     */
    private static GlobalFileInfo getProjectAppGroupFileInfo(final BaseExportContext context, final FileHandle permsFile, final String... path) throws IOException {
        final String name = permsFile.getName();
        // The configuration is loaded from the parent directory with the connection's class
        // loader. A null result, or null groups, falls through to a plain copy of the file.
        final ProjectAppPerm projectAppPerm = ProjectAppPermUtil.loadConfigurationDto(permsFile.getParent(), context.getConnection().getClassLoader());
        if (projectAppPerm != null) {
            final Set<Long> groupIds = projectAppPerm.getGroups();
            final Set<Long> extIds = new HashSet<>();
            if (groupIds != null) {
                final List<Group> projectGroups = context.getProject().getGroups();
                // Only project groups whose id appears in the configuration are translated, so ids
                // that match no project group are dropped. Each match is registered as a named
                // reference for ProjectExporter, and its exported id is collected.
                for (final Group projectGroup : projectGroups) {
                    final long groupId = projectGroup.getId();
                    if (groupIds.contains(groupId)) {
                        final NameGid nameGid = addSourceId(context, groupId, "Group", projectGroup.getName());
                        context.addNamedObjectReference(ProjectExporter.class, new NamedObjectReference(GroupDTO.class, nameGid));
                        extIds.add(nameGid.getId());
                    }
                }

                return new BufferedFileInfo(name, false, permsFile.getLastModified(), getMimeType(name), path) {
                    @Override
                    public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
                        // Only the translated group set is placed on the new permission object
                        // before it is written as UTF-8 XML.
                        final ProjectAppPermImpl targetPermObject = new ProjectAppPermImpl();
                        targetPermObject.setGroups(extIds);
                        Writer writer = null;
                        try {
                            writer = new OutputStreamWriter(buffer, "UTF-8");
                            XmlSerializerUtil.save(targetPermObject, writer);
                        } finally {
                            // The writer is closed in finally so its encoded output reaches the
                            // buffer even when serialising fails.
                            IoUtil.safeClose(writer);
                        }
                    }
                };
            }
        }
        // This fallback copies the file unchanged, so group ids stay untranslated when no
        // configuration or group set could be read.
        return new BufferedFileInfo(name, false, permsFile.getLastModified(), getMimeType(name), path) {
            @Override
            public void loadContent(final FileBufferedOutputStream buffer) throws IOException {
                IoUtil.copyStream(permsFile.load(), buffer, true);
            }
        };
    }

    static String getMimeType(final String name) {
        // The match is case-insensitive, so "CONFIG.XML" gives "text/xml". Any other name is
        // guessed from its lower-cased form.
        final String lowerCaseName = name.toLowerCase(Locale.ENGLISH);
        if (lowerCaseName.endsWith(".txt")) {
            return "text/plain";
        } else if (lowerCaseName.endsWith(".xml")) {
            return "text/xml";
        } else {
            return ExportUtil.guessMimeType(lowerCaseName);
        }
    }

    /**
     * Converts the string to camel case: the first character is kept, the rest is lower-cased and the
     * first occurrence of "app" is written as "App".
     *
     * @param string to be transformed in camel case
     * @return the string in camel case
     */
    public static String toCamelCase(final String string) {
        // For example, "WEBAPP" keeps 'W', becomes "Webapp" and then "WebApp", and "PROJECT_APP"
        // becomes "Project_App". Only the first "app" after the kept character is changed, and an
        // empty string returns "".
        final StringBuilder sb = new StringBuilder();
        if (!string.isEmpty()) {
            sb.insert(0, string.charAt(0));
            sb.insert(1, string.toLowerCase(Locale.ENGLISH).substring(1));
            final int i = sb.indexOf("app");
            if (i != -1) {
                sb.deleteCharAt(i);
                sb.insert(i, 'A');
            }
        }
        return sb.toString();
    }
}
