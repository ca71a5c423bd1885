/*
 * Radiobutton form field that adds nothing to AbstractGomGridSelect except its
 * CMS_INPUT_RADIOBUTTON tag, returned by getDefaultTag.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Radiobutton form field.
 *
 */
@GomDoc(description = "Radiobutton form field.", since = "2.0")
public class GomRadiobutton extends AbstractGomGridSelect {
  private static final long serialVersionUID = 1L;
  public static final String TAG = "CMS_INPUT_RADIOBUTTON";

  @Override
  protected String getDefaultTag() {
    return TAG;
  }
}
