package de.galbevo.firstspirit.generate;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.generate.path.RegistryUrlFactory;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link UrlCreator} implementation with {@link FilenameFactory} support.
 */
public final class PluggableUrlCreator implements UrlCreator, UrlCreatorInitHook  {

	/**
	 * Remove index.html from web server content path
	 */
	static final String STRIP_WELCOME_FILENAMES = "stripwelcomefilenames";

	/**
	 * Use IRI based element da paths
	 */
	static final String USE_IRIS = "useiris";

	/**
	 * Fixed link returned for relative links from the current navigation context to itself.
	 */
	static final String SELF_LINK = "selflink";
	
	private static final int INTERNAL_URL = UrlCreator.Mode.INTERNAL_URL.ordinal();	

	private static final int EXTERNAL_URL = UrlCreator.Mode.EXTERNAL_URL.ordinal();	
	
	/**
	 * Group 1 is everything up to and including the last '/', group 2 is an "index.<ext>" name
	 * with no further dot or slash at the end of the input.
	 */
	private static final Pattern WELCOME_FILE_PATTERN = Pattern.compile("(.*/)(index\\.[^/.]+\\z)");

	/**
	 * Setting whether URLs are resolved via the registry
	 */
	public static final String USEREGISTRY="useregistry";
	
	private UrlFactory _urlFactory;
	private final FilenameFactory _filenameFactory;
	private final PluginUrlFactory _pluginUrlFactory;
	private final boolean _stripWelcomeFileNames;
	private final boolean _useIRIs;

	private GenerationContext _gc;
	private String _urlPrefix;
	
	// lazy initialized
	private UrlCreator _externalUrlCreator;

	private final Map<String, String> _settings;
	private final String _selfLink;

	/**
	 * Wraps a legacy {@link UrlCreator}.
	 * @param orig original {@link UrlCreator}
	 * @param settings map holding configuration parameter 
	 * @return new UrlCreator delegating to the given one
	 */
	static PluggableUrlCreator from(UrlCreator orig, Map<String,String> settings) {
		UrlCreatorDelegator delegatingFactory = new UrlCreatorDelegator(orig);
		return new PluggableUrlCreator(delegatingFactory, orig instanceof FilenameFactory ? FilenameFactory.class.cast(orig)  : FilenameFactory.DEFAULT_FACTORY, delegatingFactory, settings);
	}

	/**
	 * This is the default implementation of {@link UrlCreator} based on the framework {@link UrlFactory} interface.
	 * @param urlFactory the new internal build in {@link UrlFactory} implementaion.
	 * @param settings Map holding the configuration parameter
	 * @return a new build in UrlCreator
	 */
	public static PluggableUrlCreator from(UrlFactory urlFactory, Map<String, String> settings) {
		HashMap<String, String> settingcsCopy = new HashMap<String, String>(settings);
		// Without this entry the missing value would read as true and turn the registry on.
		if (!settings.containsKey(PluggableUrlCreator.USEREGISTRY)) {
			// default: no registry
			settingcsCopy.put(PluggableUrlCreator.USEREGISTRY, Boolean.FALSE.toString());
		}
		return new PluggableUrlCreator(urlFactory, null, null, settingcsCopy);
	}

	/**
	 * This is the default implementation of {@link UrlCreator} based on the framework {@link UrlFactory} interface.
	 * File links map to direct path to the corresponding file. No registry is used to map link target to a newly computed path.
	 * @param urlFactory the new internal build in {@link UrlFactory} implementaion.
	 * @return a new build in UrlCreator
	 */
	public static PluggableUrlCreator from(UrlFactory urlFactory) {
		return new PluggableUrlCreator(urlFactory, null, null, Collections.singletonMap(PluggableUrlCreator.USEREGISTRY, Boolean.FALSE.toString()));
	}
	
	/**
	 * Plugin Implementation of {@link UrlCreator} with support for {@link FilenameFactory} and {@link PluginUrlFactory}.
	 *
	 * @param urlFactory url factory, must not be null
	 * @param filenameFactory filename factory, default factory if null
	 * @param pluginUrlFactory plugin url factory, default factory if null
	 * @param settings map holding configuration parameter
	 */
	PluggableUrlCreator(UrlFactory urlFactory, FilenameFactory filenameFactory, PluginUrlFactory pluginUrlFactory, Map<String,String> settings) {
		// Keys are lower-cased so settings are looked up case-insensitively.
		_settings = copy(settings);
		_urlFactory = Objects.requireNonNull(urlFactory);
		if (filenameFactory != null) {
			_filenameFactory = filenameFactory;
		} else {
			_filenameFactory = FilenameFactory.DEFAULT_FACTORY;
		}
		if (pluginUrlFactory != null) {
			_pluginUrlFactory = pluginUrlFactory;
		} else {
			_pluginUrlFactory = PluginUrlFactory.DEFAULT_FACTORY;
		}

		_selfLink = _settings.get(SELF_LINK);

		_urlPrefix = "";
		_stripWelcomeFileNames = asBoolean(_settings.get(STRIP_WELCOME_FILENAMES));
		_useIRIs = asBoolean(NullSafe.nvl(_settings.get(USE_IRIS),"false"));
	}

