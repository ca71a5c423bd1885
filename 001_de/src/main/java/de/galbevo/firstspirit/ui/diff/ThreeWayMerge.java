package de.galbevo.firstspirit.ui.diff;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Opens a 3-Way-Merge dialog.
 *
 */
public class ThreeWayMerge {

	private final SpecialistsBroker _broker;
	private String _dialogTitle;
	private String _originalHeader;
	private String _modifiedHeader;
	private String _resultHeader;
	private AcceptNonConflicts _acceptNonConflicts;
	private boolean _twoWayMode;

	/**
	 * Creates a initialized {@link ThreeWayMerge} instance.
	 *
	 * @param specialistsBroker the broker instance.
	 */
	public ThreeWayMerge(final SpecialistsBroker specialistsBroker) {
		_broker = specialistsBroker;
		final LocalizationAgent loc = _broker.requireSpecialist(LocalizationAgent.TYPE);
		// Defaults; callers may override each text with the setters before calling perform.
		setDialogTitle(loc.getMessage("fs-resource.global_Merge"));
		setOriginalHeader(loc.getMessage("fs-resource.fs.client.access.editor_SourceObject"));
		setModifiedHeader(loc.getMessage("fs-resource.fs.client.access.editor_ReferenceObject"));
		setResultHeader(loc.getMessage("fs-resource.fs.client.access.editor_DifferenceObject"));
		setAcceptNonConflicts(AcceptNonConflicts.NONE);
	}

	/**
	 * Sets the title of the merge dialog.
	 */
	public void setDialogTitle(String title) {
		_dialogTitle = title;
	}

	/**
	 * Sets the title shown above the original text.
	 */
	public void setOriginalHeader(String title) {
		_originalHeader = title;
	}

	/**
	 * Sets the title shown above the other text.
	 */
	public void setModifiedHeader(String title) {
		_modifiedHeader = title;
	}

	/**
	 * Sets the title shown above the result text.
	 */
	public void setResultHeader(String title) {
		_resultHeader = title;
	}

	/**
	 * Set the {@link AcceptNonConflicts} mode.
	 * What differences should automatically be accepted in the merging process.
	 *
	 * @param acceptNonConflicts the mode
	 */
	public void setAcceptNonConflicts(AcceptNonConflicts acceptNonConflicts) {
		_acceptNonConflicts = acceptNonConflicts;
	}

	/**
	 * Returns the merged result.
	 *
	 * @param orig the original text
	 * @param mod  the modified text
	 *
	 * @return the merged text
	 */
	public String perform(String orig, String mod) {
		// This flag stays set, so later three-way calls on the same instance also run in two-way
		// mode.
		_twoWayMode = true;
		// The original doubles as the starting result text, so the user merges changes from the
		// modified text into it.
		return perform(orig, orig, mod);
	}

	/**
	 * Returns the merged result or {@code null} if the user has canceled.
	 *
	 * @param orig  the original text
	 * @param dest  the destination text
	 * @param other the other text
	 * @return the merged text
	 */
	public String perform(String orig, String dest, String other) {
		final Window parent = GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());
		// The dialog is modal, so setVisible below blocks until the dialog is hidden.
		final SelfDisposingDialog diff = new SelfDisposingDialog(parent, _dialogTitle, true);
		diff.setLayout(new BorderLayout());
		// Stays null unless Apply succeeds, so closing or cancelling makes perform return null.
		AtomicReference<String> result = new AtomicReference<>();

		MergePaneFactory.MergePane mergePane = createMergePane(orig, dest, other);
		diff.getContentPane().add(mergePane, BorderLayout.CENTER);
		diff.getContentPane().add(createButtonbar(diff, mergePane, result), BorderLayout.SOUTH);

		diff.pack();
		// Size is set after pack, overriding the packed size with a fixed 1000 by 700.
		diff.setSize(new Dimension(1000, 700));
		GuiUtil.centerWindow(diff, parent);
		diff.setVisible(true);

		return result.get();
	}

	/**
	 * Create a new merge pane and set the given texts.
	 *
	 * @param orig  the original text
	 * @param dest  the destination text
	 * @param other the other text
	 * @return a fully initialized merge pane
	 */
	private MergePaneFactory.MergePane createMergePane(String orig, String dest, String other) {
		final MergePaneFactory factory = new MergePaneFactory(_twoWayMode, _acceptNonConflicts, _broker);
		final MergePaneFactory.MergePane mergePane = factory.create();
		mergePane.setFromTitle(_originalHeader);
		mergePane.setFromText(orig);
		mergePane.setOtherTitle(_modifiedHeader);
		mergePane.setOtherText(other);
		mergePane.setToTitle(_resultHeader);
		mergePane.setToText(dest);
		// Texts must all be set before merge, which computes the differences and applies ORIGINAL
		// or MODIFIED acceptance.
		mergePane.merge();
		if (_acceptNonConflicts == AcceptNonConflicts.ALL) {
			// ALL is applied after merge because it needs the computed conflicts.
			mergePane.acceptNonConflicts();
		}

		return mergePane;
	}

	/**
	 * Create a button bar with an apply and cancel button to process or abort merging.
	 *
	 * @param diff      the dialog to hide if the apply or cancel button was pressed
	 * @param mergePane the merge pane to read the result text from
	 * @param result    the resulting text
	 * @return the button bar panel
	 */
	private JPanel createButtonbar(final JDialog diff, final MergePaneFactory.MergePane mergePane, final AtomicReference<String> result) {
		final LocalizationAgent loc = _broker.requireSpecialist(LocalizationAgent.TYPE);
		final JButton apply = new FsButton(loc.getMessage("global_Apply"));
		final ActionListener applyAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The result is taken only when no conflicts remain; otherwise the user is told
				// there are open issues and the dialog stays open.
				if (mergePane.getConflicts().isEmpty()) {
					result.set(mergePane.getToText());
					diff.setVisible(false);
					diff.dispose();
				} else {
					final RequestOperation request = Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
					request.perform(loc.getMessage("fs-resource.ui.operations.Merge_openIssues"));
				}
			}
		};
		apply.addActionListener(applyAction);

		final JButton cancel = new FsButton(loc.getMessage("global_Cancel"));
		final ActionListener cancelAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only hiding is needed to return from the modal setVisible call; result remains
				// null.
				diff.setVisible(false);
			}
		};
		cancel.addActionListener(cancelAction);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(apply);
		buttonPanel.add(cancel);
		return buttonPanel;
	}
}
