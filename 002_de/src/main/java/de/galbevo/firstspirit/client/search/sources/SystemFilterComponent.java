package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.gui.StatefulSelectionChangedListener;
import de.galbevo.firstspirit.access.search.SearchFilter;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * This interface defines a system filter component.
 */
public interface SystemFilterComponent<T>
{
    /**
     * Returns the id of the component.
     *
     * @return  the id.
     */
    String getId();

    /**
     * Returns the Swing component itself.
     *
     * @return  the component.
     *
     * @see JComponent
     */
    JComponent getComponent();

    /**
     * Returns the icon.
     *
     * @return  the icon.
     *
     * @see Icon
     */
    Icon getIcon();

    /**
     * Returns the title.
     *
     * @return  the title.
     */
    String getTitle();

    /**
     * Deselects all values.
     */
    void clearSelection();

    /**
     * Selects all values.
     */
    void selectAll();

    /**
     * Adds a value to the selection.
     */
    void select(T value);

    /**
     * Registers a listener which gets notified when the user changes his
     * selection.
     *
     * @param listener  the listener.
     *
     * @see StatefulSelectionChangedListener
     */
    void addSelectionListener(StatefulSelectionChangedListener<T> listener);

    /**
     * Returns the list of all selected values as a species of <code>String</code>.
     *
     * @return  the values.
     */
    String getSelectionString();

    /**
     * Returns the list of all selected values as a species of <code>T</code>.
     *
     * @return  the values.
     */
    List<T> getSelection();

    /**
     * Returns the filter defined by the current selection.
     *
     * @return  the filter.
     *
     * @see SearchFilter
     */
    SearchFilter getFilter();
}
