/*
 * Wraps the serializable result of a remotely processed request.
 */
package de.galbevo.common.base.control;

import java.io.Serializable;

public interface RemoteProcessResult<R extends Serializable> {

    R getResult();
}
