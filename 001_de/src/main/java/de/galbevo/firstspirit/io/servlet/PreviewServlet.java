/*
 * Serves preview output to logged-in users. Each request path is parsed into a preview model and
 * dispatched to page or site rendering, media delivery, plugin file delivery or a cache clear.
 * Rendered pages and media are written to files under a cache directory that init creates, and
 * every file name maps to a CacheEntry whose read/write lock lets one request regenerate a file
 * while the others wait and then read it. Cached files are delivered by a container forward or
 * include, or passed to an external server by proxy or redirect, as chosen per extension from
 * server properties that are read lazily once. A scheduled CleanerTask deletes files older than
 * the cache timeout, and a server disconnect or destroy drops the entries and the per-project
 * preview managers.
 */
package de.galbevo.firstspirit.io.servlet;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.FunctionUtil;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.ServletUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.auth.FSParentSessionPrincipal;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomHandler;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.base.store.PreviewUrl;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.client.mpp.PreviewParameter;
import de.galbevo.firstspirit.client.mpp.PreviewParameterImpl;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.generate.DistributedPreviewManagerImpl;
import de.galbevo.firstspirit.generate.ElementInfoProvider;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.MediaInfo;
import de.galbevo.firstspirit.manager.PreviewManager;
import de.galbevo.firstspirit.manager.PreviewMetaData;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.event.PreviewEventImpl;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.service.permission.PermissionService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.fluent.Request;
import org.apache.http.message.BasicNameValuePair;

/**
 * The servlet registers itself as a connection listener so that a server disconnect invalidates
 * every cached entry and preview manager. init must run before any delivery, because getCachePath
 * throws until the cache directory has been set.
 */
public class PreviewServlet extends FSServlet implements WebAuthentication.ConnectionListener {
	/**
	 * Request attribute names under which deliverPreview stores the project, id, store type,
	 * revision and language of a deleted element before answering 410, so that an error page can
	 * read them.
	 */
	public static final String REQ_ATTR_DELETED_PROJECT = "deletedProject";
	public static final String REQ_ATTR_DELETED_ID = "deletedId";
	public static final String REQ_ATTR_DELETED_STORE_TYPE = "deletedStoreType";
	public static final String REQ_ATTR_DELETED_REVISION = "deletedRevision";
	public static final String REQ_ATTR_DELETED_LANGUAGE = "deletedLanguage";

	private static final Class<?> LOGGER = PreviewServlet.class;
	/**
	 * A revision value meaning "current state". It selects the revision-free cache file name and
	 * disables the shortcut for fixed revisions in deliverPreview.
	 */
	private static final int NO_REVISION = -1;
	/**
	 * The first cleaner run waits this long, or the whole timeout if that is shorter.
	 */
	private static final int INITIAL_CLEANER_DELAY_IN_MILLISECONDS = 10000;
	/**
	 * Carries the URI the browser requested (with the sub-session id where present) to the
	 * external delivery server.
	 */
	private static final String REQ_HEADER_PREVIEW_URI = "X-FS-Requested-Preview-URI";

	private final static long serialVersionUID = 0L;

	/**
	 * Maximum wait in CacheEntry.perform for the write lock. After a timeout it only logs and
	 * delivers whatever the file holds.
	 */
	private static final long WRITE_LOCK_TIMEOUT = 30000;

	/**
	 * Lower bound for the configured cache timeout. A property of 30 seconds gives 30,000 ms,
	 * which is raised to 60,000.
	 */
	private static final int MIN_CACHE_TIMEOUT_IN_MILLIS = 60000;
	private static final String ATTRIBUTE_USER_INFO = "userInfo";
	/**
	 * Set once a forward has happened within a request, so that any nested delivery in the same
	 * request uses include instead of a second forward.
	 */
	private static final String ATTRIBUTE_FORCE_INCLUDE = "forceInclude";
	/**
	 * Tells nested page parts rendered during the same request to refresh as well; it is set only
	 * while CacheEntry.perform runs.
	 */
	private static final String ATTRIBUTE_FORCE_REFRESH = "refresh";
	private static final String CACHE_CONTROL = "Cache-Control";
	private static final String CACHE_CONTROL_MUST_REVALIDATE = "max-age=0, must-revalidate";
	private static final String LAST_MODIFIED = "Last-Modified";
	private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	private static final String TRANSFER_ENCODING = "Transfer-Encoding";
	private static final String TRANSFER_ENCODING_CHUNKED = "chunked";
	private static final String SET_COOKIE = "Set-Cookie";
	private static final String SET_COOKIE2 = "Set-Cookie2";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String GET = "GET";
	private static final String POST = "POST";

	/**
	 * Used when the timeout property cannot be read: 1200 s, i.e. 1,200,000 ms or 20 minutes. It
	 * is not stored, so the next call tries the server again.
	 */
	private static final int CACHE_TIMEOUT_FALLBACK = 1200 * 1000;

	/**
	 * Lazily filled by getTimeout. The first value stored wins.
	 */
	private final AtomicReference<Long> _timeout = new AtomicReference<>();
	/**
	 * Per-project preview managers created on first use. getPreviewManager replaces invalid ones,
	 * and clearPreviewManagers closes them all.
	 */
	private final CachingFactory<Long, DistributedPreviewManagerImpl> _distributedPreviewManager;
	private final AtomicReference<String> _externalDeliveryUrl = new AtomicReference<>();
	/**
	 * Lower-cased header names to forward to the external server, built once from the
	 * configuration.
	 */
	private Set<String> _externalDeliveryForwardHttpHeaders;
	private final AtomicReference<Boolean> _externalDeliveryRedirect = new AtomicReference<>();
	/**
	 * Maps a cache-relative file name, such as "7/DE_r_42.3.html", to its CacheEntry. Requests for
	 * the same name share one lock while the entry is held. Entries are soft-referenced, so a
	 * reclaimed entry is rebuilt with its change date read back from the file's modification time.
	 */
	private final CachingFactory<String, CacheEntry> _crcCache = CachingFactory.create(filename -> new CacheEntry(new File(getCachePath(), filename)), CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.SOFT);
	/**
	 * Lazily built predicates over a file extension, derived from server properties. Each one is
	 * computed once and kept for the servlet's lifetime.
	 */
	private UnaryFunction<Boolean, String> _internalDelivery;
	private UnaryFunction<Boolean, String> _isDynamic;
	private File _cachePath;
	private UnaryFunction<Boolean, String> _extendCacheFileWithTimestamp;
	/**
	 * Handle of the periodic CleanerTask, cancelled in destroy.
	 */
	private ScheduledFuture<?> _cleaner;
	/**
	 * Pooled HTTP client for external delivery. It is created on the first proxied request and
	 * closed in destroy.
	 */
	private HttpRequester _httpRequester;

