/*
 * Wizard page that asks for a server backup timeout. The digits-only field is named
 * "BackupTimeout" so that its text reaches the wizard data under that key, and it starts at 120.
 * The number sits between two labels in a single row of a three-column table.
 */
package de.galbevo.firstspirit.admin.gui.backup;

import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;

import info.clearthought.layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.netbeans.spi.wizard.WizardPage;

public class ServerBackupPage extends WizardPage {

	protected ServerBackupPage(final ExtendedResourceBundle resourceBundle) {
		super("ServerBackupPage", resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_DoServerBackupTitle"));
		
		final JTextField timeoutTF = new RestrictedTextField(5, "0123456789");
		timeoutTF.setName("BackupTimeout");
		
		final double preferred = TableLayout.PREFERRED;
		// The second row takes all remaining height, which keeps the timeout row at the top of the
		// page.
		final TableLayout tl = new TableLayout(new double[]{preferred, preferred, preferred }, new double[]{preferred, TableLayout.FILL});
		tl.setHGap(5);
		tl.setVGap(2);
		setLayout(tl);
		final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
		add(new JLabel(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_ServerBackupTimeout1")), cb.at(0, 0));
		add(timeoutTF, cb.at(1, 0));
		add(new JLabel(resourceBundle.getString("fs-resource.fs.admin.gui.BackupWizard_ServerBackupTimeout2")), cb.at(2, 0));
		
		timeoutTF.setText("120");
	}

}