	private boolean asBoolean(final String str) {
		// A missing value counts as true, so strip welcome file names is on by default while IRIs
		// are forced to "false" when unset.
		return null == str || "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str);
	}

	UrlFactory getUrlFactory() {
		return _urlFactory;
	}

	void setUrlFactory(UrlFactory value) {
		_urlFactory = value;
	}

	@Override
	public void init(GenerationContext gc) {
		init(gc, gc.getProject());
	}
	
	@Override
	public void init(GenerationContext gc, Project project) {
		_gc = gc;
		// A wrapped legacy creator needs its own init before any lookup through it.
		if (_urlFactory instanceof UrlCreatorDelegator) {
			// must delegate to legacy implementation
			((UrlCreatorDelegator)_urlFactory).init(gc);
		}

		boolean useRegistry = asBoolean(_settings.get(USEREGISTRY));
		// Registry lookups need a server connection; without one the plain factory stays in use.
		if (useRegistry && _gc.getConnection() != null) {
			ServerConnection con = (ServerConnection) _gc.getConnection();
			RegistryManager registryManager = con.getManager(RegistryManager.class);
			// The registry factory wraps the current factory, so it must be built before setUp is
			// called on the result.
			_urlFactory = new RegistryUrlFactory(registryManager, project.getId(), con.getSessionId(), _urlFactory, _gc.getStartTime().getTime());
		}

		_urlFactory.setUp(new UrlFactoryContextImpl(_gc, _gc.getUrlCreatorProvider(), _settings, PathLookup.INSTANCE));
	}
	
	@Override
	public String getUrlPrefix() {
		return _urlPrefix;
	}

	@Override
	public void setUrlPrefix(String value) {
		// Null, empty and "/" all mean no prefix, and a stored prefix never ends with "/".
		if (value == null || value.isEmpty() || "/".equals(value)) {
			_urlPrefix = "";
		} else {
			_urlPrefix = value;
			if (_urlPrefix.endsWith("/")) {
				// remove trailing slash
				_urlPrefix = _urlPrefix.substring(0, _urlPrefix.length() - 1);
			}
			if (!_urlPrefix.startsWith("/") && !_urlPrefix.contains("://")) {
				// add leading slash if no URL with scheme
				_urlPrefix = '/' + _urlPrefix;
			}
		}
	}

	@Override
	@Deprecated
	public String getFilename(final ContentProducer node, final TemplateSet templateSet, final Language language, final String pageSuffix) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getFilename(final ContentProducer node, final TemplateSet templateSet, final Language language,
	                          final PageParams pageParams) {
		if (node.getStore().getType() != Store.Type.SITESTORE) {
			return "";
		}

		final String url = _urlFactory.getUrl(node, templateSet, language, pageParams);
		String filename = _filenameFactory.getFilename(url, node, templateSet, language, pageParams);
		return stripLeadingSlash(filename);
	}

