package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;

/**
 * Add a "detach form request" to the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent}.<br>
 */
public class DetachFormRequest implements GadgetActionEvent.UIHandle<Integer> {

    /**
     * The name of the listener. The event is sent to each {@link de.galbevo.firstspirit.ui.SwingFormPlugin} registered
     * under this name. Moreover the properties of the message are prefixed with this name.
     */
    public static final String NAME = "DETACH_FORM_REQUEST";

    /**
     * Callback the gadget uses to answer this request; null until set.
     */
    private ActionDescriptorCallback _callback;

    /**
     * A enum describing the type of the request. By default the dependent type will be used.
     */
    public static enum Type {
        Autonomous,
        dependent
    }

    /**
     * Starts as dependent in the constructor and changes only through autonomous(), so it is never
     * null.
     */
    private Type _type;
    /**
     * Index of the form to detach, returned boxed by getValue.
     */
    private final int _index;

    /**
     * Requests a dependent detach unless autonomous() is called afterwards.
     */
    public DetachFormRequest(final int index) {
        _index = index;
        _type = Type.dependent;
    }

    /**
     * Detach as autonomous form.
     */
    public void autonomous() {
        _type = Type.Autonomous;
    }

    /**
     * Get the type.
     * @return the type.
     */
    @HideJavaDoc
    public Type getType() {
        return _type;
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
     * Returns the form index that should be represented as detached form.
     *
     * @return detached form index.
     *
     * @see de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.UIHandle#getValue()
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
        sb.append("DetachFormRequest");
        sb.append("{_callback=").append(_callback);
        sb.append(", _type=").append(_type);
        sb.append(", _index=").append(_index);
        sb.append('}');
        return sb.toString();
    }
}
