/*
 * Copies a generated file tree from a source file system into a deploy target's file system. run
 * builds the source from context properties, opens the target through the task's deploy target,
 * and walks both trees with syncDirectory. Entries with the same name are matched, new or changed
 * files are uploaded, and surplus target entries are deleted unless the task is incremental. For a
 * toggle task the tree is synced into "/old", which is then swapped with "new". Per-run state sits
 * in fields that run sets and the helpers read. Most remote calls go through helpers that retry on
 * IOException.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.DeployTaskInfoBean;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.admin.AbstractDeployTarget;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.generate.AclFileHandleFactory;
import de.galbevo.firstspirit.generate.AggregatingFileSystem;
import de.galbevo.firstspirit.generate.MediaFileSystem;
import de.galbevo.firstspirit.io.AclFileSystemImpl;
import de.galbevo.firstspirit.io.AclSynchronizer;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FileType;
import de.galbevo.firstspirit.io.SyncFileHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DeployTaskExecutor implements TaskExecutor {

	private static final Class<?> LOGGER = DeployTaskExecutor.class;

	/**
	 * Relative name of the scratch directory that test creates, fills and removes.
	 */
	private static final String TEST_DIR = "test";

	/**
	 * Case-sensitive String order. syncDirectory's merge compares names with the same compareTo,
	 * so the sort and the merge must keep the same order.
	 */
	private static final Comparator<FileHandle> FILE_NAME_COMPARATOR = new Comparator<FileHandle>() {

		@Override
		public int compare(FileHandle f1, FileHandle f2) {
			return f1.getName().compareTo(f2.getName());
		}

	};

	/**
	 * Each retrying helper makes at most four attempts. Its counter starts at 1 and throws once it
	 * exceeds 3, with three 500 ms pauses, about 1.5 s, between attempts.
	 */
	private static final int RETRY_COUNT = 3;
	private static final long RETRY_SLEEP = 500; // ms

	private AclFileSystemImpl _aclSource;
	private FileSystem<?> _target;
	/**
	 * Prepended to source paths when new files are placed in the target. It is "/old" during a
	 * toggle run and is reset in run's finally.
	 */
	private String _targetPrefix = "";

	private String _path;
	private boolean _delete;

	@Override
	public void run(ScheduleContext context) throws Exception {
		_path = context.getPath();
		if (_path == null) {
			Logging.logError("no path in context", LOGGER);
			return;
		}
		// Backslashes become forward slashes, so a path such as C:\gen\site becomes C:/gen/site
		// before it serves as the plain source root and in log paths.
		_path = _path.replace('\\', '/');

		final DeployTask task = (DeployTask) context.getTask();
		assert task != null;

		final FileSystem<?> source = getSourceFileSystem(context);
		// Returns before the target is opened if the source root is not a directory, so no target
		// connection is made.
		final FileHandle sourceRoot = obtain(source, "/");
		if (sourceRoot.getType() != FileType.DIR) {
			Logging.logDebug("no files to sync", LOGGER);
			return;
		}

		// Deletion of surplus target entries is enabled for every task type except Incremental.
		_delete = task.getType() != DeployTask.Type.Incremental;

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("sync directory '" + _path + '\'', LOGGER);
		}

		// The target is opened here and closed in the finally below, including on the early return
		// when the root cannot be created.
		_target = init(task);

		DeployTaskInfoBean taskInfoBean = new DeployTaskInfoBean();
		taskInfoBean.setTargetUrl(((AbstractDeployTarget) task.getTarget()).getTargetUrl());
		// Requires the context to be a ScheduleContextImpl; any other implementation fails with
		// ClassCastException.
		TaskResultDTO taskResultDTO = ((ScheduleContextImpl) context).getTaskResultDTO();
		taskResultDTO.setTaskInfoBean(taskInfoBean);

		try {
			FileHandle targetHandle = obtain(_target, "/");
			if (!targetHandle.isDirectory()) {
				mkDirs(targetHandle);

				// A fresh handle is obtained to confirm that the directory now exists.
				final FileHandle targetHandle2 = obtain(_target, "/");
				if (!targetHandle2.isDirectory()) {
					Logging.logError("cannot obtain created target dir " + targetHandle, LOGGER);
					return;
				}
			}

			// A null second argument selects a plain listing of the source.
			List<FileHandle> sourceFiles = listFiles(sourceRoot, null);

			if (task.getType() == DeployTask.Type.Toggle) {
				if (Logging.isDebugEnabled(LOGGER)) {
					Logging.logDebug("sync into directory 'old'", LOGGER);
				}

				final FileHandle oldFolder = obtain(_target, "/old");
				mkDirs(oldFolder);
				_targetPrefix = "/old";
				// The source listing is passed so that a SyncFileHandle target can build its
				// listing from it.
				syncDirectory(sourceFiles, listFiles(oldFolder, sourceFiles));

				Logging.logInfo("toggle directories 'old' <-> 'new'", LOGGER);
				// The swap happens only after the whole tree has been synced into /old.
				oldFolder.swapWith("new");
			} else {
				syncDirectory(sourceFiles, listFiles(targetHandle, sourceFiles));
			}
			// ACLs are synced only when the source came from an ACL file system and the target
			// supports it. The flag passed is true for every type except Incremental, like
			// _delete.
			if (_aclSource != null && _target instanceof AclSynchronizer) {
				final AclSynchronizer synchronizer = (AclSynchronizer) _target;
				synchronizer.sync(_aclSource.getAccessControlDb(),
						context.getUserService().getProject().getSecureAccessURL(),
						task.getType() != DeployTask.Type.Incremental);
			}
		} finally {
			_targetPrefix = "";
			_target.close();
		}
	}

	private FileSystem<?> getSourceFileSystem(ScheduleContext context) throws IOException {
		initAclFileSystem(context);
		// The ACL file system is preferred; otherwise the files are read directly from _path.
		final FileSystem<?> primarySource = (_aclSource != null) ? _aclSource : new FileFileSystem(_path);
		final MediaFileSystem mfs = (MediaFileSystem) context.getProperty("#mediaFileSystem");
		return mfs != null ? new AggregatingFileSystem(primarySource, mfs) : primarySource;
	}

	private void initAclFileSystem(ScheduleContext context) {
		// Reset first so that a value from an earlier run on this instance does not carry over.
		_aclSource = null;
		if (context.getProperty("#fileSystem") instanceof AclFileHandleFactory) {
			_aclSource = ((AclFileHandleFactory) context.getProperty("#fileSystem")).getAclFileSystem();
		}
	}

	/**
	 * Merge-joins two name-sorted lists, sorting them in place. Example: source [a,c,d] and target
	 * [b,c]: a<b uploads a; c>b deletes b if _delete is set; c=c compares the two; then the target
	 * is exhausted, so d is uploaded.
	 */
	final void syncDirectory(List<FileHandle> sourceFiles, List<FileHandle> targetFiles) throws IOException {
		// The interrupt check runs once per directory level, including on each recursion.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException();
		}

		Collections.sort(sourceFiles, FILE_NAME_COMPARATOR);
		Collections.sort(targetFiles, FILE_NAME_COMPARATOR);
		int i = 0, j = 0;

		for (;;) {
			// Source exhausted: the remaining target entries are removed only when _delete is set.
			if (i >= sourceFiles.size()) {
				if (_delete) {
					for (; j < targetFiles.size(); j++) {
						delete(targetFiles.get(j));
					}
				}
				break;
			}
			// Target exhausted: the remaining source entries are always synced.
			if (j >= targetFiles.size()) {
				for (; i < sourceFiles.size(); i++) {
					syncFileHandle(sourceFiles.get(i));
				}
				break;
			}

			final FileHandle sourceFile = sourceFiles.get(i);
			final int nameDiff = sourceFile.getName().compareTo(targetFiles.get(j).getName());
			if (nameDiff < 0) {
				syncFileHandle(sourceFile);
				++i;
			} else if (nameDiff > 0) {
				if (_delete) {
					final FileHandle targetFile = targetFiles.get(j);
					if (targetFile.isDirectory() || Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug("delete remote directory '"
								+ targetFile.getPath() + '\'', LOGGER);
					}
					delete(targetFile);
				}
				++j;
			} else {
				final FileHandle targetFile = targetFiles.get(j);
				// Same type: files are replaced only if compareContent reports a difference, and
				// matching directories are recursed into.
				if (sourceFile.getType() == targetFile.getType()) {
					if (sourceFile.getType() == FileType.FILE) {
						final boolean equalsFile = compareContent(sourceFile, targetFile);
						if (!equalsFile) {
							delete(targetFile);
							uploadFile(sourceFile, targetFile);
						}
					} else if (sourceFile.getType() == FileType.DIR) {
						if (Logging.isDebugEnabled(LOGGER)) {
							Logging.logDebug("sync directory '" + _path + sourceFile.getPath() + '\'', LOGGER);
						}
						List<FileHandle> files = listFiles(sourceFile, null);
						syncDirectory(files, listFiles(targetFile, files));
					} else {
						Logging.logWarning('\'' + _path + sourceFile.getPath() + "' deleted during sync", LOGGER);
					}
				} else {
					// Type changed: the target entry is deleted and replaced in every mode, but
					// the warning is logged only when _delete is false.
					if (sourceFile.getType() == FileType.FILE) {
						if (!_delete) {
							Logging.logWarning("file type of '" + _path + sourceFile.getPath() + "' has changed from DIR to FILE, will delete directory", LOGGER);
						}
						delete(targetFile);
						uploadFile(sourceFile, targetFile);
					} else if (sourceFile.getType() == FileType.DIR) {
						if (!_delete) {
							Logging.logWarning("file type of '" + _path + sourceFile.getPath() + "' has changed from FILE to DIR, will delete file", LOGGER);
						}
						delete(targetFile);
						createAndSyncDir(sourceFile);
					} else {
						Logging.logWarning('\'' + _path + sourceFile.getPath() + "' deleted during sync", LOGGER);
					}
				}
				++i;
				++j;
			}
		}
	}

	/**
	 * Handles a source entry that has no counterpart in the target. Unlike syncDirectory, an
	 * interrupt here surfaces as an unchecked RuntimeException.
	 */
	private void syncFileHandle(FileHandle sourceFile) throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException("Thread interrupted");
		}

		if (sourceFile.getType() == FileType.DIR) {
			createAndSyncDir(sourceFile);
		} else if (sourceFile.getType() == FileType.FILE) {
			// For example, prefix "/old" plus "/css/a.css" gives "/old/css/a.css". Parent
			// directories are created directly, without the retrying mkDirs helper.
			final FileHandle target = _target.obtain(_targetPrefix + sourceFile.getPath());
			target.getParent().mkDirs();
			uploadFile(sourceFile, target);
		} else {
			Logging.logWarning("unknown file type '" + sourceFile.getPath() + "', file ignored", LOGGER);
		}
	}

	private void createAndSyncDir(FileHandle sourceFile) throws IOException {
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("sync directory '" + _path
					+ sourceFile.getPath() + '\'', LOGGER);
		}
		// An empty target list sends every child through the target-exhausted branch, so each one
		// is synced as new. The children are listed directly, without retry.
		syncDirectory(sourceFile.listFiles(), Collections.<FileHandle>emptyList());
	}

	/**
	 * Reports equality only when both sides have a CRC and both size and CRC match. A missing CRC
	 * on either side counts as different and causes a re-upload.
	 */
	private boolean compareContent(FileHandle sourceFile, FileHandle targetFile) throws IOException {
		return sourceFile.hasCrc() && targetFile.hasCrc()
				&& sourceFile.getSize() == targetFile.getSize()
				&& sourceFile.getCrc() == targetFile.getCrc();
	}

	@Override
	public void test(ScheduleContext context) throws Exception {
		final FileSystem<? extends FileHandle> fs = init((DeployTask) context.getTask());
		Logging.logDebug("created file system " + fs, LOGGER);

		Logging.logDebug("test 'mkdir'", LOGGER);
		final FileHandle testDir = fs.obtain(TEST_DIR);
		if (!testDir.isDirectory()) {
			try {
				testDir.mkDirs();

				final FileHandle testDir2 = fs.obtain(TEST_DIR);
				if (!testDir2.isDirectory()) {
					Logging.logError("cannot obtain created test dir " + testDir, LOGGER);
					fs.close();
					return;
				}
			} catch (Exception e) {
				fs.close();
				throw e;
			}
		}

		try {
			final List<? extends FileHandle> files = fs.obtain(null).listFiles();
			// The buffer is presized at an estimated 100 characters per entry.
			final StringBuilder buffer = new StringBuilder(files.size() * 100);
			buffer.append("directory listing");
			for (FileHandle file : files) {
				buffer.append("\n\t");
				buffer.append(file.getType());
				buffer.append(' ');
				buffer.append(file.getName());
				buffer.append(' ');
				buffer.append(file.getSize());
				buffer.append(' ');
				buffer.append(new Date(file.getLastModified()));
			}
			Logging.logDebug(buffer.toString(), LOGGER);

			Logging.logDebug("test upload text file", LOGGER);
			// The content mixes LF, CRLF and non-ASCII characters, encoded as UTF-8, so a round
			// trip shows any change to line breaks or charset.
			final String content = "TEST\nWindows linebreak follows\r\nGerman umlauts:öäüÖÄÜß\nEuro currency symbol: €";
			testDir.getChild("test.txt").save(new ByteArrayInputStream(content.getBytes("UTF8")));
			final List<FileHandle> dir = testDir.listFiles();
			if (dir.size() < 1) {
				Logging.logError("listing failed", LOGGER);
			} else {
				// Renames the first listed entry in the test directory; the load below reads it
				// back under the new name.
				final FileHandle file = dir.get(0);
				Logging.logDebug("file date is " + new Date(file.getLastModified()), LOGGER);
				file.rename("test.bin");
			}

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtilities.copyStream(testDir.getChild("test.bin").load(), out);
			final String compareString = out.toString("UTF8");
			if (!content.equals(compareString)) {
				// CR and LF are shown as escapes so that each string fits on a single log line.
				String a = content;
				a = StringUtil.replaceInString(a, "\n", "\\n");
				a = StringUtil.replaceInString(a, "\r", "\\r");

				String b = compareString;
				b = StringUtil.replaceInString(b, "\n", "\\n");
				b = StringUtil.replaceInString(b, "\r", "\\r");

				Logging.logWarning("file content differs:\n" + a + '\n' + b, LOGGER);
			}

			testDir.getChild("test.bin").delete();
		} finally {
			// A failed cleanup delete is only logged, so the close below still runs.
			try {
				testDir.delete();
			} catch (IOException e) {
				Logging.logError("cannot clean up", e, LOGGER);
			}
			fs.close();
		}
	}

	private FileSystem<?> init(DeployTask task) {
		// Each call creates a new file system; the caller must close it.
		return ((AbstractDeployTarget) task.getTarget()).createFileSystem();
	}

	/**
	 * Lets code in this package set the state that syncDirectory needs without going through run.
	 */
	final void init(String path, boolean delete, FileSystem<?> target) {
		_path = path;
		_delete = delete;
		_target = target;
	}

	private void mkDirs(FileHandle directory) throws IOException {
		int retryCount = 1;
		for (;;) {
			try {
				directory.mkDirs();
				return;
			} catch (IOException e) {
				if (retryCount > RETRY_COUNT) {
					throw e;
				}

				Logging.logWarning("Error creating directory: " + e
						+ ", directory=" + directory.getPath() + ", retry " + retryCount, LOGGER);
				retrySleep();

				retryCount++;
			}
		}
	}

	private void delete(FileHandle file) throws IOException {
		int retryCount = 1;
		for (;;) {
			try {
				file.delete();
				return;
			} catch (IOException e) {
				if (retryCount > RETRY_COUNT) {
					throw e;
				}

				Logging.logWarning("File delete error: " + e + ", file="
						+ file.getPath() + ", retry " + retryCount, LOGGER);

				retrySleep();

				retryCount++;
			}
		}
	}

	private void uploadFile(FileHandle sourceFile, FileHandle target) throws IOException {
		int retryCount = 1;
		for (;;) {
			try {
				// Only IOException is retried. A RuntimeException is logged, the file is skipped
				// and the sync continues.
				target.save(sourceFile.load());
				return;
			} catch (RuntimeException e) {
				// could get runtime exception caused by file upload error
				Logging.logError("cannot upload file " + sourceFile.getPath() + ": " + e, LOGGER);
				return;
			} catch (IOException e) {
				if (retryCount > RETRY_COUNT) {
					throw e;
				}

				Logging.logWarning("File upload error: " + e + ", source="
						+ sourceFile.getPath() + ", target=" + target.getPath() + ", retry " + retryCount, LOGGER);

				retrySleep();

				retryCount++;
			}
		}
	}

	private List<FileHandle> listFiles(FileHandle directory, List<FileHandle> sourceFiles) throws IOException {
		int retryCount = 1;
		for (;;) {
			try {
				// The source list is used only for SyncFileHandle directories; otherwise a plain
				// listing is returned.
				if (sourceFiles != null && directory instanceof SyncFileHandle) {
					return ((SyncFileHandle) directory).listFiles(sourceFiles);
				}

				return directory.listFiles();
			} catch (IOException e) {
				if (retryCount > RETRY_COUNT) {
					throw e;
				}

				Logging.logWarning("List files error: " + e + ", directory="
						+ directory.getPath() + ", retry " + retryCount, e, LOGGER);

				retrySleep();

				retryCount++;
			}
		}
	}

	private FileHandle obtain(FileSystem<?> fileSystem, String path) throws IOException {
		int retryCount = 1;
		for (;;) {
			try {
				// Retries path lookups on the given file system with the same attempt limit.
				return fileSystem.obtain(path);
			} catch (IOException e) {
				if (retryCount > RETRY_COUNT) {
					throw e;
				}

				Logging.logWarning("Error obtaining file handle: " + e + ", fileSystem="
						+ fileSystem.getClass().getSimpleName() + ", path=" + path
						+ ", retry " + retryCount, LOGGER);

				retrySleep();

				retryCount++;
			}
		}
	}

	private static void retrySleep() {
		try {
			// If interrupted, the pause ends early and the retry proceeds. Since Thread.sleep
			// clears the interrupt status when it throws, later isInterrupted checks will not see
			// that interrupt.
			Thread.sleep(RETRY_SLEEP);
		} catch (InterruptedException exc) {
			// do nothing
		}
	}

}
