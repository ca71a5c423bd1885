package de.galbevo.firstspirit.server.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class for <tt>ProjectEvent</tt>.
 *
 */
public class ProjectEventImpl extends EventImpl implements ProjectEvent {
	private static final long serialVersionUID = -85967217344755992L;
	// attributes
	private final long _project;
	private final Operation _operation;

	// common attributes not used every time
	private final Map<String, Serializable> _attributes;

	/**
	 * Constructor of class <tt>ProjectEventImpl</tt>.
	 *
	 * @param project The id of the changed project.
	 * @param operation The operation which caused the event.
	 */
	public ProjectEventImpl(final long project, final Operation operation) {
		super(EventType.PROJECT);

		this._project = project;
		this._operation = operation;
		// Attributes start empty; getAttribute returns null for any name never set, and names are
		// case sensitive.
		_attributes = new HashMap<>();
	}

	@Override
	public long getProjectId() {
		return _project;
	}

	@Override
	public Operation getOperation() {
		return _operation;
	}

	@Override
	public Serializable getAttribute(final String name) {
		return _attributes.get(name);
	}

	@Override
	public void setAttribute(final String name, final Serializable value) {
		// A repeated name replaces the earlier value; the map is a plain HashMap with no locking.
		_attributes.put(name, value);
	}

	@Override
	public String toString() {
		return "ProjectEvent[id=" + _project + ", operation=" + _operation + ", attributes=" + _attributes + ']';
	}
}
