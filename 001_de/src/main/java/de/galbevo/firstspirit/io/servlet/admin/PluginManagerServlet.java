/*
 * Serves the server-admin page for services: a list of all services with their state, plus actions
 * on a single service chosen by the "service" and "action" parameters. Start, stop, restart and
 * autostart changes are run only on POST and then fall through to the list. The "config" action
 * instead browses, creates or edits files in the service module's CONF file system and renders
 * that view before returning. Path parameters pass through checkRelativePath first, and the
 * IllegalArgumentException it throws is caught together with unknown-service errors, so such
 * requests end on the list page.
 */
package de.galbevo.firstspirit.io.servlet.admin;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.manager.ServiceMetaData;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.server.module.ServiceManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for plugin/services management
 */
public class PluginManagerServlet extends AdminServlet {

	private static final String DEFAULT_CONFIG_ENCODING = "UTF-8";
	private static final long serialVersionUID = -805449838586851370L;

	private static final String SERVICES_NAMES_CONTEXT = "ServicesNames";
	private static final String SERVICES_COMMENTS_CONTEXT = "ServicesComments";
	private static final String SERVICES_TYPES_CONTEXT = "ServicesTypes";
	private static final String SERVICES_RUNNING_CONTEXT = "ServicesRunning";
	private static final String SERVICES_AUTOSTART_CONTEXT = "ServicesAutostart";
	private static final String SYSTEM_SERVICES_CONTEXT = "ServicesSystem";
	private static final String CONFIG_DIR_CONTEXT = "ServiceConfigDir";
	private static final String CONFIG_EDIT_CONTEXT = "ServiceConfigEdit";
	private static final String CONFIG_ENCODING_CONTEXT = "ServiceConfigEncoding";
	private static final String PLUGIN_MANAGER_TEMPLATE = "PluginManagerServlet";

