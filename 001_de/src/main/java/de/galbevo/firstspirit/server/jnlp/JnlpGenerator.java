/*
 * Builds a JNLP launch descriptor for the desktop client of the user behind an HTTP request,
 * returned as one XML string. The public entry point looks up the request's web connection. It
 * then picks one of two builders, depending on whether the server manager reports riso mode. Both
 * builders derive a per-user codebase and a title from the same request and setup, and differ only
 * in the main class, its arguments and the client jar named in each resources block. A shared
 * helper produces the VM-argument attribute, so both descriptors carry the same JVM options.
 */
package de.galbevo.firstspirit.server.jnlp;

import de.galbevo.common.bootstrap.Bootstrap;
import de.galbevo.common.bootstrap.BootstrapSetup;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.client.Start;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.UserRegistry;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds one request and one setup and keeps no mutable state, so each call rebuilds the whole
 * document from them.
 */
public class JnlpGenerator {

	/**
	 * Module flags that open and export these JDK-internal packages to the client's unnamed module
	 * on Java 9 and later VMs; the value ends with a space.
	 */
	private static final String JVM_ARGS_DEFAULT =
			"--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.desktop/java.awt.event=ALL-UNNAMED --add-opens=java.desktop/javax.swing.plaf.basic=ALL-UNNAMED --add-opens=java.desktop/javax.swing.plaf.synth=ALL-UNNAMED --add-opens=java.jnlp/javax.jnlp=ALL-UNNAMED --add-exports=java.base/sun.security.action=ALL-UNNAMED --add-exports=java.desktop/com.apple.eawt=ALL-UNNAMED --add-exports=java.desktop/sun.awt=ALL-UNNAMED --add-exports=java.desktop/sun.awt.shell=ALL-UNNAMED --add-exports=java.desktop/sun.swing=ALL-UNNAMED --add-exports=java.desktop/sun.swing.plaf.synth=ALL-UNNAMED --add-exports=java.desktop/sun.swing.table=ALL-UNNAMED ";

	private final HttpServletRequest _request;
	private final JnlpSetup _setup;

	/**
	 * Stores both references as given without checks, so a null request or setup only fails later,
	 * inside generate.
	 */
	public JnlpGenerator(HttpServletRequest request, JnlpSetup setup) {
		_request = request;
		_setup = setup;
	}