	public PreviewServlet() {
		// The lambda runs only when a project's manager is first requested, so the getCachePath
		// call inside it happens after init has set the directory.
		_distributedPreviewManager = CachingFactory.create(projectId -> new DistributedPreviewManagerImpl(getManagerProvider(), projectId, getCachePath()), CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
	}

	@Override
	public void init(final ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		// Registering here means onDisconnect can clear the caches whenever the server connection
		// drops.
		WebAuthentication.addConnectionListener(getServletContext(), this);
		// Starts with no entries, so none survive a re-initialisation.
		_crcCache.clear();
		// create cleaning thread
		final long timeoutInMillis = getTimeout();
		final ServletContext servletContext = servletConfig.getServletContext();
		// getRealPath may return null when the container cannot map the resource to a file. The
		// fallback places "preview_cache" under the real path of the context root.
		final String previewCacheDirPath = servletContext.getRealPath("/preview_cache/");
		if (previewCacheDirPath != null) {
			_cachePath = new File(previewCacheDirPath);
		} else {
			// try it via servlet context root
			_cachePath = new File(servletContext.getRealPath("/"), "preview_cache");
		}

		// init fails with IllegalStateException if the directory cannot be created or is not
		// writable. Every delivery depends on writing files there.
		if (!_cachePath.exists()) {
			if (!_cachePath.mkdirs()) {
				throw new IllegalStateException("cannot create directory " + _cachePath);
			}
		}

		if (!(_cachePath.canWrite())) {
			throw new IllegalStateException("directory " + _cachePath + " is not writeable");
		}

		log("cache dir is " + _cachePath);
		// With the minimum timeout of 60,000 ms the first run comes after 10,000 ms and then every
		// 60,000 ms. With a timeout below 10 s the first run would wait one full timeout.
		_cleaner = EXECUTOR.scheduleAtFixedRate(new CleanerTask(_cachePath, timeoutInMillis), Math.min(INITIAL_CLEANER_DELAY_IN_MILLISECONDS, timeoutInMillis), timeoutInMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void destroy() {
		// Cancels the cleaner with interruption and closes the per-project managers and the HTTP
		// client before the superclass shuts down.
		log("destroy");
		WebAuthentication.removeConnectionListener(getServletContext(), this);
		_crcCache.clear();
		if (_cleaner != null) {
			_cleaner.cancel(true);
			_cleaner = null;
		}
		clearPreviewManagers();
		IoUtil.safeClose(_httpRequester);
		_httpRequester = null;

		super.destroy();
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// GET and POST share one path. The method only matters when a request is proxied to the
		// external server.
		doPost(req, res);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Missing authentication yields 401 before any path parsing.
		UserDTO user = getUser(req);
		if (user == null) {
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not logged in, access denied.");
			return;
		}
		req.setAttribute("internal request", WebAuthentication.INTERNAL_REQUEST_FLAG);

		// Only the part after "/preview/" is handed to PreviewPathModel.
		final String path = getPathInfo(ServletUtil.getFullPath(req));

		// A path that cannot be parsed yields null and ends in a 404.
		PreviewPathModel previewModel = PreviewPathModel.from(path);
		if (previewModel != null) {
			long projectId = previewModel.getProjectId();
			PreviewUrl.Type previewType = previewModel.getType();
			switch (previewType) {
				case MEDIA:
					deliverMedia(req, res, user, (PreviewPathModel.MediaParameter)previewModel.getParameter());
					break;
				case PAGE:
				case SITE:
					PreviewPathModel.ContentProducerNodeParameter parameter = (PreviewPathModel.ContentProducerNodeParameter) previewModel.getParameter();

					// Outside webedit, the serialized preview parameter from the URL is stored in
					// the session under "$fsmpp", or removed when the URL carries none, so the
					// session always reflects the latest URL.
					if (!isWebedit()) {
						PreviewParameter previewParameter = PreviewParameterImpl.deserialize(parameter.getPreviewParameter());
						if (previewParameter != null) {
							req.getSession().setAttribute("$fsmpp", previewParameter);
						} else {
							req.getSession().removeAttribute("$fsmpp");
						}
					}
					deliverPreview(req, res, user, parameter);
					break;
				case CLEAR_CACHE:
					clearCache(user, projectId, res);
					break;
				case FILE:
					deliverFile(req, res, projectId, ((PreviewPathModel.FileParameter) previewModel.getParameter()).getFilePath());
					break;
				default:
					log("cannot handle '" + path + "\" - invalid url");
					res.sendError(HttpServletResponse.SC_NOT_FOUND, "invalid url");
			}
		} else {
			log("cannot handle '" + path + '\'');
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "error handling '" + path + '\'');
		}
	}

	/**
	 * Deletes every cached file of one project, or of the whole cache when the id is -1, and then
	 * writes a short HTML confirmation. Users who are not server admins get 401 and nothing is
	 * removed.
	 */
	private void clearCache(final UserDTO user, final long projectId, final HttpServletResponse res) throws IOException {
		if (!user.isServerAdmin()) {
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "only allowed for Admin");
			return;
		}

		// For example, project 7 targets "<cache>/7", while -1 targets the cache root itself.
		final File path = projectId == -1 ? getCachePath() : new File(getCachePath(), Long.toString(projectId));

		// A timeout of 0 makes deleteTime equal to now, so every file last modified before this
		// moment is deleted. This runs synchronously on the request thread, and each deletion
		// takes the file's CacheEntry write lock.
		new CleanerTask(path, 0).run();

		final PrintWriter out = new PrintWriter(res.getOutputStream());
		res.setContentType("text/html");
		out.print("<html>\n\t<head>\n\t\t<title>FIRSTspirit Preview-Servlet</title>\n\t\t<meta http-equiv=\"content-type\" content=\"text/html; " +
				"charset=");
		out.print(res.getCharacterEncoding());
		out.print("\">\n\t\t<meta http-equiv=\"cache-control\" content=\"no-cache\">\n\t</head>\n\t<body>\n      Cache dir ");
		out.print(path);
		out.print(" cleared!\n\t</body>\n</html>\n");
		out.flush();
	}

	@Override
	protected UserDTO getUser(HttpServletRequest req) {
		// The resolved user is stored on the request, so repeated calls within one request ask
		// WebAuthentication only once. A null result is looked up again on the next call.
		UserDTO user = (UserDTO) req.getAttribute(ATTRIBUTE_USER_INFO);
		if (user == null) {
			user = WebAuthentication.getUser(req);
			req.setAttribute(ATTRIBUTE_USER_INFO, user);
		}
		return user;
	}

	/**
	 * Cuts everything up to and including the first "/preview/". For example,
	 * "/ctx/preview/7/page/x" becomes "7/page/x". A path without the marker is returned unchanged.
	 */
	private String getPathInfo(final String s) {
		int index = s.indexOf("/preview/");
		if (index != -1) {
			return s.substring(index + "/preview/".length());
		} else {
			return s;
		}
	}

	/**
	 * Subclass hook. Its result is passed to the preview manager as the context name, and it is
	 * null here.
	 */
	protected String getContextName(HttpServletRequest req) {
		return null;
	}

	/**
	 * Renders a page or site node to a cache file and delivers it. Log requests are diverted
	 * first, then an optional preview event is fired. Browser caching is answered with a 304 when
	 * possible. Otherwise the file is reused or regenerated through its CacheEntry and delivered
	 * by doDeliverPreview. All failures are turned into an HTTP error or a text body.
	 */
	private void deliverPreview(final HttpServletRequest req, final HttpServletResponse res, final UserDTO user, final PreviewPathModel.ContentProducerNodeParameter params) throws IOException {
		try {
			if (params.showLog()) {
				showLog(req, res, params);
				return;
			}

			// webedit real preview
			if (params.sendEvent()) {
				// The event is sent only when the authenticated subject carries a parent session
				// principal.
				final Long sessionId = getParentSessionId(req);
				if (sessionId != null) {
					// send element preview event
					final Store.Type storeType = params.getStoreType() == StoreType.PAGE ? Store.Type.PAGESTORE : Store.Type.SITESTORE;
					final PreviewEventImpl event = new PreviewEventImpl(sessionId, params.getNodeId(), storeType, params.getLanguageAbbreviation());
					event.setEntityId(params.getEntityId());

					getManager(EventManager.class).fireEvent(event);
				}
			}

			//client side preview
			final boolean temporalPreview = params.getParam("timestamp") != null;
			final boolean recalcTemporalPreview = temporalPreview && !getManager(ServerManager.class).getBooleanProperty("preview.enableTemporalPreviewCache");
			final boolean forceRefresh = params.isForce() || Boolean.TRUE.equals(req.getAttribute(ATTRIBUTE_FORCE_REFRESH)) || recalcTemporalPreview;

			final PreviewMetaData pmd = getPreviewManager(req, params.getProjectId()).getPreviewMetaData(user.getId(), getTimeout(), params);
			final long now = System.currentTimeMillis();
			// lastRecalculation is never older than one timeout before now. For example, with
			// lastChange 0, now 1,000,000 and a timeout of 60,000 it is 940,000, so a browser copy
			// validated more than one timeout ago never gets a 304, even for an unchanged element.
			long lastRecalculation = Math.max(pmd.getLastChange(), now - getTimeout());
			res.setHeader(CACHE_CONTROL, CACHE_CONTROL_MUST_REVALIDATE);

			// The empty branch is intentional. Dynamic extensions and forced refreshes never
			// produce a 304.
			if (forceRefresh || isDynamic().invoke(pmd.getExtension())) {
				//dynamic or force refresh, so ignore "if-modified-since" header, but set "last-modified" header to real value
			} else {
				final long ifModifiedSince = req.getDateHeader(IF_MODIFIED_SINCE);
				// HTTP dates have one-second resolution, hence the 1000 ms slack. For example,
				// lastRecalculation 10,500 with If-Modified-Since 10,000 gives 10,500 < 11,000, so
				// the answer is 304. An absent header reads as -1 and skips the check.
				if (ifModifiedSince > -1 && lastRecalculation < (ifModifiedSince + 1000)) {
					// 304 in case of hit
					res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
			}

			if (!isHeadRequest(req)) {
				// for the whole section it is not really important when it is modified
				res.setDateHeader(LAST_MODIFIED, now);
				final String fileName = buildFilename(params, pmd);
				final File file = new File(getCachePath(), fileName);
				// The file name is built from URL parts such as the language and the template set.
				// Resolving it canonically rejects names that would leave the cache directory.
				if (!isInsideCachePath(file)) {
					log("cannot handle '" + fileName + "\" - invalid cache file");
					res.sendError(HttpServletResponse.SC_NOT_FOUND, "invalid url");
					return;
				}
				// The content of a fixed revision is treated as unchanging, so an existing file is
				// delivered directly without going through the entry lock.
				if (params.getRevision() != NO_REVISION && file.exists() && !recalcTemporalPreview) {
					// preview of a fixed node revision, use the cached file
					doDeliverPreview(req, res, fileName, pmd, params);
					return;
				}

				CacheEntry cacheEntry;
				// update / create file
				final CacheCallback recalcAction = new CacheCallback() {

					@Override
					long outdatedCallback(long lastChange) throws IOException {
						mkdirs(file.getParentFile());
						final ElementInfoProvider elementInfoProvider = getElementInfoProvider(req);
						final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
						try {
							getPreviewManager(req, params.getProjectId()).getPreview(out, getContextName(req), params, elementInfoProvider, isWebedit());
						} finally {
							IoUtil.safeClose(out);
						}

						if (recalcTemporalPreview) {
							//recalculate temporal previews always (no longer cleanup by time routine)
							return System.currentTimeMillis();
						}

						// The element's change date is stored, so later requests hit the cache
						// until pmd reports a newer change.
						return pmd.getLastChange();
					}

					@Override
					void upToDateCallback() throws IOException, ServletException {
						doDeliverPreview(req, res, fileName, pmd, params);
					}

					@Override
					String debugString() {
						return fileName;
					}
				};
				//flag request to handle refresh of inner page parts!

				req.setAttribute(ATTRIBUTE_FORCE_REFRESH, forceRefresh);
				try {
					cacheEntry = Objects.requireNonNull(_crcCache.get(fileName));
					// Regenerates when a refresh is forced, the element changed after the entry's
					// date, or the file is missing. In every case the callback delivers
					// afterwards.
					cacheEntry.perform(forceRefresh, pmd.getLastChange(), recalcAction);
				} finally {
					req.removeAttribute(ATTRIBUTE_FORCE_REFRESH);
				}
			} else {
				// HEAD only
				setContentType(res, pmd.getExtension(), pmd.getEncoding());
			}
		} catch (ResponseErrorException e) {
			Logging.logError("error during inner include/forward!", e, LOGGER);
			res.sendError(e.getCode(), e.getMessage());
		} catch (InterruptedException e) {
			Logging.logDebug("request interrupted / timed out", e, LOGGER);
			res.sendError(HttpServletResponse.SC_REQUEST_TIMEOUT, e.getMessage());
		} catch (Throwable e) {
			// A missing element is handled in three ways. If it was archived before the requested
			// revision, a plain-text notice is written. If the store still knows it as deleted,
			// the answer is 410 with the attributes above. Otherwise the answer is 404.
			if (e.getCause() instanceof ElementNotFoundException) {
				ElementNotFoundException enfe = (ElementNotFoundException) e.getCause();
				long revision = params.getRevision();
				if(elementArchived(revision, enfe)) {
					PrintWriter out = getWriter(res);
					res.setContentType("text/plain");
					out.write("Error: Unable to generate preview, cause one ore more parts of this element have been archived.");
					out.flush();
				} else {
					StoreManager manager = getManagerProvider().getManager(StoreManager.class);
					ElementInfo info = manager.getDeletedElement(params.getProjectId(), params.getNodeId());
					if (info != null) {
						req.setAttribute(REQ_ATTR_DELETED_PROJECT, params.getProjectId());
						req.setAttribute(REQ_ATTR_DELETED_ID, params.getNodeId());
						req.setAttribute(REQ_ATTR_DELETED_STORE_TYPE, info.getStoreType());
						req.setAttribute(REQ_ATTR_DELETED_REVISION, info.getRevision().getId());
						req.setAttribute(REQ_ATTR_DELETED_LANGUAGE, params.getLanguageAbbreviation());
						res.sendError(HttpServletResponse.SC_GONE, enfe.getMessage());
					} else {
						res.sendError(HttpServletResponse.SC_NOT_FOUND, enfe.getMessage());
					}
				}
			} else {
				sendException(res, e);
			}
		}
	}

	/**
	 * Appending the separator stops a sibling directory from passing. With base
	 * "/srv/preview_cache/", the path "/srv/preview_cache_old/x" fails the prefix test. Canonical
	 * paths resolve ".." and links before the comparison.
	 */
	private boolean isInsideCachePath(final File file) throws IOException {
		String base = getCachePath().getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private void mkdirs(File dir) throws IOException {
		// mkdirs returns false when the directory already exists, for example after another thread
		// created it. So the error is raised only if the directory is still missing.
		if (!dir.mkdirs() && !dir.exists()) {
			throw new IOException("cannoct create directory " + dir);
		}
	}

	/**
	 * Writes the generation log instead of the preview. The "txt" extension yields the raw log.
	 * Any other extension wraps the log in a page whose link points to the same URL with the
	 * showLog segment removed. For example, "a/showLog=html/b" becomes "a/b".
	 */
	private void showLog(final HttpServletRequest req, final HttpServletResponse res, final PreviewPathModel.ContentProducerNodeParameter params) throws IOException {
		final long projectId = params.getProjectId();
		final PreviewManager previewManager = getPreviewManager(req, projectId);
		final String logExtension = params.getLogExtension();
		setContentType(res, logExtension, "UTF-8");

		// plain text log without html
		if ("txt".equals(logExtension)) {
			previewManager.getLog(res.getOutputStream(), getContextName(req), params, isWebedit());
		} else {
			final ServletOutputStream out = res.getOutputStream();
			out.print(
					"<html><body>Log for <a href='");
			// The request URL is normalized with XmlUtilities before it is placed inside the link
			// attribute.
			final String request = XmlUtilities.normalizeText(req.getRequestURL().toString());
			final String cut = request.replaceAll("/showLog=[^/]*", ""); //remove "showLog" flag from url
			out.print(cut);
			out.print("'>preview of node " + params.getNodeId() + ", project " + projectId + ", language '" + params.getLanguageAbbreviation() + "', release=" + params.isRelease() + "</a><br>\n" +
					"<pre>");
			previewManager.getLog(res.getOutputStream(), getContextName(req), params, isWebedit());
			out.print("</pre></body></html>");
		}
	}

	/**
	 * The name encodes every parameter that changes the output, so that differing previews never
	 * share a file. Example: project 7, language "DE", release, node 42, empty suffix, template
	 * set 3 gives "7/DE_r_42.3". With no revision, lifespan CRC 99, no timestamp extension and
	 * cache extension "" it ends as "7/DE_r_42.3_99.html". Revision 12 instead gives
	 * "7/DE_r_42.3.12.html".
	 */
	private String buildFilename(final PreviewPathModel.ContentProducerNodeParameter params, final PreviewMetaData pmd) {
		final boolean cacheTemporalPreviews = getManager(ServerManager.class).getBooleanProperty("preview.enableTemporalPreviewCache");
		// When temporal caching is off, the timestamp is left out of the name. Temporal previews
		// then share the normal file and are rewritten on each request because a refresh is
		// forced.
		final boolean includeTimeStamp = cacheTemporalPreviews && params.getParam("timestamp") != null;
		String fileName = params.getProjectId() +
				"/" + params.getLanguageAbbreviation() + (params.isRelease() ? "_r_" : "_c_") +
				(params.isForceSectionInclude() ? "all_" : "") +
				(params.isTemplateInspection() ? "ti_" : "") +
				(includeTimeStamp ? params.getParam("timestamp") + "_" : "") +
				params.getNodeId() + pmd.getSuffix() +
				'.' + params.getTemplateSetId();


		final long revision = params.getRevision();
		final String cacheExtension = params.getCacheFileExtension();

		if (revision == NO_REVISION) {
			final Integer lifespanCrc = pmd.getLifespanCrc();
			if (lifespanCrc != null) {
				fileName += "_" + lifespanCrc;
			}
			// Extensions listed in preview.cacheFileWithTimestamp get the last change in the name,
			// for example "7/DE_r_42.3_99_t5000.jsp". Each element change then produces a new file
			// rather than overwriting the old one.
			if (jspFixExtensions().invoke(pmd.getExtension())) {
				return fileName + "_t" + pmd.getLastChange() + cacheExtension + '.' + pmd.getExtension();
			}

			return fileName + cacheExtension + '.' + pmd.getExtension();
		}
		return fileName + cacheExtension + '.' + revision + '.' + pmd.getExtension();
	}

	/**
	 * Picks one of three routes: a redirect to a preview application (the hook returns null here),
	 * delivery through this container for internal extensions, or external delivery by proxy or
	 * redirect.
	 */
	private void doDeliverPreview(final HttpServletRequest req, final HttpServletResponse res, final String fileName, final PreviewMetaData pmd, final PreviewPathModel.ContentProducerNodeParameter params) throws IOException, ServletException {
		final String extension = pmd.getExtension();
		final String encoding = pmd.getEncoding();
		final long projectId = params.getProjectId();
		final long nodeId = params.getNodeId();
		final String previewAppUrl = getPreviewAppUrl(req, projectId);
		if (previewAppUrl != null) {
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("redirecting to preview app '" + previewAppUrl + "', prj=" + projectId + ", node=" + nodeId, LOGGER);
			}
			res.sendRedirect(previewAppUrl);
		} else if (internalDelivery().invoke(extension)) {
			// The source view streams the cached file as text/plain instead of dispatching it, so
			// the file is not executed.
			if (params.showSource()) {
				res.setContentType("text/plain");
				final InputStream in = getServletContext().getResourceAsStream("/preview_cache/" + fileName);
				copyStream(in, getResponseStream(req, res.getOutputStream(), encoding, false));
			} else {
				final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/preview_cache/" + fileName);
				// The first delivery in a request forwards. Once the forward flag is set or the
				// response is committed, the code includes instead. The flag is set before
				// forwarding so nested previews inside the forwarded resource include.
				final boolean forceInclude = Boolean.TRUE.equals(req.getAttribute(ATTRIBUTE_FORCE_INCLUDE));
				if (!forceInclude && !res.isCommitted()) {
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("forward to '/preview_cache/" + fileName + "', prj=" + projectId + ", node=" + nodeId, LOGGER);
					}

					setContentType(res, extension, encoding);
					req.setAttribute(ATTRIBUTE_FORCE_INCLUDE, Boolean.TRUE);
					dispatcher.forward(req, createResponseWrapper(req, res, encoding, false));
				} else {
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("include '/preview_cache/" + fileName + "', prj=" + projectId + ", node=" + nodeId + ", force=" + forceInclude + ", committed=" + res.isCommitted(), LOGGER);
					}
					dispatcher.include(req, createResponseWrapper(req, res, encoding, false));
				}
			}
		} else {
			final String url = getUrlForExternalDelivery();
			if (url == null) {
				Logging.logError("Please set preview.externalDeliveryURL in conf/fs-server.conf (extension: '" + extension + "')", LOGGER);
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Please set preview.externalDeliveryURL in conf/fs-server.conf (extension: '" + extension + "')");
			} else {
				final String uri = req.getRequestURI();
				// The application path is the URI before the servlet path, without its leading
				// slash, because the base URL already ends in "/". For example, URI
				// "/ctx/preview/7/x" with servlet path "/preview" gives "ctx", and the target
				// becomes base + "ctx/preview_cache/" + file name + query string.
				String applicationPath = uri.substring(0, uri.indexOf(req.getServletPath()));
				if (!applicationPath.isEmpty() && applicationPath.startsWith("/")) {
					applicationPath = applicationPath.substring(1);
				}
				final String targetUrl = url + applicationPath + "/preview_cache/" + fileName + getQueryString(req);
				if (Logging.isDebugEnabled(LOGGER)) {
					Logging.logDebug("external forward to '" + targetUrl + "', prj=" + projectId + ", node=" + nodeId, LOGGER);
				}
				externalForward(req, res, targetUrl, encoding);
			}
		}
	}

