package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.FtpTarget;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.server.scheduler.DeployTargetDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Editor of an FTP deploy target: one field for each of its settings, taken over on OK.
 */
public class FtpDeploymentEditorDialog extends PropertyDialog implements ScheduleTaskDialog {

	private static final long serialVersionUID = 1L;

	private static final String PREFIX = "fs.admin.gui.schedule.FtpDeploymentEditorDialog_";

	private final FtpTarget _target;
	/**
	 * The timeouts (and the language) are set only when edited: an unset timeout stands for the
	 * server's default.
	 */
	private final Object _connectionTimeout;
	private final Object _dataTimeout;

	public FtpDeploymentEditorDialog(final Host host, final Window owner, final FtpTarget target) {
		super(owner, host.getResourceBundle().getString(PREFIX + "Title"));
		_target = target;
		final ResourceBundle bundle = host.getResourceBundle();

		addEditor("path", bundle.getString(PREFIX + "Path"), TEXT).setValue(target.getPath());
		final InputComponent hostEditor = addEditor("host", bundle.getString(PREFIX + "Host"), TEXT);
		hostEditor.setValue(target.getHost());
		hostEditor.setProperty("empty", "false");
		addEditor("login", bundle.getString(PREFIX + "Login"), TEXT).setValue(target.getLogin());
		addPassword("password", bundle.getString(PREFIX + "Password"), target.getPassword());
		final List<String> serverTypes = new ArrayList<String>();
		// The empty first entry stands for "no server type" and is stored as null.
		serverTypes.add("");
		for (final FtpTarget.FtpServerType serverType : FtpTarget.FtpServerType.values()) {
			serverTypes.add(serverType.getId());
		}
		addEditor("serverType", bundle.getString(PREFIX + "ServerType"), DROP_DOWN).init(serverTypes);
		// A target without a server type shows the empty entry.
		setValue("serverType", target.getFtpServerType() == null ? "" : target.getFtpServerType());
		addEditor("localActiveMode", bundle.getString(PREFIX + "LocalActiveMode"), CHECK_BOX).setValue(target.getLocalActiveMode());
		addEditor("sourceDirectory", bundle.getString(PREFIX + "SourceDirectory"), TEXT).setValue(target.getSourceDirectory());
		final TimeZone timeZone = target.getServerTimeZone();
		// No time zone shows as an empty field, and an empty field sets null again.
		addEditor("serverTimeZone", bundle.getString(PREFIX + "ServerTimeZone"), TEXT).setValue(timeZone == null ? "" : timeZone.getID());
		addEditor("serverLanguage", bundle.getString(PREFIX + "ServerLanguage"), TEXT).setValue(target.getServerLanguageLocale());
		addEditor("defaultTimeFormat", bundle.getString(PREFIX + "DefaultTimeFormat"), TEXT).setValue(target.getDefaultTimeFormat());
		addEditor("fallbackTimeFormat", bundle.getString(PREFIX + "FallbackTimeFormat"), TEXT).setValue(target.getFallbackTimeFormat());
		addEditor("asciiMode", bundle.getString(PREFIX + "AsciiMode"), CHECK_BOX).setValue(target.getUseAsciiMode());
		addEditor("blockTransferMode", bundle.getString(PREFIX + "BlockTransferMode"), CHECK_BOX).setValue(target.useBlockTransferMode());
		addEditor("connectionTimeout", bundle.getString(PREFIX + "ConnectionTimeout"), NUMBER).setValue(target.getConnectionTimeout());
		// The value is read back from the editor rather than taken from the target. getResult then
		// compares like with like, and only a real edit sets the timeout.
		_connectionTimeout = getValue("connectionTimeout");
		addEditor("dataTimeout", bundle.getString(PREFIX + "DataTimeout"), NUMBER).setValue(target.getDataTimeout());
		_dataTimeout = getValue("dataTimeout");
		addEditor("useProxy", bundle.getString(PREFIX + "UseProxy"), CHECK_BOX).setValue(target.getUseProxy());
		addEditor("proxyHost", bundle.getString(PREFIX + "ProxyHost"), TEXT).setValue(target.getProxyHost());
		addEditor("proxyPort", bundle.getString(PREFIX + "ProxyPort"), NUMBER).setValue(target.getProxyPort());
		addEditor("proxyType", bundle.getString(PREFIX + "ProxyType"), DROP_DOWN).init(Arrays.asList(FtpTarget.FtpProxyType.values()));
		setValue("proxyType", target.getProxyType());
		addEditor("proxyLogin", bundle.getString(PREFIX + "ProxyLogin"), TEXT).setValue(target.getProxyLogin());
		addPassword("proxyPassword", bundle.getString(PREFIX + "ProxyPassword"), target.getProxyPassword());
	}

