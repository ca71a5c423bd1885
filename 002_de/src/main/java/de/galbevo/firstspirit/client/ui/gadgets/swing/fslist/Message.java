package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;

/**
 * Add a "message" to the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent}.<br>
 */
public class Message implements GadgetActionEvent.UIHandle<String> {

    /**
     * The name of the listener. The event is sent to each {@link de.galbevo.firstspirit.ui.SwingFormPlugin} registered
     * under this name. Moreover the properties of the message are prefixed with this name.
     */
    public static final String NAME = "MESSAGE";

    /**
     * Callback the gadget uses to answer; null until set.
     */
    private ActionDescriptorCallback _callback;

    /**
     * The type of the message to send.
     */
    public static enum Type {
        Info,
        Error
    }


    /**
     * Stays null until info() or error() is called; the last call wins.
     */
    private Type _type;
    private final String _message;

    /**
     * The message text is kept as given, which may be null.
     */
    public Message(final String message) {
        _message = message;
    }

    /**
     * An info message.
     */
    @SuppressWarnings({"JavaDoc"})
    public void info() {
        _type = Type.Info;
    }

    /**
     * An error message.
     */
    @SuppressWarnings({"JavaDoc"})
    public void error() {
        _type = Type.Error;
    }

    /**
     * Returns null when neither info() nor error() has been called.
     */
    @HideJavaDoc
	public Type getType() {
        return _type;
    }


    /**
     * Get the name of the message
     *
     * @return name of the message
     */
    public String getName() {
        return NAME;
    }

    /**
     * The returned string will be shown in a popup.
     */
    public String getValue() {
        return _message;
    }

    /**
     * Set the callback to this UIHandle.
     *
     * @param actionDescriptorCallback the callback object
     */
    public void setCallback(final ActionDescriptorCallback actionDescriptorCallback) {
        _callback = actionDescriptorCallback;
    }

    /**
     * Get the callback to this UIHandle.
     *
     * @return the callback to this UIHandle.
     */
    public ActionDescriptorCallback getCallback() {
        return _callback;
    }

    /**
     * The message text is quoted, for example _message='Saved'.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Message");
        sb.append("{_callback=").append(_callback);
        sb.append(", _type=").append(_type);
        sb.append(", _message='").append(_message).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
