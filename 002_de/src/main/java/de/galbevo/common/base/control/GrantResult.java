/*
 * Judges the reply to a grant request and returns true to grant; Success is for results that
 * cannot fail, and it throws if onFailure is called.
 */
package de.galbevo.common.base.control;

import java.io.Serializable;

public interface GrantResult<T extends Serializable> {

    boolean onSuccess(T result);

    boolean onFailure(Throwable cause);


    abstract class Success<T extends Serializable> implements GrantResult<T> {

        @Override
        public final boolean onFailure(Throwable cause) {

            throw new UnsupportedOperationException("Cannot fail on success!");
        }
    }
}
