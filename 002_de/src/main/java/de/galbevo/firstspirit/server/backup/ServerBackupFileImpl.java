package de.galbevo.firstspirit.server.backup;

import de.galbevo.firstspirit.access.backup.ServerBackupFile;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * An instance of this class represents a backup file on an FirstSpirit application server. It allows to
 * check general file attributes like the date of the backup or the size of the file.
 * </p>
 *
 */
public class ServerBackupFileImpl implements ServerBackupFile, Serializable {
    /**
     * This is a plain value holder. The setters are protected, so outside this package and its
     * subclasses only the getters are reachable.
     */
    private static final long serialVersionUID = 1L;

    private Date _date;
    private String _name;
    private long _length;


    /**
     * Returns null until setDate is called.
     */
    public Date getBackupDate() {
        return _date;
    }

    public String getName() {
        return _name;
    }

    public long getLength() {
        return _length;
    }

    protected void setDate(final Date date) {
        _date = date;
    }

    protected void setName(final String name) {
        _name = name;
    }

    protected void setLength(final long length) {
        _length = length;
    }
}
