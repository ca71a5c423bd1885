/*
 * Counts the repository files handed to nextFile and reports each one to the exporter as a status
 * line made of the message and the running count. Once a positive maximum count is set, it also
 * reports the fractional progress.
 */
package de.galbevo.firstspirit.server.export.exporthandler;

import de.galbevo.firstspirit.server.export.ProjectExporter;
import de.galbevo.storage.File;
import de.galbevo.storage.MaxCountFileListener;

import java.io.IOException;

/**
 * Listener implementation for counting file data exported from the repository.
 */
public class ExportProgressListener implements MaxCountFileListener {

    /**
     * Der Exporter, an den Fortschritt und Status gemeldet werden.
     */
    private final ProjectExporter _exporter;
    private final String _message;
    /**
     * Zero until setMaxCount is called; while it stays zero or below, nextFile reports only the
     * count, with no total and no progress fraction.
     */
    private long _maxCount;
    private long _count;

    public ExportProgressListener(final ProjectExporter exporter, final String message) {
        _exporter = exporter;
        _message = message;
        _maxCount = 0;
        _count = 0;
    }

    public void setMaxCount(final long maxCount) {
        _maxCount = maxCount;
    }

    public long getMaxCount() {
        return _maxCount;
    }

    public long getCount() {
        return _count;
    }

    public boolean nextFile(final File file) throws IOException {
        _count++;
        final StringBuilder msg = new StringBuilder();
        msg.append(_message).append(_count);
        if (_maxCount > 0) {
            msg.append('/').append(_maxCount);

            // The count is already incremented here, so the third of 12 files gives 3/12 = 0.25.
            final float progess = (float) ((double) _count / (double) _maxCount);
            _exporter.setOperationProgress(progess);
        }
        _exporter.setStatus(msg.toString(), false);
        // Returns true for every file.
        return true;
    }

}
