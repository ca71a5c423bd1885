/*
 * Asks for a new project's name and description, refuses the characters in FORBIDDEN_CHARS in both
 * fields, and rejects a name already contained in the given set of existing names.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.MultipleInputDialog;

import java.util.Set;

import javax.swing.event.DocumentEvent;

public class CreateProjectDialog extends MultipleInputDialog {

	private static final String name = CMSResourceBundle.getResourceBundle().getString("fs.admin_NameMsg");
	private static final String desc = CMSResourceBundle.getResourceBundle().getString("global_Description");

	private static final String[] fields = { name, desc };

	public static final String FORBIDDEN_CHARS = "<>'\"";

	/**
	 * Kept by reference, so later changes to the caller's set affect validation.
	 */
	final Set _existingNames;

	public CreateProjectDialog(GuiHost host, Set existingNames) {
		super(GuiHostDelegatingSpecialistsBroker.from(host),
				host.getResourceBundle().getString("fs.admin.CreateProjectDialog_CreateProjectMsg"),
				fields);
		setRestrictedForbiddenField( name, FORBIDDEN_CHARS );
		setRestrictedForbiddenField( desc, FORBIDDEN_CHARS );
		_existingNames = existingNames;
	}

	public void changedUpdate(DocumentEvent de) {
		// nothing to do
	}

	protected boolean checkInput(String fieldName, Object value) {
		// The base checks run first; the name lookup only adds a further restriction.
		if (!super.checkInput(fieldName, value)) {
			return false;
		}
		// An empty value skips the lookup and passes here if the base check passed; with "Shop" in
		// the set, typing "Shop" in the name field returns false.
		if (value.toString().length() > 0) {
			if (fieldName.equals(name)) {
				return !_existingNames.contains(value);
			}
		}
		return true;
	}

	public String getProjectName() {
		return getInput(name);
	}

	public String getProjectDescription() {
		return getInput(desc);
	}
}