	/** A text field that hides what is typed; unlike PASSWORD it may stay empty. */
	private void addPassword(final String name, final String label, final String value) {
		final InputComponent editor = addEditor(name, label, TEXT);
		((RestrictedTextField) editor.getComponent()).setHideTyping(true);
		editor.setValue(value);
	}

	/**
	 * @return true if the dialog was confirmed; the target then holds the edited values
	 */
	@Override
	public boolean getResult() {
		if (!super.getResult()) {
			return false;
		}
		_target.setPath((String) getValue("path"));
		_target.setHost((String) getValue("host"));
		_target.setLogin((String) getValue("login"));
		_target.setPassword((String) getValue("password"));
		final String serverType = (String) getValue("serverType");
		// The empty entry maps back to null, so no server type is stored.
		_target.setFtpServerType(serverType.length() == 0 ? null : serverType);
		_target.setLocalActiveMode("1".equals(getValue("localActiveMode")));
		_target.setSourceDirectory((String) getValue("sourceDirectory"));
		final String timeZone = ((String) getValue("serverTimeZone")).trim();
		// TimeZone.getTimeZone returns GMT for an id it does not know, so a typo such as
		// "Europe/Berlim" silently becomes GMT.
		_target.setServerTimeZone(timeZone.length() == 0 ? null : TimeZone.getTimeZone(timeZone));
		final String language = ((String) getValue("serverLanguage")).trim();
		// The locale is replaced only when its text changed. The whole text becomes the language,
		// so an untouched "de_DE" keeps the stored locale with its country.
		if (!language.equals(Objects.toString(_target.getServerLanguageLocale(), ""))) {
			_target.setServerLanguageLocale(language.length() == 0 ? null : new Locale(language));
		}
		_target.setDefaultTimeFormat((String) getValue("defaultTimeFormat"));
		_target.setFallbackTimeFormat((String) getValue("fallbackTimeFormat"));
		_target.setUseAsciiMode("1".equals(getValue("asciiMode")));
		_target.setUseBlockTransferMode("1".equals(getValue("blockTransferMode")));
		final Object connectionTimeout = getValue("connectionTimeout");
		// Only an edited timeout is set. A cleared field, which is not a Number, sets null and so
		// the server's default.
		if (!connectionTimeout.equals(_connectionTimeout)) {
			_target.setConnectionTimeout(connectionTimeout instanceof Number ? ((Number) connectionTimeout).longValue() : null);
		}
		final Object dataTimeout = getValue("dataTimeout");
		if (!dataTimeout.equals(_dataTimeout)) {
			_target.setDataTimeout(dataTimeout instanceof Number ? ((Number) dataTimeout).longValue() : null);
		}
		_target.setUseProxy("1".equals(getValue("useProxy")));
		_target.setProxyHost((String) getValue("proxyHost"));
		final Object proxyPort = getValue("proxyPort");
		// A cleared or non-numeric port is stored as 0.
		_target.setProxyPort(proxyPort instanceof Number ? ((Number) proxyPort).intValue() : 0);
		_target.setProxyType((FtpTarget.FtpProxyType) getValue("proxyType"));
		_target.setProxyLogin((String) getValue("proxyLogin"));
		_target.setProxyPassword((String) getValue("proxyPassword"));
		return true;
	}

	/**
	 * Loaded by name through FtpDeployTargetFactory, which hands over target and task.
	 */
	public static class Factory extends DeployTargetDialogFactory {

		@Override
		public ScheduleTaskDialog createDialog(final Host host, final Window parent) {
			return new FtpDeploymentEditorDialog(host, parent, (FtpTarget) getDeployTarget());
		}
	}
}
