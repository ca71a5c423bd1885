package de.galbevo.firstspirit.launcher.resource;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.EventManagerImpl;
import de.galbevo.firstspirit.launcher.logging.Logging;
import de.galbevo.firstspirit.launcher.resource.event.DownloadCompletedEvent;
import de.galbevo.firstspirit.launcher.resource.event.DownloadFailedEvent;
import de.galbevo.firstspirit.launcher.resource.event.DownloadProgressEvent;
import de.galbevo.firstspirit.launcher.resource.event.DownloadStartedEvent;
import de.galbevo.firstspirit.launcher.resource.event.UpdateCheckEvent;
import de.galbevo.firstspirit.launcher.utils.FilesUtil;
import de.galbevo.firstspirit.launcher.utils.Localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class handles the initialization of the download as well as its progress.
 */
class ResourceDownload {

  private static final int BUFFER_SIZE = 1024;
  private static final String MISMATCHING_CRC_AFTER_DOWNLOAD = "Mismatching CRC after downloading '%s'";
  private static final String MISMATCHING_HASH_AFTER_DOWNLOAD = "Mismatching SHA-256 hash after downloading '%s'";
  private static final String RESOURCE_PROCESSING_FAILED = "Resource processing failed after downloading '%s'";
  private static final String RESOURCE_VERIFICATION_FAILED = "Resource verification failed '%s'";

  private final EventManagerImpl _events;
  private final ApplicationContext _context;
  private final Resource _resource;
  private final Path _target;
  private final ResourceProcessor _processor;
  private final ExecutorService _executor;

  private Future<?> _future;

  /**
   * Constructs a new resource download with the given parameters.
   *
   * @param context   application context, must be non-null
   * @param resource  metadata and URL of the resource to download, must be non-null
   * @param target    installation destination, must be non-null
   * @param processor processor to be executed when finished
   */
  ResourceDownload(@NotNull final ApplicationContext context, @NotNull final Resource resource, @NotNull final Path target, @Nullable final ResourceProcessor processor) {
    _context = context;
    _resource = resource;
    _target = target;
    _processor = processor;
    this._events = new EventManagerImpl();
    // Each download owns one worker thread, and the update method submits exactly one task to it.
    _executor = context.getContext().newSingleThreadExecutor();
  }

  /**
   * Attaches this download's event manager to a global event manager. Important default events from this download will be forwarded to the
   * global event manager.
   *
   * @param events global event manager, must be non-null
   */
  void attachEventsTo(@NotNull final EventManager events) {
    _events.attachEventsTo(events);
  }

  /**
   * Checks whether the given resource matches the recent resource's metadata.
   * It compares the CRCs and SHA-sums.
   *
   * @param resource resource that will be compared to
   * @return <code>true</code> if the CRCs and SHA-sums of both resources are equal, <code>false</code> otherwise
   */
  boolean isModified(@NotNull final Resource resource) {
    return Objects.equals(_resource.getSha256(), resource.getSha256()) && Objects.equals(_resource.getCrc(), resource.getCrc());
  }

  /**
   * Fires a download update event and checks whether a download is required. If the target already exists and has the correct CRC and SHA-sum, the
   * download is skipped. Otherwise the download is re-executed.
   * <p>
   * When an exception occurs the {@link ResourceCallback#onFailure(Throwable)} method of the given callback is called.
   *
   * @param callback resource callback
   */
  void update(@NotNull final ResourceCallback callback) {
    // An instance runs at most once; a second call throws even after the first has finished.
    if (_future != null) {
      throw new IllegalStateException("Download has already been started");
    }
    // Only IOException reaches onFailure; any other exception from execute or onSuccess stays
    // inside the Future.
    _future = _executor.submit(() -> {
      try {
        final Path result = execute();
        callback.onSuccess(result);
      } catch (final IOException e) {
        callback.onFailure(new IllegalStateException(Localization.getString("Exceptions.downloadFailed"), e));
      }
    });
  }

  /**
   * Checks whether the download is currently running.
   *
   * @return true if still running
   */
  boolean isRunning() {
    return _future != null && !_future.isDone();
  }

  @NotNull
  private Path execute() throws IOException {
    _events.fireEvent(new UpdateCheckEvent(_resource, _target));
    // An existing file is reused if its CRC matches and the SHA-256 is either absent from the
    // metadata or equal to it.
    if (Files.exists(_target)) {
      final ResourcePathInfo pathInfo = ResourcePathInfo.fromPath(_target);
      if (_resource.getCrc() == pathInfo.getCrc() && (_resource.getSha256() == null || _resource.getSha256().equals(pathInfo.getSha256()))) {
        if (_processor != null) {
          try {
            // Passing modified=false lets the processor check and repair its earlier output
            // instead of rebuilding it.
            return _processor.process(_events, _resource, _target, false);
          } catch (final Throwable throwable) {
            // A failed check is reported as an error; it does not fall through to a new download.
            throw new IOException(String.format(RESOURCE_VERIFICATION_FAILED, _target.toString()), throwable);
          }
        } else {
          return _target;
        }
      }
    }
    // Reached when the target is missing or its checksums differ.
    return update();
  }

