/*
 * Declares one call that yields a FileHandle for a folder name and a store element, and it may
 * throw IOException.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;

import java.io.IOException;

public interface FileHandleFactory
{
    FileHandle getFileHandle(final String folder, final IDProvider data) throws IOException;
}
