package de.galbevo.firstspirit.access;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.DeleteProgress;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.ReleaseProgress;
import de.galbevo.firstspirit.access.store.RestoreProgress;
import de.galbevo.firstspirit.access.store.RevertProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Provides access to certain store, release, delete and process functionalities.
 *
 */
public class AccessUtil {

  /**
   * The class object serves as the logging category for this utility.
   */
  private static final Class<AccessUtil> LOGGER = AccessUtil.class;

  /**
   * Creates a copy of a FirstSpirit StoreElement. The given StoreElement is copied as
   * a child of <code>parent</code>.
   *
   * @param element the element to copy
   * @param parent  the parent folder.
   * @return The newly created and imported element.
   * @throws IOException In case of import/export errors
   */
  @SuppressWarnings("unchecked")
  public static <T extends StoreElement> T copyStoreElement(final T element, final StoreElement parent) throws IOException {
    // The name is cleaned so the temp file prefix holds only file-name-safe characters, e.g. "my
    // page" gives a file like "tmpmy_page123.zip". The fixed "tmp" part keeps the prefix at three
    // or more characters even for an empty name, as createTempFile requires.
    final File tmp = File.createTempFile("tmp" + cleanUpName(element.getName()), ".zip");
    // The export stream is closed in the finally block below before the ZipFile opens the same
    // file, so the archive is complete when it is read.
    FileOutputStream fout = new FileOutputStream(tmp);
    StoreElement newElement = null;
    try {
      element.exportStoreElement(fout, null);
    } finally {
      IoUtil.safeClose(fout);
    }
    ZipFile zipFile = new ZipFile(tmp);
    // The parent's lock state is read before the import. The new element is locked and unlocked
    // here only if the parent was not already locked; otherwise its lock is left untouched.
    boolean parentWasLocked = parent.isLocked();
    try {
      newElement = parent.importStoreElement(zipFile, null);
      if (!parentWasLocked) {
        newElement.setLock(true);
      }

      try {
        // The save needs the lock, and the finally block releases it even when the save throws, so
        // a failed save never leaves the element locked.
        newElement.save();
      } finally {
        if (!parentWasLocked) {
          newElement.setLock(false);
        }
      }
    } catch (LockException e) {
      throw new AccessIOException("Error locking element - " + e, e);
    } catch (ElementDeletedException e) {
      throw new AccessIOException("Element deleted - " + e, e);
    } finally {
      // The zip is closed before the delete, because an open file cannot be deleted on some
      // platforms. A failed delete is only logged at debug level, and the temp file stays on disk.
      IoUtil.safeClose(zipFile);
      if (!tmp.delete()) {
        Logging.logDebug("Failed to delete tmpfile=" + tmp.getName(), LOGGER);
      }
    }

    // This unchecked cast relies on the import returning an element of the same type as the
    // exported one.
    return (T) newElement;
  }

