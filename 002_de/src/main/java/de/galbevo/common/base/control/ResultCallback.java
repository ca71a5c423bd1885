/*
 * Receives either a result of type T or the failure that prevented it.
 */
package de.galbevo.common.base.control;

public interface ResultCallback<T> {

    void onFailure(Throwable cause);

    void onSuccess(T result);
}
