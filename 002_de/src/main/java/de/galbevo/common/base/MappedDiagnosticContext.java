package de.galbevo.common.base;

import java.util.Iterator;
import java.util.Map;

/**
 * This object is similar to the log4j-MappedDiagnosticContext. This objects enables one to set key-value pairs in one
 * central place and to access this informations once a message is reported by a {@link
 * de.galbevo.common.base.Logger}. By default, an empty context that ignores all values is in charge.
 *
 * @see de.galbevo.common.base.Logging#initMDC(MappedDiagnosticContext)
 */
public interface MappedDiagnosticContext extends Iterable<Map.Entry<String, String>> {

  /**
   * The value may be empty; for the do-not-report key only its presence counts.
   */
  void putMDC(String pKey, String pVal);

  /**
   * Logging.shouldReport() reads null as an absent key, so unknown keys must return null.
   */
  String getMDC(String pKey);

  void removeMDC(String pKey);

  void clearMDC();

  @Override
  Iterator<Map.Entry<String, String>> iterator();
}
