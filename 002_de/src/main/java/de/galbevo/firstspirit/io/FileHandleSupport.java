/*
 * Writes an object as XML to a target handle and reads one back from a handle. Before anything is
 * written to the target, the serialized form is checked by parsing it again from a temporary file
 * with the given class loader.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.xml.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FileHandleSupport {

  private FileHandleSupport () {
  }

  public static void serializeTo(final Object value, final FileHandle targetFileHandle, final ClassLoader classLoader) throws IOException {
    final File tempFile = FileUtilities.createTempFile(FileHandleSupport.class.getSimpleName());

    final FileOutputStream out = new FileOutputStream(tempFile);

    XmlSerializer.save(value, out);
    try{
      final InputStreamReader reader = new InputStreamReader(new FileInputStream(tempFile));
      // If the object cannot be rebuilt from the temporary file, an IllegalArgumentException is
      // thrown and the target file is never touched.
      XmlSerializer.fromXml(reader, classLoader);
    } catch(final Exception e) {
      throw new IllegalArgumentException("given object is not serializable due to the contract", e);
    }
    IoUtil.copyStream(new FileInputStream(tempFile), targetFileHandle.getOutputStream());

  }

  /**
   * Runtime failures in XML loading are rethrown as IOException, keeping the original as the
   * cause.
   */
  public static Object deserializeFrom(final FileHandle handle, final ClassLoader classLoader) throws IOException {
    try {
      return XmlSerializer.load(handle, false, classLoader);
    } catch (final RuntimeException e) {
      throw new IOException(e.getMessage(), e);
    }
  }



}
