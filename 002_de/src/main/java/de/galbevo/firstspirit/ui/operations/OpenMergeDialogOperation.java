package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.agency.OperationType;

/**
 * This operation opens a dialog where a modified data set is compared to the original one.
 * In case this data set is text-based, there's a visual diff provided, allowing one marking changes manually
 * to be included in the resulting data set.
 * <p/>
 * The new data set is assumed to have been derived from the original one, i.e. you should pass the
 * result of some kind of editing in {@code modified} and the source of this editing in {@code original}.
 * <p>
 * Client implementations will handle this operation depending on their capabilities.
 * </p>
 */
public interface OpenMergeDialogOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<OpenMergeDialogOperation> TYPE = new OperationType<OpenMergeDialogOperation>() {};

  /**
   * Sets the title used for the created dialog
   *
   * @param title The title to use, may be {@code null} resulting in a default title
   */
  void setDialogTitle(String title);

  /**
   * Defines the header text to be shown above the original data set.
   *
   * @param header The header text to use, or {@code null} for using the default text "original"
   */
  void setOriginalHeader(String header);

  /**
   * Defines the header text to be shown above the modified data set.
   *
   * @param header The header text to use, or {@code null} for using the default text "modified"
   */
  void setModifiedHeader(String header);

  /**
   * Performs the operation with the previously configured setup and shows the according merge dialog.
   *
   * @param original The original data set, in some way edited to form {@code modified}
   * @param modified The modified data set, derived from {@code original}
   * @return the result of the merge performed by user or {@code null} in case user hit "cancel"
   */
  String perform(final String original, final String modified);
}
