package de.galbevo.firstspirit.client.gui.applications;

/**
 * In order to work with {@link ApplicationTab}s you need to provide a Listener implementation that gets notified
 * when the state of a tab changes.
 * @see ApplicationTab
 */
public interface TabListener {

    /**
     * This method is called when the according tab is selected.
     */
    void tabSelected();

    /**
     * This method is called when the according tab is deselected.
     */
    void tabDeselected();

    /**
     * This method is called when the according tab is closed.
     */
    void tabClosed();

    /**
     * Simple adapter for convenience.
     */
    abstract class Adapter implements TabListener {

        /**
         * Each method is empty, so subclasses override only the events they need.
         */
        @Override
        public void tabSelected() {
            // Do nothing
        }

        @Override
        public void tabDeselected() {
            // Do nothing
        }

        @Override
        public void tabClosed() {
            // Do nothing
        }
    }
}
