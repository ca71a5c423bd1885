/*
 * Shows two texts side by side in a modal comparison dialog that has a single OK button. The
 * constructor fills the inherited title and header settings from localized messages, and perform
 * reads them back when it builds the diff pane inside a BorderLayout dialog.
 */
package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.ui.diff.FsCodeEditorDiffPane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class OpenComparisonDialogOperationImpl extends AbstractComparisionDialogOperation implements OpenComparisonDialogOperation {

	public OpenComparisonDialogOperationImpl(final SpecialistsBroker broker) {
		super(broker);
		final LocalizationAgent i18N = broker.requireSpecialist(LocalizationAgent.TYPE);
		setDialogTitle(i18N.getMessage("fs-resource.global_Comparison"));
		setOriginalHeader(i18N.getMessage("fs-resource.fs.client.access.editor_SourceObject"));
		setModifiedHeader(i18N.getMessage("fs-resource.fs.client.access.editor_ReferenceObject"));
	}

	@Override
	public void perform(final String sourceObject, final String referenceObject) {
		final Window window = GuiUtil.getActiveWindow(getBroker().requireSpecialist(UIAgent.TYPE).getApplicationWindow());
		final JDialog dialog = createDialog(window);
		// These CENTER and SOUTH constraints rely on the BorderLayout that createDialog gave the
		// content pane.
		dialog.getContentPane().add(createDiffPane(sourceObject, referenceObject, true), BorderLayout.CENTER);
		dialog.getContentPane().add(createButtonBar(dialog), BorderLayout.SOUTH);
		dialog.pack();
		// Set after pack, so the fixed 1000 by 700 size replaces the packed size.
		dialog.setSize(new Dimension(1000, 700));
		GuiUtil.centerWindow(dialog, window);
		dialog.setVisible(true);
	}

	private JPanel createButtonBar(final JDialog dialog) {
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		final LocalizationAgent i18N = getBroker().requireSpecialist(LocalizationAgent.TYPE);
		final JButton ok = new FsButton(i18N.getMessage("global_OK"));
		// Despite its name, this listener serves the OK button, and it only hides the dialog.
		final ActionListener cancelAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		ok.addActionListener(cancelAction);
		buttonPanel.add(ok);
		return buttonPanel;
	}

	/**
	 * Both titles and texts are set before diff() runs, so the comparison covers the final
	 * content; perform always passes true for readyOnly.
	 */
	private FsCodeEditorDiffPane createDiffPane(final String sourceObject, final String referenceObject, final boolean readyOnly) {
		final FsCodeEditorDiffPane codeEditorDiffPane = new FsCodeEditorDiffPane();
		codeEditorDiffPane.setFromTitle(getOriginalHeader());
		codeEditorDiffPane.setFromText(sourceObject);
		codeEditorDiffPane.setToTitle(getModifiedHeader());
		codeEditorDiffPane.setToText(referenceObject);
		codeEditorDiffPane.setReadOnly(readyOnly);
		codeEditorDiffPane.diff();
		return codeEditorDiffPane;
	}

	private JDialog createDialog(final Window window) {
		final SelfDisposingDialog dialog = new SelfDisposingDialog(window, getDialogTitle(), true);
		final Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		return dialog;
	}

}
