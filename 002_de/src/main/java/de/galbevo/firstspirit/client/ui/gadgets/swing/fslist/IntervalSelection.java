package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;

import java.util.Arrays;

/**
 * This class represents a selection interval which can be set with this event to an FSList. By default
 * a already selected element in the list can not be selected twice, like the normal contract in JList.
 *
 * Add a "selection interval" to the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent}.<br>
 */
public class IntervalSelection implements GadgetActionEvent.UIHandle<int[]> {

    /**
     * The name of the listener. The event is sent to each {@link de.galbevo.firstspirit.ui.SwingFormPlugin} registered
     * under this name. Moreover the properties of the message are prefixed with this name.
     */
	public static final String NAME = "SELECTION_INTERVAL";

    /**
     * Not final, because addSelectionInterval replaces it with a merged array.
     */
    private int[] _selectionInterval;
    /**
     * Callback the gadget uses to answer; null until set.
     */
    private ActionDescriptorCallback _callback;
    /**
     * Set only in the constructor. It is left out of equals and hashCode, so two events that
     * differ only in force compare as equal.
     */
    private boolean _force;

    /**
     * Default selection interval constructor which doesn't force the interval.
     * The selection interval is empty.
     */
    public IntervalSelection() {
        // Starts with an empty interval and no force.
        this(ArrayUtil.newIntArray(0));
    }


    /**
     * Copies the given array and does not force the selection.
     */
    public IntervalSelection(final int[] selectionInterval) {
        this(selectionInterval, false);
    }

    /**
     * When the selection should be forced you can do this with the force parameter.
     * <code>true</code> means that the selection should be zero indexed. If this parameter
     * is <code>false</code> this Event does nothing because the form will add this event
     * to the regular form action events.
     * @param selectionInterval    the selection interval.
     * @param force whether to force the selection.
     *
     * @see de.galbevo.firstspirit.access.store.templatestore.gom.fslist.FsListSwingPlugin
     */
    public IntervalSelection(final int[] selectionInterval, final boolean force) {
        // Copied so the caller's array cannot change this event. A null array throws a
        // NullPointerException here.
        _selectionInterval = selectionInterval.clone();
        _force = force;
    }

    /**
     * Converts the message name of the <b>FSList</b> event.
     *
     * @return name of <b>FSList</b> event.
     *
     * @see de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.UIHandle#getName()
     */
    public String getName() {
        return NAME;
    }

	/**
	 * Returns the selection interval of this event.
	 * <p>Take a look at the <b>FsListSwingPlugin</b> implementation for further details.</p>
	 *
	 * @return selection interval.
	 *
	 * @see de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.UIHandle#getValue()
	 * @see de.galbevo.firstspirit.access.store.templatestore.gom.fslist.FsListSwingPlugin
	 */
    public int[] getValue() {
        // Returns a copy, so callers cannot change the stored interval.
        return _selectionInterval.clone();
    }

    /**
     * Add a selection to the interval. To prevent the selection of already once selected entries
     * you can use the {@link #getValue()} method and shift the difference to the selection interval. Take
     * a look at the implementation of {@link ValueChanged} event in the <b>Gadget</b> implementation.
     * <p>
     * The FSList provides a {@link javax.swing.JList}. The {@link #addSelectionInterval(int[])} and {@link javax.swing.JList#addSelectionInterval(int,int)}
     * method have the same behavior.
     * </p>
     * <br/> The difference to the selection of an JList is that multiple Intervals exist by this event.
     * @param selection the selection to add to the interval.
     */
    public void addSelectionInterval(final int ... selection) {
        // A new array replaces the stored one, so copies already handed out by getValue keep their
        // old contents.
        _selectionInterval = ArrayUtil.mergeArrays(_selectionInterval, selection);
    }

    public void setCallback(final ActionDescriptorCallback actionDescriptorCallback) {
        _callback = actionDescriptorCallback;
    }

    public ActionDescriptorCallback getCallback() {
        return _callback;
    }                                   
    
    /**
     * A method to decide if the selection interval is invalid on to zero indices of the selected rows.
     * 
     * @return if this interval zero indexed
     */
    public boolean force() {
        return _force;
    }

    /**
     * Equality depends only on the interval contents, matching hashCode below; callback and force
     * are ignored.
     */
    @SuppressWarnings("unchecked")
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntervalSelection)) {
            return false;
        }

        final IntervalSelection that = (IntervalSelection) o;

        if (!Arrays.equals(_selectionInterval, that._selectionInterval)) {
            return false;
        }

        return true;
    }

    /**
     * Consistent with equals: it hashes only the interval contents.
     */
    public int hashCode() {
        return Arrays.hashCode(_selectionInterval);
    }

    /**
     * The force flag is not part of this text.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("IntervalSelection");
        sb.append("{_selectionInterval=").append(_selectionInterval == null ? "null" : "");
        for (int i = 0; _selectionInterval != null && i < _selectionInterval.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(_selectionInterval[i]);
        }
        sb.append(", _callback=").append(_callback);
        sb.append('}');
        return sb.toString();
    }
}
