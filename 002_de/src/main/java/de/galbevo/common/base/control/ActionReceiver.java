/*
 * Callback that receives a process and data of type D and returns a result of type T.
 */
package de.galbevo.common.base.control;

public interface ActionReceiver<T, D> {

    T onAction(ActionProcess process, D data);
}
