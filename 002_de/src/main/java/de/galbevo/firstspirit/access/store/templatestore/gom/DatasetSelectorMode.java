package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * The two constants are alternative ways to choose the source.
 */
@GomDoc(description = "Defines how the source of a dataset is chosen.", since = "5.2")
public enum DatasetSelectorMode {

  @GomDoc(description = "Choose the source in a dialog", since = "5.2")
  DIALOG,

  @GomDoc(description = "Choose the source from a list", since = "5.2")
  LIST

}
