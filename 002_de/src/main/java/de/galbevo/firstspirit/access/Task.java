package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Interface, which provides a workflow object.<br>
 * An object can only be provided by one workflow at the same time.
 *
 */
public interface Task extends Lockable
{
	// errorcodes:

	String ERROR_USER_LOGIN = "ErrorUserLogin";

	/**
	 * Keys of the task error entries. The activity key is spelled "ErrorAktivityId", and stored
	 * data is looked up by that exact string, so changing it breaks existing entries.
	 */
	String ERROR_USER_NAME = "ErrorUserName";

	String ERROR_COMMENT = "ErrorComment";

	String ERROR_THROWABLE = "ErrorThrowable";

	String ERROR_INFO = "ErrorInfo";

	String ERROR_ACTIVITY_ID = "ErrorAktivityId";

	/**
	 * Returns the unique ID of the Task.
	 */
	long getId();

	/**
	 * Returns the Project object, under which the task was created.
	 */
	Project getProject();

	/**
	 * The mode of this Task.
	 */
	Mode getMode();

	/**
	 * Returns the date and time at which the task was created.
	 */
	Date getCreationDate();

	/**
	 * Returns a boolean value indicating whether the object is still
	 * being processed or has ended (see the {@link de.galbevo.firstspirit.workflow.model.Transition#ALIAS_ENDTASK} transition).
	 */
	boolean isFinished();

	/**
	 * Returns the User that created the task.
	 */
	User getCreator();

	/**
	 * The element or entity this task is attached to. Which one depends on getMode().
	 */
	Workflowable getWorkflowable();

	TaskState getTaskState();

	/**
	 * Old data-based custom data, replaced by getCustomFormData().
	 */
	@Deprecated
	Data getCustomData();

	@Deprecated
	void setCustomData(Data data);

	/**
	 * Changes to the returned form data are only stored after they are passed back through
	 * setCustomFormData.
	 */
	FormData getCustomFormData();

	void setCustomFormData(FormData data);

	/**
	 * Get the custom attributes of the task. If a save is necessary, {@link #setCustomFormData} or
	 * {@link #setCustomData} must be called. If no custom data is set, it returns an empty map.
	 */
	Map<Object, Object> getCustomAttributes();

	List<Principal> getEditors();

	void setEditors(List<Principal> principals);

	EditorMode getEditorMode();

	void closeTask();

	/**
	 * The mode of this Task.
	 */
	enum Mode {
		STORE_ELEMENT,
		ENTITY,
		NO_CONTEXT
	}

	/**
	 * Returns the task priority.
	 */
	Priority getPriority();

	/**
	 * Sets the task priority.
	 */
	void setPriority(Priority priority);

	/**
	 * Returns whether the mail has already been send
	 */
	boolean isTimeoutMailSend();

	/**
	 * Returns the due date of task
	 */
	Date getDueDate();

	/**
	 * Sets the due date of task
	 */
	void setDueDate(Date dueDate);

	/**
	 * Returns the history entries
	 */
	List<TaskState> getHistory();

	/**
	 * Return the TaskErrorInfo instance of the Task
	 */
	TaskErrorInfo getErrorInfo();

	/**
	 * Returns the {@link Workflow workflow instance} this Task belongs to.
	 */
	Workflow getWorkflow();

	/**
	 * Moves the task along the given transition and returns the state it reaches. Fails if the
	 * element is locked or has been deleted.
	 */
	State doTransition(WorkflowContext workflowContext, Transition transition) throws LockException, ElementDeletedException;

	/**
	 * Puts the task into its error state. The activity, info text and throwable passed here are
	 * what getErrorInfo() later reports.
	 */
	void gotoErrorState(WorkflowContext workflowContext, Activity activity, String info, Throwable throwable);

	enum EditorMode {
		AUTOMATIC,
		MANUAL
	}

	/**
	 * Levels in rising order. Adding or moving entries changes ordinal() and therefore any order
	 * based on it.
	 */
	enum Priority
	{
		VERY_LOW,
		LOW,
		NORMAL,
		HIGH,
		VERY_HIGH
	}