	/**
	 * Subclass hook for wrapping dispatched responses. The wrapper turns inner sendError calls
	 * into exceptions.
	 */
	protected ResponseWrapper createResponseWrapper(final HttpServletRequest req, final HttpServletResponse res, final String encoding, boolean binary) {
		return new ResponseWrapper(req, res, encoding, binary);
	}

	/**
	 * Subclass hook passed to the preview manager during generation. It is null here.
	 */
	protected ElementInfoProvider getElementInfoProvider(HttpServletRequest request) {
		//do nothing
		return null;
	}

	/**
	 * Reads the element's archive stream, which holds one leading long followed by serialized
	 * entries up to a null. It reports true as soon as any archived revision id is lower than the
	 * requested revision. Read or class errors are logged and give false.
	 */
	private boolean elementArchived(long revision, ElementNotFoundException enfe) {
		try {
			ArchiveManager archiveManager = getManager(ArchiveManager.class);
			try (InputStream inputStream = archiveManager.getElementEntriesById(enfe.getProjectId(), enfe.getElementId())) {
				ObjectInputStream objInputStream = new ObjectInputStream(inputStream);

				// skip the leading timestamp
				objInputStream.readLong();
				ElementEntryDTO entry;

				while ((entry = (ElementEntryDTO)objInputStream.readObject()) != null) {
					for (long infoRevisionId : entry.getRevisionIds()) {
						if (infoRevisionId < revision) {
							return true;
						}
					}
				}
			}
		} catch (IOException e) {
			Logging.logError("unable to get archive entries - " + enfe, enfe, LOGGER);
		} catch (ClassNotFoundException e) {
			Logging.logError(enfe.getMessage(), LOGGER);
		}
		return false;
	}

