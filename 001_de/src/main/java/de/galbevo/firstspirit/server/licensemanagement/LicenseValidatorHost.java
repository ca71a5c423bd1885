/*
 * Supplies what the license validator needs from its server: logging, messages, mail, exit, and
 * the host, port, path and version it checks.
 */
package de.galbevo.firstspirit.server.licensemanagement;

import java.nio.file.Path;

public interface LicenseValidatorHost {
	void exit(int code, String message, Throwable cause);

	String getHost();

	int getPort();

	Path getLicensePath();

	int getLicenseExpirationWarningDays();

	void postMessage(String message);

	void sendMail(String subject, String mail);

	ClassLoader getClassLoader();

	int getMajorVersion();

	void logInfo(String check);

	void logWarning(String check);

	void logError(String check);
}