	/**
	 * Verify this task and its actual state.
	 * The task is usable if the returned list is empty.
	 * <p>
	 * This could be the case of
	 * <ul>
	 * <li>a store element is not found
	 * <li>a store element does not reference this task
	 * </ul>
	 *
	 * @return the list of found problems
	 */
	List<VerifyError> verify();

	/**
	 * Error information. Use {@link #getLocalizedMessage} to get a message that matches
	 * the current user locale. A {@link de.galbevo.common.LookUp LookUp} provider must
	 * be registered for the user locale with the type {@link ExtendedResourceBundle},
	 * otherwise a default english message is returned.
	 */
	class VerifyError
	{
		/**
		 * The parameters feed the positional placeholders of the message. They are kept as passed,
		 * and an empty array is allowed.
		 */
		private final ErrorCode _error;
		private final String[] _parameters;

		@HideJavaDoc
		public VerifyError(final ErrorCode error, final String... parameters)
		{
			_error = error;
			_parameters = parameters;
		}

		public ErrorCode getErrorCode()
		{
			return _error;
		}

		public String getLocalizedMessage()
		{
			// Uses the registered bundle when there is one. Otherwise it falls back to the
			// built-in English format string.
			final ExtendedResourceBundle extResBundle = LookUp.get(ExtendedResourceBundle.class);
			if (extResBundle != null)
			{
				return extResBundle.getString(_error.getErrorCode(), _parameters);
			}
			else
			{
				// The cast to Object[] spreads the array into the varargs. Without it the whole
				// array would fill %1$s. For example, for STORE_ELEMENT_NOT_FOUND the parameters
				// ("Page","7","home") give "Element 'home' not found (Page, id=7)".
				return String.format(_error.getMessage(), (Object[]) _parameters);
			}
		}
	}

	enum ErrorCode
	{
		/**
		 * The message templates use positional indices. Callers must pass parameters in that index
		 * order; a missing index throws MissingFormatArgumentException.
		 */
		STORE_ELEMENT_NOT_FOUND("fs-resource.fs.de.galbevo.firstspirit.access.Task.ElementNotFound", "Element '%3$s' not found (%1$s, id=%2$s)"),
		STORE_ELEMENT_TASK_NOT_REFERENCED("fs-resource.fs.de.galbevo.firstspirit.access.Task.ElementNoRef", "Broken task reference in element '%3$s' (%1$s, id=%2$s)"),
		ENTITY_NOT_FOUND("fs-resource.fs.de.galbevo.firstspirit.access.Task.EntityNotFound", "Database entry not found (%1$s)"),
		ENTITY_TASK_NOT_REFERENCED("fs-resource.fs.de.galbevo.firstspirit.access.Task.EntityNoRef", "Broken task reference in database entry (%1$s))"),
		USER_NOT_FOUND("fs-resource.fs.de.galbevo.firstspirit.access.Task.UserNotFound", "User '%2$s' not found (id=%1$s)"),
		WORKFLOW_NOT_FOUND("fs-resource.fs.de.galbevo.firstspirit.access.Task.WorkflowNotFound", "Workflow not found (id=%1$s)"),
		SCHEMA_READ_ONLY("fs-resource.fs.de.galbevo.firstspirit.access.Task.SchemaReadOnly", "Schema '%2$s' is read only (id=%1$s)"),
		ENTITY_LOAD_ERROR("fs-resource.fs.de.galbevo.firstspirit.access.Task.EntityLoadError", "Error loading database entry (%1$s)");

		private final String _errorCode;
		private final String _message;

		ErrorCode(final String errorCode, final String message)
		{
			_errorCode = errorCode;
			_message = message;
		}

		/**
		 * Kept private and used only by VerifyError to pick between the bundle key and the
		 * fallback text.
		 */
		private String getErrorCode()
		{
			return _errorCode;
		}

		private String getMessage()
		{
			return _message;
		}
	}
}
