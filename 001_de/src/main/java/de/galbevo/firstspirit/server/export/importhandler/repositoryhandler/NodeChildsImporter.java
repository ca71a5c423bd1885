/*
 * Remaps the child lists of store nodes, in both their normal and release variants, during an
 * import. The entry id is mapped through the context and the type is kept. The content is a
 * comma-separated list of ids; each id is parsed, mapped and joined again with commas.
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
import java.util.StringTokenizer;

public class NodeChildsImporter implements RepositoryFileImporter {

  @Override
  public boolean accept(Type type) {
    return type.equals(Types.PAGE_STORE_NODE_CHILDS) || type.equals(Types.PAGE_STORE_NODE_RELEASE_CHILDS) ||
        type.equals(Types.CONTENT_STORE_NODE_CHILDS) || type.equals(Types.CONTENT_STORE_NODE_RELEASE_CHILDS) ||
        type.equals(Types.MEDIA_STORE_NODE_CHILDS) || type.equals(Types.MEDIA_STORE_NODE_RELEASE_CHILDS) ||
        type.equals(Types.SITE_STORE_NODE_CHILDS) || type.equals(Types.SITE_STORE_NODE_RELEASE_CHILDS) ||
        type.equals(Types.TEMPLATE_STORE_NODE_CHILDS) || type.equals(Types.TEMPLATE_STORE_NODE_RELEASE_CHILDS) ||
        type.equals(Types.GLOBAL_STORE_NODE_CHILDS) || type.equals(Types.GLOBAL_STORE_NODE_RELEASE_CHILDS) ||
        type.equals(Types.GLOBAL_SYSSTORE_NODE_CHILDS) || type.equals(Types.STORE_NODE_CHILDS);
  }

  @Override
  public long importId(ImportContext context, long oldId, Type oldType) throws IOException {
    return context.getNewId(oldId);
  }

  @Override
  public Type importType(ImportContext importer, long oldId, Type oldType) throws IOException {
    return oldType;
  }

  @Override
  public StreamContent importData(ImportContext context, String entryName, RevisionImpl revision, StreamContent data) throws IOException {
    StringBuilder newChilds = new StringBuilder();
    // Content is read as UTF-8 and split on commas, so "10,20" becomes "newId(10),newId(20)".
    // Empty content yields an empty result.
    StringTokenizer st = new StringTokenizer(ExportUtil.readInputStream(data.getInputStream(), "UTF-8"), ",");
    while (st.hasMoreTokens()) {
      try {
        long oldId = Long.parseLong(st.nextToken());
        long newId = context.getNewId(oldId);
        newChilds.append(newId);
        // A separator is appended only when another token follows this one.
        if (st.hasMoreTokens()) {
          newChilds.append(',');
        }
      } catch (NumberFormatException e) {
        // A token that is not a number is logged with the entry name and left out of the result.
        // Tokens with surrounding spaces also fail here, because Long.parseLong does not trim.
        context.log("Error parsing child id: " + e + " (entry=" + entryName + ")", e, false);
      }
    }
    return new ByteArrayStreamContent(newChilds.toString());
  }
}
