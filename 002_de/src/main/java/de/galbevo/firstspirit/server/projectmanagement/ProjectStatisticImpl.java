package de.galbevo.firstspirit.server.projectmanagement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This class holds statistic informations for a project.
 */
public class ProjectStatisticImpl implements Serializable {

    // The project's id
    private long m_projectID;

    // The project's last modified date/time
    private Date m_lastModified;

    // The project's last access date/time
    private Date m_lastAccessed;

    // The project's last released date/time
    private Date m_lastReleased;

    // The project's creation date/time
    private Date m_created;

    // Start time for statistical informations in millis
    private long m_statisticStartTime;

    // The last users of this item
    private final List<Long> m_lastUsers;

    // The current max sessions of the project
    private long m_maxSessions;

    // The HDD space in bytes consumed by the project
    private long m_hddBytes;

    /**
     * Creates a statistic without a project id.
     */
    public ProjectStatisticImpl() {

        m_lastUsers = new LinkedList<Long>();

        // Every date starts at construction time, so a fresh statistic never holds a null date.
        m_statisticStartTime = System.currentTimeMillis();

        m_lastModified = new Date();
        m_lastAccessed = new Date();
        m_lastReleased = new Date();
        m_created = new Date();

        m_maxSessions = 0;
        m_hddBytes = 0;
    }

    /**
     * Creates a statistic with a project id.
     *
     * @param projectID The id of the project.
     */
    public ProjectStatisticImpl(final long projectID) {
        // Runs the no-argument constructor first so the dates and the user list are set up before
        // the id is assigned.
        this();
        this.m_projectID = projectID;
    }

    /**
     * @return the project's id
     */
    public long getProjectID() {
        return m_projectID;
    }

    /**
     * @return the project's last modified date
     */
    public Date getLastModified() {
        return m_lastModified;
    }

    /**
     * @return the project's last accessed date
     */
    public Date getLastAccessed() {
        return m_lastAccessed;
    }

    /**
     * @return the project's last released date
     */
    public Date getLastReleased() {
        return m_lastReleased;
    }

    /**
     * @return the project's statistic start time
     */
    public Date getStatisticStartTime() {
        // The start time is kept as milliseconds, so each call returns a new Date.
        return new Date(m_statisticStartTime);
    }

    /**
     * @return a copy of the last users list of the project.
     */
    public List<Long> getLastUsers() {
        // Copied under the list's own lock so the snapshot is consistent with any writer that
        // locks the same list.
        synchronized (m_lastUsers) {
            return new ArrayList<Long>(m_lastUsers);
        }
    }

    /**
     * @return the current max sessions value
     */
    public long getMaxSessions() {
        return m_maxSessions;
    }

    /**
     * @return the creation date of the project
     */
    public Date getCreationDate() {
        return m_created;
    }

    /**
     * @return the HDD bytes of the project
     */
    public long getHDDBytes() {
        return m_hddBytes;
    }
}
