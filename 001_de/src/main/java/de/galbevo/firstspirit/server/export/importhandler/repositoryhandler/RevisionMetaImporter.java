/*
 * Rewrites revision meta-data files. Non-empty data is loaded against the revision, remapped
 * through importMetaData, and saved again into a file-backed buffer whose length and stream become
 * the new content. Empty data is passed through untouched, and the id and type are kept.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.FixedLengthStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.storage.RevisionMetaDataImpl;
import de.galbevo.firstspirit.storage.RevisionMetaDataPersistence;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;

public class RevisionMetaImporter implements RepositoryFileImporter {
  @Override
  public boolean accept(Type type) {
    return type.equals(Types.REVISION_META);
  }

  @Override
  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException {
    if (data.getLength() > 0) {
      RevisionMetaDataImpl revisionMetaData;
      try {
        // Any Throwable during loading is caught here, so a corrupt file is logged and yields null
        // content instead of aborting the import.
        revisionMetaData = RevisionMetaDataPersistence.loadMetaData(data.getInputStream(), revision);
      } catch (Throwable t) {
        // unreadable meta data is treated as missing
        revisionMetaData = null;
      }
      if (revisionMetaData != null) {
        RevisionMetaDataPersistence.importMetaData(revisionMetaData, context, revision);
        FileBufferedOutputStream bout = new FileBufferedOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
          RevisionMetaDataPersistence.save(revisionMetaData, dout);
          // The stream is closed before bout's length is read, so everything written is counted.
          dout.close();
        } finally {
          // safeClose closes both streams even when save throws.
          IoUtil.safeClose(new Closeable[]{dout, bout});
        }
        return new FixedLengthStreamContent(bout.getLength(), bout.getInputStream());
      } else {
        // Returning null makes RepositoryHandler create the file without content.
        context.log("Error: Unable to import revision meta data '" + entryName + '\'', true);
        return null;
      }
    }

    return data;
  }

  @Override
  public long importId(ImportContext context, long id, Type type) throws IOException {
    return id;
  }

  @Override
  public Type importType(ImportContext context, long id, Type type) throws IOException {
    return type;
  }
}
