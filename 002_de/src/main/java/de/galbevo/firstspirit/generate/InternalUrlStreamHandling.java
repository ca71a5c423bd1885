package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.storage.Revision;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;

/**
 * Provides the corresponding URLStreamHandler and utility methods for handling media urls.
 *
 */
public class InternalUrlStreamHandling {

  /**
   * internal url protocol name
   */
  public static final String INTERNAL_PROTOCOL = "fs";
  private static final Class<?> LOGGER = InternalUrlStreamHandling.class;
  private static final String INTERNAL_URL_PREFIX = INTERNAL_PROTOCOL + "://";
  private static final String FILE_URL_PREFIX = INTERNAL_URL_PREFIX + "file/";
  private static final int AVERAGE_URL_LENGTH = 50;
  private static final InheritableThreadLocal<UserService> USER_SERVICE;

  static {
    try {
      // Tries to build a URL with the internal protocol; a MalformedURLException means no handler
      // is known yet, and only then is the factory installed.
      new URL(INTERNAL_PROTOCOL + "://test");
    } catch (final IOException e) {
      try {
        // The JVM allows this factory to be set only once; a second call throws an Error, which is
        // logged instead of failing class loading.
        URL.setURLStreamHandlerFactory(new InternalUrlStreamHandlerFactory());
      } catch (final Error error) {
        Logging.logFatal("cannot install protocoll handler", error, LOGGER);
      }
    }

    // Inheritable, so threads started from a registered thread see the same user service for
    // resolving media URLs.
    USER_SERVICE = new InheritableThreadLocal<UserService>() {
      @Override
      public UserService get() {
        return super.get();
      }

      @Override
      public void set(UserService userService) {
        super.set(userService);
      }
    };
  }

  /**
   * registers a userservice at the same thread
   *
   * @param userService user service to fork
   */
  static void registerThread(UserService userService) {
    USER_SERVICE.set(userService);
  }

  /**
   * unregisters a userservice at the same thread
   */
  static void unregisterThread() {
    // Sets null instead of removing the value; after this, resolving a media URL on this thread
    // fails in MediaStreamProvider.
    USER_SERVICE.set(null);
  }

  /**
   * Checks whether the url is an interal url.
   *
   * @param url the url to check
   * @return true, if the url is an internal url
   */
  public static boolean isInternalUrl(final String url) {
    // Throws NullPointerException on a null url.
    return url.startsWith(INTERNAL_URL_PREFIX);
  }

  /**
   * Returns the stream provider for a given URL. You can open a {@link InputStream}
   * and get a mime type for that input stream.
   *
   * @param url     the url to resolve
   * @param service if a store or repository context is needed by a media store element url, user service
   *                is used to access the mediastore element
   * @return a stream provider for the given url
   */
  public static StreamProvider resolveInternalUrl(final String url, final UserService service) {
    assert isInternalUrl(url);
    if (url.startsWith(FILE_URL_PREFIX)) {
      return new FileStreamProvider(url);
    }
    return new MediaStreamProvider(url, service);
  }

  /**
   * Returns the internal media url.
   *
   * @param media      the media itself
   * @param language   the language
   * @param resolution the resolution of the media; may be null, then all pictures will be the originals
   * @return a url to identify an media element
   */
  static String getInternalUrl(final Media media, final Language language, final Resolution resolution)
          throws IOException {

    final StringBuilder buffer = new StringBuilder(AVERAGE_URL_LENGTH);
    buffer.append(INTERNAL_PROTOCOL);
    buffer.append("://");
    buffer.append(Long.toString(media.getProject().getId()));
    buffer.append(media.getStore().isRelease() ? "/r/" : "/c/");
    buffer.append(Long.toString(media.getId()));
    buffer.append('/');
    buffer.append(language.getAbbreviation());
    buffer.append('/');

    final String ext;
    final long crc;
    if (media.getType() == Media.PICTURE) {
      if (resolution != null) {
        buffer.append(resolution.getUid());
      } else {
        // Without a resolution the picture is addressed as "ORIGINAL", and its metadata are looked
        // up with a null resolution.
        buffer.append("ORIGINAL");
      }
      Picture pic = media.getPicture(language);
      assert pic != null : "illegal state - picture node not should not be null if type is Media.PICTURE";
      MediaMetaData design = pic.getPictureMetaData(resolution);
      if (design == null) {
        throw new RuntimeException("no picture data found for media:\"" + media.getUid()
                + "\" (id=" + media.getId() + ')');
      }
      ext = design.getExtension();
      crc = design.getCrc();

    } else {
      File file = media.getFile(language);
      assert file != null : "illegal state - file node  not should not be null if type is Media.FILE";
      ext = file.getExtension();
      crc = file.getCrc();
    }
    buffer.append('/');

    final Revision rev = media.getStore().getUserService().getRevision();
    if (rev != null) {
      buffer.append(rev.getId());
    } else {
      // Without a revision, 0 is written; the parser treats a revision of 0 or less as the current
      // state.
      buffer.append('0');
    }

    buffer.append('/');
    // The CRC in hex makes the URL change when the content changes.
    buffer.append(Long.toHexString(crc));
    if (ext != null && ext.length() > 0) {
      // The "x." segment carries only the extension; split with limit 7 keeps it apart from the
      // first six fields.
      buffer.append("/x.");
      buffer.append(ext);
    }

    return buffer.toString();
  }

