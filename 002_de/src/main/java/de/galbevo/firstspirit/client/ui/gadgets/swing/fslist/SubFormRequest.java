package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;

/**
 * Add a "subform request" to the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent}.<br>
 */
public class SubFormRequest implements GadgetActionEvent.UIHandle<Integer> {

    /**
     * The name of the listener. The event is sent to each {@link de.galbevo.firstspirit.ui.SwingFormPlugin} registered
     * under this name. Moreover the properties of the message are prefixed with this name.
     */
    public static final String NAME = "SUBFORM_REQUEST";

    
    /**
     * Callback the gadget uses to answer; null until set.
     */
    private ActionDescriptorCallback _callback;

    /**
     * The kinds of subform request: Show, Undo and Cancel.
     */
    public static enum Type {
        Show,
        Undo,
        Cancel
    }

    /**
     * Stays null until show, undo or cancel is called; the last call wins.
     */
    private Type _type;
    /**
     * Row index of the subform.
     */
    private final int _index;

    /**
     * The request has no type until one of the request methods is called.
     */
    public SubFormRequest(final int index) {
        _index = index;
    }

    /**
     * Show the subform.
     */
    public void show() {
        _type = Type.Show;
    }

    /**
     * Undo all changes for the subform.
     */
    public void undo() {
        _type = Type.Undo;
    }

    /**
     * Delete, and restore the subform.
     */
    public void cancel() {
        _type = Type.Cancel;
    }

    /**
     *
     * {@inheritDoc}
     */
    public String getName() {
        return NAME;
    }

    /**
     * Get the index that refers to the row of the subform.
     * {@inheritDoc}
     */
    public Integer getValue() {
        return _index;
    }

    public void setCallback(final ActionDescriptorCallback actionDescriptorCallback) {
        _callback = actionDescriptorCallback;
    }

    public ActionDescriptorCallback getCallback() {
        return _callback;
    }           

    /**
     * Returns null when no request method has been called.
     */
    @HideJavaDoc
    public Type getType() {
        return _type;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SubFormRequest");
        sb.append("{_callback=").append(_callback);
        sb.append(", _type=").append(_type);
        sb.append(", _index=").append(_index);
        sb.append('}');
        return sb.toString();
    }
}
