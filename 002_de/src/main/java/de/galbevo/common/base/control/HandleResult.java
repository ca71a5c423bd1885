/*
 * Receives the result or failure of handling; IGNORE is a shared no-op for Nothing-typed results,
 * and HandleSuccess is a base for callbacks that cannot fail, throwing if onFailure is called.
 */
package de.galbevo.common.base.control;

import java.io.Serializable;

public interface HandleResult<T extends Serializable> {

    final HandleResult<Nothing> IGNORE = new Ignore();

    void onSuccess(T result);

    void onFailure(Throwable cause);


    final class Ignore implements HandleResult<Nothing> {

        public void onFailure(Throwable caught) {}

        public void onSuccess(Nothing result) {}
    }

    abstract class HandleSuccess<T extends Serializable> implements HandleResult<T> {

        @Override
        public final void onFailure(Throwable cause) {

            throw new UnsupportedOperationException("Cannot fail on success!");
        }
    }
}