  /**
   * Returns the internal resource url.
   *
   * @param modulePath  path to the module
   * @param resourceUid the name of the resource
   * @return a url to identify an media element
   */
  public static String getInternalUrl(final String modulePath, final String resourceUid) {
    // The module path and resource UID are joined directly, so the module path must end with its
    // own separator.
    return FILE_URL_PREFIX + modulePath + resourceUid;
  }

  /**
   * Url stream handler which delegates to other stream providers.
   *
   */
  static final class InternalUrlStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(final URL url) {
      // The user service comes from the calling thread's registration; if none is set, resolving a
      // media URL throws IllegalStateException.
      final StreamProvider streamProvider = resolveInternalUrl(url.toExternalForm(), USER_SERVICE.get());
      return new DelegatingURLConnection(url, streamProvider);
    }
  }

  private static final class DelegatingURLConnection extends URLConnection {
    private final StreamProvider _streamProvider;

    DelegatingURLConnection(URL url, StreamProvider streamProvider) {
      super(url);
      _streamProvider = streamProvider;
    }

    @Override
    public void connect() throws IOException {
      // nothing to do
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return _streamProvider.getInputStream();
    }

    @Override
    public String getContentType() {
      return _streamProvider.getContentType();
    }
  }

  /**
   * The StremProvidern gives access to the content of the url.
   * {@link #getInputStream} provides access to the data stream associated with a object node. Additionally,
   * {@link #getContentType} resolves the mime type of the url.
   */
  public interface StreamProvider {

    /**
     * Returns an InputStream on the data that belongs to the url.
     *
     * @return an InputStream on the data that belongs to the url.
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Returns the content type that belongs to the url.
     *
     * @return the content type that belongs to the url
     */
    public String getContentType();
  }

  /**
   * The MediaStreamProvider return an appropriate {@link InputStream} of a media object node, when an instance is
   * created for an media url resolved by {@link InternalUrlStreamHandling#resolveInternalUrl(String, UserService)}.
   */
  static final class MediaStreamProvider implements StreamProvider {

    private Media _media;
    private Language _language;
    private Resolution _resolution;
    private String _contentType;
    private UserService _userService;
    private final String _url;

    MediaStreamProvider(final String url, final UserService service) {
      if (service == null) {
        throw new IllegalStateException("user service not set");
      }
      _url = url;
      _userService = service;
    }

    /**
     * Parses the URL and looks up the media once, then caches it; runtime errors while parsing or
     * looking up are rethrown as IOException.
     */
    public Media getMedia() throws IOException {
      if (_media == null) {
        try {
          final String[] tokens = _url.substring(INTERNAL_URL_PREFIX.length()).split("/", 7);

          final long projectId = Long.parseLong(tokens[0]);
          final boolean isRelease = "r".equals(tokens[1]);
          final long id = Long.parseLong(tokens[2]);
          final String languageString = tokens[3];
          final String resolutionString = tokens[4];
          final long revId = Long.parseLong(tokens[5]);

          Project project = _userService.getProject();
          // A URL for another project switches to that project's user service, at its revision
          // when revId is positive.
          if (_userService.getProject().getId() != projectId) {
            project = _userService.getConnection().getProjectById(projectId);
            if (revId <= 0) {
              _userService = project.getUserService();
            } else {
              _userService = project.getUserService(revId);
            }
          }

          final Media media = (Media) _userService.getStore(Store.Type.MEDIASTORE, isRelease).getStoreElement(id);
          if (media != null) {
            // Language and resolution are resolved only after the media was found.
            _language = AccessUtil.getLanguageForKeyNotNull(project, languageString);
            _resolution = project.getResolutionByName(resolutionString);
            _media = media;
          } else {
            throw new IOException(_url + " - media not found (id=" + id + ')');
          }
        } catch (final RuntimeException e) {
          final IOException ioException = new IOException(_url + " - " + e);
          ioException.initCause(e);
          throw ioException;
        }
      }

      return _media;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      final Media media = getMedia();
      final InputStream inputStream;
      if (media.getType() == Media.PICTURE) {
        final Picture pic = media.getPicture(_language);
        assert pic != null : "illegal state - picture node not should not be null if type is Media.PICTURE";
        inputStream = pic.getInputStream(_resolution);
      } else {
        final File file = media.getFile(_language);
        assert file != null : "illegal state - file node not should not be null if type is Media.FILE";
        inputStream = file.getInputStream();
      }

      // A missing stream becomes an IOException naming the media, project, language and
      // resolution.
      if (inputStream == null) {
        throw new IOException("no data available for media id=" + media.getId() + ", project=" +
                             media.getProject().getId() + ", lang=" + _language.getAbbreviation() +
                             ", res=" + _resolution.getUid());
      }
      return inputStream;
    }

    @Override
    public String getContentType() {
      if (_contentType == null) {
        try {
          final Media media = getMedia();
          String ext = null;

          if (_media.getType() == Media.PICTURE) {
            final Picture pic = media.getPicture(_language);
            assert pic != null : "illegal state - picture node not should not be null if type is Media.PICTURE";
            final MediaMetaData pd = pic.getPictureMetaData(_resolution);
            if (pd != null) {
              ext = pd.getExtension();
            }
          } else {
            final File file = media.getFile(_language);
            assert file != null : "illegal state - file node not should not be null if type is Media.FILE";
            ext = file.getExtension();
          }

          if (ext != null) {
            // Matching is case-insensitive; unknown or missing extensions give
            // application/octet-stream.
            ext = ext.toLowerCase(Locale.ENGLISH);
            if ("gif".equals(ext)) {
              _contentType = "image/gif";
            } else if ("png".equals(ext)) {
              _contentType = "image/png";
            } else if ("jpg".equals(ext) ||
                       "jpeg".equals(ext) ||
                       "jpe".equals(ext)) {
              _contentType = "image/jpeg";
            } else if ("bmp".equals(ext)) {
              _contentType = "image/bmp";
            } else if ("tif".equals(ext) ||
                       "tiff".equals(ext)) {
              _contentType = "image/tiff";
            } else if ("ai".equals(ext) || "eps".equals(ext) || "ps".equals(ext)) {
              _contentType = "application/postscript";
            } else if ("svg".equals(ext)) {
              _contentType = "image/svg";
            } else {
              _contentType = "application/octet-stream";
            }
          } else {
            _contentType = "application/octet-stream";
          }
        } catch (final IOException e) {
          Logging.logDebug(e.toString(), e, LOGGER);
          _contentType = "application/octet-stream";
        }
      }
      return _contentType;
    }
  }

  /**
   * The FileStreamProvider returns an {@link InputStream}  on a file which selected by an internal file path
   * by {@link InternalUrlStreamHandling#resolveInternalUrl(String, UserService)} / {@link #INTERNAL_PROTOCOL}, when
   * an instance is created for an url.
   */
  static final class FileStreamProvider implements StreamProvider {
    private final java.io.File _file;

    FileStreamProvider(final String url) {
      _file = new java.io.File(url.substring(FILE_URL_PREFIX.length()));
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return new FileInputStream(_file);
    }

    @Override
    public String getContentType() {
      return "application/octet-stream";
    }
  }

  /**
   * Url stream handler factory
   */
  static final class InternalUrlStreamHandlerFactory implements URLStreamHandlerFactory {
    @Override
    public URLStreamHandler createURLStreamHandler(final String protocol) {
      if (INTERNAL_PROTOCOL.equals(protocol)) {
        return new InternalUrlStreamHandler();
      }
      // Returning null lets the JVM use its default handlers for every other protocol.
      return null;
    }
  }
}
