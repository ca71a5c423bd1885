/*
 * Reads the export version from "read.me" or "readme.txt" during analyse. transfer does nothing.
 * It scans lines until one starts with "exported with version " and stores the rest as "Version",
 * split at dots into "VersionMajor", "VersionMinor", "VersionBuild" and, if present,
 * "VersionRevision".
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Import handler for the export file entry "read.me".
 */
public class ReadMeHandler implements ImportEntryHandler {
    public static final String VERSION_PATTERN = "exported with version ";

    public boolean accept(String entryName) {
        return "read.me".equals(entryName) || "readme.txt".equals(entryName);
    }

    public void analyse(ImportContext context, String entryName, InputStream inputStream) {
        // No charset is given, so the platform default decodes the file.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        try {
            String line;

            do {
                line = reader.readLine();

                if(line == null) {
                    // With no version line, nothing is set and the reader is still closed in
                    // finally.
                    return;
                }
            } while(!line.startsWith(VERSION_PATTERN));

            String version = line.substring(VERSION_PATTERN.length());
            context.setAttribute("Version", version);

            // For example, "5.2.1104" gives "5", "2" and "1104", and "5.2.1104.7" also sets the
            // revision "7". With fewer than three parts, such as "5", nextToken throws. The
            // RuntimeException handler logs it, and the attributes already set stay in place.
            StringTokenizer st = new StringTokenizer(version, ".");
            context.setAttribute("VersionMajor", st.nextToken());
            context.setAttribute("VersionMinor", st.nextToken());
            context.setAttribute("VersionBuild", st.nextToken());
            if(st.hasMoreTokens()) {
                context.setAttribute("VersionRevision", st.nextToken());
            }
            context.log("Export file version: " + version);

        } catch(RuntimeException e) {
            context.log("Error parsing version info - " + e, e, false);
        } catch(IOException e) {
            context.log("Error parsing version info - " + e, e, false);
        } finally {
            IoUtil.saveClose(reader);
        }
    }

    public void transfer(ImportContext context, String entryName, StreamContent streamContent) {
    }

}
