/*
 * Extends FileInfo with the source element, a content stream, a content-change flag and a
 * length-and-crc array.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.InputStream;

/**
 * Represents a file to be exported.
 *
 *
 */
public interface ExportFileInfo extends FileInfo {

  IDProvider getElement();

  InputStream export();

  boolean ignoreContentChanges();

  long[] getCRLFLengthAndCrc();
}
