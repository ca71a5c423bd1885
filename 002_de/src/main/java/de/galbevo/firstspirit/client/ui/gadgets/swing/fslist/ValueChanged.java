package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;

/**
 * Add a "value changed" to the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent}.<br>
 */
public class ValueChanged implements GadgetActionEvent.UIHandle<int[]> {

    /**
     * The name of the listener. The event is sent to each {@link de.galbevo.firstspirit.ui.SwingFormPlugin} registered
     * under this name. Moreover the properties of the message are prefixed with this name.
     */
	public static final String NAME = "VALUE_CHANGED";

    /**
     * Holds a copy of the constructor's indices; calling with no arguments stores an empty array.
     */
    private int[] _indices;
    /**
     * Callback the gadget uses to answer; null until set.
     */
    private ActionDescriptorCallback _callback;

    /**
     * An constructor for the changed indices.
     * @param	indices	the indices that changed.
     */
    public ValueChanged(final int ... indices) {
        // Copied so the caller's varargs array cannot change this event.
        _indices = indices.clone();
    }

    /**
     * Get the name of the message.
     * {@inheritDoc}
     */
    public String getName() {
        return NAME;
    }

    /**
     * @return	the indices that changed.
     */
    public int[] getValue() {
        // Returns a copy, so callers cannot change the stored indices.
        return _indices.clone();
    }

    public void setCallback(final ActionDescriptorCallback actionDescriptorCallback) {
        _callback = actionDescriptorCallback;
    }

    public ActionDescriptorCallback getCallback() {
        return _callback;
    }        

    /**
     * Writes the indices comma-separated; for example (2, 5) appears as "_indices=2, 5".
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ValueChanged");
        sb.append("{_indices=").append(_indices == null ? "null" : "");
        for (int i = 0, length = _indices.length; _indices != null && i < length; i++) {
            sb.append(i == 0 ? "" : ", ").append(_indices[i]);
        }
        sb.append(", _callback=").append(_callback);
        sb.append('}');
        return sb.toString();
    }
}
