/*
 * Copies any entry whose name starts with "logo." during analyse, as a file directly in the
 * project directory. transfer does nothing. Names holding '/' or '\' are logged and skipped, so
 * the file cannot land outside that one directory.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Import handler for the export file entry "project logo".
 */
public class ProjectLogoHandler implements ImportEntryHandler {
    @Override
    public boolean accept(String entryName) {
        return entryName.startsWith("logo.");
    }

    @Override
    public void analyse(ImportContext context, String entryName, InputStream inputStream) {
        context.setStatus("Importing project logo");

        // the logo must be written directly into the project directory
        if(entryName.indexOf('/') != -1 || entryName.indexOf('\\') != -1) {
            context.log("Error importing project logo - invalid entry name: " + entryName, null, false);
            return;
        }

        try {
            // The entry name is the file name, so "logo.png" becomes logo.png in the project
            // directory. FileOutputStream replaces any file already there.
            OutputStream out = new FileOutputStream(new File(context.getProjectDir(), entryName));
            IoUtil.copyStream(inputStream, out, false);
            out.close();
        } catch(IOException e) {
            // Write errors are logged rather than thrown, so a bad logo does not stop the import.
            context.log("Error importing project logo - " + e, e, false);
        }
    }

    @Override
    public void transfer(ImportContext context, String entryName, StreamContent streamContent) {
    }
}
