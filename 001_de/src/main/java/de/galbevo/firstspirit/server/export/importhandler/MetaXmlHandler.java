/*
 * Copies meta XML entries named `metaxmlstore/<oldId>.meta.xml` into the repository as META_XML
 * files under the new id that the context maps from the old one. Only `transfer` does any work;
 * entries without the suffix are ignored.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;

import java.io.IOException;
import java.io.InputStream;

/**
 * This handler is responsible for importing the meta xml files.
 */
public class MetaXmlHandler implements ImportEntryHandler {

  private static final String META_XML_DIR = "metaxmlstore/";
  private static final String META_XML_SUFFIX = ".meta.xml";

  @Override
  public boolean accept(final String entryName) {
    return entryName.startsWith(META_XML_DIR);
  }

  @Override
  public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
    /* no analyse needed for this handler */
  }

  @Override
  public void transfer(ImportContext context, String entryName, StreamContent streamContent) {
    if (entryName.endsWith(META_XML_SUFFIX)) {
      // old ID
      long id = Long.parseLong(entryName.substring(META_XML_DIR.length(), entryName.length() - META_XML_SUFFIX.length()));
      long newId = context.getNewId(id);
      context.setStatus("Importing " + id + META_XML_SUFFIX, false);

      try {
        final ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
        // Always written into the current revision, and the entry's stream becomes the file
        // content.
        final File f = repositoryManager.getCreateFile(context.getProject().getID(), context.getCurrentRevision().getStorageRevision(), Types.META_XML, newId);
        repositoryManager.setContent(context.getProject().getID(), f, streamContent.getLength(), streamContent.getInputStream());
      } catch (IOException e) {
        context.log("Error importing MetaXML - " + e, e, true);
      }
    }
  }
}
