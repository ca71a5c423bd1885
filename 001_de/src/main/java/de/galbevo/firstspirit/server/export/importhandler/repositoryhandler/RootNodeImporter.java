/*
 * Root node entries hold a decimal id as UTF-8 text. importData maps it to the new id, for example
 * "42" becomes String.valueOf(context.getNewId(42)). The file id and type stay unchanged.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;

public class RootNodeImporter implements RepositoryFileImporter {
  public boolean accept(Type type) {
    return type.equals(Types.PAGE_STORE_ROOT_NODE) ||
           type.equals(Types.MEDIA_STORE_ROOT_NODE) ||
           type.equals(Types.CONTENT_STORE_ROOT_NODE) ||
           type.equals(Types.SITE_STORE_ROOT_NODE) ||
           type.equals(Types.TEMPLATE_STORE_ROOT_NODE) ||
           type.equals(Types.GLOBAL_STORE_ROOT_NODE) ||
           type.equals(Types.GLOBAL_SYSSTORE_ROOT_NODE) || type.equals(Types.STORE_ROOT_NODE);
  }

  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException
  {
    // Content that is not a number throws NumberFormatException, which RepositoryHandler.transfer
    // catches as a RuntimeException and logs.
    long oldRootId = Long.parseLong(ExportUtil.readInputStream(data.getInputStream(), "UTF-8"));
    long newRootId = context.getNewId(oldRootId);
    return new ByteArrayStreamContent(String.valueOf(newRootId));
  }

  public long importId(ImportContext context, long id, Type type) throws IOException {
    return id;
  }

  public Type importType(ImportContext context, long id, Type type) throws IOException {
    return type;
  }


}
