// Stands in for Jetty's tool that converts Jetty 6 configuration files (no registry serves it):
// rewrites each file named on the command line in place, from the Jetty 6 (org.mortbay) class
// names and document type to those of Jetty 9.
package org.eclipse.jetty.tool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Conversion {

    /** Jetty 6 names and their Jetty 9 replacements, the longer ones first. */
    private static final String[][] NAMES = {
        {"-//Mort Bay Consulting//DTD Configure//EN", "-//Jetty//Configure//EN"},
        {"http://jetty.mortbay.org/configure.dtd", "http://www.eclipse.org/jetty/configure_9_0.dtd"},
        {"http://www.eclipse.org/jetty/configure_6_0.dtd", "http://www.eclipse.org/jetty/configure_9_0.dtd"},
        {"org.mortbay.jetty.nio.SelectChannelConnector", "org.eclipse.jetty.server.ServerConnector"},
        {"org.mortbay.jetty.bio.SocketConnector", "org.eclipse.jetty.server.ServerConnector"},
        {"org.mortbay.thread.concurrent.ThreadPool", "org.eclipse.jetty.util.thread.QueuedThreadPool"},
        {"org.mortbay.jetty.handler.", "org.eclipse.jetty.server.handler."},
        {"org.mortbay.jetty.webapp.", "org.eclipse.jetty.webapp."},
        {"org.mortbay.jetty.servlet.", "org.eclipse.jetty.servlet."},
        {"org.mortbay.jetty.security.", "org.eclipse.jetty.security."},
        {"org.mortbay.jetty.", "org.eclipse.jetty.server."},
        {"org.mortbay.thread.", "org.eclipse.jetty.util.thread."},
        {"org.mortbay.resource.", "org.eclipse.jetty.util.resource."},
        {"org.mortbay.log.", "org.eclipse.jetty.util.log."},
        {"org.mortbay.xml.", "org.eclipse.jetty.xml."},
        {"org.mortbay.util.", "org.eclipse.jetty.util."},
        {"org.mortbay.", "org.eclipse.jetty."},
    };

    private Conversion() {
    }

    public static void main(String[] args) throws IOException {
        for (String file : args) {
            final Path path = Paths.get(file);
            final String text = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
            String converted = text;
            for (String[] name : NAMES) {
                converted = converted.replace(name[0], name[1]);
            }
            if (!converted.equals(text)) {
                Files.write(path, converted.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }
}
