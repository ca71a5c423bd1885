package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.ServletTarget;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;

import java.awt.Window;
import java.util.ResourceBundle;

/**
 * Editor of a deploy target reached through a deployment servlet: one field for each of its
 * settings, taken over on OK.
 */
public class ServletDeploymentEditorDialog extends PropertyDialog implements ScheduleTaskDialog {

	private static final long serialVersionUID = 1L;

	private static final String PREFIX = "fs.admin.gui.schedule.ServletDeploymentEditorDialog_";

	private final ServletTarget _target;

	public ServletDeploymentEditorDialog(final Host host, final Window owner, final ServletTarget target) {
		// Every label is read from the host's resource bundle under PREFIX plus a suffix, so each
		// key must exist there.
		super(owner, host.getResourceBundle().getString(PREFIX + "Title"));
		_target = target;
		final ResourceBundle bundle = host.getResourceBundle();

		addEditor("path", bundle.getString(PREFIX + "Path"), TEXT).setValue(target.getPath());
		final InputComponent url = addEditor("servletUrl", bundle.getString(PREFIX + "ServletUrl"), TEXT);
		url.setValue(target.getServletUrl());
		// Only the servlet URL gets this property; every other field may be left empty.
		url.setProperty("empty", "false");
		addEditor("timeout", bundle.getString(PREFIX + "Timeout"), NUMBER).setValue(target.getTimeout());
		addEditor("login", bundle.getString(PREFIX + "Login"), TEXT).setValue(target.getLogin());
		addPassword("password", bundle.getString(PREFIX + "Password"), target.getPassword());
		addEditor("useHttpProxy", bundle.getString(PREFIX + "UseHttpProxy"), CHECK_BOX).setValue(target.getUseHttpProxy());
		addEditor("httpProxyHost", bundle.getString(PREFIX + "HttpProxyHost"), TEXT).setValue(target.getHttpProxyHost());
		addEditor("httpProxyPort", bundle.getString(PREFIX + "HttpProxyPort"), NUMBER).setValue(target.getHttpProxyPort());
		addEditor("httpProxyLogin", bundle.getString(PREFIX + "HttpProxyLogin"), TEXT).setValue(target.getHttpProxyLogin());
		addPassword("httpProxyPassword", bundle.getString(PREFIX + "HttpProxyPassword"), target.getHttpProxyPassword());
	}

	/** A text field that hides what is typed; unlike PASSWORD it may stay empty. */
	private void addPassword(final String name, final String label, final String value) {
		// A TEXT editor with hidden typing stands in for PASSWORD because these passwords may be
		// empty. The cast below relies on the TEXT editor's component being a RestrictedTextField.
		final InputComponent editor = addEditor(name, label, TEXT);
		((RestrictedTextField) editor.getComponent()).setHideTyping(true);
		editor.setValue(value);
	}

	/**
	 * @return true if the dialog was confirmed; the target then holds the edited values
	 */
	@Override
	public boolean getResult() {
		// A cancelled dialog returns before any setter runs, so the target keeps its old values.
		if (!super.getResult()) {
			return false;
		}
		_target.setPath((String) getValue("path"));
		// Blanks around the URL are dropped before it is stored.
		_target.setServletUrl(((String) getValue("servletUrl")).trim());
		final Object timeout = getValue("timeout");
		// Anything that is not a Number, such as an emptied field, is stored as a timeout of 0.
		_target.setTimeout(timeout instanceof Number ? ((Number) timeout).longValue() : 0);
		_target.setLogin((String) getValue("login"));
		_target.setPassword((String) getValue("password"));
		// The check box yields "1" when checked; any other value turns the proxy off.
		_target.setUseHttpProxy("1".equals(getValue("useHttpProxy")));
		_target.setHttpProxyHost((String) getValue("httpProxyHost"));
		final Object proxyPort = getValue("httpProxyPort");
		// As with the timeout, a missing or non-numeric port is stored as 0.
		_target.setHttpProxyPort(proxyPort instanceof Number ? ((Number) proxyPort).intValue() : 0);
		_target.setHttpProxyLogin((String) getValue("httpProxyLogin"));
		_target.setHttpProxyPassword((String) getValue("httpProxyPassword"));
		return true;
	}

	/**
	 * Loaded by name through ServletDeployTargetFactory, which hands over target and task.
	 */
	public static class Factory extends DeployTargetDialogFactory {

		@Override
		public ScheduleTaskDialog createDialog(final Host host, final Window parent) {
			return new ServletDeploymentEditorDialog(host, parent, (ServletTarget) getDeployTarget());
		}
	}
}
