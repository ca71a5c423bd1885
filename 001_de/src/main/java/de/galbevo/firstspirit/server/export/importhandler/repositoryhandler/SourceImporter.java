/*
 * Handles template, format, script, link and style template sources. Content passes through
 * unchanged, while the file id and every type extension are remapped through the import context.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;

public class SourceImporter implements RepositoryFileImporter {
  public boolean accept(final Type type)
  {
    return type.getBaseType().equals(Types.TEMPLATE_SOURCE) ||
      type.getBaseType().equals(Types.FORMATTEMPLATE_SOURCE) ||
        type.getBaseType().equals(Types.SCRIPT_SOURCE) ||
        type.getBaseType().equals(Types.LINKTEMPLATE_SOURCE) ||
        type.getBaseType().equals(Types.STYLETEMPLATE_SOURCE);
  }


  public long importId(ImportContext context, long id, Type type) throws IOException {
    return context.getNewId(id);
  }

  public Type importType(ImportContext context, long id, Type type) throws IOException {
    // For example extensions [7, 9] become [getNewId(7), getNewId(9)]; an empty array yields a
    // type with no extensions.
    long[] oldExt = type.getExtensions();
    long[] newExt = new long[oldExt.length];
    for (int i = 0; i < oldExt.length; i++)
    {
      newExt[i] = context.getNewId(oldExt[i]);
    }
    return Type.createType(type.getBaseType(), newExt);
  }

  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException
  {
    return data;
  }
}