	@Override
	@SuppressWarnings("unchecked")
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {

		// Nothing is written when the caller is not a server admin.
		if (isServerAdmin(req, res)) {
			initHtmlResponse(res);

			final PrintWriter out = res.getWriter();

			final String pservice = getParameter(req, "service");
			final String paction = getParameter(req, "action");

			final ServiceManager serviceManager = getManager(ServiceManager.class);

			// An action without a service, or an unknown action, falls straight through to the
			// list; so does a state-changing action sent without POST.
			if ((pservice != null) && (paction != null)) {
				try {
					if ("start".equals(paction) && isPostRequest(req)) {
						serviceManager.startService(pservice);
					} else if ("stop".equals(paction) && isPostRequest(req)) {
						serviceManager.stopService(pservice);
					} else if ("restart".equals(paction) && isPostRequest(req)) {
						// Restart stops the service only if it is running, so restarting a stopped
						// service simply starts it.
						if (serviceManager.isServiceRunning(pservice)) {
							serviceManager.stopService(pservice);
						}
						serviceManager.startService(pservice);
					} else if ("autoOn".equals(paction) && isPostRequest(req)) {
						serviceManager.setAutostartMode(pservice, true);
					} else if ("autoOff".equals(paction) && isPostRequest(req)) {
						serviceManager.setAutostartMode(pservice, false);
					} else if ("config".equals(paction)) {
						final String ppos = getParameter(req, "pos");

						final Map<String, Object> context = new HashMap<String, Object>();
						final ServiceMetaData info = serviceManager.getServiceMetaData(pservice);

						final ModuleManager moduleManager = getManager(ModuleManager.class);
						// The config file system is looked up for this service's module and is
						// closed in the finally block once the view is rendered.
						final FileSystem<?> configDir = moduleManager.getFileSystem(new EnvironmentDescriptor(info.getModule(), pservice, null, -1L, null), ModuleManager.DirType.CONF);

						try {
							FileHandle fileHandle;

							// With "pos" set, the view is a directory listing at that position,
							// optionally after creating a subdirectory or an empty file in it,
							// each joined as pos + '/' + name before the path check.
							if (ppos != null) {
								final String pcreatedir = getParameter(req, "createdir");
								final String pcreatefile = getParameter(req, "createfile");
								if (pcreatedir != null && isPostRequest(req)) {
									fileHandle = configDir.obtain(checkRelativePath(ppos + '/' + pcreatedir));
									fileHandle.mkDirs();
								} else if (pcreatefile != null && isPostRequest(req)) {
									fileHandle = configDir.obtain(checkRelativePath(ppos + '/' + pcreatefile));
									// A new file is written with zero bytes and opened in the
									// editor with empty content and UTF-8, so the page shows it
									// ready for editing.
									fileHandle.save(new ByteArrayInputStream(new byte[0]));
									context.put(CONFIG_ENCODING_CONTEXT, DEFAULT_CONFIG_ENCODING);
									context.put(CONFIG_EDIT_CONTEXT, "");
								} else {
									fileHandle = configDir.obtain(checkRelativePath(ppos));
								}
							} else {
								// With no "pos", an "edit" value selects a file; without one, the
								// handle obtained for a null path is rendered as the directory.
								final String pedit = checkRelativePath(getParameter(req, "edit"));
								if (pedit == null) {
									fileHandle = configDir.obtain(null);
								} else {
									// Line endings of submitted content are normalised to LF
									// before saving; a POST with content saves, anything else only
									// loads the file for editing.
									final String pcontent = StringUtil.replaceEOLWithLF(getParameter(req, "content"));
									if (pcontent != null && isPostRequest(req)) {
										final FileHandle file = configDir.obtain(pedit);
										final String encoding;
										// An XML prolog in the content decides the byte encoding;
										// only without one is the "encoding" form field used.
										if (XmlUtilities.hasProlog(pcontent)) {
											encoding = XmlUtilities.getEncoding(pcontent);
										} else {
											encoding = getParameter(req, "encoding");
										}
										final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(pcontent.getBytes(encoding));
										file.save(byteArrayInputStream);
										byteArrayInputStream.close();
										// After saving, the view moves to the file's parent
										// directory instead of staying in the editor.
										fileHandle = configDir.obtain(pedit).getParent();
									} else {
										fileHandle = configDir.obtain(pedit);
										final byte[] bytes = FileUtilities.inputStreamToByteArray(fileHandle.load());
										final String encoding;
										// Reading mirrors saving: the prolog's encoding if
										// present, otherwise UTF-8, and the bytes are decoded with
										// it for the editor text.
										if (XmlUtilities.hasProlog(bytes)) {
											encoding = XmlUtilities.getEncoding(bytes);
										} else {
											encoding = DEFAULT_CONFIG_ENCODING;
										}
										context.put(CONFIG_ENCODING_CONTEXT, encoding);
										context.put(CONFIG_EDIT_CONTEXT, new String(bytes, encoding));
									}
								}
							}
							context.put(CONFIG_DIR_CONTEXT, fileHandle);

							render(out, PLUGIN_MANAGER_TEMPLATE, context, getResourceBundle(req), req);
							out.flush();
						} finally {
							// Closing in finally also runs when a path check or file operation
							// throws, before the exception reaches the catch below.
							IoUtil.safeClose(configDir);
						}
						return;
					}
				} catch (final IllegalArgumentException e) {
					// The same message is logged for an unknown service and for a rejected ".."
					// path, and the list is rendered afterwards.
					Logging.logError("illegal plugin manager call, unknown service " + pservice, PluginManagerServlet.class);
				}
			}
			final Set<String> services = serviceManager.getServices();

			final List<String> stringNames = new ArrayList<String>();
			final List<String> stringComments = new ArrayList<String>();
			final List<String> stringTypes = new ArrayList<String>();
			final List<Boolean> booleanRunning = new ArrayList<Boolean>();
			final List<Boolean> booleanAutostart = new ArrayList<Boolean>();
			final List<Boolean> booleanSystemServices = new ArrayList<Boolean>();

			// Services in the default autostart list are flagged as system services for the
			// template.
			final List<String> autoStartServices = ServiceManagerImpl.getDefaultAutostartServices();

			// TrackingService is never shown; the six lists are filled in step, one entry per
			// listed service.
			iterServices : for (final String serviceName : services) {
				if ("TrackingService".equals(serviceName)) {
					continue iterServices;
				}

				// skip services whose metadata cannot be read
				try {
					final ServiceMetaData info = serviceManager.getServiceMetaData(serviceName);

					stringNames.add(serviceName);
					stringComments.add(info.getDescription());
					stringTypes.add(info.getModule());
					booleanRunning.add(serviceManager.isServiceRunning(serviceName));
					booleanAutostart.add(serviceManager.isAutostartEnabled(serviceName));
                    // True when the service is one of the default autostart services, independent
                    // of its current autostart setting.
                    booleanSystemServices.add(autoStartServices.contains(serviceName));
				}
				catch (IllegalArgumentException e) {
					Logging.logError("error during get service " + serviceName, e, PluginManagerServlet.class);
				}
			}

			final Map<String, Object> context = new HashMap<String, Object>();
			context.put(SERVICES_NAMES_CONTEXT, stringNames);
			context.put(SERVICES_COMMENTS_CONTEXT, stringComments);
			context.put(SERVICES_TYPES_CONTEXT, stringTypes);
			context.put(SERVICES_RUNNING_CONTEXT, booleanRunning);
			context.put(SERVICES_AUTOSTART_CONTEXT, booleanAutostart);
            context.put(SYSTEM_SERVICES_CONTEXT, booleanSystemServices);

			render(out, PLUGIN_MANAGER_TEMPLATE, context, getResourceBundle(req), req);
			out.flush();
		}
	}

	/**
	 * Splits on both "/" and "\" and throws when any segment, after trimming, is exactly "..", so
	 * "conf/../x" and "a\ .. \b" are rejected while "a/..b" passes; null is returned unchanged.
	 */
	private static String checkRelativePath(final String path) {
		if (path != null) {
			for (final String segment : path.split("[/\\\\]")) {
				if ("..".equals(segment.trim())) {
					throw new IllegalArgumentException("invalid config path: " + path);
				}
			}
		}
		return path;
	}
}
