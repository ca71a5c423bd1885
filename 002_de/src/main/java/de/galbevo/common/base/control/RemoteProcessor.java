/*
 * Processes a keyed, serializable grant or handle request and delivers the wrapped result or
 * failure to a callback.
 */
package de.galbevo.common.base.control;

import java.io.Serializable;

public interface RemoteProcessor {

    <R extends Serializable> void process(Kind kind, Enum<?> key, Serializable request, ResultCallback<RemoteProcessResult<R>> callback);
}
