package de.galbevo.firstspirit.server.export;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.export.ExportFile;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class BackupFileCleanerTest {

    /** An incremental with its snapshot's timestamp, listed first, stays in the snapshot's chain. */
    @Test
    public void incrementalWithTheTimestampOfItsSnapshotIsKeptWithIt() {
        // The order matters: the incremental stamped 20240102_100000 comes before the snapshot
        // with the same stamp.
        final List<ExportFile> backups = Arrays.asList(
                backup("7_Site_20240101_100000_snap.tar.gz", ExportFile.ExportType.TGZ),
                backup("7_Site_20240101_110000.ibk", ExportFile.ExportType.INCREMENTAL),
                backup("7_Site_20240102_100000.ibk", ExportFile.ExportType.INCREMENTAL),
                backup("7_Site_20240102_100000_snap.tar.gz", ExportFile.ExportType.TGZ));
        final BackupFileCleaner cleaner = new BackupFileCleaner(backups, Collections.<ExportFile>emptyList());

        final List<String> deleted = new ArrayList<>();
        // Four files of 100 each make 400; deleting the older snapshot with its incremental leaves
        // 200.
        for (final ExportFile file : cleaner.backupsToDelete(-1, LocalDateTime.now(), 250)) {
            deleted.add(file.getName());
        }
        assertEquals(Arrays.asList("7_Site_20240101_100000_snap.tar.gz", "7_Site_20240101_110000.ibk"), deleted);
        // The two files of the newer chain remain, 100 each.
        assertEquals(200, cleaner.getSizeOfAllBackups());
    }

    private static ExportFile backup(final String name, final ExportFile.ExportType type) {
        return new ExportFileImpl(name, type, 100, 1, true, new HashMap<String, String>());
    }
}
