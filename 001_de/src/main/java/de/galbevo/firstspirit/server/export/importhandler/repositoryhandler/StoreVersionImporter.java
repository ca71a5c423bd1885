/*
 * Accepts the store version types of the page, content, media, site, template and global stores,
 * and passes their id, type and data through unchanged.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;

public class StoreVersionImporter implements RepositoryFileImporter {
  public boolean accept(Type type) {
    return type.equals(Types.PAGE_STORE_VERSION) ||
           type.equals(Types.CONTENT_STORE_VERSION) ||
           type.equals(Types.MEDIA_STORE_VERSION) ||
           type.equals(Types.SITE_STORE_VERSION) ||
           type.equals(Types.TEMPLATE_STORE_VERSION) ||
           type.equals(Types.GLOBAL_STORE_VERSION);
  }

  public long importId(ImportContext context, long id, Type type) throws IOException {
    return id;
  }

  public Type importType(ImportContext context, long id, Type type) throws IOException {
    return type;
  }

  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException {
    return data;
  }
}
