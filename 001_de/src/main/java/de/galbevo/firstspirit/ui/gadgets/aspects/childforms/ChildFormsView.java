package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarImpl;

import java.io.Serializable;

import javax.swing.JComponent;

/** Provides a view that may allow to display and edit multiple ChildForms at a time.
 *  Multiple ChildForms may be displayed in a paged view,
 *  as necessary for displaying template-based properties, or as tabs.
 *  Other Views, such as those based on simple Table views,
 *  can display a single ChildForm.
 */
public interface ChildFormsView
{
    /**
     * Called with the toolbar the view may add its own controls to.
     */
    void setUp(ToolbarImpl toolbar);

    public JComponent getComponent();
    /**
     * Passes an arbitrary serializable context to the view.
     */
    void setContext(Serializable context);
}
