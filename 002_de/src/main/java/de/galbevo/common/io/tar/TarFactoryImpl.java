/*
 * Supplies the Commons Compress based implementations. The entries it creates are TarEntryImpl
 * instances, which TarOutputStreamImpl.putNextEntry requires because it casts to that class.
 */
package de.galbevo.common.io.tar;

import java.io.InputStream;
import java.io.OutputStream;

public class TarFactoryImpl implements TarFactory {

  @Override
  public TarEntry createTarEntry(String name, long length) {
    return new TarEntryImpl(name, length);
  }

  @Override
  public TarInputStream createTarInputStream(InputStream inputStream) {
    return new TarInputStreamImpl(inputStream);
  }

  @Override
  public TarOutputStream createTarOutputStream(OutputStream outputStream) {
    return new TarOutputStreamImpl(outputStream);
  }
}
