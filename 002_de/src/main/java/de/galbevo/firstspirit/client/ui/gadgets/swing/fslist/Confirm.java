package de.galbevo.firstspirit.client.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ActionDescriptorCallback;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

/**
 * Add a "confirm" to the {@link de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent}.<br>
 */
public final class Confirm implements GadgetActionEvent.UIHandle<int[]> {
    /**
     * The name of the listener. The event is sent to each {@link de.galbevo.firstspirit.ui.SwingFormPlugin} registered
     * under this name. Moreover the properties of the message are prefixed with this name.
     */
    public static final String NAME = "CONFIRM";

    /**
     * Callback the gadget uses to answer this confirmation; null until set.
     */
    private ActionDescriptorCallback _callback;
    /**
     * Null until the user's answer is stored through setAnswer.
     */
    private RequestOperation.Answer _answer;

    /**
     * The type of the request.
     * @see #confirmDelete(int[]) 
     * @see #confirmRemove(int[])
     * @see #confirmMove(int[])
     */
    public static enum Type {
        Delete,
        Remove,
        Move
    }

    /**
     * Fixed at construction by the factory that was used: Delete, Remove or Move.
     */
    private final Type _type;
    /**
     * Private copy of the row indices, so later changes to the caller's array do not affect this
     * request.
     */
    private final int[] _indices;

    /**
     * Ask the user if the selected rows should be deleted.
     * Answer available in the {@link #getAnswer} method.

     * @param indices the to delete row indices.
     */
    public static Confirm confirmDelete(final int[] indices) {
        return new Confirm(indices, Type.Delete);
    }

    /**
     * Ask the user if a remove or move from will move the selected rows.
     * Answer available in the {@link #getAnswer} method.

     * @param indices the to remove row indices.
     */
    public static Confirm confirmRemove(final int[] indices) {
        return new Confirm(indices, Type.Remove);
    }

    /**
     * Ask the user if a move from will move the selected rows.
     * Answer available in the {@link #getAnswer} method.
     * .
     * @param indices the to remove row indices.
     */
    public static Confirm confirmMove(final int[] indices) {
        return new Confirm(indices, Type.Move);
    }

    /**
     * Private so that instances come only from the confirmDelete, confirmRemove and confirmMove
     * factories. A null indices array throws a NullPointerException at clone.
     */
    private Confirm(final int[] indices, final Type type) {
        _indices = indices.clone();
        _type = type;
    }


    /**
     * Get the type
     * @return the type
     */
    @SuppressWarnings({"JavaDoc"})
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
     * Returns the row indices of the deleted/removed/moved to rows.
     *
     * @return the row indices.
     * @see de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent.UIHandle#getValue()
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
     * Set the user answer
     * @param answer the answer.
     * @see RequestOperation.Answer
     */
    public void setAnswer(final RequestOperation.Answer answer) {
        _answer = answer;
    }

    /**
     * Get the answer
     * @return the answer.
     */
    public RequestOperation.Answer getAnswer() {
        return _answer;
    }

    /**
     * Writes the indices comma-separated; for example {1, 4} appears as "_indices=1, 4".
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Confirm");
        sb.append("{_answer=").append(_answer);
        sb.append(", _callback=").append(_callback);
        sb.append(", _type=").append(_type);
        // Appends "null" for a missing array, or nothing before the listed elements.
        sb.append(", _indices=").append(_indices == null ? "null" : "");
        for (int i = 0; _indices != null && i < _indices.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(_indices[i]);
        }
        sb.append('}');
        return sb.toString();
    }
}
