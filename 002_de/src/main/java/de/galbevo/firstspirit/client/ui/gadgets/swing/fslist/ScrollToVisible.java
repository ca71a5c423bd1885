package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;

/**
 * Add a "scroll to visible" to the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent}.<br>
 */
public class ScrollToVisible implements GadgetActionEvent.UIHandle<Integer> {

    /**
     * The name of the listener. The event is sent to each {@link de.galbevo.firstspirit.ui.SwingFormPlugin} registered
     * under this name. Moreover the properties of the message are prefixed with this name.
     */
	public static final String NAME = "SCROLL_TO_VISIBLE";

    /**
     * Row index to scroll into view; getValue boxes it to an Integer.
     */
    private final int _index;
    /**
     * Callback the gadget uses to answer; null until set.
     */
    private ActionDescriptorCallback _callback;

    /**
     * The index is not checked against the list size here.
     */
    public ScrollToVisible(final int index) {
        _index = index;
    }

    /**
     * Returns the constant name under which this event is sent to registered listeners.
     */
    public String getName() {
        return NAME;
    }

    /**
     * Returns the index that should scroll into the view.
     */
    public Integer getValue() {
        return _index;
    }

    /**
     * A later call replaces any earlier callback.
     */
    public void setCallback(final ActionDescriptorCallback actionDescriptorCallback) {
        _callback = actionDescriptorCallback;
    }

    public ActionDescriptorCallback getCallback() {
        return _callback;
    }                    

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ScrollToVisible");
        sb.append("{_index=").append(_index);
        sb.append(", _callback=").append(_callback);
        sb.append('}');
        return sb.toString();
    }
}
