/*
 * Input stream over a tar archive that can also step from one entry to the next.
 */
package de.galbevo.common.io.tar;

import java.io.IOException;
import java.io.InputStream;

public abstract class TarInputStream extends InputStream {
  public abstract TarEntry getNextEntry() throws IOException;
}
