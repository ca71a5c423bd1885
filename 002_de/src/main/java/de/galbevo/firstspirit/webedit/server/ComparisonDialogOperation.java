package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.storage.Revision;

import java.util.List;

/**
 * This {@link de.galbevo.firstspirit.agency.OperationAgent42 OperationAgent42} can be used to open a comparison dialog to show differences between two revisions of a {@link DataProvider}.
 */
public interface ComparisonDialogOperation {

  /**
   * Type of this {@link ComparisonDialogOperation}.
   */
  OperationType<ComparisonDialogOperation> TYPE = new OperationType<ComparisonDialogOperation>() {};

  /**
   * The baseRevision to compare to. If not set or <code>null</code> the basePage is defaulting to working version.
   *
   * @param baseRevision
   *          to use as base for comparison
   *
   * @return this operation
   */
  ComparisonDialogOperation baseRevision(Revision baseRevision);

  /**
   * The revision to compare with. Obligatory to proceed the operation
   *
   * @param compareRevision
   *          to compare with
   *
   * @return this operation
   */
  ComparisonDialogOperation compareToRevision(Revision compareRevision);

  /**
   * The languages to select for comparison.
   *
   * @param languages
   *          the languages to preselect, or an empty {@link List}.
   *
   * @return this operation
   */
  ComparisonDialogOperation languages(List<Language> languages);

  /**
   * Triggers the comparison process.
   *
   * @param dataProvider
   *          to compare in the comparison dialog
   */
  void perform(DataProvider dataProvider);
}
