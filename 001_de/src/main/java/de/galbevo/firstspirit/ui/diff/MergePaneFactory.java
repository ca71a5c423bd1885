package de.galbevo.firstspirit.ui.diff;

import com.jidesoft.diff.CodeEditorMergePane;
import com.jidesoft.diff.Conflict;
import com.jidesoft.diff.Difference;
import com.jidesoft.diff.Merge;
import com.jidesoft.editor.CodeEditor;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * A factory class creating custom {@link MergePane}s.
 */
public class MergePaneFactory {

	private final AcceptNonConflicts _acceptNonConflicts;
	private final boolean _twoWayMode;
	private final SpecialistsBroker _broker;

	public MergePaneFactory(boolean twoWayMode, AcceptNonConflicts acceptNonConflicts, SpecialistsBroker specialistsBroker) {
		_twoWayMode = twoWayMode;
		_acceptNonConflicts = acceptNonConflicts;
		_broker = specialistsBroker;
	}

	/**
	 * This creates a default MergePane.
	 *
	 * @return a new MergePane instance
	 */
	public MergePane create() {
		return new MergePane();
	}

	/**
	 * This extends the {@link CodeEditorMergePane} class to
	 * customize the created {@link CodeEditor} instances,
	 * synchronizes their horizontal scroll bars and accepts
	 * non conflicting differences according to {@link AcceptNonConflicts}.
	 */
	public class MergePane extends CodeEditorMergePane {

		private Set<CodeEditor> _codeEditors;
		private CodeEditorAdjustmentListener _adjustmentListener;

		public MergePane() {
			this("", "", "");
		}

		public MergePane(final String fromText, final String toText, final String otherText) {
			super(fromText, toText, otherText);
			getAdjustmentListener().setEnabled(true);
		}

		@Override
		protected void customizeEditor(final CodeEditor codeEditor, final int id) {
			// Set.add returns false for a known editor, which keeps repeated customization from
			// adding a second listener.
			if (getCodeEditors().add(codeEditor)) {
				codeEditor.getHorizontalScrollBar().addAdjustmentListener(getAdjustmentListener());
			}
			super.customizeEditor(codeEditor, id);
			codeEditor.setVirtualSpaceAllowed(false);
			codeEditor.setReplaceTabWithSpace(false);
		}

		/**
		 * Returns all underlying code editors.
		 *
		 * @return a set of code editors
		 */
		private Set<CodeEditor> getCodeEditors() {
			// Lazy because the super constructor may call customizeEditor before this object's
			// fields are initialized.
			if (_codeEditors == null) {
				_codeEditors = new HashSet<CodeEditor>();
			}
			return _codeEditors;
		}

		/**
		 * The adjustment listener to synchronize all of the code editor's horizontal scroll bar.
		 *
		 * @return a synchronized scroll bar adjustment listener
		 */
		private CodeEditorAdjustmentListener getAdjustmentListener() {
			if (_adjustmentListener == null) {
				_adjustmentListener = new CodeEditorAdjustmentListener(getCodeEditors());
			}
			return _adjustmentListener;
		}

		protected Merge<CharSequence> createMerge() {
			return new Merge<CharSequence>(getFromItems(), getToItems(), getOtherItems()) {
				@Override
				public List<Conflict> merge() {
					List<Conflict> conflicts = super.merge();

					// ALL is not handled here; the caller accepts all non-conflicts after merging,
					// and NONE leaves every difference for the user.
					if (_acceptNonConflicts == AcceptNonConflicts.ORIGINAL || _acceptNonConflicts == AcceptNonConflicts.MODIFIED) {
						final List<Conflict> notConflicted = new ArrayList<Conflict>();
						for (final Conflict conflict : conflicts) {
							if (!conflict.isConflicted()) {
								notConflicted.add(conflict);
							}
						}

						// ORIGINAL takes from/to differences and MODIFIED takes to/other
						// differences, each limited to the non-conflicted entries.
						final List<Difference> diffs = _acceptNonConflicts == AcceptNonConflicts.ORIGINAL ?
								MergePane.this.getFromToDifferences(notConflicted) : MergePane.this.getToOtherDifferences(notConflicted);
						final CodeEditor editor = _acceptNonConflicts == AcceptNonConflicts.ORIGINAL ? MergePane.this._fromEditor : MergePane.this._otherEditor;
						for (final Difference diff : diffs) {
							// An added end of -1 marks a pure deletion on the result side, so the
							// deleted lines are inserted, e.g. start 3, end 5 inserts 3 lines.
							if (diff.getAddedEnd() == -1) {
								MergePane.this.insert(editor, diff.getAddedStart(), diff.getDeletedStart(),
										diff.getDeletedEnd() - diff.getDeletedStart() + 1, false);
							} else if (diff.getDeletedEnd() == -1) {
								// A deleted end of -1 marks a pure addition, so the added lines are
								// replaced by no lines of the editor.
								MergePane.this.replace(editor, diff.getAddedStart(), diff.getAddedEnd() - diff.getAddedStart() + 1,
										diff.getDeletedStart(), 0, false);
							} else {
								MergePane.this.replace(editor, diff.getAddedStart(), diff.getAddedEnd() - diff.getAddedStart() + 1,
										diff.getDeletedStart(), diff.getDeletedEnd() - diff.getDeletedStart() + 1, false);
							}
							// Each accepted difference is removed from the conflict list so it no
							// longer shows as open.
							conflicts = MergePane.this.ignoreConflict(conflicts, diff);
						}
					}
					return conflicts;
				}
			};
		}

		@Override
		protected String getResourceString(final String key) {
			// In two-way mode the from and to texts are identical, so texts about conflicts are
			// adjusted or blanked.
			if (_twoWayMode) {
				// adjust texts shown to user
				switch (key) {
					case "DiffPane.accept.tooltip":
						// use the merge dialog operation's 'accept all changes' text
						return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.gui.ui.operations.OpenMergeDialogOperation_AcceptAllChanges");
					case "DiffPane.noConflict":
						return "";
				}
			}
			return super.getResourceString(key);
		}

		@Override
		protected JComponent createLegendBar() {
			final JComponent legendBar = super.createLegendBar();
			if (_twoWayMode) {
				// remove the last four legend entries
				legendBar.remove(legendBar.getComponentCount() - 1);
				legendBar.remove(legendBar.getComponentCount() - 1);
				legendBar.remove(legendBar.getComponentCount() - 1);
				legendBar.remove(legendBar.getComponentCount() - 1);
			}
			return legendBar;
		}
	}
}
