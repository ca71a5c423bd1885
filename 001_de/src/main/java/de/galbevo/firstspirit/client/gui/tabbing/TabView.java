package de.galbevo.firstspirit.client.gui.tabbing;

import javax.swing.JComponent;

/**
 * Implementers display a tab context and adapt to any changes of that context through a {@link TabModelChangeListener listener}.
 */
public interface TabView {


    /**
     * Sets the {@link TabContext TabContext}, this object represents within a {@link TabModel TabModel}.
     * To react on changes implementors of this method should register a {@link TabModelChangeListener listener} with the parent of {@code tabContext}.
     */
     void setContext(TabContext tabContext);


    /**
     * Returns the main component of this view, this component must have an equals
     * relation with the component from which this view has been created.
     * This method might return {@code null}, if the view is no properly initialized.
     * @return the main component of this view
     */
    JComponent getViewComponent();


    /**
     * @return A component representing the status of the displayed element.
     */
    JComponent getStatusComponent();


    /**
     * This method is called when the tab context of this view is definitively removed from the framework.
     *
     * An invocation of this method indicates, that the frequently required unregistration of consumer
     * within the parent tab context is now obsolete.
     *
     * Note: After calling this method the context object is expected to be invalid!
     */
    void tearDown();
}
