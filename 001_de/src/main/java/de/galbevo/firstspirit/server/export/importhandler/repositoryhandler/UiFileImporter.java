package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;

/**
 * Imports repository files of the UI entry types, remapping the element id they carry to the id
 * assigned during this import.
 */
public class UiFileImporter implements RepositoryFileImporter {
  @Override
  public boolean accept(Type type) {
    // Matching is on the base type, so any type derived from one of these UI base types is
    // accepted too.
    return type.getBaseType().equals(Types.PAGE_STORE_UI)
            || type.getBaseType().equals(Types.MEDIA_STORE_LEAF_UI)
            || type.getBaseType().equals(Types.MEDIA_STORE_FOLDER_UI)
            || type.getBaseType().equals(Types.CONTENT_STORE_DATA_UI)
            || type.getBaseType().equals(Types.CONTENT_STORE_UI)
            || type.getBaseType().equals(Types.SITE_STORE_LEAF_UI)
            || type.getBaseType().equals(Types.SITE_STORE_FOLDER_UI)
            || type.getBaseType().equals(Types.TEMPLATE_STORE_UI)
            || type.getBaseType().equals(Types.GLOBAL_STORE_UI)
            || type.getBaseType().equals(Types.LINKTEMPLATE_UI)
            || type.getBaseType().equals(Types.FORMATTEMPLATE_UI)
            || type.getBaseType().equals(Types.TABLEFORMATTEMPLATE_UI)
            || type.getBaseType().equals(Types.STYLETEMPLATE_UI)
            || type.getBaseType().equals(Types.SCHEMA_UI);
  }

  @Override
  public long importId(ImportContext context, long oldId, Type oldType) throws IOException {
    // id 1 and non-positive ids are kept as they are
    if (oldId == 1L || oldId <= 0) {
      return oldId;
    }
    return context.getNewId(oldId);
  }

  /**
   * Gets the type in which the entry will be imported.
   * Normally, this is the same as the oldType. But if we import nodes with for example elements of type leaf in folders or
   * elements of type content in leafs, then it can be necessary to map the type of the file to the new type, in which it will
   * be imported.
   *
   * @param context the import context
   * @param oldType the type of the repository entry to import
   * @return the newType
   */
  @Override
  public Type importType(ImportContext context, long oldId, Type oldType) throws IOException {
    // UI entries are always imported under their original type.
    return oldType;
  }

  @Override
  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException {
    // The first line holds the element id as decimal text; only that line is rewritten and the
    // rest, starting with the newline, is kept byte for byte.
    String content = ExportUtil.readInputStream(data.getInputStream(), "UTF-8");
    // the element id is stored in the first line
    int newlineIndex = content.indexOf('\n');
    // Content without any newline is passed through unchanged, even if it consists of an id alone.
    if (newlineIndex != -1) {
      // A first line that is not a plain long, such as one ending in a carriage return, makes
      // parseLong throw NumberFormatException.
      long oldId = Long.parseLong(content.substring(0, newlineIndex));
      long newId = context.getNewId(oldId);
      // For example, content "42\nabc" with 42 mapped to 97 becomes "97\nabc".
      content = newId + content.substring(newlineIndex);
    }
    return new ByteArrayStreamContent(String.valueOf(content));
  }
}