	@Override
	public String getUrl(final ContentProducer node, final Language language, final TemplateSet templateSet,
	                     final PageParams pageParams, final int modeOrdinal) {
		final UrlCreator.Mode mode = UrlCreator.Mode.forOrdinal(modeOrdinal);
		// Internal and external modes are rejected here for pages; for media and plugin objects
		// they go to the preview creator instead.
		if (mode == UrlCreator.Mode.INTERNAL_URL
				|| mode == UrlCreator.Mode.EXTERNAL_URL) {
			throw new IllegalArgumentException("invalid mode: " + modeOrdinal);
		}
		
		if (node.getStore().getType() != Store.Type.SITESTORE) {
			return "";
		}

		if (mode == UrlCreator.Mode.FILE_PATH) {
			// return file path
			final String filename = getFilename(node, templateSet, language, pageParams);
			return asAbsoluteFilePath(filename);
		} else {
			// Returns the configured self link only for relative links whose node, language,
			// template set and page suffix all match the current generation context.
			if (_selfLink != null 
					&& modeOrdinal == RELATIVE_URL 
					&& node == _gc.getNavigationContext() 
					&& language == _gc.getLanguage() 
					&& templateSet == _gc.getTemplateSet() 
					&& same(pageParams, _gc.getPageParams())) {
					return _selfLink;				
			}
			String absoluteUrl = _urlFactory.getUrl(node, templateSet, language, pageParams);

			String link = buildLink(absoluteUrl, mode, false);
			// Only index files with the first template set's extension are stripped.
			if (_stripWelcomeFileNames && isStrippableExtension(getExtension(link), node.getProject())) {
				// web-server: take care that the web-server can resolves the index.html properly!
				final String linkWithoutWelcomeFilename = stripWelcomeFileName(link);
				// An empty result means nothing is left after stripping, so the plain file name is
				// used, prefixed with "/" only for absolute links.
				if (linkWithoutWelcomeFilename.isEmpty()) {
					final String prefix = mode == UrlCreator.Mode.ABSOLUTE_URL_NO_PREFIX || mode == UrlCreator.Mode.ABSOLUTE_URL ? "/" : "";
					return prefix + getFileNameFromPath(link);
				}
				return linkWithoutWelcomeFilename;
			}
			return link;
		}
	}

	
	private boolean same(PageParams a, PageParams b) {
		String pageSuffixA = a != null ? a.getPageSuffix() : "";
		String pageSuffixB = b != null ? b.getPageSuffix() : "";
		return pageSuffixA.equals(pageSuffixB);
	}
	
	static String getExtension(final String path) {
		final int delimiter = path.lastIndexOf('.');
		if (delimiter != -1) {
			return path.substring(delimiter + 1);
		}
		return "";
	}

	static String stripWelcomeFileName(final String link) {
		final Matcher matcher = WELCOME_FILE_PATTERN.matcher(link);
		String linkWithoutWelcomeFilename = link;
		if (matcher.matches()) {
			linkWithoutWelcomeFilename = matcher.group(1);
			// A link that is only "/index.x" would strip to a bare "/"; returning empty makes the
			// caller fall back to the file name.
			if ("/".equals(linkWithoutWelcomeFilename)) {
				return "";
			}
			// Drop the trailing slash after "..", so "../index.html" style links become "../..".
			if (linkWithoutWelcomeFilename.endsWith("/../")) {
				linkWithoutWelcomeFilename = linkWithoutWelcomeFilename
						.substring(0, linkWithoutWelcomeFilename.length() - 1);
			}
		}
		return linkWithoutWelcomeFilename;
	}

	/**
	 * Index files of other than the master {@link TemplateSet} extension are not stripped.
	 * @param extension the extension
	 * @param project the current project
	 * @return if extension belongs to the master {@link TemplateSet}
	 */
	static boolean isStrippableExtension(final String extension, final Project project) {
		// The first template set of the project is taken as the master one, so the list must not
		// be empty.
		final TemplateSet masterTemplateSet = project.getTemplateSets().get(0);
		return extension.equals(masterTemplateSet.getExtension());
	}
	
	@Override
	public String getFilename(final Media media, final Language language, final Resolution resolution) throws IOException {
		return getAbsolutePath(media, language, resolution, false);
	}
	
	@Override
	public String getUrl(final Media media, final Language language, final Resolution resolution, final int modeOrdinal) throws IOException {
		if (modeOrdinal == INTERNAL_URL || modeOrdinal == EXTERNAL_URL) {
			return getExternalUrlCreator().getUrl(media, language, resolution, modeOrdinal);
		}

		final UrlCreator.Mode mode = UrlCreator.Mode.forOrdinal(modeOrdinal);
		final boolean getFilePath = UrlCreator.Mode.FILE_PATH == mode;
		final String path = getAbsolutePath(media, language, resolution, !getFilePath);
		if (getFilePath) {
			return asAbsoluteFilePath(path);
		}
		return buildLink(path, mode, true);
	}
	
	private String getAbsolutePath(final Media media, Language language, Resolution resolution, final boolean asUrl) throws IOException {
		// adjust language
		if (!media.isLanguageDependent()) {
			// Language-independent media always use the master language, whatever was passed.
			language = _gc.getProject().getMasterLanguage();
		} else if (language == null) {
			language = _gc.getLanguage();
		}

		// adjust resolution: media of type 0 have no resolution
		if (media.getType() == Media.FILE) {
			resolution = null;
		} else if (resolution == null) {
			resolution = _gc.getProject().getOriginalResolution();
		}

		final String absoluteUrl = _urlFactory.getUrl(media, language, resolution);
		if (asUrl) {
			// Only URL requests, not file name requests, register the media as referenced.
			_gc.mediaReferenced(media, language, resolution);
			return absoluteUrl;
		} else {
			return stripLeadingSlash(_filenameFactory.getFilename(absoluteUrl, media, language, resolution));
		}
	}

