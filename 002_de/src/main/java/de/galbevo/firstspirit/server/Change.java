package de.galbevo.firstspirit.server;

import java.io.Serializable;

/**
 * Represents a change of a project space element.
 *
 */
public class Change implements Serializable {
	
	Long m_id;
	
	String m_action;
	
	long m_timestamp;
	
	long m_session;

	/** Constructor */
	public Change(final Long sessionID, final Long objectID, final String action) {
		m_session = sessionID;
		m_id = objectID;
		m_action = action;
		// The timestamp is taken at construction, so it records when the change object was
		// created.
		m_timestamp = System.currentTimeMillis();
	}

	/** get the element ID of the project space element that has changed */
	public Long getID() {
		return m_id;
	}

	/** get the action that has been performed on the project space element */
	public String getAction() {
		return m_action;
	}

	/** get the timestamp when the change has happened */
	public long getTimestamp() {
		return m_timestamp;
	}
	
	public long getSession() {
		return m_session;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Renders only element id and action, without session or time.
		return m_id + " " + m_action;
	}

}