	/**
	 * Returns the query string with a leading "?" so it can be appended directly, or "" when there
	 * is none.
	 */
	private String getQueryString(final HttpServletRequest req) {
		final String queryString = req.getQueryString();
		if (queryString != null) {
			return '?' + queryString;
		}
		return "";
	}

	/**
	 * Copies only the configured headers to the outgoing request, matching names
	 * case-insensitively. "*" acts as a wildcard only when it is the sole entry. In "*,accept",
	 * "*" is just a literal name. An empty configuration forwards nothing, and null-valued headers
	 * are skipped.
	 */
	void passHeaders(final HttpServletRequest sourceRequest, final RequestWrapper targetRequest) {
		final Set<String> headersToForward = getExternalDeliveryForwardHttpHeaders();
		if (!headersToForward.isEmpty()) {
			final boolean isWildcard = headersToForward.contains("*") && headersToForward.size() == 1;
			final Enumeration<String> allRequestHeaders = sourceRequest.getHeaderNames();
			while (allRequestHeaders.hasMoreElements()) {
				final String headerName = allRequestHeaders.nextElement();
				// post requests get a rebuilt form body, so the original content length is not passed on
				if (POST.equalsIgnoreCase(sourceRequest.getMethod()) && CONTENT_LENGTH.equalsIgnoreCase(headerName)) {
					continue;
				}
				if (sourceRequest.getHeader(headerName) != null) {
					if (isWildcard || headersToForward.contains(headerName.toLowerCase(Locale.ENGLISH))) {
						targetRequest.setHeader(headerName, sourceRequest.getHeader(headerName));
					}
				}
			}
		}
	}

