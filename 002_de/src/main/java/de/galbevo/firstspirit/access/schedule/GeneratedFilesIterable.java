/*
 * Lists the paths of all files below a schedule context's output path, merged with a media file
 * system if the context holds one under a fixed key. Each iterator call builds a fresh file system
 * view and walks it depth-first from "/", turning file handles into paths and dropping
 * directories.
 */
package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.firstspirit.generate.AggregatingFileSystem;
import de.galbevo.firstspirit.generate.MediaFileSystem;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

/**
 * Implements Iterable for generated files.
 * <p>
 * Usage: <pre>
 * for (String pathname: new GeneratedFilesIterable(scheduleContext)) {
 *   ...
 * }</pre>
 */
public class GeneratedFilesIterable implements Iterable<String> {

  /**
   * Key for the {@link ScheduleContext}.
   * @see MediaFileSystem
   */
  public static final String CONTEXT_KEY_MEDIAFILESYSTEM = "#mediaFileSystem";

  private final ScheduleContext _context;

  /**
   * <p>Constructor for GeneratedFilesIterable.</p>
   *
   * @param context a {@link ScheduleContext} object.
   */
  public GeneratedFilesIterable(ScheduleContext context) {
    _context = context;
  }

  /** {@inheritDoc} */
  @Override
  public Iterator<String> iterator() {
    String path = _context.getPath();
    // Without a path only a warning is logged, and the caller gets an empty iteration instead of
    // an exception.
    if (path == null) {
      Logging.logWarning("no path in context", GeneratedFilesIterable.class);
      return Collections.<String> emptySet().iterator();
    }
    // Backslash separators become slashes, so "C:\out\web" turns into "C:/out/web" before the file
    // system is opened.
    path = path.replace('\\', '/'); // convert to FS notation

    try {
      FileSystem<?> source = new FileFileSystem(path);

      // the scheduleContext may contain another FileSystem: put them together
      MediaFileSystem mfs = (MediaFileSystem)_context.getProperty(CONTEXT_KEY_MEDIAFILESYSTEM);
      // With a media file system present, both sources are aggregated so media files appear in the
      // same walk.
      if (mfs != null) {
        source = new AggregatingFileSystem(source, mfs);
      }

      FileHandle root = source.obtain("/");
      // A missing root directory yields an empty iterator.
      if (root.exists()) {
        Iterator<FileHandle> fileHandleIterator =
            new FileHandleDepthFirstIterator(root);
        // The converter maps directories to null and filterNulls removes them, so only file paths
        // are returned.
        return CollectionUtil.filterNulls(CollectionUtil.mappedIterator(fileHandleIterator,
            FileHandleToPathConverter.instance));
      }
      return CollectionUtil.emptyIterator();

    } catch (IOException e) {
      // Iterator cannot throw checked exceptions, so setup failures surface as
      // IllegalStateException.
      throw new IllegalStateException(e);
    }
  }


  private static class FileHandleDepthFirstIterator extends DepthFirstIterator<FileHandle> {

    /**
     * <p>Constructor for FileHandleDepthFirstIterator.</p>
     *
     * @param root a {@link FileHandle} object.
     */
    public FileHandleDepthFirstIterator(FileHandle root) {
      super(root);
    }

    /** {@inheritDoc} */
    @Override
    protected Iterator<FileHandle> getChildIterator(FileHandle element) {
      // Only directories have children; a listing failure is rethrown unchecked and aborts the
      // whole iteration.
      if (element.isDirectory()) {
        try {
          return element.listFiles().iterator();
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
      return CollectionUtil.emptyIterator();
    }
  }

  private static class FileHandleToPathConverter implements UnaryFunction<String, FileHandle> {
    /**
     * One shared instance suffices because the converter holds no state.
     */
    static final UnaryFunction<String, FileHandle> instance = new FileHandleToPathConverter();
    
    /** {@inheritDoc} */
    @Override
    public String invoke(FileHandle handle) {
      if (handle.isFile()) {
        return handle.getPath();
      }
      return null;
    }
  }
}
