/*
 * Scans a range of ids in one project and deletes stored files whose bytes repeat those of the
 * file just before them. cleanUp walks each id and each type and asks the repository manager to
 * iterate the files. An anonymous listener compares each file with a reference file held in
 * _lastFile and _lastLength, and reset() clears that reference after every type. equalsContent
 * streams both contents in blocks to decide equality. Duplicates are counted in _fileCount and
 * _byteCount and returned as a pair; with reportOnly they are only logged and counted, not
 * deleted.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Finds and removes duplicate storage files.
 */
@SuppressWarnings("FieldCanBeLocal")
public class DuplicateStorageFileCleaner {

  private long _projectId;
  /**
   * Totals of duplicate files and bytes. They are never set back to zero, so a second cleanUp on
   * the same instance adds to the first call's totals.
   */
  private long _fileCount;
  private long _byteCount;
  /**
   * -1 means no reference file is held; reset() restores this value together with a null
   * _lastFile.
   */
  private long _lastLength = -1L;
  private ServerRepositoryManager _repositoryManager;
  /**
   * Reference file for the next comparison, shared across listener calls within one id and type.
   */
  private File _lastFile = null;

  private final static Class<DuplicateStorageFileCleaner> LOGGER = DuplicateStorageFileCleaner.class;


  public DuplicateStorageFileCleaner(final ServerConnection managerProvider, final long projectId) {
    _repositoryManager = managerProvider.getManager(ServerRepositoryManager.class);
    _projectId = projectId;
  }


  /**
   * Scans ids startId..endId inclusive, in either order, and returns (files, bytes) of the
   * duplicates found; an interrupt stops the scan early but still logs and returns the totals so
   * far.
   */
  public Pair<Long, Long> cleanUp(final boolean reportOnly, final boolean scanFixIds,
                                  final boolean scanInternalFiles, final long startId, final long endId)
      throws IOException {
    Logging.logInfo("starting duplicate storage cleanup [project=" + _projectId +
        ", reportOnly=" + reportOnly + ", scanFixIds=" + scanFixIds +
        ", startId=" + startId + ", endId=" + endId + ']', LOGGER);

    long startID = startId;
    long endID = endId;
    // Example: startId 200 and endId 100 become the range 100..200.
    if (startID > endID) {
      // switch
      final long tmp = endID;
      endID = startID;
      startID = tmp;
    }

    // Logging step from the range size, for example 0..500 gives idCount 500, which is below 10000
    // and below 1000 but not below 100, so progress is logged every 10 ids; a range under 100 logs
    // every id.
    final long idCount = endID - startID;
    int logFrequence = 1000;
    if (idCount < 10000L) {
      logFrequence = 100;
      if (idCount < 1000L) {
        logFrequence = 10;
      }

      if (idCount < 100L) {
        logFrequence = 1;
      }
    }

    long counter = 0L;
    for (long id = startID; id <= endID; id ++) {
      if (Thread.currentThread().isInterrupted()) {
        Logging.logError("clean up interrupted", LOGGER);
        break;
      }

      counter++;
      if (counter % logFrequence == 0L) {
        Logging.logInfo("cleanUp (p=" + _projectId + ") processing id " +
            (counter) + '/' + idCount, LOGGER);
      }

      // The loop variable changes, so a final copy is needed for the anonymous listener to
      // capture.
      final long currentId = id;

      // Ids in File.ALL_FIXED_IDS are scanned only when scanFixIds is set; internal types are
      // likewise skipped unless scanInternalFiles is set.
      if (scanFixIds || !File.ALL_FIXED_IDS.contains(currentId)) {
        for (final Type type : Types.getAllTypes()) {
          if (!scanInternalFiles && Types.isInternal(type)) {
            continue;
          }

          _repositoryManager.iterateFiles(_projectId, id, type, new FileListener() {
            @Override
            public boolean nextFile(final File file) throws IOException {

              // Stops with an exception rather than comparing or deleting a file that belongs to
              // another id.
              if (file.getId() != currentId) {
                throw new IllegalStateException("Unexpected file id, " + file.getId() + " is not deleted!");
              }

              final long length = _repositoryManager.getLength(_projectId, file);

              // Only consecutive files of the same type are compared. On a duplicate the reference
              // stays, so every later copy is compared with the first file of the run. Example:
              // contents A, A, B, B delete the second A and the second B.
              if (_lastFile != null) {
                if (_lastFile.getType().equals(file.getType())) {
                  if (_lastLength == length && equalsContent(_lastFile, file, length)) {
                    final String msg = "found duplicate file content [" + _lastFile +
                        '(' + _lastLength + ") == " + file + " (" + length + ']';

                    if (reportOnly) {
                      Logging.logInfo(msg, LOGGER);
                    } else {
                      Logging.logDebug(msg, LOGGER);
                    }

                    _fileCount++;
                    _byteCount += length;

                    if (!reportOnly) {
                      _repositoryManager.deleteFile(_projectId, file);
                    }

                  } else {
                    // When the length or the content differs, the current file becomes the
                    // reference for the next comparison.
                    _lastFile = file;
                    _lastLength = length;
                  }
                } else {
                  // On a type change the current file is not taken as reference, so the file after
                  // it starts a new comparison.
                  reset();
                }
              } else {
                _lastFile = file;
                _lastLength = length;
              }

              return true;
            }
          });

          // Clearing after each type keeps comparisons from spanning types or ids.
          reset();
        }
      }
    }

    Logging.logInfo("clean up finished - found " + _fileCount +
        " files with duplicate/obsolete content (" + _byteCount + " bytes)", LOGGER);

    return Pair.create(_fileCount, _byteCount);
  }

  private void reset() {
    _lastFile = null;
    _lastLength = -1L;
  }

  /**
   * Equal only when both streams end together after identical blocks. A null stream for the last
   * file yields false.
   */
  private boolean equalsContent(final File lastFile, final File currentFile, final long length) throws IOException {
    final InputStream lastIn = _repositoryManager.getContentStream(_projectId, lastFile.getRevisionId(),
        lastFile.getType(), lastFile.getId());
    final InputStream currentIn = _repositoryManager.getContentStream(_projectId, currentFile.getRevisionId(),
        currentFile.getType(), currentFile.getId());

    boolean equals = false;
    if (lastIn != null) {
      try {

        // Buffers hold min(length, 1024) bytes and at least 1. Example: length 3000 reads 1024,
        // 1024, 952 and then 0 and 0, which ends as equal; length 0 ends as equal on the first
        // read.
        final byte[] lastBuffer = new byte[length < 1024L ? (int) Math.max(length, 1L) : 1024];
        final byte[] currentBuffer = new byte[length < 1024L ? (int) Math.max(length, 1L) : 1024];
        int i;
        int j;
        do {
          i = lastIn.readNBytes(lastBuffer, 0, lastBuffer.length);
          j = currentIn.readNBytes(currentBuffer, 0, currentBuffer.length);
          if (i == 0 && j == 0) {
            equals = true;
            break;
          }

          // Both reads fill the same number of bytes, and earlier blocks matched, so any bytes
          // past the count agree as well and whole buffers can be compared.
          if (i != j) {
            break;
          }
        } while (Arrays.equals(currentBuffer, lastBuffer));

      } finally {
        lastIn.close();
        currentIn.close();
      }
    }

    return equals;
  }
}
