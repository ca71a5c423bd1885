package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.client.CommandBindings;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link OSAgent}: uses the desktop of the platform, and the commands the
 * user bound in the user settings (file type editors, browsers, merge tool) where there are some.
 */
public class OSAgentImpl implements OSAgent {

    private static final String MERGE_TOOL = "mergeTool";

    private final SpecialistsBroker _broker;

    public OSAgentImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public boolean openFile(final String fileName) {
        final File file = new File(fileName);
        // Reports failure with false instead of throwing when the file is unreadable or the
        // desktop cannot open files.
        if (!file.canRead() || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            return false;
        }
        try {
            Desktop.getDesktop().open(file);
            return true;
        } catch (IOException | RuntimeException e) {
            Logging.logWarning("Could not open '" + fileName + "': " + e, OSAgentImpl.class);
            return false;
        }
    }

    @Override
    public boolean openFile(final String fileName, final String applicationName) {
        // a file type the user bound to an editor opens in that editor
        final String bound = applicationName != null ? getBindings(false).get(applicationName) : null;
        // A blank binding counts as no binding, and the given name is used as it stands.
        final String application = bound != null && !bound.trim().isEmpty() ? bound : applicationName;
        // An unbound name is used only if it names an existing file. Example: an unbound "pdf"
        // with no such file falls back to the desktop's default opener.
        if (application == null || application.trim().isEmpty() || (bound == null && !new File(application).exists())) {
            return openFile(fileName);
        }
        if (!new File(fileName).canRead()) {
            return false;
        }
        final List<String> command = new ArrayList<>();
        // On a Mac an .app bundle is not run directly; "open -a" starts it with the file.
        if (OsUtil.isAnyMac() && application.endsWith(".app")) {
            Collections.addAll(command, "open", "-a", application, fileName);
        } else {
            // A bound command may carry its own arguments; the file name is always appended as the
            // last argument.
            command.addAll(splitCommand(application));
            command.add(fileName);
        }
        try {
            // The process is started but not waited for, so true means only that it launched.
            new ProcessBuilder(command).start();
            return true;
        } catch (IOException e) {
            Logging.logWarning("Could not open '" + fileName + "' with '" + application + "': " + e, OSAgentImpl.class);
            return false;
        }
    }

    @Override
    public void openFileMerge(final String leftFile, final String rightFile, final String applicationName) throws IOException, IllegalStateException {
        // The merge tool is read from the user bindings under "mergeTool", not from the file type
        // bindings.
        final String mergeTool = getBindings(true).get(MERGE_TOOL);
        if (mergeTool == null || mergeTool.trim().isEmpty()) {
            throw new IllegalStateException("no merge tool configured");
        }
        if (!new File(leftFile).canRead() || !new File(rightFile).canRead()) {
            throw new IOException("cannot read '" + leftFile + "' or '" + rightFile + "'");
        }
        // the merge tool is configured as a command line with the placeholders %1, %2 and %3
        final List<String> command = new ArrayList<>();
        boolean placeholders = false;
        for (final String part : splitCommand(mergeTool)) {
            // Example: "tool %1 %2" becomes "tool left right"; plain "tool" gets the left file,
            // the right file and the application name (if one is given) appended.
            placeholders |= part.contains("%1") || part.contains("%2") || part.contains("%3");
            // A null application name replaces %3 with an empty string.
            command.add(part.replace("%1", leftFile).replace("%2", rightFile).replace("%3", applicationName != null ? applicationName : ""));
        }
        if (!placeholders) {
            command.add(leftFile);
            command.add(rightFile);
            if (applicationName != null) {
                command.add(applicationName);
            }
        }
        // Unlike openFile, a failed start is not caught here; the IOException reaches the caller.
        new ProcessBuilder(command).start();
    }

    @Override
    public boolean openUrl(final String uri) {
        return openUrl(uri, CommandBindings.browser().create());
    }

    @Override
    public boolean openUrl(final String uri, final CommandBindings commandBindings) {
        // The browser is looked up in the user bindings under the text of commandBindings; null
        // bindings skip straight to the desktop.
        final String browser = commandBindings != null ? getBindings(true).get(commandBindings.toString()) : null;
        if (browser != null && !browser.trim().isEmpty()) {
            final List<String> command = new ArrayList<>();
            boolean placeholder = false;
            for (final String part : splitCommand(browser)) {
                placeholder |= part.contains("%1");
                command.add(part.replace("%1", uri));
            }
            // Without %1 the URL is appended as the last argument.
            if (!placeholder) {
                command.add(uri);
            }
            try {
                new ProcessBuilder(command).start();
                return true;
            } catch (IOException e) {
                // After a failed start, the desktop browser is tried next.
                Logging.logWarning("Could not start browser '" + browser + "': " + e, OSAgentImpl.class);
            }
        }
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            return false;
        }
        try {
            // Any exception from the desktop call or from building the URI ends in false.
            Desktop.getDesktop().browse(new URI(uri));
            return true;
        } catch (Exception e) {
            Logging.logWarning("Could not open '" + uri + "': " + e, OSAgentImpl.class);
            return false;
        }
    }

    @Override
    public void showFileInFileManager(final Path path) throws IOException {
        final File file = path.toFile();
        if (!file.exists()) {
            throw new IOException("file not found: " + path);
        }
        final String absolute = file.getAbsolutePath();
        if (OsUtil.isWindows()) {
            // explorer.exe gets "/select," as a separate argument so that it opens the folder with
            // the file selected.
            new ProcessBuilder("explorer.exe", "/select,", absolute).start();
        } else if (OsUtil.isAnyMac()) {
            // "-R" reveals the file in the Finder instead of opening it.
            new ProcessBuilder("open", "-R", absolute).start();
        } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            // most Linux file managers cannot select a file: open its folder
            Desktop.getDesktop().open(file.isDirectory() ? file : file.getParentFile());
        } else {
            // Thrown only when the platform is neither Windows nor Mac and the desktop cannot open
            // files either.
            throw new IOException("no file manager available");
        }
    }

    /**
     * @param user {@code true} for the user bindings (browsers, merge tool), {@code false} for the file type bindings
     */
    private Map<String, String> getBindings(final boolean user) {
        // With no user agent, no user, or no bindings, an empty map is returned, so callers never
        // receive null.
        final UserAgent userAgent = _broker.requestSpecialist(UserAgent.TYPE);
        final User current = userAgent != null ? userAgent.getUser() : null;
        final Map<String, String> bindings = current == null ? null : user ? current.getUserBindings() : current.getFiletypeBindings();
        return bindings != null ? bindings : Collections.<String, String>emptyMap();
    }

    /**
     * Splits a command line at blanks; parts in double quotes stay together.
     */
    private static List<String> splitCommand(final String commandLine) {
        final List<String> parts = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        // Quote characters are dropped and do not nest. Example: "\"C:\\Program Files\\t.exe\" -x"
        // yields [C:\Program Files\t.exe, -x]. An unclosed quote keeps the rest as one part, and a
        // blank line yields an empty list.
        for (final char c : commandLine.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (current.length() > 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            parts.add(current.toString());
        }
        return parts;
    }
}