	/**
	 * In redirect mode the browser is sent to the target URL. Otherwise the request is replayed to
	 * the target with the selected headers and the preview URI header. The upstream status,
	 * headers, cookies and body are then copied into this response, and the upstream response is
	 * closed in finally.
	 */
	private void externalForward(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse, final String targetUrl, final String encoding) throws IOException {
		if (useExternalDeliveryRedirect()) {
			servletResponse.sendRedirect(targetUrl);
			return;
		}

		// The output stream is obtained before the upstream call, through the same subclass hook
		// used for internal delivery.
		final OutputStream out = getResponseStream(servletRequest, servletResponse.getOutputStream(), encoding, false);

		// delegate all request including posted parameters to specified url
		final HttpRequester requester = getHttpRequester();
		final Request request = getHttpRequest(targetUrl, servletRequest);
		passHeaders(servletRequest, new DelegateRequestWrapper(request));

		String servletURI = servletRequest.getRequestURI();
		// A sub-session request reports its URI with the sub-session id, so the upstream server
		// sees the exact URI the browser used.
		if (servletRequest instanceof HttpSubSessionRequest) {
			servletURI = ((HttpSubSessionRequest) servletRequest).getRequestURIWithSubSessionId();
		}
		request.setHeader(REQ_HEADER_PREVIEW_URI, servletURI);

		HttpResponse response = null;
		// copy status code and headers
		try {
			response = requester.execute(request);
			servletResponse.setStatus(response.getStatusCode());
			for (final Header header : response.getAllHeaders()) {
				//Transform set cookie headers from upstream servers into cookies of the response
				if (SET_COOKIE.equals(header.getName()) || SET_COOKIE2.equals(header.getName())) {
					if (header.getValue() != null) {
						try {
							final List<HttpCookie> externalCookies = HttpCookie.parse(header.getValue());
							for (final HttpCookie externalCookie : externalCookies) {
								Cookie responseCookie = new Cookie(externalCookie.getName(), externalCookie.getValue());
								responseCookie.setComment(externalCookie.getComment());
								if (externalCookie.getDomain() != null) {
									responseCookie.setDomain(externalCookie.getDomain());
								}
								long maxAge = externalCookie.getMaxAge();
								// HttpCookie uses -1 for session cookies. Anything below that is
								// clamped to 0, which makes the browser delete the cookie.
								if (maxAge < -1) {
									maxAge = 0;
								}
								responseCookie.setMaxAge((int) maxAge);
								responseCookie.setPath(externalCookie.getPath());
								responseCookie.setSecure(externalCookie.getSecure());
								responseCookie.setVersion(externalCookie.getVersion());

								servletResponse.addCookie(responseCookie);
							}


						} catch (final Exception e) {
							Logging.logDebug("Failed to apply cookies '" + header.getValue() + "' to response: " + e, LOGGER);
						}
					}
				} else {
					//Don't copy transfer encoding = chunked header, as result content is always streamed to client browser.
					if (!(TRANSFER_ENCODING.equals(header.getName()) && TRANSFER_ENCODING_CHUNKED.equalsIgnoreCase(header.getValue()))) {
						servletResponse.setHeader(header.getName(), header.getValue());
					}
				}
			}
			copyStream(response.contentToStream(), out);
		} finally {
			IoUtil.safeClose(response);
		}
	}

