package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Switch for setting the usage mode for a dataset.
 *
 * @since 5.0.100
 */
@GomDoc(description = "Switch for setting the usage mode for a dataset.", since = "5.0.100")
public enum LinkMode {

  /**
   * Display a text box plus action buttons for link creation and editing.
   */
  @GomDoc(description = "Display a text box plus action buttons for link creation and editing.", since = "5.0.100")
  DIALOG,

  /**
   * Display a full inline form and use a selection dialog for creation of links.
   */
  @GomDoc(description = "Display a full inline form and use a selection dialog for creation of links.", since = "5.0.100")
  INLINE,

}
