package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.CommandBindings;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Access to the local operating system: opening files and URLs, merge tools and the file manager.
 */
public interface OSAgent {

    /**
     * Type information for OSAgent actions.
     */
    SpecialistType<OSAgent> TYPE = new SpecialistType<OSAgent>(null) { };

    /**
     * Open the given file using the default system environment. If the file can not be accessed, no operation will take place and {@code
     * false} is returned. If no application is configured for opening the given file, no operation will take place and {@code false} is
     * returned.
     *
     * @param fileName file to open
     * @return {@code true} if the operation was successful, otherwise {@code false}
     */
    boolean openFile(String fileName);

    /**
     * Open the given file with the given application using the default system environment. If the application and/or the file can not be
     * accessed, no operation will take place and {@code false} is returned. This method will generally not work on Mac OS X systems if the
     * given application is a bundle (application can be checked via <code>((de.galbevo.common.os.OperatingSystem.MacOSX)de.galbevo.common.os.OperatingSystem.getCurrentOS())
     * .isApplicationBundle(applicationName)</code>).
     *
     * @param fileName        file to open
     * @param applicationName application for opening the file name
     * @return {@code true} if the operation was successful, otherwise {@code false}
     */
    boolean openFile(String fileName, String applicationName);

    /**
     * Open the given file in automatically given merge application using the default system environment. If the application and/or the left
     * file etc. can not be accessed, no operation will take place and an exception is thrown.
     *
     * @param leftFile        the left side file (this could be the original one)
     * @param rightFile       the right file (this could be the recently merged file, which should get edited before deployed locally)
     * @param applicationName application for opening the file name
     */
    void openFileMerge(String leftFile, String rightFile, String applicationName) throws IOException, IllegalStateException;

    /**
     * Open the given uniform resource locater within the default system browser environment. Each platform might open the browser in a different way.
     * Minimized browser might stay in that state if a new window is opened.
     *
     * @param uri the uniform resource identifier
     * @return {@code true} if the operation was successful, otherwise {@code false}
     */
    boolean openUrl(String uri);

    /**
     * Open the given uniform resource locater within the default system browser environment. Each platform might open the browser in a
     * different way. And applies {@code commandBindings} to the request. Those bindings are used by remote interfaces to control the
     * functionality of specific applications.
     *
     * @param uri             the uniform resource identifier
     * @param commandBindings commandbindings to apply
     * @return {@code true} if the operation was successful, otherwise {@code false}
     */
    boolean openUrl(String uri, CommandBindings commandBindings);

    /**
     * Selects a local {@link Path} in the operating system's {@link java.io.File} managers by opening a new explorer
     * window to the given folder and selects the given file. The actual process depends of the platform {@link
     * de.galbevo.common.os.OperatingSystem OS} and <b> may not be supported by all</b>.
     *
     * @param path the file to select
     * @throws IOException if a file could not be found or is illegally accessed.
     */
    public void showFileInFileManager(Path path) throws IOException;
}