	@Override
	public String getFilename(final String type, final String name, final String extension, final Language language) {
		return _pluginUrlFactory.getPath(type, name, extension, language);
	}

	@Override
	public String getUrl(final String type, final String name, final String extension, final Language language, final int modeOrdinal) {
		if (modeOrdinal == INTERNAL_URL || modeOrdinal == EXTERNAL_URL) {
			return getExternalUrlCreator().getUrl(type, name, extension, language, modeOrdinal);
		}

		final UrlCreator.Mode mode = UrlCreator.Mode.forOrdinal(modeOrdinal);
		if(mode == UrlCreator.Mode.FILE_PATH) {
			final String path = _pluginUrlFactory.getPath(type, name, extension, language);
			return asAbsoluteFilePath(path);
		}

		final String path = _pluginUrlFactory.getUrl(type, name, extension, language);
		return buildLink(path, mode, true);
	}

	@Override
	public void cleanUp() {
		if (_externalUrlCreator != null) {
			_externalUrlCreator.cleanUp();
		}
	}

	private String asAbsoluteFilePath(final String path) {
		final File basePath = new File(_gc.getBasePath());
		return new File(basePath, path).getAbsolutePath();
	}

	String buildLink(final String absoluteUrl, final UrlCreator.Mode mode, final boolean toMedia) {
		if (mode == UrlCreator.Mode.ABSOLUTE_URL || mode == UrlCreator.Mode.ABSOLUTE_URL_NO_PREFIX) {
			// absolute
			String ri = absoluteUrl;
			if (!_useIRIs) {
				ri = toURI(ri);
			}
			if (UrlType.isFullQualified(ri)) { // Check for IRI
				return ri;
			}
			// Assumes a non-empty URL; an empty one throws StringIndexOutOfBoundsException.
			if (ri.charAt(0) != '/') {
				// add leading slash
				ri = '/' + ri;
			}
			return mode == UrlCreator.Mode.ABSOLUTE_URL ? _urlPrefix + ri : ri;
		}

		String ri = buildRelativeLink(absoluteUrl, toMedia);
		return _useIRIs ? ri : toURI(ri);
	}

	/**
	 * Builds a relative link from the navigation context node to the target path.
	 * @param targetPath the path pointing to target object.
	 * @param toMedia <code>true</code> if the target is a media or plugin object; then only the path part of a full qualified
	 * source url is used if the target path is not full qualified.
	 * 
	 * @return a relative link from reference object to target object. If both paths are equal then the path is the file name.
	 */
	String buildRelativeLink(final String targetPath, final boolean toMedia) {
		String from;

		final IDProvider node = _gc.getNavigationContext();
		if (node instanceof Media) {
			from = _urlFactory.getUrl((Media) node, _gc.getLanguage(), _gc.getProject().getOriginalResolution());
		} else {
			from = _urlFactory.getUrl((ContentProducer) node, _gc.getTemplateSet(), _gc.getLanguage(), _gc.getPageParams());
			if (toMedia) {
				UrlType sourceUrlType = UrlType.of(from);
				// A fully qualified source against a relative target is reduced to its path so
				// both sides can be compared.
				if (sourceUrlType.isFullQualified() && !UrlType.of(targetPath).isFullQualified()) {
					// get only path part for both urls
					from = sourceUrlType.getPath(from);
				}
			}
		}
		// Linking to itself yields just the file name, e.g. "a/b/x.html" becomes "x.html".
		if (from.equals(targetPath)) {
			// return plain filename
			return getFileNameFromPath(targetPath);
		}
		from = stripLeadingSlash(from);

		return buildRelativeLink(from, stripLeadingSlash(targetPath));
   }

	private String getFileNameFromPath(final String targetPath) {
		return targetPath.substring(targetPath.lastIndexOf('/')+1);
	}

	private static String stripLeadingSlash(String path) {
		if (!path.isEmpty() && path.charAt(0) == '/') {
			path = path.substring(1);
		}
		return path;
	}


