package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.agency.OperationType;

/**
 * The {@code OpenComparisonDialogOperation} opens a dialog displaying the comparison of two text-based data sets.
 * <p>
 * The comparison will be shown in the same style as conflicts if modifications from two users are
 * compared.
 *
 * @see OpenMergeDialogOperation
 */
public interface OpenComparisonDialogOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<OpenComparisonDialogOperation> TYPE = new OperationType<OpenComparisonDialogOperation>() {};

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
   * Performs the operation with the previously configured setup and shows the according comparison dialog.
   *
   * @param original The original data set, in some way edited to form {@code modified}
   * @param modified The modified data set, derived from {@code original}
   */
  void perform(final String original, final String modified);
}
