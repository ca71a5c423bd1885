package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Date;
import java.util.List;

/**
 * System-Interface-Object, which provides workflow routing.<br>
 * <br>
 *
 */
public interface TransitionParameters
{
	/**
	 * To get the transition
	 */
	Transition getTransition();

	/**
	 * Sets the transition
	 */
	void setTransition(final Transition transition);

	/**
	 * Returns the due date of task
	 */
	Date getDueDate();

	/**
	 * Sets the due date of task
	 */
	void setDueDate(final Date dueDate);

	/**
	 * Returns the task priority.
	 */
	Task.Priority getPriority();

	/**
	 * Sets the task priority.
	 */
	void setPriority(final Task.Priority priority);

	/**
	 * Get custom Form data.
	 *
	 * @return Form data possibly containing values, stored in the task.
	 */
	FormData getCustomFormData();

	/**
	 * Set custom Form data.
	 * <p>
	 * Any custom data needs to be passed to the target state.
	 *
	 * @param data Form data retrieved via {@link Task#getCustomFormData()} and/or altered.
	 */
	void setCustomFormData(final FormData data);

	/**
	 * Old data-based custom data, replaced by the form data methods.
	 */
	@Deprecated
	Data getCustomData();

	@Deprecated
	void setCustomData(final Data data);

	/**
	 * Returns the comment
	 */
	String getComment();

	/**
	 * Sets the comment
	 */
	void setComment(final String comment);

	/**
	 * Get custom editor list.
	 *
	 * @return editor data containing values, stored in the task.
	 */
	List<Principal> getEditors();

	/**
	 * Set custom editor list.
	 * <p>
	 * Any custom data needs to be passed to the target state.
	 *
	 * @param editors editor list retrieved via {@link Task#getEditors()} and/or altered.
	 */
	void setEditors(final List<Principal> editors);

}
