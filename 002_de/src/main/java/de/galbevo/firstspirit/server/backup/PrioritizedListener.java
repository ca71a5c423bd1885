package de.galbevo.firstspirit.server.backup;

/**
 * The priority can be used for listener of predefined types to execute
 * before (negative priority) or after (positive priority)
 * the execution of other listeners of this type.
 */
public interface PrioritizedListener
{
	/**
	 * Returns the current priority of the listener.
	 *
	 * @return the priority.
	 */
	int getPriority();
}