	/**
	 * Returns the full descriptor text, or throws IllegalStateException when the request has no
	 * web connection. In riso mode the isolated variant is returned and nothing below that branch
	 * runs.
	 */
	public String generate() {
		final WebConnection connection = WebAuthentication.getConnection(_request);
		if (connection == null) {
			throw new IllegalStateException("Not connected!");
		}
		final ServerManager serverManager = connection.getManager(ServerManager.class);
		// Checked before the user is read; the isolated builder fetches the connection and user on
		// its own.
		if (serverManager.isRisoMode()) {
			return generateIsolated();
		}
		UserImpl user = connection.getUser();

		// The key comes from the server manager for this user's DTO and becomes a path segment of
		// the codebase, so every jar and image href resolved against it carries the key.
		final String key = UserRegistry.getKey(serverManager, user.getDTO());

		// Example: base URL B, context path /ctx and key k1 give B/ctx/jnlp/k1/; the trailing
		// slash makes relative hrefs such as fs-client.jar and img/logo.gif resolve inside that
		// folder.
		final String codebase = _setup.getBaseUrl() + _request.getContextPath() + "/jnlp/" + key + '/';
		// Example: setup title Client, login u1 and server name srv give "Client (u1@srv)", used
		// for both the title and the description element.
		String title = _setup.getTitle() + " (" + user.getLoginName() + '@' + _request.getServerName() + ')';

		// Normalized once here and reused in all twelve j2se elements below.
		String maxHeapSize = XmlUtilities.normalizeAttribute(_setup.getMaxHeapSize());
		final String javaVmArgs = getJavaVmArgs();

		StringBuilder buffer = new StringBuilder();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<jnlp spec=\"1.0+\" codebase=\"").append(XmlUtilities.normalizeAttribute(codebase)).append("\">\n");
		buffer.append("	<information>\n");
		buffer.append("		<title>").append(XmlUtilities.normalizeText(title)).append("</title>\n");
		buffer.append("		<vendor>e-Spirit AG</vendor>\n");
		buffer.append("		<homepage href=\"http://www.e-spirit.com\"/>\n");
		buffer.append("		<description>").append(XmlUtilities.normalizeText(title)).append("</description>\n");
		buffer.append("		<icon href=\"img/FSicon.gif\"/>\n");
		buffer.append("	</information>\n");
		buffer.append("	<security>\n");
		buffer.append("		<all-permissions/>\n");
		buffer.append("	</security>\n");
		// Launches the Start class with two arguments: the setup properties flattened by
		// Start.parameters2String, and mainClass=<setup class name> naming the class it should
		// run.
		buffer.append("	<application-desc main-class=\"").append(Start.class.getName()).append("\">\n");
		buffer.append("		<argument>").append(Start.parameters2String(_setup.getProperties(), true)).append("</argument>\n");
		buffer.append("		<argument>").append("mainClass").append('=').append(XmlUtilities.normalizeText(_setup.getClassName())).append("</argument>\n");
		buffer.append("	</application-desc>\n");
		buffer.append("	<icon kind=\"splash\" href=\"img/logo.gif\"/>\n");
		// A resources block tagged with os applies only on a matching client OS, while the
		// untagged block at the end applies everywhere.
		buffer.append("	<resources os=\"Windows\">\n");
		// Only the 1.9+ entry carries java-vm-args, because Java 8 and 7 do not understand the
		// module flags; entries are listed from newest to oldest.
		buffer.append("		<j2se version=\"1.9+\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\" ").append(javaVmArgs).append("/>\n");
		buffer.append("		<j2se version=\"1.8\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<j2se version=\"1.7\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<jar href=\"fs-client.jar\"/>\n");
		// Turns off the Direct3D pipeline of Java2D; it is set for Windows and in the untagged
		// block, but not in the Linux or Mac blocks.
		buffer.append("		<property name=\"sun.java2d.d3d\" value=\"false\"/>\n");
		buffer.append("	</resources>\n");
		buffer.append("	<resources os=\"Linux\">\n");
		buffer.append("		<j2se version=\"1.9+\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\" ").append(javaVmArgs).append("/>\n");
		buffer.append("		<j2se version=\"1.8\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<j2se version=\"1.7\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<jar href=\"fs-client.jar\"/>\n");
		buffer.append("	</resources>\n");
		// In a JNLP os attribute, spaces separate values, so the backslashes keep "Mac OS X" as
		// one value; the Java literal doubles each backslash to emit a single one.
		buffer.append("	<resources os=\"Mac\\ OS\\ X\">\n");
		buffer.append("		<j2se version=\"1.9+\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\" ").append(javaVmArgs).append("/>\n");
		buffer.append("		<j2se version=\"1.8\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<j2se version=\"1.7\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<jar href=\"fs-client.jar\"/>\n");
		buffer.append("	</resources>\n");
		buffer.append("	<resources>\n");
		// Same 1.9+ element as in the OS-specific blocks, just appended in three calls.
		buffer.append("		<j2se version=\"1.9+\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\" ");
		buffer.append(javaVmArgs);
		buffer.append("/>\n");
		buffer.append("		<j2se version=\"1.8\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<j2se version=\"1.7\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<jar href=\"fs-client.jar\"/>\n");
		buffer.append("		<property name=\"sun.java2d.d3d\" value=\"false\"/>\n");
		buffer.append("	</resources>\n");
		buffer.append("</jnlp>\n");
		return buffer.toString();
	}

	/**
	 * Same layout as generate, but launches Bootstrap with the isolated client jar. Codebase,
	 * title, heap size, VM args and the OS blocks are derived exactly as there, so changes to
	 * either method need matching changes in the other.
	 */
	private String generateIsolated() {
		final WebConnection connection = WebAuthentication.getConnection(_request);
		if (connection == null) {
			throw new IllegalStateException("Not connected!");
		}
		UserImpl user = connection.getUser();
		final ServerManager serverManager = connection.getManager(ServerManager.class);
		final String key = UserRegistry.getKey(serverManager, user.getDTO());
		final String codebase = _setup.getBaseUrl() + _request.getContextPath() + "/jnlp/" + key + '/';
		String title = _setup.getTitle() + " (" + user.getLoginName() + '@' + _request.getServerName() + ')';

		String maxHeapSize = XmlUtilities.normalizeAttribute(_setup.getMaxHeapSize());
		final String javaVmArgs = getJavaVmArgs();

		StringBuilder buffer = new StringBuilder();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<jnlp spec=\"1.0+\" codebase=\"").append(XmlUtilities.normalizeAttribute(codebase)).append("\">\n");
		buffer.append("	<information>\n");
		buffer.append("		<title>").append(XmlUtilities.normalizeText(title)).append("</title>\n");
		buffer.append("		<vendor>e-Spirit AG</vendor>\n");
		buffer.append("		<homepage href=\"http://www.e-spirit.com\"/>\n");
		buffer.append("		<description>").append(XmlUtilities.normalizeText(title)).append("</description>\n");
		buffer.append("		<icon href=\"img/FSicon.gif\"/>\n");
		buffer.append("	</information>\n");
		buffer.append("	<security>\n");
		buffer.append("		<all-permissions/>\n");
		buffer.append("	</security>\n");
		// Bootstrap receives the flag --system-properties followed by the setup properties
		// flattened by BootstrapSetup.parameters2String; this variant has no mainClass argument.
		buffer.append("	<application-desc main-class=\"").append(Bootstrap.class.getName()).append("\">\n");
		buffer.append("		<argument>").append("--system-properties").append("</argument>\n");
		buffer.append("		<argument>").append(BootstrapSetup.parameters2String(_setup.getProperties(), true)).append("</argument>\n");
		buffer.append("	</application-desc>\n");
		buffer.append("	<icon kind=\"splash\" href=\"img/logo.gif\"/>\n");
		buffer.append("	<resources os=\"Windows\">\n");
		buffer.append("		<j2se version=\"1.9+\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\" ").append(javaVmArgs).append("/>\n");
		buffer.append("		<j2se version=\"1.8\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<j2se version=\"1.7\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		// Each resources block here names fs-isolated-client.jar where generate names
		// fs-client.jar.
		buffer.append("		<jar href=\"fs-isolated-client.jar\"/>\n");
		buffer.append("		<property name=\"sun.java2d.d3d\" value=\"false\"/>\n");
		buffer.append("	</resources>\n");
		buffer.append("	<resources os=\"Linux\">\n");
		buffer.append("		<j2se version=\"1.9+\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\" ").append(javaVmArgs).append("/>\n");
		buffer.append("		<j2se version=\"1.8\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<j2se version=\"1.7\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<jar href=\"fs-isolated-client.jar\"/>\n");
		buffer.append("	</resources>\n");
		buffer.append("	<resources os=\"Mac\\ OS\\ X\">\n");
		buffer.append("		<j2se version=\"1.9+\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\" ").append(javaVmArgs).append("/>\n");
		buffer.append("		<j2se version=\"1.8\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<j2se version=\"1.7\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<jar href=\"fs-isolated-client.jar\"/>\n");
		buffer.append("	</resources>\n");
		buffer.append("	<resources>\n");
		buffer.append("		<j2se version=\"1.9+\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\" ").append(javaVmArgs).append("/>\n");
		buffer.append("		<j2se version=\"1.8\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<j2se version=\"1.7\" initial-heap-size=\"128m\" max-heap-size=\"").append(maxHeapSize).append("\"/>\n");
		buffer.append("		<jar href=\"fs-isolated-client.jar\"/>\n");
		buffer.append("		<property name=\"sun.java2d.d3d\" value=\"false\"/>\n");
		buffer.append("	</resources>\n");
		buffer.append("</jnlp>\n");
		return buffer.toString();
	}

	/**
	 * Returns the complete attribute text, including a trailing space, ready to splice into a j2se
	 * element. Example: a setup value "-Xss2m " is trimmed to "-Xss2m", normalized, and returned
	 * as java-vm-args="-Xss2m" plus a space.
	 */
	String getJavaVmArgs() {
		// Reads the setup's java-vm-args property with JVM_ARGS_DEFAULT passed as the fallback,
		// then trims the result.
		String javaVmArgs = _setup.getProperty("java-vm-args", JVM_ARGS_DEFAULT).trim();
		// Only a value that differs from the constant goes through normalizeAttribute; an exact
		// match is used as it is.
		if (!javaVmArgs.equals(JVM_ARGS_DEFAULT)) {
			javaVmArgs = XmlUtilities.normalizeAttribute(javaVmArgs);
		}
		return "java-vm-args=\"" + javaVmArgs + "\" ";
	}

}
