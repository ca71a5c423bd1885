/*
 * Opens an FTP connection for an FtpTarget, logs in and wraps the connection as a file system.
 * create delegates to createFtpFileSystem, which gets the listing-parser configuration from
 * getConfig, sets timeouts and an optional proxy socket factory, connects, and checks the reply
 * with checkLastCommand. It then logs in and chooses passive or active mode. The returned
 * FileSystemImpl holds the connected FTPClient through FtpFileSystemOperations. An IOException
 * from any step becomes a FactoryException.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Factory;
import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.schedule.FtpTarget;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FileSystemImpl;
import de.galbevo.firstspirit.io.FtpFileHandle;
import de.galbevo.firstspirit.io.FtpFileSystemOperations;

import java.io.IOException;
import java.net.Socket;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.net.DefaultSocketFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

public class FtpFileSystemFactory implements Factory<FileSystem<FtpFileHandle>, FtpTarget> {
	/**
	 * The class itself serves as the logging category for Logging.logDebug.
	 */
	private static final Class<?> LOGGER = FtpFileSystemFactory.class;

	@Override
	public FileSystem<FtpFileHandle> create(final FtpTarget target) {
		try {
			return createFtpFileSystem(target);
		} catch (final IOException e) {
			throw new FactoryException("cannot create ftp file system layer - " + e, e);
		}
	}

	private FileSystem<FtpFileHandle> createFtpFileSystem(final FtpTarget target) throws IOException {
		final String targetHost = target.getHost();

		final FTPClientConfig config = getConfig(target);

		final FTPClient ftpClient = new FTPClient();
		// This is set before connect so the control channel uses UTF-8 from the first command.
		ftpClient.setControlEncoding("UTF-8");
		long connectTimeout = target.getConnectionTimeout();
		// A value of -1 keeps the client's default. Other values are multiplied by 1000 and cast
		// to int, so 30 becomes 30000.
		if (connectTimeout != -1) {
			ftpClient.setDefaultTimeout((int) (connectTimeout * 1000L));
		}
		long dataTimeout = target.getDataTimeout();
		if (dataTimeout != -1) {
			ftpClient.setDataTimeout((int) (dataTimeout * 1000L));
		}
		ftpClient.configure(config);

		if (target.getUseProxy()) {
			// Both createSocket variants ignore the requested address and connect to the proxy
			// host and port, so the control connection goes to the proxy.
			ftpClient.setSocketFactory(new DefaultSocketFactory() {
				@Override
				public Socket createSocket() throws IOException {
					return super.createSocket(target.getProxyHost(), target.getProxyPort());
				}

				@Override
				public Socket createSocket(final String host, final int port) throws IOException {
					return super.createSocket(target.getProxyHost(), target.getProxyPort());
				}
			});
			Logging.logDebug("connecting to ftp server '" + targetHost +
					"', using proxy '" + target.getProxyHost() + '\'', LOGGER);
		} else {
			Logging.logDebug("connecting to ftp server '" + targetHost + '\'', LOGGER);
		}

		// A port is split off at the last colon, so "host:2121" connects to host on port 2121. A
		// non-numeric suffix throws NumberFormatException, which create does not wrap.
		final int separatorIndex = targetHost.lastIndexOf(':');
		if (separatorIndex != -1) {
			final String host = targetHost.substring(0, separatorIndex);
			final int port = Integer.parseInt(targetHost.substring(separatorIndex + 1));
			ftpClient.connect(host, port);
		} else {
			ftpClient.connect(targetHost);
		}
		checkLastCommand("FTP server refused connection", ftpClient);

		final String login;
		if (target.getUseProxy()) {
			if (target.getProxyType() == FtpTarget.FtpProxyType.UserWithLogin &&
					!ftpClient.login(target.getProxyLogin(), target.getProxyPassword())) {
				throw new FactoryException("login to proxy failed - incorrect password?");
			}
			// Through a proxy, the user name carries the full target host string, including any
			// port: user "u" and host "host:2121" give "u@host:2121".
			login = target.getLogin() + '@' + targetHost;
		} else {
			login = target.getLogin();
		}
		if (!ftpClient.login(login, target.getPassword())) {
			throw new FactoryException("login failed - incorrect password?");
		}

		Logging.logDebug("status '" + ftpClient.getStatus() + "', system name '" + ftpClient.getSystemName() + '\'', LOGGER);
		// Passive mode is the default, and active mode is kept only when the target asks for it.
		if (!target.getLocalActiveMode()) {
			ftpClient.enterLocalPassiveMode();
			Logging.logDebug("entered local passive mode", LOGGER);
		}

		return new FileSystemImpl(new FtpFileSystemOperations(ftpClient, target.getPath(), target.useBlockTransferMode()));
	}

	private FTPClientConfig getConfig(final FtpTarget target) {
		final FTPClientConfig config;
		final String ftpServerTypeString = target.getFtpServerType();
		if (ftpServerTypeString != null) {
			// A value without a dot is looked up by id and then by enum constant name; an unknown
			// name throws IllegalArgumentException. A value with a dot is passed to
			// FTPClientConfig unchanged.
			if (ftpServerTypeString.indexOf('.') == -1) {
				FtpTarget.FtpServerType ftpServerType = FtpTarget.FtpServerType.forId(ftpServerTypeString);
				if (ftpServerType == null) {
					ftpServerType = FtpTarget.FtpServerType.valueOf(ftpServerTypeString);
				}
				config = new FTPClientConfig(ftpServerType.getId());
			} else {
				config = new FTPClientConfig(ftpServerTypeString);
			}
		} else {
			config = new FTPClientConfig();
		}

		final Locale ftpServerLocale = target.getServerLanguageLocale();
		if (ftpServerLocale != null) {
			config.setServerLanguageCode(ftpServerLocale.getLanguage());
		}

		// Without a configured time zone, the JVM default time zone is used.
		if (target.getServerTimeZone() != null) {
			config.setServerTimeZoneId(target.getServerTimeZone().getID());
		} else {
			config.setServerTimeZoneId(TimeZone.getDefault().getID());
		}

		if (target.getDefaultTimeFormat() != null) {
			config.setDefaultDateFormatStr(target.getDefaultTimeFormat());
		}

		if (target.getFallbackTimeFormat() != null) {
			final String timeFormat = target.getFallbackTimeFormat();
			// The fallback format may carry month names after the first '|'. For example, "MMM d
			// HH:mm|a|b" sets the recent format to "MMM d HH:mm" and the month names to "a|b".
			final int shortMonthStartIndex = timeFormat.indexOf('|');
			if (shortMonthStartIndex > -1) {
				config.setRecentDateFormatStr(timeFormat.substring(0, shortMonthStartIndex));
				config.setShortMonthNames(timeFormat.substring(shortMonthStartIndex + 1));
			} else {
				config.setRecentDateFormatStr(timeFormat);
			}
		}

		return config;
	}

	private void checkLastCommand(final String message, final FTPClient ftpClient) {
		// Any reply code outside the 2xx positive-completion range throws, with the server's reply
		// text appended to the message when a message is given.
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			if (message != null) {
				throw new FactoryException(message + " - " + ftpClient.getReplyString());
			} else {
				throw new FactoryException(ftpClient.getReplyString());
			}
		}
	}
}
