/*
 * Creates tar entries and streams for reading and writing, so that callers depend only on these
 * interfaces.
 */
package de.galbevo.common.io.tar;

import java.io.InputStream;
import java.io.OutputStream;

public interface TarFactory {
  TarEntry createTarEntry(String name, long length);
  TarInputStream createTarInputStream(InputStream inputStream);
  TarOutputStream createTarOutputStream(OutputStream outputStream);
}
