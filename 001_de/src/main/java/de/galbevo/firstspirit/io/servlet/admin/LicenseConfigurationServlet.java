/*
 * Shows and updates the server's license configuration for server admins. doGet loads the
 * configuration text from LicenseManager, replaces a key block between begin and end markers with
 * a "license.ID=" entry, and renders it together with the server name, license type and expiry
 * date. doPost stores a submitted licenseConf through setLicenseConf and renders the same template
 * with the submitted text and resultMessage set to true. A POST without that parameter is handled
 * by doGet. Both handlers take the server name from SYMBOLIC_HOSTNAME and fall back to the
 * request's host name.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.manager.LicenseManager;
import de.galbevo.firstspirit.manager.ServerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseConfigurationServlet extends AdminServlet {
	private static final long serialVersionUID = -3919094118934691139L;

	protected static final String LICENSE_CONF_TEMPLATE = "LicenseConfigurationServlet";

	protected static final String LICENSE_CONF_CONTEXT = "licenseConfContent";
	protected static final String CONTEXT_SERVER_NAME = "serverName";
	protected static final String CONTEXT_LICENSE = "license";
	protected static final String CONTEXT_LICENSE_TYPE = "licenseType";
	protected static final String CONTEXT_LICENSE_VALID_TO = "licenseValidTo";

	protected static final String RESULT_MESSAGE_CONTEXT = "resultMessage";

	/**
	 * These markers delimit the key block inside the text from getLicenseConf; contains and
	 * indexOf match them case-sensitively.
	 */
	private static final String LICENSE_KEY_BEGIN = "-----begin FIRSTspirit license key-----";
	private static final String LICENSE_KEY_END = "-----end FIRSTspirit license key-----";

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		if (isServerAdmin(req, res)) {
			final ExtendedResourceBundle bundle = getResourceBundle(req);
			final Map<String, Object> context = new HashMap<String, Object>();

			initHtmlResponse(res);
			final PrintWriter out = res.getWriter();

			final LicenseManager licenseManager = getManager(LicenseManager.class);
			final String fullLicenseConf = licenseManager.getLicenseConf();
			final String licenseConf;

			// Parse out license key and add the key ID
			if (fullLicenseConf.contains(LICENSE_KEY_BEGIN)) {
				// For text "p=1\nBEGIN 42END", where BEGIN and END stand for the markers:
				// defaultParams is "p=1\n", idPos is the first space after BEGIN, id is "42", and
				// the result is "license.ID=42p=1\n". Anything after the end marker is dropped.
				final String defaultParams = fullLicenseConf.substring(0, fullLicenseConf.indexOf(LICENSE_KEY_BEGIN));
				final int idPos = fullLicenseConf.indexOf(' ', (fullLicenseConf.indexOf(LICENSE_KEY_BEGIN) + LICENSE_KEY_BEGIN.length()));
				final String id = fullLicenseConf.substring(idPos + 1, fullLicenseConf.indexOf(LICENSE_KEY_END));
				licenseConf = "license.ID=" + id + defaultParams;
			} else {
				licenseConf = fullLicenseConf;
			}

			// A null or whitespace-only symbolic hostname, such as "  ", falls back to
			// req.getServerName().
			String serverName = getManager(ServerManager.class).getProperty("SYMBOLIC_HOSTNAME", null);
			if (serverName == null || serverName.trim().isEmpty()) {
				serverName = req.getServerName();
			}

			context.put(CONTEXT_SERVER_NAME, serverName);
			context.put(CONTEXT_LICENSE, bundle.getString("fs.webmon.HealthMonitor.License_Name"));
			// The resource key is built from the enum constant's name, so each LicenseType
			// constant needs a matching key in the bundle.
			context.put(CONTEXT_LICENSE_TYPE, bundle.getString("fs.webmon.HealthMonitor.Overview_LicenseType_" + licenseManager.getLicenseType().name()));
			final Date licenseExpirationDate = getManager(ServerManager.class).getLicenseExpirationDate();
			// Formatted in the JVM default locale's MEDIUM date style rather than the request
			// bundle's locale; a null date shows as "-".
			context.put(CONTEXT_LICENSE_VALID_TO, licenseExpirationDate != null ?
					SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(licenseExpirationDate) : "-");
			context.put(LICENSE_CONF_CONTEXT, licenseConf);
			// false tells the template that this render follows no save.
			context.put(RESULT_MESSAGE_CONTEXT, false);

			render(out, LICENSE_CONF_TEMPLATE, context, bundle, req);
			out.flush();
		}
	}

	@Override
	public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		// The presence of licenseConf is what marks a save; without it the request is served by
		// doGet and the stored configuration is displayed.
		final String licenseConf = getParameter(req, "licenseConf");

		if (licenseConf != null) {
			if (isServerAdmin(req, res)) {
				final ExtendedResourceBundle bundle = getResourceBundle(req);
				final Map<String, Object> context = new HashMap<String, Object>();

				initHtmlResponse(res);
				final PrintWriter out = res.getWriter();

				// Stored and echoed exactly as submitted, without the key-block rewriting that
				// doGet applies.
				final String confContent = getParameter(req, "licenseConf");
				getManager(LicenseManager.class).setLicenseConf(confContent);

				String serverName = getManager(ServerManager.class).getProperty("SYMBOLIC_HOSTNAME", null);
				if (serverName == null || serverName.trim().isEmpty()) {
					serverName = req.getServerName();
				}

				context.put(CONTEXT_SERVER_NAME, serverName);
				context.put(CONTEXT_LICENSE, bundle.getString("fs.webmon.HealthMonitor.License_Name"));
				// Type and expiry are read after setLicenseConf, so they show the manager's state
				// after the write.
				context.put(CONTEXT_LICENSE_TYPE, bundle.getString("fs.webmon.HealthMonitor.Overview_LicenseType_" +
						getManager(LicenseManager.class).getLicenseType().name()));
				final Date licenseExpirationDate = getManager(ServerManager.class).getLicenseExpirationDate();
				context.put(CONTEXT_LICENSE_VALID_TO, licenseExpirationDate != null ?
						SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(licenseExpirationDate) : "-");
				context.put(LICENSE_CONF_CONTEXT, confContent);
				context.put(RESULT_MESSAGE_CONTEXT, true);

				render(out, LICENSE_CONF_TEMPLATE, context, bundle, req);
				out.flush();
			}
		} else {
			doGet(req, res);
		}
	}

}
