/*
 * Content with a known byte length and a stream to read it.
 */
package de.galbevo.firstspirit.server.export.io;

import java.io.InputStream;

public interface StreamContent {

    public long getLength();

    public InputStream getInputStream();
}