	/**
	 * Builds a relative link from source object to target object. Both pathes are related to document root.
	 * @param sourcePath the related source pagepath
	 * @param targetPath the related target pagepath
	 * @return relative link from source path to target path
	 */
	static String buildRelativeLink(final String sourcePath, final String targetPath) {
		// Check whether target path is full qualified url
		if (UrlType.isFullQualified(targetPath)) {
			int index = targetPath.indexOf('/',8);
			if (index > -1 && !targetPath.regionMatches(0, sourcePath, 0, index)) {
				// return absolute link target
				return targetPath;
			}
		}


		int relFrom = 0;
		final int targetLength = targetPath.length();
		// relFrom ends up just after the last '/' the two paths share, so "a/b/x.html" against
		// "a/c/y.html" keeps relFrom = 2.
		for (int i = 0, n = Math.min(sourcePath.length(), targetLength); i < n; i++) {
			final char c = sourcePath.charAt(i);
			if (c != targetPath.charAt(i)) {
				break;
			} else if (c == '/') {
				relFrom = i + 1;
			}
		}

		int path = 0;
		// Each '/' left in the source after the shared prefix is one folder to leave with "../";
		// "a/b/x.html" to "a/c/y.html" gives 1 and so "../c/y.html".
		for (int i = relFrom, n = sourcePath.length(); i < n; i++) {
			if (sourcePath.charAt(i) == '/') {
				path++;
			}
		}

		// strip the absolute part which is mutual for both paths
		// all folders which are present in the source path must be transformed to "../"
		// finally the rest of the target path will be appended
		final int capacity = targetLength - relFrom + 3 * path;
		// Both remainders are empty, which only happens when the paths are identical folder paths;
		// the link then falls back to a fixed index file name.
		if (capacity == 0) {
			return "index.html";
		}

		final StringBuilder out = new StringBuilder(capacity);
		for (int i = 0; i < path; i++) {
			out.append("../");
		}
		out.append(targetPath, relFrom, targetLength);

		return out.toString();
	}


	/**
	 * Created on first use and cleaned up in cleanUp; it reuses the generation context, so init
	 * must have run.
	 */
	private UrlCreator getExternalUrlCreator() {
		if( _externalUrlCreator == null ) {
			_externalUrlCreator = new PreviewUrlCreator(AccessImplUtil.getPreviewServletUrl(_gc.getUserService(), true,false, false));
			_externalUrlCreator.init(_gc);
		}
		return _externalUrlCreator;

	}
	
	static String toURI(final String ri) {
		final int length = ri.length();
		final StringBuilder sb = new StringBuilder(length);
		try {
			for (int i = 0; i < length; i++) {
				final char c = ri.charAt(i);
				if (isValidUriPathCharacter(c)) {
					sb.append(c);
				} else {
					// percent-encode the UTF-8 bytes of the character
					for (final byte b : ri.substring(i, i + 1).getBytes("UTF-8")) {
						sb.append('%');
						// Two uppercase hex digits per byte, so 'ä' (bytes C3 A4) becomes
						// "%C3%A4".
						sb.append(Integer.toHexString((b >> 4) & 0xf).toUpperCase(Locale.US));
						sb.append(Integer.toHexString(b & 0xf).toUpperCase(Locale.US));
					}
				}
			}
		} catch (final UnsupportedEncodingException e) {
			// will never happen
			throw new RuntimeException("UTF-8 unsupported!?", e);
		}
		return sb.toString();
	}

	private Map<String, String> copy(Map<String, String> map) {
		// map with case-insensitive (lower-cased) String keys
		Map<String, String> result = new HashMap<String, String>( map.size () * 3 / 2 )	{
			@Override
			public String get(Object pKey) {
				if ( pKey instanceof String ) {
					return super.get(((String) pKey).toLowerCase(Locale.ENGLISH));
				}
				return super.get(pKey);
			}

		};
		for ( Map.Entry<String,String> lEntry: map.entrySet() ) {
			String lKey = lEntry.getKey();
			if(lKey!=null) {
			    lKey = lKey.toLowerCase(Locale.ENGLISH);
		    }
			result.put( lKey, lEntry.getValue() );
		}
		// The settings cannot be changed after construction.
		return Collections.unmodifiableMap(result);
	}
	
	
	/**
	 * Letters, digits and listed marks pass; space, '?', '#', '%' and non-ASCII are
	 * percent-encoded.
	 */
	private static boolean isValidUriPathCharacter(final char c) {
		return c == '/' || (c >= 'A' && c <= 'Z')
				|| (c >= 'a' && c <= 'z')
				|| (c >= '0' && c <= '9')
				|| c == '-'
				|| c == '_'
				|| c == '.'
				|| c == '!'
				|| c == '~'
				|| c == '*'
				|| c == '\''
				|| c == '('
				|| c == ')'
				|| c == ':'
				|| c == '@'
				|| c == '&'
				|| c == '='
				|| c == '+'
				|| c == '$'
				|| c == ','
				|| c == ';'
		;
	}

}
