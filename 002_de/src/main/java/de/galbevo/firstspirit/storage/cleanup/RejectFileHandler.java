/*
 * Claims project custom property, workflow task, delta-reference and store-version files and
 * reports none of them for deletion, so accepted files are kept.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.storage.FileHandle;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Collection;

class RejectFileHandler implements RevisionFileHandler {
  public boolean accept(FileHandle file) {
    final Type baseType = file.getType().getBaseType();
    // Most kinds are matched by base type, but each store-version type must match the file's exact
    // type.
    return baseType.equals(Types.PROJECT_CUSTOM_PROPERTIES) ||
      baseType.equals(Types.WORKFLOW_TASK) ||
      file.getType().equals(Types.PAGE_STORE_VERSION) ||
      file.getType().equals(Types.SITE_STORE_VERSION) ||
      file.getType().equals(Types.MEDIA_STORE_VERSION) ||
      file.getType().equals(Types.CONTENT_STORE_VERSION) ||
      file.getType().equals(Types.TEMPLATE_STORE_VERSION) ||
      file.getType().equals(Types.GLOBAL_STORE_VERSION) ||
      isDeltaReference(baseType);
  }

  @Override
  public Collection<FileHandle> getDeleteFiles(CleanUpContext context, FileHandle file) throws IOException {
    return null;
  }

  /**
   * Treats incoming-reference base types and the broken-names reference type as delta references.
   */
  static boolean isDeltaReference(Type baseType) {
    return Types.isIncomingReference(baseType) ||
      baseType.equals(Types.REFS_BROKEN_NAMES);
  }
}
