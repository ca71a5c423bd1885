package de.galbevo.firstspirit.store.access.nexport;

import java.io.InputStream;
import java.util.List;

/**
 * Path elements are relative to the project location, and the last element is the file name.
 */
public interface GlobalFileInfo extends FileInfo
{
  /**
   * Returns the file path in the project location whereby the last element of the list has to be the file name.
   *
   * @return Path of the file
   */
  List<String> getPath();

  /**
   * Call this method if you need a new input stream
   *
   * @return stream to access the exported bytes
   */
  InputStream export();
}