  /**
   * Replaces every character that is not an ASCII letter, digit, '_' or '.' with '_'.
   *
   * @param name the name to be checked.
   * @return the cleaned up name.
   */
  public static String cleanUpName(final String name) {
    // Characters are mapped one for one, so the length is kept and an empty name gives an empty
    // result. For example, "Ä b-c.html" becomes "__b_c.html". Each UTF-16 unit is checked on its
    // own, so a surrogate pair becomes two underscores.
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      if ("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_.".indexOf(c) == -1) {
        sb.append("_");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Release the <code>toRelease</code> element without a release comment.
   * See {@link #release(IDProvider, boolean, String)}.
   *
   * @param toRelease Element to inspect / release
   * @param checkOnly Whether to check only
   * @return a {@link ServerActionHandle}
   */
  @Deprecated
  public static ServerActionHandle<? extends ReleaseProgress, Boolean> release(IDProvider toRelease, boolean checkOnly) {
    // A null comment means the release carries no comment.
    return release(toRelease, checkOnly, null);
  }

  /**
   * Release the <code>toRelease</code> element.<br/><br/>
   * This method differs from {@link StoreElement#release()} as two flags are derived from the element.<ul>
   * <li><code>releaseParentPath</code> (true for pages and medias): All ancestors up to the root are released.</li>
   * <li><code>recursive</code> (true for pages): Also sub pages (children) are released.</li></ul>
   * <p/>
   * If the <code>checkOnly</code> flag is set, only checks if releasing has success. <b>no release will be executed!</b>
   *
   * @param toRelease            Element to inspect / release
   * @param checkOnly            Whether to check only
   * @param releaseCommitComment a comment for all released elements
   * @return a {@link ServerActionHandle}
   */
  @Deprecated
  public static ServerActionHandle<? extends ReleaseProgress, Boolean> release(IDProvider toRelease, boolean checkOnly, String releaseCommitComment) {
    final Store store = toRelease.getStore();
    boolean recursive = false;
    boolean releaseParentPath = false;
    // Pages in the page store and the global store get both flags. A Media element gets only the
    // parent-path release. Every other store or element type gets neither flag.
    switch (store.getType()) {
      case PAGESTORE:
        recursive = toRelease instanceof Page;
        releaseParentPath = toRelease instanceof Page;
        break;
      case MEDIASTORE:
        releaseParentPath = toRelease instanceof Media;
        break;
      case GLOBALSTORE:
        recursive = toRelease instanceof Page;
        releaseParentPath = toRelease instanceof Page;
        break;
      default:
        break;
    }
    // This overload never requests a dependent release.
    return release(toRelease, checkOnly, releaseParentPath, recursive, IDProvider.DependentReleaseType.NO_DEPENDENT_RELEASE, releaseCommitComment);
  }

  /**
   * Release the <code>releaseStartNode</code> element without a release comment.
   * See {@link #release(IDProvider, boolean, boolean, boolean, IDProvider.DependentReleaseType, String)}.
   *
   * @param releaseStartNode    Element to inspect / release
   * @param checkOnly           Whether to check only
   * @param ensureAccessibility Whether to release ancestors up to the root
   * @param recursive           Whether to release also children
   * @param dependentType       How to handle dependent released
   * @return a {@link ServerActionHandle}
   */
  @Deprecated
  public static ServerActionHandle<? extends ReleaseProgress, Boolean> release(IDProvider releaseStartNode, boolean checkOnly, final boolean ensureAccessibility, boolean recursive, IDProvider.DependentReleaseType dependentType) {
    return release(releaseStartNode, checkOnly, ensureAccessibility, recursive, dependentType, null);
  }

  /**
   * Releases the given <code>releaseStartNode</code>. See also {@link #release(IDProvider, boolean)}.
   * <p/>
   * Unlike the {@link StoreElement#release()} method, this method can release ancestors as well as children.
   * <p/>
   * Please note that it is <b>illegal to use this method on Datasets</b> or on elements that do not support releasing;
   * an {@link IllegalArgumentException} is raised in these cases.
   *
   * @param releaseStartNode    Element to check / release.
   * @param checkOnly           Whether to abort after scanning for unreleased items.
   * @param ensureAccessibility Whether to include all unreleased ancestors in the release package.
   * @param recursive           Whether to include all children of releasable elements in the release package.
   * @param dependentType       How to handle dependent releases; <code>null</code> means no dependent release.
   * @param comment             an optional comment to tag the release message with.
   * @return a {@link ServerActionHandle} representing the current server action.
   */
  @Deprecated
  public static ServerActionHandle<? extends ReleaseProgress, Boolean> release(IDProvider releaseStartNode, final boolean checkOnly, final boolean ensureAccessibility, final boolean recursive, IDProvider.DependentReleaseType dependentType, final String comment) {
    // Unsupported elements are rejected before any cache is cleared or the server is contacted.
    if (!releaseStartNode.isReleaseSupported() || releaseStartNode instanceof Dataset) {
      throw new IllegalArgumentException("extended release not supported for this type - " + releaseStartNode.getElementType());
    }
    final Project project = releaseStartNode.getProject();
    // The project itself is cast to PublicAccess here. The restore, revert and delete methods cast
    // the user service instead.
    final PublicAccess access = (PublicAccess) project;

    clearDeletedCaches(releaseStartNode);

    // Usage is tracked on every call, including check-only calls.
    TrackingUtil.track(UserServiceDelegatingSpecialistsBroker.from(project.getUserService()), UsageTrackingPoint.API_ACCESS_UTIL_RELEASE, HitCategory.API);
    // A null dependentType is sent as NO_DEPENDENT_RELEASE.
    return access.getManagerProvider().getManager(StoreManager.class).release(project.getId(), releaseStartNode.getStore().getType(), releaseStartNode.getId(), access.getSessionId(), checkOnly, ensureAccessibility, recursive, dependentType != null ? dependentType : IDProvider.DependentReleaseType.NO_DEPENDENT_RELEASE, comment);
  }

  /**
   * Clears the deleted-element cache of the element's own store and of the user service's store of
   * the same type. Both stores must be DefaultStoreRoot instances, or the cast throws
   * ClassCastException.
   */
  private static void clearDeletedCaches(final IDProvider element) {
    ((DefaultStoreRoot) element.getStore()).clearDeletedCache();
    ((DefaultStoreRoot)element.getProject().getUserService().getStore(element.getStore().getType(), true)).clearDeletedCache();
  }

  /**
   * Restores the StoreElement represented by <code>elementInfo</code> into <code>parent</code>.
   *
   * @param parent                      the parent folder to restore into.
   * @param elementInfo                 the ElementInfo of the element to restore.
   * @param ignoreMissingReferencedObjects whether to ignore if a referenced object is missing (e.g. format codes, media or scripts)
   * @param restoreParentIfNecessary    If set to true, and the parent folder is deleted it will be restored before restoring the new element.
   * @param checkOnlyMode               if true, the restore will only check if it is possible to perform the restore.
   * @return an {@link ServerActionHandle} representing the current restore process
   * @throws WorkflowLockException thrown if restore failed, caused by the workflow state of (sub) element
   * @throws IllegalStateException in case the element cannot be found
   */
  public static ServerActionHandle<? extends RestoreProgress, Boolean> restore(final IDProvider parent, final ElementInfo elementInfo, final boolean restoreParentIfNecessary,
                                                                               final boolean ignoreMissingReferencedObjects, final boolean checkOnlyMode) throws WorkflowLockException {
    final Project project = parent.getProject();
    final PublicAccess access = (PublicAccess) project.getUserService();
    try {
      // The caches are cleared for the parent's store, because the element being restored is known
      // only through its ElementInfo.
      clearDeletedCaches(parent);
      return access.getManagerProvider().getManager(StoreManager.class).restore(access.getSessionId(),
                                                                                project.getId(),
                                                                                elementInfo.getStoreType(),
                                                                                parent.getId(),
                                                                                elementInfo,
                                                                                restoreParentIfNecessary,
                                                                                ignoreMissingReferencedObjects,
                                                                                checkOnlyMode);
    } catch (ElementNotFoundException e) {
      // A missing element on the server surfaces as an unchecked IllegalStateException.
      throw new IllegalStateException("Element not found: " + e.getMessage(), e);
    } catch (WriteLockedException e) {
      // A workflow write lock is reported as a WorkflowLockException that carries the id of the
      // locked object.
      throw new WorkflowLockException("Element '" + e.getObjectId() + "' is locked by workflow!", null, e.getObjectId());
    }
  }

  /**
   * Reverts the given <code>element</code> to the state of the <code>source</code> revision.
   * If the child list is not ignored, the revert is always done recursively.
   *
   * @param element        the element to be reverted.
   * @param source         the revision object that identifies the state to where the element should be reverted to.
   * @param performRecursive whether to revert children recursively.
   * @param ignoreTypes    which revert type to ignore (reverting will be done only for the other types)
   * @param ignoreMissingReferencedObjects whether to ignore if a referenced object is missing (e.g. format codes, media or scripts)
   * @param checkOnlyMode  if true, the revert will only check if it is possible to perform the revert.
   * @return a {@link ServerActionHandle} representing the current revert process.
   * @throws WorkflowLockException thrown if revert failed, caused by the workflow state of (sub) element
   */
  public static ServerActionHandle<? extends RevertProgress, Boolean> revert(final IDProvider element, final Revision source, final boolean performRecursive, final EnumSet<IDProvider.RevertType> ignoreTypes,
                                       final boolean ignoreMissingReferencedObjects, final boolean checkOnlyMode) throws WorkflowLockException {
    final Project project = element.getProject();
    final PublicAccess access = (PublicAccess) project.getUserService();
    try {
      clearDeletedCaches(element);

      boolean recursive = performRecursive;

      // A child-list revert is always done recursively. For example, performRecursive=false with
      // an empty ignoreTypes set still sends recursive=true and logs a warning. ignoreTypes must
      // not be null, because contains is called on it.
      if (!ignoreTypes.contains(IDProvider.RevertType.CHILD_LIST) && !recursive) {
        Logging.logWarning("'child list revert' option without 'recursive' option not supported -> using 'recursive' revert", LOGGER);
        recursive = true;
      }

      return access.getManagerProvider().getManager(StoreManager.class).revert(access.getSessionId(),
                                                                               project.getId(),
                                                                               element.getStore().getType(),
                                                                               element.getId(),
                                                                               source.getId(),
                                                                               ignoreTypes,
                                                                               ignoreMissingReferencedObjects,
                                                                               recursive,
                                                                               checkOnlyMode);
    } catch (ElementNotFoundException e) {
      // This uses the same exception mapping as restore: a missing element becomes
      // IllegalStateException and a write lock becomes WorkflowLockException.
      throw new IllegalStateException("Element not found: " + e.getMessage(), e);
    } catch (WriteLockedException e) {
      throw new WorkflowLockException("Element '" + e.getObjectId() + "' is locked by workflow!", null, e.getObjectId());
    }
  }

  /**
   * Deletes the <code>element</code> and its entire sub-tree.<br/>
   * <br/>
   * Datasets are not supported.
   *
   * @param element                 the element to be deleted.
   * @param ignoreIncomingReferences references originating from elements outside the
   *                                sub-tree will be ignored
   * @return a {@link ServerActionHandle} representing the current delete progress.
   */
  @Deprecated
  public static ServerActionHandle<? extends DeleteProgress, Boolean> delete(final IDProvider element, final boolean ignoreIncomingReferences) {
    if (element instanceof Dataset) {
      throw new IllegalArgumentException("Dataset delete not supported - " + element.getElementType());
    }

    final Project project = element.getProject();
    final PublicAccess access = (PublicAccess) project.getUserService();
    clearDeletedCaches(element);

    TrackingUtil.track(UserServiceDelegatingSpecialistsBroker.from(project.getUserService()), UsageTrackingPoint.API_ACCESS_UTIL_DELETE, HitCategory.API);

    return access.getManagerProvider().getManager(StoreManager.class).deleteSubTreeOnServer(project.getId(),
                                                                                           element.getStore().getType(),
                                                                                           element.getId(),
                                                                                           ignoreIncomingReferences,
                                                                                           false,
                                                                                           access.getSessionId());
  }

  /**
   * Performs the same task as {@link #delete(IDProvider, boolean)}, but accepts multiple elements.
   * <br/><strong>This also means that only one ActionHandle is returned containing the progress of the overall task.</strong>
   * This method cannot be used to query the progress of each single {@code element} inside the deletion process.
   *
   * @param elements                the elements to be deleted.
   * @param ignoreIncomingReferences references originating from elements outside the
   *                                sub-tree will be ignored
   * @return a {@link ServerActionHandle} representing the current delete progress.
   */
  @Deprecated
  public static ServerActionHandle<? extends DeleteProgress, Boolean> delete(final Collection<IDProvider> elements, final boolean ignoreIncomingReferences) {
    // A null or empty collection is rejected before anything else happens.
    if (elements == null || elements.isEmpty()) {
      throw new IllegalArgumentException("Expected non empty, not null list of elements to delete.");
    }

    // Every element is checked before any cache is cleared or the server is called, so a Dataset
    // anywhere in the collection aborts the call with no side effects.
    for (final IDProvider element : elements) {
      if (element instanceof Dataset) {
        throw new IllegalArgumentException("Dataset delete not supported - " + element.getElementType());
      }
    }

    // Ids are grouped by store type so that a single server call covers all stores.
    final EnumMap<de.galbevo.firstspirit.access.store.Store.Type, List<Long>> result = new EnumMap<de.galbevo.firstspirit.access.store.Store.Type, List<Long>>(de.galbevo.firstspirit.access.store.Store.Type.class);
    // The project and session are taken from the first element only, so all elements are expected
    // to belong to that project.
    final Project project = elements.iterator().next().getProject();
    final PublicAccess access = (PublicAccess) project.getUserService();
    for (final IDProvider element : elements) {
      final de.galbevo.firstspirit.access.store.Store.Type type = element.getStore().getType();
      // A list is created on the first use of each store type. Ids are not de-duplicated, so an
      // element passed twice is sent twice.
      List<Long> ids = result.get(type);
      if (ids == null) {
        ids = new ArrayList<Long>();
        result.put(type, ids);
      }
      ids.add(element.getId());
      clearDeletedCaches(element);
    }

    TrackingUtil.track(UserServiceDelegatingSpecialistsBroker.from(project.getUserService()), UsageTrackingPoint.API_ACCESS_UTIL_DELETE, HitCategory.API);

    return access.getManagerProvider().getManager(StoreManager.class).deleteElementsOnServer(project.getId(), result, ignoreIncomingReferences, false, access.getSessionId());
  }

  /**
   * Returns the Language which matches the given language key.
   *
   * @param project     the target project
   * @param languageKey the key to match without delimiter; e.g. "deDE"
   * @return the language with the matching language, or null if not found
   */
  public static Language getLanguageForKey(final Project project, final String languageKey) {
    // This is an exact, case-sensitive match and the first match wins. A null key matches nothing
    // and returns null.
    for (final Language lang : project.getLanguages()) {
      if (lang.getAbbreviation().equals(languageKey)) {
        return lang;
      }
    }
    return null;
  }

  /**
   * Returns the Language which matches the given language key.
   *
   * @param project     the target project
   * @param languageKey the key to match without delimiter; e.g. "deDE"
   * @return the language with the matching language
   * @throws IllegalArgumentException if the languageKey does not exist
   */
  public static Language getLanguageForKeyNotNull(final Project project, final String languageKey) {
    for (final Language lang : project.getLanguages()) {
      if (lang.getAbbreviation().equals(languageKey)) {
        return lang;
      }
    }
    // The message includes the project name and id to show which project lacked the key.
    throw new IllegalArgumentException("invalid language key '" + languageKey + "' for project '" + project.getName() + "' (id=" + project.getId() + ")");
  }

  /**
   * Executes the command using default process building features (see {@link ProcessBuilder}).<br/>
   * <br/>
   * The output and error streams of the process are copied to {@code out} and {@code err} by separate threads.
   * If the current thread is interrupted while waiting, the process is destroyed and an
   * {@link InterruptedIOException} is thrown. The given writers are closed when this method returns.
   *
   * @param out     the writer receiving the standard output of the process.
   * @param err     the writer receiving the error output of the process.
   * @param command the command to be executed.
   * @return the return code of the process.
   * @throws IOException          If an I/O error occurs
   */
  public static int executeProcess(final Writer out, final Writer err, String... command) throws IOException {
    // The command elements are passed to the process as they are, with no shell interpretation.
    final ProcessBuilder pb = new ProcessBuilder(command);
    final Process process = pb.start();
    // The joined command is used only to name the reader threads.
    final String commandString = StringUtil.toStringWithDelimiter(" ", command);

    /* setup threads for value reading */
    ProcessStreamReader outReader = new ProcessStreamReader(commandString, new InputStreamReader(process.getInputStream()), out);
    // Both output streams are drained at the same time, so the process never blocks on a full pipe
    // buffer.
    ProcessStreamReader errReader = new ProcessStreamReader(commandString, new InputStreamReader(process.getErrorStream()), err);
    outReader.start();
    errReader.start();

    /* wait for process to complete */
    int returnValue;
    try {
      // The readers are joined after the process exits, so all output has been written before the
      // return code is returned.
      returnValue = process.waitFor();
      outReader.join();
      errReader.join();
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the process is destroyed and the exception is
      // thrown.
      Thread.currentThread().interrupt();
      process.destroy();
      throw new InterruptedIOException("Process Interrupted: " + e);
    } finally {
      // On every path this closes the process input and both readers, and closing a reader also
      // closes the caller's writer.
      IoUtil.saveClose(process.getOutputStream(), outReader, errReader);
    }
    return returnValue;
  }

  /**
   * Reader which connects input and writer for the process.
   */
  private static class ProcessStreamReader extends Thread implements Closeable {
    private final Reader _in;
    private final Writer _out;
    private final char[] _buffer;

    /**
     * Each thread is named after the command, which makes it identifiable in thread dumps.
     */
    public ProcessStreamReader(String commandString, Reader in, Writer out) {
      super(commandString);

      // As a daemon, a reader that never finishes cannot keep the JVM alive.
      setDaemon(true);
      _in = in;
      _out = out;
      _buffer = new char[512];
    }

    /**
     * Copies the reader to the writer until the end of the stream.
     */
    @Override
    public void run() {
      try {
        int i;
        // A read result of -1 marks the end of the stream. Only the number of characters actually
        // read is written.
        while ((i = _in.read(_buffer)) != -1) {
          _out.write(_buffer, 0, i);
        }
      } catch (IOException e) {
        // The IOError ends this thread only. executeProcess does not see it, because join still
        // returns once the thread has stopped.
        throw new IOError(e);
      }
    }

    @Override
    public void close() throws IOException {
      // Closing the reader also closes the writer, which belongs to the caller of executeProcess.
      _in.close();
      _out.close();
    }
  }
}
