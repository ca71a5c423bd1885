package de.galbevo.firstspirit.client.gui;

/**
 * Denotes that a locked instance is available. 
 * The easiest way to check for a locked state is in the 
 * {@link MainTabAware} handler: 
 * <pre>
 * void MainTabHandler.onActivate(Object schemeComponent, ...) {
 *   if(schemeComponent instanceof FormLockAware) {
 *     if (((FormLockAware)schemeComponent).isLocked()) {
 *	      // abort... 
 *     }
 *  }
 * }
 * </pre>
 */
public interface FormLockAware {

    /**
     * Returns <code>true</code> if this component is currently locked.
     */
    boolean isLocked();
}