	/**
	 * GET requests keep their query through the target URL. For POST, each parameter name is sent
	 * once with the first value getParameter returns, as a form body. Any other method throws
	 * IllegalStateException, which deliverPreview reports through sendException.
	 */
	private static Request getHttpRequest(final String targetUrl, final HttpServletRequest request) {
		if (GET.equalsIgnoreCase(request.getMethod())) {
			return Request.Get(targetUrl);
		} else if (POST.equalsIgnoreCase(request.getMethod())) {
			List<NameValuePair> params = new ArrayList<>();
			final Enumeration<String> names = request.getParameterNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				String value = request.getParameter(name);
				params.add(new BasicNameValuePair(name, value));
			}
			return Request.Post(targetUrl).bodyForm(params);
		}
		throw new IllegalStateException("Unsupported http method '" + request.getMethod() + "'!");
	}

	/**
	 * The pool size comes from preview.externalDelivery.max_connections, default 16. Redirects are
	 * disabled so that an upstream 3xx status and its Location header are copied to the browser
	 * unchanged. Inside the lock, any client already present is closed before a new one is built.
	 */
	private HttpRequester getHttpRequester() {
		if (_httpRequester == null) {
			final int maxConnections = getManager(ServerManager.class).getIntProperty("preview.externalDelivery.max_connections", 16);
			synchronized (this) {
				IoUtil.safeClose(_httpRequester);
				log("create http client with preview.externalDelivery.max_connections = " + maxConnections);
				// disable redirects, there is a server side handling!
				_httpRequester = HttpRequester.Builder.pooling(maxConnections).setRedirectsEnabled(false).build();
			}
		}
		return _httpRequester;
	}

	/**
	 * Delivers a media file. Missing media (negative size) gives 404, and secure media the user
	 * may not see gives 403. Last-Modified is taken from the revision's commit or creation time,
	 * and a 304 is answered before any file work. A HEAD request stops after the content type is
	 * set. Otherwise the file is cached and dispatched through its CacheEntry.
	 */
	private void deliverMedia(final HttpServletRequest req, final HttpServletResponse res, final UserDTO user, final PreviewPathModel.MediaParameter params) throws IOException {
		final long revisionId = params.getRevisionId();
		try {
			final PreviewManager previewManager = getPreviewManager(req, params.getProjectId());
			final MediaInfo mediaInfo = previewManager.getMediaInfo(user.getId(), params);

			if (mediaInfo.getSize() < 0) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				if (mediaInfo.isSecure() && !userIsAllowedToSeeMedium(user, req, params.getProjectId(), params.getNodeId(), revisionId, params.isRelease())) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
				} else {
					final long modificationTime = mediaInfo.getRevision().getCommitOrCreationTime();
					res.setHeader(CACHE_CONTROL, CACHE_CONTROL_MUST_REVALIDATE);
					res.setDateHeader(LAST_MODIFIED, modificationTime);

					final long ifModifiedSince = req.getDateHeader(IF_MODIFIED_SINCE);
					if (ifModifiedSince > -1 && modificationTime < (ifModifiedSince + 1000)) {
						res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						return;
					}
					setContentType(res, mediaInfo.getExtension(), mediaInfo.getEncoding());

					if (isHeadRequest(req)) {
						return;
					}

					// Example: project 7, language "DE", resolution "ORIGINAL", current state,
					// node 5, revision 12, extension "png" gives "7/DE_ORIGINAL_c_5_12.png".
					// Without a revision it is "7/DE_ORIGINAL_c_5.png", and without an extension
					// it has no dot suffix.
					final String fileName = Long.toString(params.getProjectId()) + '/' +
							params.getLanguageAbbreviation() + '_' + params.getResolutionName() + (params.isRelease() ? "_r_" : "_c_") +
							params.getNodeId() +
							(revisionId == NO_REVISION ? "" : '_' + Long.toString(revisionId)) +
							(mediaInfo.getExtension() != null ? '.' + mediaInfo.getExtension() : "");
					final File cachedFile = new File(getCachePath(), fileName);
					if (!isInsideCachePath(cachedFile)) {
						log("cannot handle '" + fileName + "\" - invalid cache file");
						res.sendError(HttpServletResponse.SC_NOT_FOUND, "invalid url");
						return;
					}
					final CacheCallback cacheCallback = new CacheCallback() {
						@Override
						long outdatedCallback(long lastChange) throws IOException {
							mkdirs(cachedFile.getParentFile());
							final InputStream in = previewManager.getMediaData(getContextName(req), params, isWebedit());
							if (in == null) {
								final String message = "no media data for " + params.getNodeId() + " / " + params.getLanguageAbbreviation() + " / " + params.getResolutionName();
								Logging.logWarning(message, LOGGER);
								res.sendError(HttpServletResponse.SC_NOT_FOUND, message);
							} else {
								final FileOutputStream out = new FileOutputStream(cachedFile);
								try {
									final long transferredBytes = IoUtil.copyStream(in, out, true);
									// A size of 0 in the media info skips the check. A mismatch is
									// only logged, and the file is still used.
									if (mediaInfo.getSize() > 0 && transferredBytes != mediaInfo.getSize()) {
										log("invalid size for media detected, project=" + params.getProjectId() + ", id=" + params.getNodeId() + ", revision=" + revisionId + ": " + mediaInfo
												.getSize() + " != " + transferredBytes);
									}
									return mediaInfo.getRevision().getCommitOrCreationTime();
								} catch (IOException e) {
									// The container's end-of-file exception, matched by class
									// name, means the client disconnected, so it is logged without
									// a stack trace. In both cases the partial file is deleted.
									if ("org.eclipse.jetty.server.EofException".equals(e.getClass().getName())) {
										//connection closed on client side
										log("connection closed by client - " + e);
									} else {
										log("error copy media stream " + e, e);
									}

									//delete file on error
									cachedFile.delete();
								}
							}
							return 0;
						}

						@Override
						void upToDateCallback() throws IOException, ServletException {
							// Nothing is dispatched when the file is missing, for example after
							// outdatedCallback failed and already sent an error.
							if (cachedFile.exists()) {
								// use size from media info
								if (mediaInfo.getSize() > 0) {
									res.setContentLength((int) mediaInfo.getSize());
								}
								final RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/preview_cache/" + fileName);
								final boolean forceInclude = Boolean.TRUE.equals(req.getAttribute(ATTRIBUTE_FORCE_INCLUDE));
								if (!res.isCommitted() && !forceInclude) {
									req.setAttribute(ATTRIBUTE_FORCE_INCLUDE, Boolean.TRUE);
									// Media that is not a parsed file is passed to the wrapper
									// hooks as binary.
									dispatcher.forward(req, createResponseWrapper(req, res, mediaInfo.getEncoding(), !mediaInfo.isParsedFile()));
								} else {
									dispatcher.include(req, createResponseWrapper(req, res, mediaInfo.getEncoding(), !mediaInfo.isParsedFile()));
								}
							}
						}

						@Override
						String debugString() {
							return fileName;
						}
					};

					final CacheEntry cacheEntry = Objects.requireNonNull(_crcCache.get(fileName));
					cacheEntry.perform(false, mediaInfo.getRevision().getCommitOrCreationTime(), cacheCallback);
				}
			}
		} catch (ResponseErrorException e) {
			Logging.logError("error during inner include/forward!", e, LOGGER);
			res.sendError(e.getCode(), e.getMessage());
		} catch (Throwable e) {
			sendException(res, e);
		}
	}

	/**
	 * Subclass hook. It decides the session parameter handling in doPost and is passed to the
	 * preview manager. It is false here.
	 */
	protected boolean isWebedit() {
		return false;
	}

	/**
	 * Streams a plugin file of a project straight from the preview manager, not from the cache
	 * file. The path is checked against the cache directory first. The CacheEntry is used only to
	 * hold its read lock while streaming, so the cleaner, which needs the write lock, cannot
	 * delete the same name meanwhile. With lastChange 0 and the default outdatedCallback, nothing
	 * is ever regenerated.
	 */
	private void deliverFile(final HttpServletRequest req, final HttpServletResponse res, final long projectId, final String name) throws IOException {
		if (!isInsideCachePath(new File(getCachePath(), projectId + "/plugin/" + name))) {
			log("cannot handle '" + name + "\" - invalid file name");
			res.sendError(HttpServletResponse.SC_NOT_FOUND, "invalid url");
			return;
		}
		final CacheEntry cacheEntry = Objects.requireNonNull(_crcCache.get(projectId + "/plugin/" + name));
		try {
			cacheEntry.perform(false, 0, new CacheCallback() {
				@Override
				void upToDateCallback() throws IOException {
					final InputStream in = getPreviewManager(req, projectId).getFileData(projectId, name);
					// The content type is derived from the suffix starting at the last dot, and a
					// name without a dot gets none.
					final int index = name.lastIndexOf('.');
					if (index != -1) {
						setContentType(res, name.substring(index), null);
					}
					copyStream(in, res.getOutputStream());
				}

				@Override
				String debugString() {
					return projectId + "/" + name;
				}
			});
		} catch (InterruptedException | ServletException e) {
			sendException(res, e);
		}
	}

	/**
	 * Group names come from the session attribute when present. Otherwise they are the user's
	 * project groups from UserManager plus any external groups on the user. The final decision on
	 * the media store element is left to PermissionService.
	 */
	boolean userIsAllowedToSeeMedium(final UserDTO user, final HttpServletRequest req, final long projectId, final long elementId, final long revisionId, final boolean release) throws IOException {
		// returns true, if user has permission to see a secure store element, false if not

		// user groups from session if available
		@SuppressWarnings("unchecked")
		List<String> userGroups = (List<String>) req.getSession().getAttribute("FIRSTpersonalisation.usergroups");

		if (userGroups == null) {
			// build groups from user
			userGroups = new ArrayList<>();
			final UserManager userManager = getManager(UserManager.class);
			for (final GroupDTO group : userManager.getGroups(projectId, user.getId())) {
				userGroups.add(group.getName());
			}
			// also consider external groups owned by a user
			if (user.getGroups() != null) {
				for (final ExternalGroupDTO group : user.getGroups()) {
					userGroups.add(group.getName());
				}
			}
		}

		final PermissionService permissionService = getManager(PermissionService.class);
		return permissionService.accessAllowed(projectId, Store.Type.MEDIASTORE.getName(), elementId, revisionId, release, null, userGroups);
	}

	/**
	 * The MIME type is looked up through the container using the dummy name "x." plus the
	 * extension. An unknown or null extension falls back to "binary/octet-stream". The encoding is
	 * applied only when a MIME type was found.
	 */
	private void setContentType(final HttpServletResponse response, final String extension, final String encoding) {
		if (extension == null) {
			response.setContentType("binary/octet-stream");
		} else {
			final String mimeType = getServletContext().getMimeType("x." + extension);
			if (mimeType == null) {
				//no mime type, use default
				response.setContentType("binary/octet-stream");
			} else {
				response.setContentType(mimeType);
				if (encoding != null) {
					response.setCharacterEncoding(encoding);
				}
			}
		}
	}

	/**
	 * A SecurityException becomes 403. A client disconnect (the container's end-of-file exception,
	 * matched by class name) is only logged, with no response. Anything else is logged and written
	 * as text/plain: the message, or toString when there is no message, followed by the stack
	 * trace.
	 */
	private void sendException(final HttpServletResponse res, final Throwable throwable) throws IOException {
		final String errorInfo = throwable.toString();
		if (throwable instanceof SecurityException) {
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug(errorInfo, throwable, LOGGER);
			}
			log(errorInfo);
			res.sendError(HttpServletResponse.SC_FORBIDDEN, throwable.getMessage());
		} else if (throwable instanceof IOException && "org.eclipse.jetty.server.EofException".equals(throwable.getClass().getName())) {
			//connection closed on client side - ignore this
			log("connection closed by client - " + throwable);
		} else {
			log(errorInfo, throwable);
			final PrintWriter out = getWriter(res);
			res.setContentType("text/plain");
			if (throwable.getMessage() != null) {
				out.write(throwable.getMessage());
			} else {
				out.write(errorInfo);
			}
			out.write("\n\n\n");
			throwable.printStackTrace(out);
			out.flush();
		}
	}

	/**
	 * getOutputStream throws IllegalStateException once getWriter has been used on the response,
	 * so the writer already in use is returned instead.
	 */
	private PrintWriter getWriter(final HttpServletResponse res) throws IOException {
		try {
			return new PrintWriter(res.getOutputStream());
		} catch (IllegalStateException ex) {
			//writer already in use
			return res.getWriter();
		}
	}

	/**
	 * Only the input stream is closed here. The output stays with the response.
	 */
	private static void copyStream(final InputStream in, final OutputStream out) throws IOException {
		try {
			IoUtil.copyStream(in, out, false);
		} finally {
			IoUtil.safeClose(in);
		}
	}

	/**
	 * Loops until a valid manager is returned. An invalid one is removed only if it is still
	 * mapped to this project, and only the thread whose removal succeeds closes it, so a manager
	 * is closed once here. The next iteration creates a fresh manager.
	 */
	protected PreviewManager getPreviewManager(final HttpServletRequest req, final long projectId) {
		while (true) {
			final DistributedPreviewManagerImpl manager = _distributedPreviewManager.get(projectId);
			if (manager.isValid()) {
				return manager;
			} else {
				// outdated, remove!
				if (_distributedPreviewManager.remove(projectId, manager)) {
					// cleanup / close orphaned session ...
					try {
						manager.close();
					} catch (IOException e) {
						log("failed to close dummy session - " + e);
					}
				}
			}
		}
	}

	/**
	 * Subclass hook. A non-null URL makes doDeliverPreview redirect there instead of delivering
	 * the file.
	 */
	protected String getPreviewAppUrl(final HttpServletRequest req, final long projectId) {
		//hook for clients to redirect preview requests to client application
		return null;
	}

	/**
	 * signals clustering support
	 *
	 * @return true
	 */
	@Override
	public boolean isClustered() {
		return true;
	}

	/**
	 * Reads preview.cacheFileWithTimestamp, default "jsp". An empty value matches nothing and "*"
	 * matches every extension. Otherwise the value is a comma list, so "jsp, JSPX" gives {"jsp",
	 * "jspx"}, and the extension is lower-cased before lookup.
	 */
	private UnaryFunction<Boolean, String> jspFixExtensions() {
		if (_extendCacheFileWithTimestamp == null) {
			final String property = getManager(ServerManager.class).getProperty("preview.cacheFileWithTimestamp", "jsp").trim();
			if (property.isEmpty()) {
				_extendCacheFileWithTimestamp = FunctionUtil.getReturnFalse();
			} else if ("*".equals(property)) {
				_extendCacheFileWithTimestamp = FunctionUtil.getReturnTrue();
				log("using time stamp in cache file for all files");
			} else {
				final Set<String> extensions = commaSeperatedStringToSet(property);
				_extendCacheFileWithTimestamp = extension -> extensions.contains(extension.toLowerCase(Locale.ENGLISH));
				log("using time stamp in cache file for this file extensions = " + _extendCacheFileWithTimestamp);
			}
		}
		return _extendCacheFileWithTimestamp;
	}

	/**
	 * Fails fast with IllegalStateException when init has not set the directory.
	 */
	private File getCachePath() {
		if (_cachePath == null) {
			throw new IllegalStateException("init() not called!");
		}
		return _cachePath;
	}

	/**
	 * Package-visible setter that lets the directory be set without running init.
	 */
	void setCachePath(final File value) {
		_cachePath = value;
	}

	/**
	 * Only an explicit list in preview.internalDelivery makes just those extensions internal. If
	 * it is empty or "*", preview.externalDelivery decides: empty means all internal, "*" means
	 * all external, and a list makes the listed extensions external and the rest internal. For
	 * example, internal "" with external "php" delivers "php" externally and "html" internally.
	 */
	private UnaryFunction<Boolean, String> internalDelivery() {
		if (_internalDelivery == null) {
			String property = getManager(ServerManager.class).getProperty("preview.internalDelivery").trim();
			if (property.isEmpty() || "*".equals(property)) {
				// fall back to the external delivery setting
				property = getManager(ServerManager.class).getProperty("preview.externalDelivery").trim();
				if (property.isEmpty()) {
					_internalDelivery = FunctionUtil.getReturnTrue();
					log("internal delivery for all extensions");
				} else if ("*".equals(property)) {
					_internalDelivery = FunctionUtil.getReturnFalse();
					log("external delivery for all extensions");
				} else {
					final Set<String> extensions = commaSeperatedStringToSet(property);
					_internalDelivery = extension -> !extensions.contains(extension.toLowerCase(Locale.ENGLISH));
					log("external delivery for extensions " + extensions);
				}
			} else {
				final Set<String> extensions = commaSeperatedStringToSet(property);
				_internalDelivery = extension -> extensions.contains(extension.toLowerCase(Locale.ENGLISH));
				log("internal delivery for extensions " + extensions);
			}
		}
		return _internalDelivery;
	}

	/**
	 * Extensions listed in preview.enforceDelivery never get a 304 in deliverPreview. An empty
	 * property gives an empty set, so nothing is treated as dynamic.
	 */
	private UnaryFunction<Boolean, String> isDynamic() {
		if (_isDynamic == null) {
			final String property = getManager(ServerManager.class).getProperty("preview.enforceDelivery").trim();
			final Set<String> extensions = commaSeperatedStringToSet(property);
			_isDynamic = extension -> extensions.contains(extension.toLowerCase(Locale.ENGLISH));
			log("enforce delivery for extensions " + extensions);
		}
		return _isDynamic;
	}

	/**
	 * StringTokenizer skips empty fields between commas, and tokens are trimmed and lower-cased.
	 * For example, " a, B ,," gives {"a", "b"}, while a token of spaces alone is added as "".
	 */
	private Set<String> commaSeperatedStringToSet(final String property) {
		final Set<String> result = new HashSet<>();
		final StringTokenizer tokenizer = new StringTokenizer(property, ",", false);
		while (tokenizer.hasMoreTokens()) {
			final String s = tokenizer.nextToken().trim();
			result.add(s.toLowerCase(Locale.ENGLISH));
		}
		return result;
	}

	private long getTimeout() {
		if (_timeout.get() == null) {
			try {
				// The property is given in seconds. For example, 300 becomes 300,000 ms, and
				// anything under 60 s is raised to 60,000.
				long timeout = getManager(ServerManager.class).getLongProperty("preview.cacheTimeout") * 1000;
				if (timeout < MIN_CACHE_TIMEOUT_IN_MILLIS) {
					timeout = MIN_CACHE_TIMEOUT_IN_MILLIS;
				}
				// compareAndSet keeps the first value stored if several threads compute the
				// timeout at once.
				_timeout.compareAndSet(null, timeout);
				log("cache timeout is " + StringUtil.getDurationString(_timeout.get()));
			} catch (IOError e) {
				Logging.logError("Could not get cacheTimout. Connection to server failed: " + e.getMessage(), e, LOGGER);
				return CACHE_TIMEOUT_FALLBACK;
			}
		}
		return _timeout.get();
	}

	/**
	 * The base URL always ends with "/" so paths can be appended directly. An empty configuration
	 * is stored as "" and reported as null, which makes doDeliverPreview answer 500.
	 */
	private String getUrlForExternalDelivery() {
		if (_externalDeliveryUrl.get() == null) {
			String url = getManager(ServerManager.class).getProperty("preview.externalDeliveryURL", "").trim();
			if (!url.isEmpty() && !url.endsWith("/")) {
				url += '/';
			}
			_externalDeliveryUrl.compareAndSet(null, url);
		}

		if (_externalDeliveryUrl.get().isEmpty()) {
			return null;
		} else {
			return _externalDeliveryUrl.get();
		}
	}

	private Set<String> getExternalDeliveryForwardHttpHeaders() {
		if (_externalDeliveryForwardHttpHeaders == null) {
			_externalDeliveryForwardHttpHeaders = new HashSet<>();
			// Spaces are removed and the list is split on commas. For example, "Accept, X-Foo"
			// gives {"accept", "x-foo"}, and empty fields are dropped.
			final String configValue = getManager(ServerManager.class).getProperty("preview.externalDeliveryForwardHttpHeaders", "")
					.trim()
					.replaceAll(" ", "");

			final String[] fields = configValue.split(",");
			for (final String field : fields) {
				if (!field.isEmpty()) {
					_externalDeliveryForwardHttpHeaders.add(field.toLowerCase(Locale.ENGLISH));
				}
			}
		}
		return _externalDeliveryForwardHttpHeaders;
	}

	private boolean useExternalDeliveryRedirect() {
		if (_externalDeliveryRedirect.get() == null) {
			boolean reDirect = getManager(ServerManager.class).getBooleanProperty("preview.externalDeliveryRedirect");
			_externalDeliveryRedirect.set(reDirect);
		}
		return _externalDeliveryRedirect.get();
	}

	/**
	 * Returns the parent session id of the first parent-session principal on the subject, or null
	 * when there is no subject or no such principal.
	 */
	private Long getParentSessionId(final HttpServletRequest request) {
		final Subject subject = WebAuthentication.getSubject(request);
		if (subject != null) {
			final Set<FSParentSessionPrincipal> principals = subject.getPrincipals(FSParentSessionPrincipal.class);
			return !principals.isEmpty() ? principals.iterator().next().getParentSessionId() : null;
		} else {
			return null;
		}
	}

	@Override
	public void onConnect() {
		//do nothing
	}

	/**
	 * After losing the server connection, cached entries, template meta elements and preview
	 * managers are all discarded, so the next requests rebuild them.
	 */
	@Override
	public void onDisconnect() {
		//all is invalid now
		_crcCache.clear();
		GomHandler.MetaElement.clearCache();
		clearPreviewManagers();
	}

	/**
	 * Each manager is removed before it is closed, so a concurrent getPreviewManager creates a new
	 * one instead of receiving a closed one. The final clear drops anything added meanwhile.
	 */
	private void clearPreviewManagers() {
		// clear project previewmanagers
		final Iterator<Long> projectIds = _distributedPreviewManager.keys();
		while (projectIds.hasNext()) {
			final Long projectId = projectIds.next();
			final DistributedPreviewManagerImpl distributedPreviewManager = _distributedPreviewManager.remove(projectId);
			if (distributedPreviewManager != null) {
				IoUtil.safeClose(distributedPreviewManager);
			}
		}
		_distributedPreviewManager.clear();
	}

	/**
	 * Wraps responses handed to forward or include. sendError throws ResponseErrorException, which
	 * deliverPreview and deliverMedia turn into a real error on the outer response. Stream and
	 * writer are exclusive, and each is wrapped once through the subclass hooks.
	 */
	public class ResponseWrapper extends HttpServletResponseWrapper {
		private final HttpServletRequest _req;
		private final String _encoding;
		private final boolean _binary;

		private PrintWriter _writer;
		private ServletOutputStream _stream;

		protected ResponseWrapper(final HttpServletRequest req, final HttpServletResponse res, final String encoding, boolean binary) {
			super(res);
			_req = req;
			_encoding = encoding;
			_binary = binary;
		}

		@Override
		public void sendError(final int code) {
			// errors of an inner include/forward are passed on as exception
			throw new ResponseErrorException(code);
		}

		@Override
		public void sendError(final int code, final String message) {
			// errors of an inner include/forward are passed on as exception
			throw new ResponseErrorException(code, message);
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if (_writer != null) {
				throw new IllegalStateException("writer mode");
			}
			if (_stream == null) {
				_stream = getResponseStream(_req, super.getOutputStream(), _encoding, _binary);
			}
			return _stream;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			if (_stream != null) {
				throw new IllegalStateException("stream mode");
			}
			if (_writer == null) {
				_writer = getResponseWriter(_req, super.getWriter(), _encoding, _binary);
			}
			return _writer;
		}
	}

	/**
	 * Hooks for subclasses to filter delivered output, given the request, encoding and binary
	 * flag. They return the stream or writer unchanged here.
	 */
	protected ServletOutputStream getResponseStream(final HttpServletRequest req, final ServletOutputStream stream, final String encoding, boolean binary) throws IOException {
		return stream;
	}

	protected PrintWriter getResponseWriter(final HttpServletRequest req, final PrintWriter writer, final String encoding, boolean binary) throws IOException {
		return writer;
	}

	/**
	 * Adapts the fluent HTTP Request to RequestWrapper, so passHeaders can fill any target that
	 * accepts headers.
	 */
	private static class DelegateRequestWrapper implements RequestWrapper {

		private final Request _request;

		DelegateRequestWrapper(final Request request) {
			_request = request;
		}

		@Override
		public void setHeader(final String name, final String value) {
			_request.setHeader(name, value);
		}
	}

	interface RequestWrapper {
		void setHeader(String name, String value);
	}

	/**
	 * callbacks for recalculation and delivery of a cache entry
	 */
	private abstract static class CacheCallback {
		long outdatedCallback(long lastChange) throws IOException {
			return lastChange;
		}

		void upToDateCallback() throws IOException, ServletException {}

		abstract String debugString();
	}

	/**
	 * Carries the HTTP status out of a nested dispatch. Code 404 with message "x" gives the
	 * message "404 - x", or just "404" without a message.
	 */
	private static class ResponseErrorException extends RuntimeException {
		private final static long serialVersionUID = 1L;

		private final int _code;

		private ResponseErrorException(final int code) {
			super(String.valueOf(code));
			_code = code;
		}

		private ResponseErrorException(final int code, final String msg) {
			super(msg != null ? code + " - " + msg : String.valueOf(code));
			_code = code;
		}

		public int getCode() {
			return _code;
		}
	}

	/**
	 * Guards one cache file. The change date starts as the file's modification time, and
	 * File.lastModified gives 0 for a missing file.
	 */
	private static class CacheEntry {
		private final ReentrantReadWriteLock _lock;
		private final File _file;
		private long _changeDate;

		CacheEntry(final File file) {
			_file = file;
			_lock = new ReentrantReadWriteLock();
			_changeDate = file.lastModified();
		}

		/**
		 * Step 1 delivers under the read lock if the file exists and lastChange is not newer than
		 * the entry's date. Step 2 rechecks under the write lock, because another thread may have
		 * regenerated the file meanwhile, and regenerates if needed. Step 3 delivers under the
		 * read lock. Example: a date of 1000 with lastChange 2000 misses step 1, is regenerated in
		 * step 2 and delivered in step 3. Forcing skips step 1.
		 */
		public void perform(final boolean forceRecalculation, long lastChange, final CacheCallback cacheCallback) throws InterruptedException, IOException, ServletException {
			// double checked locking
			// use lock for a complete crc cache entry values

			if (!forceRecalculation) {
				//#1 use read lock only
				_lock.readLock().lock();
				try {
					if (lastChange <= _changeDate && _file.exists()) {
						//use cache hit
						cacheCallback.upToDateCallback();
						return;
					}
				} finally {
					_lock.readLock().unlock();
				}
			}

			//#2 get "write" lock

			if (_lock.writeLock().tryLock(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
				try {
					if (forceRecalculation || lastChange > _changeDate || !_file.exists()) {
						// The callback gets the current date and its result becomes the new one. A
						// result of 0 marks the entry stale, as the cleaner and failed media
						// copies do.
						_changeDate = cacheCallback.outdatedCallback(_changeDate);
						if (_changeDate > 0) {
							// Keeps the file's modification time equal to the entry's date. The
							// constructor reads it back if the entry is rebuilt, and the cleaner
							// measures age by it.
							_file.setLastModified(_changeDate);
						}
					}
				} finally {
					_lock.writeLock().unlock();
				}
			} else {
				// On timeout, step 3 still delivers the file as it stands.
				Logging.logInfo("failed to get write lock: " + cacheCallback.debugString(), LOGGER);
			}

			//#3 use cache hit
			_lock.readLock().lock();
			try {
				cacheCallback.upToDateCallback();
			} finally {
				_lock.readLock().unlock();
			}

		}
	}

	/**
	 * Walks a directory tree and deletes files older than the timeout. Each deletion runs under
	 * the file's CacheEntry write lock and is checked again there. Files on a plugin path are kept
	 * for twice the timeout.
	 */
	private class CleanerTask implements Runnable {
		private final File _path;
		private final long _timeoutInMillis;
		private final Pattern _pluginPathPattern;

		private CleanerTask(final File path, final long timeoutInMillis) {
			_path = path;
			_timeoutInMillis = timeoutInMillis;
			final char c = File.separatorChar;
			// Matches paths with a "preview_cache" directory followed later by a "plugin"
			// directory, using the platform separator.
			_pluginPathPattern = Pattern.compile(".*" + Pattern.quote(c + "preview_cache" + c) + ".*" + Pattern.quote(c + "plugin" + c) + ".*");
		}

		@Override
		public void run() {
			AtomicInteger count = new AtomicInteger(0);
			// For example, now 1,000,000 with a timeout of 60,000 gives 940,000. A normal file
			// modified at 930,000 is deleted. A plugin file must be modified before 880,000.
			long deleteTime = System.currentTimeMillis() - _timeoutInMillis;
			for (final File file : IoUtil.scanDirectory(_path)) {
				if (file.isFile()) {
					// The entry key is built from the parent directory name and the file name.
					final String filename = file.getParentFile().getName() + '/' + file.getName();

					boolean duplicateTimeoutTime = _pluginPathPattern.matcher(file.getPath()).matches();
					if (shouldDelete(deleteTime, file, duplicateTimeoutTime)) {
						final CacheEntry cacheEntry = Objects.requireNonNull(_crcCache.get(filename));
						final CacheCallback cleanUpAction = new CacheCallback() {
							@Override
							long outdatedCallback(long lastChange) {
								// Checked again under the write lock, because a request may have
								// regenerated the file between the scan and the lock.
								if (shouldDelete(deleteTime, file, duplicateTimeoutTime)) {
									if (file.delete()) {
										log("deleted file (timeout exceeded): " + file);
										count.incrementAndGet();
										//invalid last change to force recalculation
										return 0;
									}
								}
								return lastChange;
							}

							@Override
							String debugString() {
								return "cleanup of " + filename;
							}
						};
						try {
							// Forcing with Long.MAX_VALUE always goes to the write step, and the
							// default upToDateCallback delivers nothing. Failures are ignored so
							// one file cannot stop the scan.
							cacheEntry.perform(true, Long.MAX_VALUE, cleanUpAction);
						} catch (Exception ex) {
							//ignore
						}
					}
				}
			}
			if (count.get() > 0) {
				log("cleaned path " + _path + ", removed " + count.get() + " files");
			}
		}

		/**
		 * A plugin file needs deleteTime to exceed its modification time plus one more timeout,
		 * which gives it double the lifetime.
		 */
		private boolean shouldDelete(long deleteTime, File file, boolean duplicateTimeoutTime) {
			if (duplicateTimeoutTime) {
				//double time for plugin preview files !
				return deleteTime > file.lastModified() + _timeoutInMillis;
			} else {
				return deleteTime > file.lastModified();
			}
		}
	}
}
