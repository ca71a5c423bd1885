package de.galbevo.firstspirit.client.gui.applications;

import java.io.InputStream;

/**
 * The interface FileAccessor is offered to an {@link OfficeApp} implementation. It provides methods
 * for loading and saving (reading and writing) a file displayed inside an {@link OfficeApp}.
 */
public interface FileAccessor {

    /**
     * Returns the extension of the current file.
     * @return the extension of the current file
     */
    String getExtension();

    /**
     * Injects an {@link ModificationContext context}-object into this file accessor.
     * This context object offers methods to track the modifications of the application controlled by this
     * file accessor to prevent the document of this accessor from getting out of sync. If set, the context will be
     * used to check the modification state of the app and watch for changes of this state. It is the responsibility of
     * the application to manage its modification and validation state.
     *
     * @param modificationContext context object used to track the modification of the external application.
     */
    void inject(ModificationContext modificationContext);

    /**
     * Returns the URL of the current file.
     */
    String createUrl();

    /**
     * Returns the input stream for a previous download.
     */
    InputStream read();

    /**
     * Starts the upload to the server.
     * <p>
     * When this method is called, all preparations for calling {@link #read()} should be completed.
     * The method should not be used to prepare the input stream! It can be called multiple times for 
     * saving the file several times or may not be called at all, e.g. for automatic synchronization with
     * an external editor.
     *
     * @param in the file from the external application
     * @param length the length of the file from the external application
     * @return the result of the upload, 'true' if it was successful, 'false' otherwise
     */
    boolean write(InputStream in, long length);

    /**
     * Returns 'true' if the file is not modifiable, e.g. it came from the server.
     */
    boolean isReadOnly();
}
