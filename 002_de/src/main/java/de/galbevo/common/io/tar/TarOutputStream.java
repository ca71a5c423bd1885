/*
 * Output stream that writes a tar archive one entry at a time, between putNextEntry and
 * closeEntry.
 */
package de.galbevo.common.io.tar;

import java.io.IOException;
import java.io.OutputStream;

public abstract class TarOutputStream extends OutputStream {
  public abstract void putNextEntry(TarEntry entry) throws IOException;
  public abstract void closeEntry() throws IOException;
}
