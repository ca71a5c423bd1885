/*
 * Copies a project's installed module files into the export archive and records which module
 * components it found. The project directory comes from the project manager. Its modules folder
 * and each existing webapps scope folder are first scanned for component directories, whose names
 * collect in one shared set. Each folder is then written file by file under a modules prefix. The
 * set is written last as a separate list entry, so it covers the modules folder and every web
 * scope.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Handler for exporting the modules folder.
 */
public class ModulesHandler implements ExportHandler {
    /**
     * Prefix for every archive entry written here. It is put in front of the path relative to the
     * project directory, so a file at modules/a.b/x.jar below that directory becomes the entry
     * modules/modules/a.b/x.jar.
     */
    public static final String MODULES_FOLDER = "modules";
    public static final String COMPONENTS_FILE = "moduleComponents.txt";

    @Override
    public void transfer(final ProjectExporter exporter, final TgzOutputStream out) throws IOException {
        // Shared by all scans below. Because it is a set, a component name found in the modules
        // folder and again in a web scope is listed once.
        final Set<String> installedComponents = new HashSet<>();

        final ProjectManager pm = exporter.getManager(ProjectManager.class);
        final File configDir = pm.getProjectDir(exporter.getProject().getID());
        // With no project directory nothing is written, not even the component list.
        if (configDir == null) {
            exporter.log("module config dir not found");
            return;
        }

        if (configDir.exists()) {
            // 1. Handling the /modules folder
            final File modulesDir = new File(configDir, MODULES_FOLDER);
            if (modulesDir.exists() && modulesDir.isDirectory()) {
                scanForComponents(modulesDir, installedComponents);
                recursiveFileSave(exporter, out, configDir, modulesDir, true);
            }

            // 2. Handling the /webapps/[scope] folders
            final File webappsDir = new File(configDir, "webapps");
            if (webappsDir.exists() && webappsDir.isDirectory()) {
                for (WebEnvironment.WebScope scope : WebEnvironment.WebScope.values()) {
                    // The scope folder name is the enum's string in lower case. The ENGLISH locale
                    // keeps the lowering independent of the server's default locale.
                    final File webScopeDir = new File(webappsDir, scope.toString().toLowerCase(Locale.ENGLISH));
                    if (webScopeDir.exists() && webScopeDir.isDirectory()) {
                        scanForComponents(webScopeDir, installedComponents);
                        recursiveFileSave(exporter, out, configDir, webScopeDir, true);
                    }
                }
            }

            // 3. Adding an overview of the installed components.
            writeComponentListFile(exporter, out, installedComponents);
        }
    }

    /**
     * Adds the name of each direct subdirectory that ComponentDirectoryFilter accepts. listFiles
     * returns null when the directory can't be read, and then nothing is added.
     */
    private void scanForComponents(final File dir, final Set<String> components) {
        final File[] componentDirs = dir.listFiles(new ComponentDirectoryFilter());
        if (componentDirs != null) {
            for (final File component : componentDirs) {
                components.add(component.getName());
            }
        }
    }

    /**
     * Writes every regular file below dir as its own archive entry, named relative to root. With
     * checkForVersionTxt set, only subdirectories that hold a version.txt file are entered, while
     * files lying directly in dir are still written. The recursion passes false, so the check
     * applies to the first level only.
     */
    private void recursiveFileSave(final ProjectExporter exporter,
                                   final TgzOutputStream out,
                                   final File root,
                                   final File dir,
                                   final boolean checkForVersionTxt) throws IOException {

        final File[] list = dir.listFiles();
        if (list == null) {
            return;
        }

        for (final File handle : list) {
            if (handle.isDirectory()) {
                if (!checkForVersionTxt || new File(handle, "version.txt").isFile()) {
                    recursiveFileSave(exporter, out, root, handle, false);
                }
            } else if (handle.isFile()) {
                final String path = MODULES_FOLDER
                        + handle.getPath().substring(root.getPath().length()).replace('\\', '/');
                exporter.setStatus("Writing " + path, true);
                // The declared entry size is taken from the file length before its bytes are
                // copied.
                out.putNextEntry(path, handle.length());
                InputStream in = null;
                try {
                    in = new FileInputStream(handle);
                    IoUtil.copyStream(in, out, false);
                } finally {
                    // Closes the input even when the copy throws.
                    IoUtil.safeClose(in);
                }
                out.flush();
                out.closeEntry();
            }
        }
    }

    /**
     * Joins the names with a semicolon after each one: a.b and c.d give "a.b;c.d;" in HashSet
     * iteration order, which is unspecified. An empty set yields an empty entry.
     */
    private void writeComponentListFile(final ProjectExporter exporter,
                                        final TgzOutputStream out,
                                        final Collection<String> installedComponents)
            throws IOException {

        final StringBuilder buf = new StringBuilder();
        for (final String component : installedComponents) {
            buf.append(component);
            buf.append(';');
        }
        exporter.setStatus("Writing " + COMPONENTS_FILE, true);
        ExportUtil.writeExportEntry(out, COMPONENTS_FILE, buf.toString());
    }

    /**
     * Accepts only directories whose name contains a dot and that hold a version.txt file. A
     * version.txt folder without a dot is therefore exported by recursiveFileSave but not listed
     * as a component.
     */
    private static class ComponentDirectoryFilter implements FileFilter {
        @Override
        public boolean accept(final File fileOrDir) {
            return fileOrDir.isDirectory() && fileOrDir.getName().contains(".")
                    && new File(fileOrDir, "version.txt").isFile();
        }
    }

}
