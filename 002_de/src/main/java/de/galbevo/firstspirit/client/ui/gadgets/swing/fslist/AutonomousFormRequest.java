package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;

/**
 * Add a "autonomous form request" to the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent}.<br>
 */
public class AutonomousFormRequest implements GadgetActionEvent.UIHandle<Integer> {

    /**
     * The name of the listener. The event is sent to each {@link de.galbevo.firstspirit.ui.SwingFormPlugin} registered
     * under this name. Moreover the properties of the message are prefixed with this name.
     */
	public static final String NAME = "AUTONOMOUS_FORM_REQUEST";

    /**
     * The answer set via {@link #answerIsLocked(boolean)}.
     */
    private boolean _isLocked;

    /**
     * Callback set by the handler of this request; null until setCallback is called.
     */
    private ActionDescriptorCallback _callback;

    /**
     * A enum describing the type of the request.
     */
    public enum Type {
        Show,
        Edit,
        Unlock,
        Lock,
        Locked,
        Create,
        Navigate,
        Save
    }

    /**
     * Stays null until one of the request methods below sets it, so getType may return null.
     */
    private Type _type;
	/**
	 * Row index of the FSList entry this request refers to; getValue boxes it to an Integer.
	 */
	private final int _index;

    /**
     * The request has no type until show, edit, lock or another request method is called; the last
     * call wins.
     */
    public AutonomousFormRequest(final int index) {
        _index = index;
    }

    /**
     * Show the autonomous form.
     */
    public void show() {
        _type = Type.Show;
    }

    /**
     * Show the autonomous form (in edit mode)
     */
    public void edit() {
        _type = Type.Edit;
    }

    /**
     * Try to unlock the autonomous form.
     */
    public void unlock() {
        _type = Type.Unlock;
    }

    /**
     * Try to lock the autonomous form.
     */
    @SuppressWarnings({"JavaDoc"})
    public void lock() {
        _type = Type.Lock;
    }

    /**
     * Check if the form is locked.
     */
    public void locked() {
        _type = Type.Locked;
    }

    /**
     * Create an instance for the autonomous form and add the instance under the index parameter.
     */
    public void create() {
        _type = Type.Create;
    }

    /**
     * Jump into the "nested" autonomous form.
     */
    public void navigate() {
        _type = Type.Navigate;
    }

    /**
     * Save changes of  the autonomous form.
     */
    public void save() {
        _type = Type.Save;
    }

    /**
     * Returns null when no request method has been called.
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
     * Returns the row index of the <b>FSList</b> event that triggered the form method.
     *
     * @return triggering row index.
     *
     * @see de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.UIHandle#getValue()
     */
    public Integer getValue() {
        return _index;
    }

    /**
     * A call back method on the form to answer if editing an autonomous from is locked.
     * @param isLocked  if <code>true</code> the autonomous form of the currently edited row is locked.
     */
    public void answerIsLocked(final boolean isLocked) {
            // Set by the receiving form as its answer to a Locked request; it defaults to false
            // until then.
            _isLocked = isLocked;
    }

    /**
     * See {@link #answerIsLocked(boolean)} for more details.
     * @return if form is read only.
     */
    public boolean isLocked() {
        return _isLocked;
    }

    /**
     * Stores the callback the gadget uses to answer this request; a later call replaces the
     * earlier one.
     */
    public void setCallback(final ActionDescriptorCallback actionDescriptorCallback) {
        _callback = actionDescriptorCallback;
    }

    public ActionDescriptorCallback getCallback() {
        return _callback;
    }                   

    /**
     * The lock answer is not part of this text.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AutonomousFormRequest");
        sb.append("{_callback=").append(_callback);
        sb.append(", _type=").append(_type);
        sb.append(", _index=").append(_index);
        sb.append('}');
        return sb.toString();
    }
}
