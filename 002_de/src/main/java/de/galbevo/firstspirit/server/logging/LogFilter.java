package de.galbevo.firstspirit.server.logging;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.logging.LogInfo;

/**
 * Interface for all log filters.
 *
 */
public interface LogFilter extends Filter<LogInfo>
{
  // No further methods.
}