  @NotNull
  private Path update() throws IOException {
    Logging.info("Connecting to '" + _resource.getUrl() + "'...", ResourceDownload.class);
    // Connection errors are thrown from here, before the try block, so no DownloadFailedEvent is
    // fired for them.
    final URLConnection connection = connect();
    // This is -1 when the server sends no length. The configured size is used instead, so the
    // total may still be 0 or negative.
    long total = connection.getContentLengthLong();
    if (total <= 0) {
      total = _resource.getSize();
    }
    try (final InputStream in = connection.getInputStream()) {
      Logging.info("Connected. Starting download...", ResourceDownload.class);
      try {
        // Deletion happens only after the connection succeeded, so an unreachable server leaves
        // the old file in place. If deletion fails, newOutputStream truncates the file anyway.
        FilesUtil.delete(_target);
      } catch (final IOException e) {
        Logging.error("Deletion of resource " + _target.toString() + " failed", e, ResourceDownload.class);
        // Continue, may overwrite
      }
      Files.createDirectories(_target.getParent());
      _events.fireEvent(new DownloadStartedEvent(_resource, _target));
      // The zero event lets listeners learn the total before the first chunk arrives.
      _events.fireEvent(new DownloadProgressEvent(_resource, _target, 0, total));
      try (final OutputStream out = Files.newOutputStream(_target)) {
        final byte[] buffer = new byte[BUFFER_SIZE];
        long loaded = 0;
        // Each chunk of up to 1024 bytes fires one progress event before it is written.
        for (int bytes; (bytes = in.read(buffer, 0, BUFFER_SIZE)) >= 0; ) {
          loaded += bytes;
          _events.fireEvent(new DownloadProgressEvent(_resource, _target, loaded, total));
          out.write(buffer, 0, bytes);
        }
      }
      Logging.info("Download completed, checking file...", ResourceDownload.class);
      {
        // The written file is checked against the metadata. On a mismatch it stays on disk, and
        // the next run downloads it again because its checksum still differs.
        final ResourcePathInfo verify = ResourcePathInfo.fromPath(_target);
        if (_resource.getCrc() != verify.getCrc()) {
          throw new IOException(String.format(MISMATCHING_CRC_AFTER_DOWNLOAD, _resource.getUrl()));
        }
        if (_resource.getSha256() != null && !_resource.getSha256().equals(verify.getSha256())) {
          throw new IOException(String.format(MISMATCHING_HASH_AFTER_DOWNLOAD, _resource.getUrl()));
        }
      }
      Path result = _target;
      if (_processor != null) {
        try {
          // modified=true tells the processor the file is new.
          result = _processor.process(_events, _resource, _target, true);
        } catch (final Throwable throwable) {
          throw new IOException(String.format(RESOURCE_PROCESSING_FAILED, _resource.getUrl()), throwable);
        }
      }
      _events.fireEvent(new DownloadCompletedEvent(_resource, _target));
      return result;
    } catch (final IOException e) {
      _events.fireEvent(new DownloadFailedEvent(_resource, _target, e.getMessage()));
      throw e;
    }
  }

  @NotNull
  private URLConnection connect() throws IOException {
    final URL url = new URL(_resource.getUrl());
    final Configuration configuration = _context.getConfiguration();
    final URL proxyURL = configuration.getProxyURL();

    final URLConnection connection;
    // The proxy is skipped when it has the same host and port as the resource. Ports are compared
    // raw, so -1 (no explicit port) only equals -1.
    if (proxyURL != null && (!Objects.equals(proxyURL.getHost(), url.getHost()) || proxyURL.getPort() != url.getPort())) {
      // Falls back to the scheme default when the proxy URL has no port, e.g. 80 for http.
      final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyURL.getHost(), proxyURL.getPort() != -1 ? proxyURL.getPort() : proxyURL.getDefaultPort()));
      connection = url.openConnection(proxy);
    } else {
      connection = url.openConnection();
    }

    if (!configuration.getCookies().isEmpty()) {
      connection.setRequestProperty("Cookie", configuration.getCookieHeader());
    }

    // Connecting explicitly makes connection failures show up here rather than at getInputStream.
    connection.connect();

    return connection;
  }
}
