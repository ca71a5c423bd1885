/*
 * Callback that receives a Long-to-Long id mapping to apply.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.util.Dict;

public interface IdConversionHook {

  void convertIds(Dict<Long, Long> idMapping);

}
