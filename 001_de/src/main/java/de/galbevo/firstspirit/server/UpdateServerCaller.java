/*
 * Talks to a remote update service over HTTP, fixing at construction the base URL that every later
 * request uses by probing the info endpoint and following redirects by hand. Build lists and
 * resource lists come back as XML and are turned into BuildInfo and Resource objects by SAX
 * handlers. getUpdateFiles filters resources against the local server kind and module versions,
 * and downloadUpdateFiles writes each chosen file below an update directory while one listener
 * reports overall percentage. A single lazily built HttpRequester, carrying proxy settings and
 * realm credentials, is shared by all calls. Report files can be posted as a multipart upload.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.io.ThrottledInputStream;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ProgressListener;
import de.galbevo.firstspirit.io.ProgressStream;
import de.galbevo.firstspirit.manager.BuildInfo;
import de.galbevo.firstspirit.manager.ModuleInformation;
import de.galbevo.firstspirit.manager.ServerInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateServerCaller {
	private static final Class<?> LOGGER = UpdateServerCaller.class;

	public static final String BUILDS_SERVICE_URL = "/bld";
	public static final String RESOURCES_SERVICE_URL = "/res";
	public static final String DOWNLOAD_SERVICE_URL = "/dwn";
	public static final String REPORT_SERVICE_URL = "/rpt";
	public static final String INFO_SERVICE_URL = "/nfo";
	public static final String SERVER_JAR_PATH = "/fs-server.jar";
	public static final String ISOLATED_SERVER_JAR_PATH = "/fs-isolated-server.jar";
	public static final String MODULES_PATH = "/modules";
	public static final String JAR_EXTENSION = ".jar";
	public static final String MODULE_EXTENSION = ".fsm";
	public static final String PROPERTY_VERSION = "Version";
	public static final String PROPERTY_MODULE_NAME = "FsmName";
	public static final String REQUEST_PARAMETER_SERVER_VERSION = "serverVersion";
	public static final String REQUEST_PARAMETER_REPORT = "report";
	public static final String REALM_NAME = "FirstSpirit Update";
	public static final char LICENSE_ID_SEPARATOR = '#';
	/**
	 * 25 MiB, i.e. 26,214,400 bytes; uploadReports skips any report file longer than this and logs
	 * a warning.
	 */
	private static final long MAX_REPORT_FILE_SIZE = 25 * 1024 * 1024L;

	private final String _updateServiceUrl;
	private final String _proxyHost;
	private final int _proxyPort;
	private final String _login;
	private final String _password;
	private final String _serverVersion;
	private final String _licenseId;

	/**
	 * Set only by setDownloadBandwidth as kiloBitPerSecond * 1024 / 8; zero means downloadResource
	 * returns an unthrottled stream.
	 */
	private int _downloadBandwidthLimit;

	/**
	 * Created on the first getHttpRequester call and reused for every request afterwards.
	 */
	private HttpRequester _httpRequester;

	public UpdateServerCaller(final String updateServiceUrl, final String proxyHost, final int proxyPort, final String login, final String password, final String serverVersion, final String licenseId)
			throws IOException {
		_proxyHost = proxyHost;
		_proxyPort = proxyPort;
		_login = login;
		_password = password;
		_serverVersion = serverVersion;
		_licenseId = licenseId;
		// Assigned last because getServiceUrl calls getHttpRequester, which reads the proxy,
		// login, password and license fields set above.
		_updateServiceUrl = getServiceUrl(updateServiceUrl);
	}

	private String getServiceUrl(String updateServiceUrl) throws IOException {
		final HttpRequester client = getHttpRequester();
		Request request = Request.Get(updateServiceUrl + INFO_SERVICE_URL);
		HttpResponse response = null;
		try {
			response = client.execute(request);
			// Location is visible here because getHttpRequester disables automatic redirects.
			final Header locationHeader = response.getFirstHeader("Location");
			if (locationHeader != null) {
				final String location = locationHeader.getValue();
				if (location.endsWith(INFO_SERVICE_URL)) {
					final String url = location.substring(0, location.length() - INFO_SERVICE_URL.length());
					return getServiceUrl(url);
				} else {
					throw new IllegalStateException("Illegal redirect url: " + location);
				}
			}
			// Reached only when there is no Location header; any status that isOk rejects ends
			// here with an IOException.
			checkResponse(response, INFO_SERVICE_URL);
			final String versionInfo = response.contentToString().trim();
			Logging.logInfo("Connected to update service '" + updateServiceUrl + '\'', LOGGER);
			if (Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("Update service version is: '" + versionInfo + '\'', LOGGER);
			}
			return updateServiceUrl;
		} finally {
			// Also runs when the recursive call returns or throws, so each probe's response is
			// closed.
			IoUtil.safeClose(response);
		}
	}

	/**
	 * Fetches "/bld/<majorVersion>" and appends one BuildInfo per valid build element to the
	 * caller's collection, which is added to and never cleared. SAX errors are rethrown as
	 * IOException; build elements with bad attributes are skipped by the handler.
	 */
	public void addBuildInfos(final Collection<BuildInfo> infos, final int majorVersion) throws IOException {
		final HttpRequester client = getHttpRequester();
		String path = BUILDS_SERVICE_URL + '/' + majorVersion;

		Request request = Request.Get(_updateServiceUrl + path);
		HttpResponse response = null;
		Reader in = null;
		try {
			response = execute(client, request, path);

			try {
				in = response.contentToReader();

				final XMLReader reader = XmlUtilities.getSAXParser();
				final BuildInfoHandler handler = new BuildInfoHandler(infos);
				reader.setContentHandler(handler);
				reader.setErrorHandler(handler);
				reader.parse(new InputSource(in));
			} catch (SAXException e) {
				throw new IOException("Error parsing build infos: " + e.getMessage(), e);
			}
		} finally {
			// Closes the reader and the response whether parsing succeeded or failed.
			IoUtil.safeClose(in, response);
		}
	}

	/**
	 * The filtered list is fetched first, then files are downloaded one after another; nextFile
	 * after each file moves the overall progress on. An exception stops the loop, and files
	 * already written stay on disk.
	 */
	public void downloadUpdateFiles(final ServerInformation serverInfo, final List<ModuleInformation> modulesInfo, final String buildUrl, final boolean updateModules,
									final File updateDirectory, final ProgressListener progressListener) throws IOException {
		final List<Resource> resources = getUpdateFiles(serverInfo, modulesInfo, buildUrl, updateModules);
		final DownloadFilesProgress progress = new DownloadFilesProgress(resources.size(), progressListener);

		for (final Resource resource : resources) {
			downloadResource(resource, updateDirectory, progress);
			progress.nextFile();
		}
	}

	/**
	 * Keeps the server jar only for a non-isolated server and the isolated jar only for an
	 * isolated server; modules are considered only when updateModules is true. Every other
	 * resource is dropped, and kept ones stay in the order the service listed them.
	 */
	public List<Resource> getUpdateFiles(final ServerInformation serverInfo, final List<ModuleInformation> modulesInfo, final String buildUrl, final boolean updateModules)
			throws IOException {
		final List<Resource> resources = new ArrayList<Resource>();

		for (final Resource resource : getResources(buildUrl)) {
			boolean download = false;
			if (resource.isServerJar() && !serverInfo.isIsolated()) {
				download = true;
			} else if (resource.isIsolatedServerJar() && serverInfo.isIsolated()) {
				download = true;
			} else if (resource.isModule() && updateModules) {
				// Modul-Versionen vergleichen
				final String moduleName = resource.getModuleName();
				// A module without an FsmName property is always kept, as the existing comment
				// below says.
				if (moduleName != null) {
					ModuleInformation moduleInfo = null;
					for (ModuleInformation mi : modulesInfo) {
						final String mName = mi.getName();
						if (mName != null && mName.equals(moduleName)) {
							moduleInfo = mi;
							break;
						}
					}
					// A module whose name matches no entry in modulesInfo is not installed locally
					// and is not downloaded.
					if (moduleInfo != null) {
						final String moduleVersion = resource.getVersion();
						if (moduleVersion != null) {
							final String mVersion = moduleInfo.getVersion();
							// Plain string comparison: local "5.2.1" against remote "5.2.2"
							// downloads, equal strings skip, and a local null version always
							// downloads.
							download = mVersion == null || !mVersion.equals(moduleVersion);
						} else {
							download = true;
						}
					}
				} else {
					// Wenn Modulname nicht verfuegbar, dann immer laden
					download = true;
				}
			}

			if (download) {
				resources.add(resource);
			}
		}

		return resources;
	}

	/**
	 * Returns an open stream that the caller must close; its close also releases the HTTP
	 * response. The response's content length becomes the total for progress reporting, and the
	 * stream is wrapped in ThrottledInputStream when a bandwidth limit is set.
	 */
	public FixedLengthInputStream downloadResource(final Resource resource, final ProgressListener progressListener) throws IOException {
		final HttpRequester client = getHttpRequester();
		String path = DOWNLOAD_SERVICE_URL + resource.getUrl();
		Request request = Request.Get(_updateServiceUrl + path);

		final HttpResponse response = execute(client, request, path);
		String resourceUrl = resource.getUrl();
		// Drops the first path segment for the log line only, e.g. "/b17/modules/x.fsm" is logged
		// as "/modules/x.fsm"; a URL with no further '/' after index 0 is logged unchanged.
		final int i = resourceUrl.indexOf('/', 1);
		if (i != -1) {
			resourceUrl = resourceUrl.substring(i);
		}
		Logging.logInfo("Downloading file '" + resourceUrl + "' " + StringUtil.getHumanReadableSize(response.getContentLength(), StringUtil.SizeUnit.DYNAMIC, true, 2, 0), LOGGER);

		if (_downloadBandwidthLimit > 0) {
			return new HttpGetStream(new ThrottledInputStream(response.contentToStream(), _downloadBandwidthLimit), response, progressListener);
		}
		return new HttpGetStream(response.contentToStream(), response, progressListener);
	}

	/**
	 * Converts kilobits to bytes per second, e.g. 1000 gives 1000 * 1024 / 8 = 128,000; zero or
	 * negative turns throttling off.
	 */
	public void setDownloadBandwidth(int kiloBitPerSecond) {
		if (kiloBitPerSecond > 0) {
			_downloadBandwidthLimit = kiloBitPerSecond * 1024 / 8;
		} else {
			_downloadBandwidthLimit = 0;
		}
	}

	/**
	 * Always adds the serverVersion text part and then one "report" part per file of at most 25
	 * MiB. The POST is sent only if at least one file was accepted, so an empty argument list or
	 * only oversized files sends nothing. The response is only checked for status and then closed.
	 */
	public void uploadReports(final File... reportFiles) throws IOException {
		final HttpRequester client = getHttpRequester();
		final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody(REQUEST_PARAMETER_SERVER_VERSION, _serverVersion);
		boolean hasContent = false;
		for (final File reportFile : reportFiles) {
			if (reportFile.length() > MAX_REPORT_FILE_SIZE) {
				Logging.logWarning("Report file size limit exceeded, ignoring " + reportFile.getName() + ' ' + StringUtil.getHumanReadableSize(reportFile.length(), StringUtil.SizeUnit.DYNAMIC, true), LOGGER);
			} else {
				builder.addPart(REQUEST_PARAMETER_REPORT, new FileBody(reportFile, ContentType.APPLICATION_OCTET_STREAM, reportFile.getName()));
				Logging.logInfo("Uploading report file " + reportFile.getName() + ' ' + StringUtil.getHumanReadableSize(reportFile.length(), StringUtil.SizeUnit.DYNAMIC, true), LOGGER);
				hasContent = true;
			}
		}
		if (hasContent) {
			final Request request = Request.Post(_updateServiceUrl + REPORT_SERVICE_URL).body(builder.build());
			HttpResponse response = null;
			try {
				response = execute(client, request, REPORT_SERVICE_URL);
			} finally {
				IoUtil.safeClose(response);
			}
		}
	}

	/**
	 * Fetches "/res" + buildUrl and returns the parsed resources in document order; parse failures
	 * become IOException.
	 */
	private List<Resource> getResources(final String buildUrl) throws IOException {
		final List<Resource> resources = new ArrayList<Resource>();

		final HttpRequester client = getHttpRequester();
		String path = RESOURCES_SERVICE_URL + buildUrl;
		Request request = Request.Get(_updateServiceUrl + path);
		HttpResponse response = null;
		Reader in = null;

		try {
			response = execute(client, request, path);

			try {
				in = response.contentToReader();

				final XMLReader reader = XmlUtilities.getSAXParser();
				final ResourceHandler handler = new ResourceHandler(resources);
				reader.setContentHandler(handler);
				reader.setErrorHandler(handler);
				reader.parse(new InputSource(in));

			} catch (SAXException e) {
				throw new IOException("Error parsing build resources: " + e.getMessage(), e);
			}
		} finally {
			IoUtil.safeClose(in, response);
		}

		return resources;
	}

	/**
	 * Writes to localDirectory plus getUpdatePath, e.g. module "/b/modules/x.fsm" goes to
	 * localDirectory/data/modules/update/x.fsm, creating parent directories first. getUpdatePath
	 * throws for resources of unknown kind before any file is opened. The output file is opened
	 * before the request, so a failed download can leave an empty or partial file behind.
	 */
	private void downloadResource(final Resource resource, File localDirectory, final ProgressListener progressListener) throws IOException {
		final File targetFile = new File(localDirectory, resource.getUpdatePath());
		final File targetDir = targetFile.getParentFile();
		if (!targetDir.exists()) {
			if (!targetDir.mkdirs()) {
				throw new IOException("Unable to create target directory: " + targetDir);
			}
		}
		final OutputStream out = new FileOutputStream(targetFile);
		InputStream in = null;
		try {
			in = downloadResource(resource, progressListener);
			IoUtil.copyStream(in, out, true);
			// Runs on the completed file, after the copy has finished.
			ServerManagerImpl.checkUpdateFile(targetFile);
		} finally {
			// Closing the download stream also closes its HTTP response through
			// HttpGetStream.close.
			IoUtil.safeClose(in, out);
		}

	}

	/**
	 * Redirects are disabled so getServiceUrl can inspect Location headers itself. A proxy is set
	 * only when the host is non-blank and the port positive. Credentials are registered for
	 * REALM_NAME on any host, port and scheme, and only when login or password is non-blank.
	 */
	private HttpRequester getHttpRequester() {
		if (_httpRequester == null) {
			final HttpRequester.Builder builder = HttpRequester.Builder.basic().setRedirectsEnabled(false);
			if (isNotEmpty(_proxyHost) && _proxyPort > 0) {
				builder.setProxy(_proxyHost, _proxyPort);
				builder.addAutoAuth(_proxyHost, _proxyPort, null);
			}
			_httpRequester = builder.build();
			if (isNotEmpty(_password) || isNotEmpty(_login)) {
				_httpRequester.setAuth(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, REALM_NAME, AuthScope.ANY_SCHEME), getCredentials());
			}
		}
		return _httpRequester;
	}

	/**
	 * With a license id the user name becomes login + '#' + licenseId, e.g. "user" and "L42" give
	 * "user#L42"; otherwise the login is used as is.
	 */
	private Credentials getCredentials() {
		if (isNotEmpty(_licenseId)) {
			return new UsernamePasswordCredentials(_login + LICENSE_ID_SEPARATOR + _licenseId, _password);
		} else {
			return new UsernamePasswordCredentials(_login, _password);
		}
	}

	private static boolean isNotEmpty(String string) {
		// Whitespace-only strings count as empty.
		return string != null && !string.trim().isEmpty();
	}

	/**
	 * Returns the response only if its status is OK; otherwise checkResponse closes it and throws,
	 * so callers never receive a failed response.
	 */
	private HttpResponse execute(final HttpRequester httpRequester, final Request request, final String path) throws IOException {
		if (path.endsWith(JAR_EXTENSION) || path.endsWith(MODULE_EXTENSION)) {
			// binary files are requested without compression
			request.setHeader("Accept-Encoding", "");
		} else {
			request.setHeader("Accept-Encoding", "gzip");
		}
		final HttpResponse response = httpRequester.execute(request);
		checkResponse(response, path);
		return response;
	}

	/**
	 * The exception text holds the status code, reason phrase, all headers joined by " / ", the
	 * base URL with the path, and the trimmed body when it is non-empty. The response is closed
	 * before throwing because the caller never gets a reference to it.
	 */
	private void checkResponse(final HttpResponse response, final String path) throws IOException {
		if (!response.isStatusOk()) {
			final StringBuilder message = new StringBuilder();
			message.append("Unexpected HTTP state: (").append(response.getStatusCode()).append(") ");
			message.append(response.getReasonPhrase()).append(", ");
			message.append(StringUtil.toStringWithDelimiter(" / ", response.getAllHeaders()));
			message.append(" - ").append(_updateServiceUrl).append('/').append(path);
			final String body = response.contentToString();
			if (!body.isEmpty()) {
				message.append('\n').append(body.trim());
			}
			IoUtil.safeClose(response);
			throw new IOException(message.toString());
		}
	}

	/**
	 * Progress-reporting stream whose total is the response's content length; closing it also
	 * releases the HTTP response, so one close frees both.
	 */
	private static class HttpGetStream extends ProgressStream {

		private final HttpResponse _response;

		HttpGetStream(final InputStream in, final HttpResponse response, final ProgressListener progressListener) {
			super(in, response.getContentLength(), progressListener);
			_response = response;
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				// In finally so the response is released even if closing the wrapped stream
				// throws.
				IoUtil.safeClose(_response);
			}
		}
	}

	/**
	 * One downloadable file from the resource list: the URL decides its kind, and the properties
	 * map holds the property elements read for it, such as Version and FsmName.
	 */
	public static class Resource {
		private final String _url;
		private final String _name;
		private final Map<String, String> _properties;

		Resource(final String url, final Map<String, String> properties) {
			_url = url;
			// The name is the last path segment, e.g. "/b/modules/x.fsm" gives "x.fsm"; a URL
			// without '/' is its own name.
			final int i = _url.lastIndexOf('/');
			if (i != -1) {
				_name = _url.substring(i + 1);
			} else {
				_name = _url;
			}
			_properties = properties;
		}

		public String getUrl() {
			return _url;
		}

		public String getName() {
			return _name;
		}

		/**
		 * Maps each kind to a fixed place below the update directory: the server jar to
		 * "server/lib/fs-server.jar", the isolated jar to
		 * "server/lib-isolated/fs-isolated-server.jar", and a module to "data/modules/update" plus
		 * its file name. Any other URL throws IllegalStateException.
		 */
		public String getUpdatePath() {
			if (isServerJar()) {
				return "server/lib" + SERVER_JAR_PATH;
			} else if (isIsolatedServerJar()) {
				return "server/lib-isolated" + ISOLATED_SERVER_JAR_PATH;
			} else if (isModule()) {
				final int i = _url.lastIndexOf('/');
				if (i == -1) {
					throw new IllegalStateException("Error parsing module file name from resource: " + _url);
				}
				// substring(i) keeps the leading '/', so "/b/modules/x.fsm" yields
				// "data/modules/update/x.fsm".
				return "data/modules/update" + _url.substring(i);
			}
			throw new IllegalStateException("Update path for resource unknown: " + _url);
		}

		public boolean isModule() {
			// "/modules" may appear anywhere in the URL, but the ".fsm" suffix must be at the end.
			return _url.contains(MODULES_PATH) && _url.endsWith(MODULE_EXTENSION);
		}

		public boolean isServerJar() {
			return _url.endsWith(SERVER_JAR_PATH);
		}

		public boolean isIsolatedServerJar() {
			return _url.endsWith(ISOLATED_SERVER_JAR_PATH);
		}

		public String getVersion() {
			return _properties.get(PROPERTY_VERSION);
		}

		public String getModuleName() {
			return _properties.get(PROPERTY_MODULE_NAME);
		}

	}

	/**
	 * Builds Resource objects as SAX events arrive: a resource start records the url and opens a
	 * fresh map, a property start records the name and opens a text buffer, characters collect
	 * only while that buffer is open, and the matching end elements store the property or add the
	 * finished Resource.
	 */
	private static class ResourceHandler extends DefaultHandler {
		private final Collection<Resource> _resources;
		private StringBuilder _content;
		private String _url;
		private Map<String, String> _properties;
		private String _name;
		private String _value;

		ResourceHandler(final Collection<Resource> resources) {
			_resources = resources;
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
			if ("resource".equals(qName)) {
				_url = attributes.getValue("url");
				_properties = new HashMap<String, String>();
			} else if ("property".equals(qName)) {
				_name = attributes.getValue("name");
				_content = new StringBuilder();
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			if ("resource".equals(qName)) {
				_resources.add(new Resource(_url, _properties));
			} else if ("property".equals(qName)) {
				_value = _content.toString();
				// HashMap.put means a repeated property name keeps only its last value.
				_properties.put(_name, _value);
			}
			// Clearing the buffer after every end element stops text outside property elements
			// from being collected.
			_content = null;
		}

		@Override
		public void characters(final char[] chars, final int start, final int length) throws SAXException {
			if (_content != null) {
				_content.append(chars, start, length);
			}
		}

	}

	/**
	 * Parses all attributes of a build element in startElement and keeps the element's text as the
	 * last BuildInfo argument. A non-null buffer marks the current build as valid; on any
	 * attribute error the buffer is reset to null, so endElement skips that build instead of
	 * failing the whole parse.
	 */
	private static class BuildInfoHandler extends DefaultHandler {
		private final Collection<BuildInfo> _infos;
		private StringBuilder _content;
		private int _major;
		private int _minor;
		private String _branch;
		private int _build;
		private int _release;
		private BuildInfo.State _state;
		private BuildInfo.Mode _mode;

		BuildInfoHandler(final Collection<BuildInfo> infos) {
			_infos = infos;
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
			if ("build".equals(qName)) {
				try {
					// Created before parsing so the catch block below can mark this build invalid
					// by nulling it again.
					_content = new StringBuilder();
					// A missing attribute passes null to parseInt, whose NumberFormatException is
					// an IllegalArgumentException and is caught below, as are unknown state or
					// mode names from valueOf.
					_major = Integer.parseInt(attributes.getValue("major"));
					_minor = Integer.parseInt(attributes.getValue("minor"));
					_branch = attributes.getValue("branch");
					_build = Integer.parseInt(attributes.getValue("build"));
					_release = Integer.parseInt(attributes.getValue("release"));
					final String state = attributes.getValue("state");
					if (state == null) {
						throw new IllegalArgumentException("Missing attribute state");
					}
					_state = BuildInfo.State.valueOf(state);
					final String mode = attributes.getValue("mode");
					// Fallback, falls das Attribut mode fehlt
					if (mode != null) {
						_mode = BuildInfo.Mode.valueOf(mode);
					} else {
						_mode = BuildInfo.Mode.LEGACY;
					}
				} catch (final IllegalArgumentException e) {
					final StringBuilder message = new StringBuilder("Error parsing build info:");
					for (int i = 0; i < attributes.getLength(); i++) {
						message.append(' ').append(attributes.getQName(i)).append('=').append(attributes.getValue(i));
					}
					message.append(" - ").append(e.toString());
					Logging.logWarning(message.toString(), LOGGER);
					// Logs every attribute of the rejected element, then marks the build as
					// skipped.
					_content = null;
				}
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			if ("build".equals(qName) && _content != null) {
				_infos.add(new BuildInfo(_major, _minor, _branch, _build, _release, _state, _mode, _content.toString()));
			}
			_content = null;
		}

		@Override
		public void characters(final char[] chars, final int start, final int length) throws SAXException {
			if (_content != null) {
				_content.append(chars, start, length);
			}
		}

	}

	/**
	 * Turns per-file percentages into one overall percentage, each file counting as an equal share
	 * regardless of its size.
	 */
	private static class DownloadFilesProgress implements ProgressListener {

		private final int _fileCount;
		private final ProgressListener _progressListener;

		private int _counter;
		private int _currentFileProgress;

		DownloadFilesProgress(final int fileCount, final ProgressListener progressListener) {
			_fileCount = fileCount;
			_progressListener = progressListener;

			_counter = 0;
			_currentFileProgress = 0;
		}

		/**
		 * Called after each file completes; resetting the file percentage keeps the finished file
		 * from being counted twice.
		 */
		void nextFile() {
			_counter++;
			_currentFileProgress = 0;
			updateProgress();
		}

		@Override
		public void progressChanged(final int percent) {
			_currentFileProgress = percent;
			updateProgress();
		}

		private void updateProgress() {
			if (_progressListener != null) {
				// Once the counter reaches the file count, exactly 100 is reported.
				if (_counter >= _fileCount) {
					_progressListener.progressChanged(100);
				} else {
					// CHECKSTYLE.OFF: MagicNumber
					final float maxProgress = _fileCount * 100f;
					final float progress = _counter * 100f + _currentFileProgress;
					// E.g. 4 files, counter 1, current 50: progress 150 of max 400 gives 37.5,
					// rounded to 38.
					_progressListener.progressChanged(Math.round(progress / maxProgress * 100f));
					// CHECKSTYLE.ON: MagicNumber
				}
			}
		}
	}
}
