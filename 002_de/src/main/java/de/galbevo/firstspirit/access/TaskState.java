package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;

import java.util.Date;

/**
 * Interface, which provides a task state object.<br>
 * <p>
 * An object can only be provided by one task at the same time.
 *
 */
public interface TaskState {
    /**
     * The mode of this TaskState.
     */
    enum Mode {
        /**
         * The trailing comma is allowed in Java. Adding a constant after it changes no existing
         * ordinal.
         */
        MANUAL,
        AUTOMATIC,
    }

    /**
     * {@link State Model State} of TaskState.
     */
    State getModelState();

    /**
     * The user of TaskState.
     *
     * @see User
     */
    User getCreator();

    /**
     * Creation date of TaskState.
     */
    Date getCreationDate();

    /**
     * The comment of TaskState.
     */
    String getComment();

    /**
     * Timeout mail send.
     */
    boolean getTimeoutMailSend();

    /**
     * Whether this TaskState is an automatic transition.
     */
    boolean isAutomatic();

    /**
     * Returns the {@link Activity model activity} this TaskState belongs to. Can NULL if task state is
     * not {@link State#isActivity() active}.
     */
    Activity getModelActivity();

}
