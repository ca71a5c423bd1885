/*
 * Asks for a new group's name, external name, email address and two flags, external and admin. The
 * resource texts loaded once into the static fields serve both as labels and as keys for
 * getJComponentMyName. The external name field and the admin flag are enabled only while the
 * external flag is checked, refreshed after the components are built and on every item change.
 * Input is valid when the group name is not blank and, for an external group, the external name is
 * not blank either.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.common.gui.MultipleInputDialog;

import java.awt.event.ItemEvent;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

public class CreateGroupDialog extends MultipleInputDialog {


	private static final ExtendedResourceBundle rb = CMSResourceBundle.getResourceBundle();
	private static final String name           = rb.getString("fs.admin_GroupNameMsg");
	private static final String externalName   = rb.getString("fs.admin_GroupExternalNameMsg");
	private static final String email          = rb.getString("fs-resource.fs.admin_GroupEmail");
	private static final String external       = rb.getString("fs.admin_GroupExternalMsg");
	private static final String admin          = rb.getString("fs.admin_GroupAdminMsg");


	public CreateGroupDialog( SpecialistsBroker broker ) {
		// The third array names the two fields that isExternal and isAdmin read back as buttons;
		// the other fields are read as text components.
		super( broker,
		       broker.requireSpecialist( LocalizationAgent.TYPE ).getMessage( "de.galbevo.firstspirit.client_CreateNewGroupMsg" ),
		       new String[] {name, externalName, email, external, admin}, new String[0],
		       new String[] {external, admin}, new String[0] );
	}

	protected boolean checkInput( String fieldName, Object value ) {
		// Ignores which field changed and checks the whole form: name "Editors" with external
		// checked and external name "  " gives false.
		return (!isEmpty( getGroupName() )) && (!isExternal() || !isEmpty( getExternalName() ));
	}

	protected void createComponents() {
		super.createComponents();
		getJComponentMyName(admin).setEnabled( isExternal() );
		getJComponentMyName(externalName).setEnabled( isExternal() );
	}

	public void itemStateChanged(ItemEvent e) {
		super.itemStateChanged(e);
		getJComponentMyName(admin).setEnabled( isExternal() );
		getJComponentMyName(externalName).setEnabled( isExternal() );
	}

	public String getGroupName() {
		return  ((JTextComponent)getJComponentMyName(name)).getText();
	}

	public String getExternalName() {
		return  ((JTextComponent)getJComponentMyName(externalName)).getText();
	}

	public boolean isAdmin() {
		return  ((AbstractButton)getJComponentMyName(admin)).isSelected();
	}

	public boolean isExternal() {
		return  ((AbstractButton)getJComponentMyName(external)).isSelected();
	}

	public String getEmail() {
		// A blank address is returned as null rather than as spaces.
		String s = ((JTextComponent)getJComponentMyName(email)).getText();
		if (!isEmpty( s )) {
			return s;
		}
		return null;
	}

	/**
	 * Whitespace-only text counts as empty, so "   " is refused as a group name.
	 */
	private static boolean isEmpty( String s ) {
		return s == null || s.trim().length() == 0;
	}
}
