package de.galbevo.firstspirit.server.mediamanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.util.ReflectionUtil;
import de.galbevo.firstspirit.io.FileCachedInputStream;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.service.mediamanagement.UploadHook;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadHooks {

  /**
   * Logging is keyed by this class. Debug level for this key also turns on the HookWatchDog
   * timing.
   */
  private static final Class<?> LOGGER = UploadHooks.class;

  /**
   * Iteration order of this set is the order used for the predefined hooks in createOrderedHooks.
   */
  private static final Set<String> ORDER = new OrderDecoratingSet<String>();

  /**
   * Names of the predefined hooks, in the order in which they are instantiated by
   * {@link #createOrderedHooks(Connection, Class)}.
   */
  static {
    // Only names listed here are placed ahead of all other hooks. Any hook not listed follows
    // them.
    ORDER.add("MediaMimeTypeHook");
    ORDER.add("MediaConstraintsHook");
    // NOTE: add new hooks here in sane order
  }

  private UploadHooks() {}

  /**
   * Invokes the pre-upload method of all given {@link UploadHook}s. Each hook gets its own stream on the cached
   * upload data. If a hook rejects the upload, all called hooks are notified via <code>uploadAborted</code> and the
   * rejection is rethrown.
   * 
   * @param uploadHooks the upload hooks to invoke. Already fully filtered and sorted
   * @param media the affected media
   * @param element the affected file/picture
   * @param resolution the resolution of the affected picture or <code>null</code> if a file is affected
   * @param inputStream the input stream
   * @param fsMaxSize the length passed on to the hooks
   * @return the given input stream
   * @throws java.io.IOException if anything goes wrong, e.g. a hook rejected the upload by throwing
   *         {@link de.galbevo.firstspirit.access.store.mediastore.UploadRejectedException}
   * @throws de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException declared for media constraint violations
   */
  public static InputStream processPreUploadHooks(final Iterable<? extends UploadHook> uploadHooks, final Media media,
                                                  final MediaElement element, final Resolution resolution,
                                                  final FileCachedInputStream inputStream, final long fsMaxSize)
      throws IOException, MediaConstraintsException {

    final Collection<UploadHook> calledHooks = new ArrayList<UploadHook>();
    UploadRejectedException doThrowDelayed = null;

    // the watchdog logs the processing time of the hooks;
    // it is only created when debug logging is enabled
    HookWatchDog hookWatchdog = null;
    if (Logging.isDebugEnabled(LOGGER)) {
      hookWatchdog = new HookWatchDog();
    }

    // Elevate Media
    final AbstractStoreElement abstractMedia = (AbstractStoreElement) media;
    // Every request made here is paired with returnPrivilegedAccess using the same value in the
    // outer finally, so the rights are dropped even when a rejection is rethrown.
    abstractMedia.requestPrivilegedAccess(Permission.CAN_EVERYTHING);
    try {

      // A rejection does not stop the loop. Every hook still runs, and only the last
      // UploadRejectedException caught is rethrown afterwards, because a later one overwrites an
      // earlier one.
      for (final UploadHook uploadHook : uploadHooks) {
        // Each hook reads its own new stream over the shared cache file, so a hook that consumes
        // or skips data leaves the next hook starting from the beginning. The stream is closed in
        // the finally block below.
        final FileCachedInputStream fileCachedInputStream =
            new FileCachedInputStream(inputStream.getCacheFile());

        try {

          // add hook to pool of called upload-hooks
          calledHooks.add(uploadHook);

          // start watchdog
          if (hookWatchdog != null) {
            hookWatchdog.setHook(uploadHook, getMethodSignature(resolution, uploadHook));
            hookWatchdog.start();
          }

          // execute hook
          if (element instanceof File) {
            callPreMethod(media, (File) element, fileCachedInputStream, fsMaxSize, uploadHook);
          } else if (element instanceof Picture) {
            callPreMethod(media, (Picture) element, resolution, fileCachedInputStream, fsMaxSize, uploadHook);
          }
        } catch (final UploadRejectedException e) {
          // remember the rejection, it is rethrown after all hooks ran; make sure the StoreElement is set
          doThrowDelayed = e;
          // This guarantees the rethrown exception always names a store element, falling back to
          // the media itself.
          if (e.getStoreElement() == null) {
            e.setStoreElement(media);
          }
        } finally {

          // stop watchdog
          if (hookWatchdog != null) {
            hookWatchdog.stop();
          }

          // close the stream handed to this hook no matter what
          IoUtil.safeClose(fileCachedInputStream);

        }
      }
      // Cleanup runs for every hook in calledHooks, including the hooks that accepted the upload
      // and the one that rejected it. The rethrow happens only after all of them have been
      // notified.
      if (doThrowDelayed != null) {
        // at least one hook has rejected the upload, so let all called hooks clean up
        for (final UploadHook uploadHook : calledHooks) {
          callCleanupMethod(media, element, uploadHook);
        }
        throw doThrowDelayed;
      }
    } finally {

      // drop elevated rights
      abstractMedia.returnPrivilegedAccess(Permission.CAN_EVERYTHING);

    }

    // The caller's original stream is returned. The hooks only ever read separate streams on its
    // cache file.
    return inputStream;
  }

  /**
   * This signature is used only for the watchdog's log text. A non-null resolution selects the
   * Picture variant of preProcess, and null selects the File variant.
   */
  private static ReflectionUtil.MethodSignature getMethodSignature(final Resolution resolution, final UploadHook uploadHook) {
    ReflectionUtil.MethodSignature sig;
    if (resolution != null) {
      sig = ReflectionUtil.getSignature(uploadHook.getClass(), "preProcess",
              Media.class,
              Picture.class,
              Resolution.class,
              InputStream.class,
              Long.class);
    } else {
      sig = ReflectionUtil.getSignature(uploadHook.getClass(), "preProcess",
              Media.class,
              File.class,
              InputStream.class,
              Long.class);
    }
    return sig;
  }

  /**
   * Invokes the post-upload method of all given {@link UploadHook}s.
   * 
   * @param uploadHooks the upload hooks to invoke. Already fully filtered and sorted
   * @param media the affected media
   * @param element the affected file / picture
   * @param maxSize the length passed on to the hooks
   */
  public static void processPostUploadHooks(final Iterable<? extends UploadHook> uploadHooks, final Media media,
                                            final MediaElement element, final long maxSize) {

    // the watchdog logs the processing time of the hooks;
    // it is only created when debug logging is enabled
    HookWatchDog hookWatchdog = null;
    if (Logging.isDebugEnabled(LOGGER)) {
      hookWatchdog = new HookWatchDog();
    }

    // Elevate Media Privileges
    final AbstractStoreElement abstractMedia = (AbstractStoreElement) media;
    // This is paired with the return in the finally block below, so a hook that throws cannot
    // leave the media elevated.
    abstractMedia.requestPrivilegedAccess(Permission.CAN_EVERYTHING);

    try {
      // A failing post hook never stops later hooks, because callPostMethod only logs the failure.
      for (final UploadHook uploadHook : uploadHooks) {
        try {

          if (hookWatchdog != null) {
            // start watchdog
            hookWatchdog.setHook(uploadHook, getMethodSignature(null, uploadHook));
            hookWatchdog.start();
          }
          if (element instanceof File) {
            callPostMethod(media, (File) element, maxSize, uploadHook);
          } else if (element instanceof Picture) {
            callPostMethod(media, (Picture) element, maxSize, uploadHook);
          }

        } finally {
          if (hookWatchdog != null) {
            // stop watchdog
            hookWatchdog.stop();
          }
        }
      }
    } finally {
      // drop elevated privileges
      abstractMedia.returnPrivilegedAccess(Permission.CAN_EVERYTHING);
    }
  }

  /**
   * Only UploadRejectedException reaches the caller. Any other Throwable from the hook, including
   * Errors, is logged and swallowed, so the upload continues as if this hook had accepted it.
   */
  private static void callPreMethod(final Media media, final Picture element, final Resolution resolution, final InputStream fileCacheInputStream, final long maxSize, final UploadHook uploadHook) throws UploadRejectedException {
    try {
      SpecialistsBroker specialistsBroker = UserServiceDelegatingSpecialistsBroker.from(media.getProject().getUserService());
      uploadHook.preProcess(BaseContextImpl.createContext(specialistsBroker), media, element, resolution, fileCacheInputStream, maxSize);
    } catch(final UploadRejectedException e){
      // This overwrites any store element the hook set itself, so the rejection always names the
      // media.
      e.setStoreElement(media);
      // Locale.ENGLISH keeps the upper-casing of the class name independent of the server's
      // default locale.
      Logging.logWarning("Upload rejected by UploadHook '" + uploadHook.getClass().getName().toUpperCase(Locale.ENGLISH) + "#preProcess'! " +
                     "projectId=" + media.getProject().getId() +
                     " media=" + media.getUid() +
                     " type=" + (media.getType() == Media.FILE ? "file" : "picture"), e, LOGGER);
      throw e;
    } catch (final Throwable e) {
      final String message = "BLAME UploadHook '" + uploadHook.getClass().getName().toUpperCase(Locale.ENGLISH) + "'! " +
                             "projectId=" + media.getProject().getId() +
                             " media=" + media.getUid() +
                             " type=" + (media.getType() == Media.FILE ? "file" : "picture");
      Logging.logError(message, e, LOGGER);
    }
  }

  /**
   * This follows the same contract as the Picture variant: only UploadRejectedException
   * propagates, and every other Throwable is logged and dropped.
   */
  private static void callPreMethod(final Media media, final File element, final InputStream fileCacheInputStream, final long maxSize, final UploadHook uploadHook) throws UploadRejectedException {
    try {
      SpecialistsBroker specialistsBroker = UserServiceDelegatingSpecialistsBroker.from(media.getProject().getUserService());
      uploadHook.preProcess(BaseContextImpl.createContext(specialistsBroker), media, element, fileCacheInputStream, maxSize);
    } catch(final UploadRejectedException e){
      e.setStoreElement(media);
      Logging.logWarning("Upload rejected by UploadHook '" + uploadHook.getClass().getName().toUpperCase(Locale.ENGLISH) + "#preProcess'! " +
                     "projectId=" + media.getProject().getId() +
                     " media=" + media.getUid() +
                     " type=" + (media.getType() == Media.FILE ? "file" : "picture"), e, LOGGER);
      throw e;
    } catch (final Throwable e) {
      final String message = "BLAME UploadHook '" + uploadHook.getClass().getName().toUpperCase(Locale.ENGLISH) + "'! " +
                             "projectId=" + media.getProject().getId() +
                             " media=" + media.getUid() +
                             " type=" + (media.getType() == Media.FILE ? "file" : "picture");
      Logging.logError(message, e, LOGGER);
    }
  }

  /**
   * Post-processing cannot fail the upload. Every Throwable is logged and discarded.
   */
  private static void callPostMethod(final Media media, final Picture element, final long maxSize, final UploadHook uploadHook) {
    try {
      final SpecialistsBroker specialistsBroker = UserServiceDelegatingSpecialistsBroker.from(media.getProject().getUserService());
      uploadHook.postProcess(BaseContextImpl.createContext(specialistsBroker), media, element, maxSize);
    } catch (final Throwable e) {
      final String message = "BLAME UploadHook '" + uploadHook.getClass().getName().toUpperCase(Locale.ENGLISH) + "#postProcess'! " +
                             "projectId=" + media.getProject().getId() +
                             " media=" + media.getUid() +
                             " type=" + (media.getType() == Media.FILE ? "file" : "picture");
      // just log
      Logging.logError(message, e, LOGGER);
    }
  }

  private static void callPostMethod(final Media media, final File element, final long maxSize, final UploadHook uploadHook) {
    try {
      final SpecialistsBroker specialistsBroker = UserServiceDelegatingSpecialistsBroker.from(media.getProject().getUserService());
      uploadHook.postProcess(BaseContextImpl.createContext(specialistsBroker), media, element, maxSize);
    } catch (final Throwable e) {
      final String message = "BLAME UploadHook '" + uploadHook.getClass().getName().toUpperCase(Locale.ENGLISH) + "#postProcess'! " +
                             "projectId=" + media.getProject().getId() +
                             " media=" + media.getUid() +
                             " type=" + (media.getType() == Media.FILE ? "file" : "picture");
      // just log
      Logging.logError(message, e, LOGGER);
    }
  }

  /**
   * A hook that fails during its own cleanup is only logged, so the remaining hooks are still
   * notified.
   */
  private static void callCleanupMethod(final Media media, final MediaElement element, final UploadHook uploadHook) {
    try {
      SpecialistsBroker specialistsBroker = UserServiceDelegatingSpecialistsBroker.from(media.getProject().getUserService());
      uploadHook.uploadAborted(BaseContextImpl.createContext(specialistsBroker), media, element);
    } catch (final Throwable e) {
      final String message = "BLAME UploadHook '" + uploadHook.getClass().getName().toUpperCase(Locale.ENGLISH) + "#uploadAborted'! " +
                             "projectId=" + media.getProject().getId() +
                             " media=" + media.getUid() +
                             " type=" + (media.getType() == Media.FILE ? "file" : "picture");
      Logging.logError(message, e, LOGGER);
    }
  }

  /**
   * Creates instances of all public {@link UploadHook} classes known to the {@link ModuleManager}. The predefined
   * hooks listed in {@link #ORDER} come first, in that order, followed by all other hooks.
   * 
   * @return a sorted {@link java.util.Collection} of {@link UploadHook} instances.
   */
  public static Collection<? extends UploadHook> createOrderedHooks(final Connection connection, final Class<UploadHook> type) {
    final ServerConnection serverConnection = (ServerConnection) connection;
    final ModuleManager manager = serverConnection.getManager(ModuleManager.class);

    final Collection<UploadHook> instances = new ArrayList<UploadHook>();
    final Collection<Class<? extends UploadHook>> predefined = new ArrayList<Class<? extends UploadHook>>();
    Class<? extends UploadHook> publicClass;
    // Iteration order of ORDER sets the instantiation order. Names that have no public class are
    // skipped.
    for (final String entry : ORDER) {
      publicClass = manager.getPublicClass(entry, type);
      if (publicClass != null) {
        predefined.add(publicClass);
        instances.add(newInstance(publicClass));
      }
    }

    final Collection<Class<? extends UploadHook>> implementations = manager.getPublicClasses(type);
    for (final Class<? extends UploadHook> clazz : implementations) {
      // Predefined classes were already instantiated above, so this check keeps each class from
      // being instantiated twice. The order among the remaining classes is whatever
      // getPublicClasses returns.
      if (clazz != null && !predefined.contains(clazz)) {
        instances.add(newInstance(clazz));
      }
    }

    return instances;
  }

  /**
   * This returns null when construction fails, and the failure is logged.
   */
  private static <T> T newInstance(final Class<T> clazz) {
    try {
      return ReflectionUtil.newInstance(clazz);
    } catch (final InvocationTargetException e) {
      Logging.logError("Public class instantiation failed for type=" + clazz, e.getTargetException(), LOGGER);
    } catch (final Exception e) {
      Logging.logError("Public class instantiation failed for type=" + clazz, e, LOGGER);
    }
    return null;
  }

  /**
   * HookWatchDog, simple Watchdog for UploadHooks of the media-store. Log Messages are sent to the logging facility of
   * FirstSpirit with the level info.
   * 
   */
  public static final class HookWatchDog implements Runnable {

    /** start time of the watched hook call */
    private long _startTime = 0;

    /** 7 seconds */
    private static final long INTERVAL = 7000;

    private UploadHook _uploadHook;

    private final AtomicBoolean _stop = new AtomicBoolean();

    private long _lastWatched;

    private Thread _thread;

    private ReflectionUtil.MethodSignature _signature;

    /**
     * This must be called before start(), because run() and stop() read the hook and signature
     * fields.
     */
    void setHook(final UploadHook uploadHook, final ReflectionUtil.MethodSignature signature) {
      this._uploadHook = uploadHook;
      this._signature = signature;
    }

    /**
     * The watchdog starts a new thread for every hook call.
     */
    void start() {
      _startTime = System.currentTimeMillis();
      _lastWatched = _startTime;
      _thread = new Thread(this, "UploadHookWatchDog");
      // The thread is a daemon, so a watchdog that keeps running never blocks JVM shutdown.
      _thread.setDaemon(true);
      _thread.start();
    }

    /**
     * The interrupt wakes the watcher thread. The final timing message is logged on the calling
     * thread.
     */
    void stop() {
      _stop.set(true);
      _thread.interrupt();
      final long now = System.currentTimeMillis();

      // Seconds come from integer division, so for example 999 ms is reported as "< 1 second" and
      // 7999 ms as "7 seconds".
      Logging.logInfo("UploadHook processed. '" + _uploadHook.getClass() + "' processing took " + (getElapsedTimeSecs(now) < 1 ? "< " + 1 + " second" : getElapsedTimeSecs(now) + " seconds") + "\n\t => hook-method: " + _signature.toString(), _uploadHook.getClass());

      // The fields are cleared after logging, so setHook must be called again before the next
      // start().
      _thread = null;
      _uploadHook = null;
      _signature = null;
    }

    void reset() {
      _startTime = 0;
    }

    private long getElapsedTime(final long now) {
      return now - _startTime;
    }

    private long getElapsedTimeSecs(final long now) {
      // The result is truncated toward zero, so 1999 ms gives 1.
      return getElapsedTime(now) / 1000;
    }

    @Override
    public void run() {
      final long now = System.currentTimeMillis();
      // A message is logged only once more than INTERVAL (7000 ms) has passed since _lastWatched,
      // and only while stop() has not been called.
      while (!_stop.get() && now - _lastWatched > INTERVAL) {
        _lastWatched = now;
        if (_uploadHook != null) {
          final long elapsedTimeSecs = getElapsedTimeSecs(_lastWatched);
          Logging.logInfo("UploadHook '" + _uploadHook.getClass() + "' processing took " + (elapsedTimeSecs < 1 ? "< " + 1 + " second" : elapsedTimeSecs + " seconds") + " and is already running.\n\t => hook-method: " + _signature.toString(), _uploadHook.getClass());
        }
      }
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("HookWatchDog");
      sb.append("{_startTime=").append(_startTime);
      sb.append(", _uploadHook=").append(_uploadHook);
      sb.append(", _stop=").append(_stop);
      sb.append(", _lastWatched=").append(_lastWatched);
      sb.append('}');
      return sb.toString();
    }

  }

}
