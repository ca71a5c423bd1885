package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.GenerationContext;

import java.io.IOException;
import java.util.Map;

/**
 * Interface for link generating classes
 *
 */
public interface Linkable {

  /**
   * Interface method for generating links of this classtype
   * @param gc generation context
   * @param params an optional parameter map
   * @return the link to this class instance
   * @throws IOException
   */
  String getLink(GenerationContext gc, Map<String, Object> params) throws IOException;

}
