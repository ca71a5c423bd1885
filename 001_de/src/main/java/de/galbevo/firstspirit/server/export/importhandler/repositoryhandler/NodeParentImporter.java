/*
 * Rewrites parent-pointer revisions during import. It accepts the node-parent and release-parent
 * types and remaps their ids through the import context while keeping their type. The content is a
 * parent id stored as UTF-8 text, which is parsed, remapped and written back as text.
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

public class NodeParentImporter implements RepositoryFileImporter {
  @Override
  public boolean accept(final Type type) {
    // Matches by equals against fourteen parent types: a plain and a release variant for each of
    // six stores, plus the global system store parent and the generic store node parent. Any other
    // type returns false.
    return type.equals(Types.PAGE_STORE_NODE_PARENT) ||
        type.equals(Types.PAGE_STORE_NODE_RELEASE_PARENT) ||
        type.equals(Types.CONTENT_STORE_NODE_PARENT) ||
        type.equals(Types.CONTENT_STORE_NODE_RELEASE_PARENT) ||
        type.equals(Types.MEDIA_STORE_NODE_PARENT) ||
        type.equals(Types.MEDIA_STORE_NODE_RELEASE_PARENT) ||
        type.equals(Types.SITE_STORE_NODE_PARENT) ||
        type.equals(Types.SITE_STORE_NODE_RELEASE_PARENT) ||
        type.equals(Types.TEMPLATE_STORE_NODE_PARENT) ||
        type.equals(Types.TEMPLATE_STORE_NODE_RELEASE_PARENT) ||
        type.equals(Types.GLOBAL_STORE_NODE_PARENT) ||
        type.equals(Types.GLOBAL_STORE_NODE_RELEASE_PARENT) ||
        type.equals(Types.GLOBAL_SYSSTORE_NODE_PARENT) ||
        type.equals(Types.STORE_NODE_PARENT);
  }

  @Override
  public long importId(final ImportContext context, final long oldId, final Type oldType) throws IOException {
    return context.getNewId(oldId);
  }

  @Override
  public Type importType(final ImportContext context, final long oldId, final Type oldType) throws IOException {
    // The type is kept unchanged; only the id and the content are remapped.
    return oldType;
  }

  @Override
  public StreamContent importData(final ImportContext context, final String entryName, final RevisionImpl revision, final StreamContent data) throws IOException {
    // read parent id as text
    final String oldParent = ExportUtil.readInputStream(data.getInputStream(), "UTF-8");
    try {
      // Text that is not a plain signed decimal long throws NumberFormatException and takes the
      // orphan branch below.
      final long oldParentId = Long.parseLong(oldParent);
      // use id mapping for parent id
      final long newParentId;
      // For example, -42 is looked up as 42 through getNewId, and if that returns 7 the stored
      // parent becomes -7.
      if (oldParentId < 0) {
        // -1 keeps its value and is never looked up in the mapping.
        if (oldParentId == -1) {
          newParentId = -1;
        } else {
          // other negative ids: map the positive id and keep the negative sign
          newParentId = -context.getNewId(-oldParentId);
        }
      } else {
        newParentId = context.getNewId(oldParentId);
      }
      // The new id is written back as plain decimal text, the same form it was read in.
      return new ByteArrayStreamContent(String.valueOf(newParentId));
    } catch (NumberFormatException e) {
      // A bad entry does not abort the import: the error is logged with the entry name, and the
      // node is written as an orphan.
      context.log("Error parsing parent id: " + e + " (entry=" + entryName + ")", e, false);
      // assume orphan
      return new ByteArrayStreamContent("-1");
    }
  }
}
