package de.galbevo.firstspirit.store.access.nexport.operations;

import java.util.List;

/**
 * Used while import with a defined {@link ImportOperation#setImportFilter import filter}. It contains all needed
 * information to allow or deny the import of the described element.
 */
public interface ImportElementInfo {
  /** Returns the numerical id of the described node. */
  long getId();
  /** Returns the name of the described node. */
  String getName();
  /** Returns the {@link ImportElementInfo} of the parent element, or {@code null} if none exists. */
  ImportElementInfo getParent();
  /** Returns a list of all importable child element infos as {@link ImportElementInfo} objects. */
  List<ImportElementInfo> getChildren();
}
