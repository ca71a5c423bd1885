/*
 * Shows the export-content choice of a backup as two mutually exclusive radio buttons under a
 * description, with content export selected at first.
 */
package de.galbevo.firstspirit.admin.gui.backup;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;

import info.clearthought.layout.TableLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.netbeans.spi.wizard.WizardPage;

/**
 * Selects whether the backup contains the content or not.
 *
 */
public class ExportContentPage extends WizardPage
{
	protected ExportContentPage(final ExtendedResourceBundle resourceBundle)
	{
		super("ExportContentPage", resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane10Title"));

		final JRadioButton exportContent = new JRadioButton(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_ContentExportMsg"));
		// Only this button is named, so the wizard data holds its selected state under
		// EXPORT_CONTENT. Picking the other button deselects it through the group, which leaves
		// that key false.
		exportContent.setName(EnterpriseBackupWizard.EXPORT_CONTENT);
		final JRadioButton noExportContent = new JRadioButton(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_NoContentExportMsg"));
		final ButtonGroup buttons = new ButtonGroup();

		buttons.add(exportContent);
		buttons.add(noExportContent);

		final double p = TableLayout.PREFERRED;
		final double f = TableLayout.FILL;

		// One column that fills the width and three rows of preferred height: the description,
		// then the two choices.
		final TableLayout tl = new TableLayout(new double[]{f}, new double[]{p,p,p});
		tl.setHGap(2);
		tl.setVGap(2);
		setLayout(tl);

		final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
		add(new JLabel(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_Pane10Description")), cb.at(0,0));
		add(exportContent,cb.at(0,1));
		add(noExportContent,cb.at(0,2));

		exportContent.setSelected(true);
	}
}
