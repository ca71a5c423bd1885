/*
 * Callback that receives a changed model of type M within a process.
 */
package de.galbevo.common.base.control;

public interface ModelChangeReceiver<M> {

    void onModelChange(ActionProcess process, M model);
}
