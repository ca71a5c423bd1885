package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * A form uses exactly one of these ways to select a dataset.
 */
@GomDoc(description = "Defines how a dataset is selected.", since = "5.2")
public enum DatasetMode {

  @GomDoc(description = "Select by a dialog", since = "5.2")
  DIALOG,

  @GomDoc(description = "Select by a sheet", since = "5.2")
  SHEET,

  @GomDoc(description = "Select by a combobox", since = "5.2")
  COMBOBOX

}
