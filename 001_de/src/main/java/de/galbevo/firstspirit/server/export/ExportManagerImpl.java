/*
 * Manages export and backup archives kept in the host's "export" directory and the backup
 * directory: appending uploaded bytes, streaming files back as a concatenation of their parts,
 * listing, deleting, and turning each file's read.me properties into an ExportFile. Imports,
 * exports, backups, partial installs and reverts are each started by building a worker object and
 * handing it to the ServerActionManager, whose handle is returned. Backup ranges come from
 * scanning repository tags newest first for the latest matching tag and then resolving start and
 * end revisions that may be missing. startExport and startBackup first run expireBackups, which
 * enforces the configured age and size limits and mails a notice. ProjectInfo results are cached
 * by file name and shared between getProjectInfo and deleteExportFile under the cache's own lock.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.export.BackupParameters;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportParameters;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.access.export.ImportParameters;
import de.galbevo.firstspirit.access.export.ImportProgress;
import de.galbevo.firstspirit.access.export.ProjectInfo;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.NoProjectsLeftException;
import de.galbevo.firstspirit.common.SoftValueMap;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.BackupRevisionException;
import de.galbevo.firstspirit.manager.ExportManager;
import de.galbevo.firstspirit.manager.MailManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ServerManagerImpl;
import de.galbevo.firstspirit.server.action.ServerActionManager;
import de.galbevo.firstspirit.server.export.io.ExportFileInputStream;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.storage.Tag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class ExportManagerImpl extends AbstractManager implements ExportManager {

	/**
	 * Variable indicating that enterprise backup features are license enabled.
	 */
	public static boolean enterpriseBackup = false;

	private static final Class<?> LOGGER = ExportManagerImpl.class;

	/**
	 * Accepts directories holding a non-empty read.me and archive files; of a split archive only
	 * ".part1" passes, so it is listed once and file2ExportFile counts the remaining parts.
	 */
	private final FileFilter _exportFileFilter = new FileFilter() {
		@Override
		public boolean accept(final File file) {
			if (file.isDirectory()) {
				// directory must contain "read.me" to be valid
				final File readMe = new File(file, "read.me");
				return readMe.exists() && readMe.length() > 0;
			} else {
				final String name = file.getName().toLowerCase(Locale.ENGLISH);
				return name.endsWith(".zip") || name.endsWith(".zip.part1") || name.endsWith(".tar.gz") || name.endsWith(".tar.gz.part1");
			}
		}
	};

	/**
	 * Plain project backups; snapshot archives are excluded, including their ".part1" files,
	 * because "x_snap.tar.gz.part1" also contains "_snap.tar.gz".
	 */
	private final FileFilter _projectBackupFilter = new FileFilter() {
		@Override
		public boolean accept(final File file) {
			final String name = file.getName().toLowerCase(Locale.ENGLISH);
			return (name.endsWith(".tar.gz") || name.endsWith(".tar.gz.part1")) && !name.contains("_snap.tar.gz");
		}
	};

	/**
	 * Snapshot archives together with ".ibk" and ".dbk" files, which file2ExportFile classifies as
	 * incremental and differential, each whole or as the first part.
	 */
	private final FileFilter _enterpriseBackupFilter = new FileFilter() {
		@Override
		public boolean accept(final File file) {
			final String name = file.getName().toLowerCase(Locale.ENGLISH);
			return name.endsWith("_snap.tar.gz") || name.endsWith("_snap.tar.gz.part1")
					|| name.endsWith(".ibk") || name.endsWith(".ibk.part1")
					|| name.endsWith(".dbk") || name.endsWith(".dbk.part1");
		}
	};

	private final Comparator<ExportFile> _exportFileComparator;

	{
		// Sorts oldest export date first, breaking ties by name so the order is stable; every
		// ExportFile must carry a non-null export date, since d1.equals would otherwise throw.
		_exportFileComparator = new Comparator<ExportFile>() {
			@Override
			public int compare(final ExportFile f1, final ExportFile f2) {
				final Date d1 = f1.getExportDate();
				final Date d2 = f2.getExportDate();
				if (d1.equals(d2)) {
					return f1.getName().compareTo(f2.getName());
				}
				return d1.compareTo(d2);
			}
		};
	}

	/**
	 * Keyed by ExportFile name; every access synchronizes on the map itself, in getProjectInfo and
	 * deleteExportFile.
	 */
	private final SoftValueMap<String, ProjectInfo> _projectInfoCache = new SoftValueMap<String, ProjectInfo>();

	@Override
	public String getName() {
		return "ExportManager";
	}

	@Override
	public void startManager() {
		final File exportDir = new File(getHost().getBaseDir(), "export");
		// The directory must exist before the manager starts, because uploads and listings resolve
		// paths against it; a failed creation aborts startup.
		if (!exportDir.exists() && !exportDir.mkdirs()) {
			throw new IllegalStateException("Error creating directory: " + exportDir); //$NON-NLS-1$
		}
		super.startManager();
	}

	@Override
	public Class<?> getManagerInterface() {
		return ExportManager.class;
	}

	@Override
	public Class<ExtendedClientHandler> getClientHandler() {
		return ExtendedClientHandler.class;
	}

	@Override
	public ManagerCallHandler _getServerHandler() {
		return new ExtendedServerHandler(getHost(), this);
	}

	@ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.NONE)
	public void uploadExportFilePart(final String name, final InputStream in) throws IOException {
		uploadFile(name, in);
	}

	@ServerCallCompression(parameters = ServerCallCompression.Compression.NONE, result = ServerCallCompression.Compression.CONNECTION)
	public ExportFile uploadExportFile(final String name, final InputStream in) throws IOException {
		final File file = uploadFile(name, in);
		// May return null when the file's read.me cannot be read.
		return file2ExportFile(file, false);
	}

	@ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.NONE)
	public InputStream downloadExportFile(final ExportFile exportFile) throws IOException {
		// Parts are opened in order part1..partN and concatenated, so the client receives the
		// original byte sequence; a missing part throws before any stream is opened, and closing
		// the returned stream closes the parts not yet consumed.
		final File[] files = exportFile2Files(exportFile);
		final List<InputStream> streams = new ArrayList<InputStream>(files.length);
		for (final File file : files) {
			streams.add(new FileInputStream(file));
		}
		return new SequenceInputStream(Collections.enumeration(streams));
	}

	private File uploadFile(final String name, final InputStream in) throws IOException {
		// The name is checked before it is joined onto the export directory path.
		ServerManagerImpl.validatePath(name);
		FileOutputStream out = null;
		try {
			final File file = new File(getHost().getBaseDir(), "export/" + name);
			// Append mode: an existing file with the same name is extended, not replaced.
			out = new FileOutputStream(file, true);
			final byte[] buffer = new byte[4096];
			int i;
			while ((i = in.read(buffer)) != -1) {
				out.write(buffer, 0, i);
			}

			return file;
		} finally {
			IoUtil.safeClose(out);
			// The caller's input stream is closed too, so it cannot be reused after this call.
			IoUtil.safeClose(in);
		}
	}

	@Override
	public List<ExportFile> listExportFiles() {
		final List<ExportFile> result = new ArrayList<ExportFile>();
		final File dir = new File(getHost().getBaseDir(), "export");
		// listFiles returns null when the directory is missing or unreadable, which yields an
		// empty list; files whose metadata cannot be read are dropped.
		final File[] files = dir.listFiles(_exportFileFilter);
		if (files != null) {
			for (final File file : files) {
				final ExportFile exportFile = file2ExportFile(file, false);
				if (exportFile != null) {
					result.add(exportFile);
				}
			}
		}
		Collections.sort(result, _exportFileComparator);
		return result;
	}

	public void deleteExportFile(final ExportFile exportFile) throws FileNotFoundException {
		// exportFile2Files checks that every part exists before returning, so a missing part
		// throws before anything is deleted; parts that cannot be deleted now are scheduled for
		// deletion when the JVM exits.
		for (final File file : exportFile2Files(exportFile)) {
			if (!file.delete()) {
				file.deleteOnExit();
			}
		}
		synchronized (_projectInfoCache) {
			// Removing the entry forces a later file with the same name to be read afresh.
			_projectInfoCache.remove(exportFile.getName());
		}
	}

	@Override
	public ProjectInfo getProjectInfo(final ExportFile exportFile) throws IOException {
		final ProjectInfo info;
		// Lookup and load happen under one lock, so concurrent callers read a given file once,
		// though other callers wait during the read; null results are not cached, so a failed read
		// is retried next time.
		synchronized (_projectInfoCache) {
			ProjectInfo cached = _projectInfoCache.get(exportFile.getName());
			if (cached == null) {
				cached = ExportUtil.readExportFile(getHost(), exportFile);
				if (cached != null) {
					_projectInfoCache.put(exportFile.getName(), cached);
				}
			}
			info = cached;
		}
		return info;
	}

	@Override
	public ServerActionHandle<ImportProgress, Boolean> startImport(final ImportParameters importParameters) throws IOException {
		try {
			final ProjectImporter importer = new ProjectImporter(getHost(), importParameters);
			return getHost().getManager(ServerActionManager.class).startServerAction(importer);
		} catch (NoProjectsLeftException e) {
			throw new IllegalStateException("No projects left - " + e);
		}
	}

	public ServerActionHandle<ExportProgress, Boolean> startExport(final ExportParameters exportParameters) {
		// Expiry runs synchronously in the caller's thread before the export action is started.
		expireBackups();
		final ProjectExporter exporter = new ProjectExporter(getHost(), new ServerExportParameters(exportParameters));
		return getHost().getManager(ServerActionManager.class).startServerAction(exporter);
	}

	public ServerActionHandle<ExportProgress, Boolean> startBackup(final BackupType type, final BackupParameters backupParameters) {
		expireBackups();
		// SNAPSHOT goes to startSnapshot; every other type goes to startPartial, which rejects
		// types other than INCREMENTAL and DIFFERENTIAL.
		if (type == BackupType.SNAPSHOT) {
			try {
				return startSnapshot(backupParameters);
			} catch (IOException e) {
				throw new IllegalStateException("Error loading revision " + backupParameters.getRevisionId() + " - " + e, e);
			}
		}
		return startPartial(type, backupParameters);
	}

	private ServerActionHandle<ExportProgress, Boolean> startSnapshot(final BackupParameters bp) throws IOException {
		final RepositoryManager repositoryManager = getManager(RepositoryManager.class);

		// A non-backup request with neither a revision id nor a date exports the project's latest
		// revision as a full snapshot.
		if (!bp.getIsBackup() && bp.getRevisionId() == -1 && bp.getRevisionDate() == null) {
			final ServerExportParameters exportParameters = new ServerExportParameters(bp, BackupType.SNAPSHOT, null, repositoryManager.getLatestRevision(bp.getProjectId()));
			return getHost().getManager(ServerActionManager.class).startServerAction(new ProjectExporter(getHost(), exportParameters));
		}

		// With only a date, the revision at that date is exported in full.
		if (bp.getRevisionId() == -1 && bp.getRevisionDate() != null) {
			final RevisionImpl revision = repositoryManager.getRevision(bp.getProjectId(), bp.getRevisionDate());
			final ServerExportParameters exportParameters = new ServerExportParameters(bp, BackupType.SNAPSHOT, null, revision);
			return getHost().getManager(ServerActionManager.class).startServerAction(new ProjectExporter(getHost(), exportParameters));
		}

		// The remaining path also covers backups without id or date; only differential and
		// incremental tags are searched, and export tags carry the tag name so each named export
		// chain is tracked on its own.
		final Set<String> tagNames = new HashSet<String>(3);
		if (bp.getIsBackup()) {
			tagNames.add("DifferentialBackup");
			tagNames.add("IncrementalBackup");
		} else {
			if (bp.getTagName() == null) {
				throw new IllegalArgumentException("Backup or export tag name argument must be set.");
			}
			tagNames.add("DifferentialExport_" + bp.getTagName());
			tagNames.add("IncrementalExport_" + bp.getTagName());
		}
		final Tag tag = getLatestTag(bp.getProjectId(), bp.getRevisionId(), tagNames);
		final long startRevisionId;
		if (tag != null) {
			// The range starts right after the tagged revision, e.g. a tag on revision 120 gives
			// start 121; with no tag, -1 makes loadRevisions skip the start lookup.
			startRevisionId = tag.getRevision().getId() + 1;
		} else {
			startRevisionId = -1;
		}
		final Pair<RevisionImpl, RevisionImpl> revisions = loadRevisions(bp.getProjectId(), startRevisionId, bp.getRevisionId());
		// A null start means there was no tag or no revision could be loaded from the start id up
		// to the latest; the request then falls back to a full ProjectExporter snapshot ending at
		// the resolved end revision.
		if (revisions.getKey() == null) {
			final ServerExportParameters exportParameters = new ServerExportParameters(bp, BackupType.SNAPSHOT, null, revisions.getValue());
			return getHost().getManager(ServerActionManager.class).startServerAction(new ProjectExporter(getHost(), exportParameters));
		}
		return getHost().getManager(ServerActionManager.class).startServerAction(new SnapshotExporter(getHost(), bp, revisions.getKey(), revisions.getValue()));
	}

	public List<ExportFile> listBackupFiles() {
		// Lists enterprise backups only, without a further filter, oldest first.
		return listBackupFiles(_enterpriseBackupFilter, null);
	}

	private List<ExportFile> listBackupFiles(final FileFilter fileFilter, final Filter<ExportFile> exportFileFilter) {
		final List<ExportFile> result = new ArrayList<ExportFile>();
		// true selects the backup directory, the same flag exportFile2Files passes from
		// ExportFile.isBackup.
		final File dir = ExportUtil.getExportBackupDirectory(getHost(), true);
		final File[] files = dir.listFiles(fileFilter);
		if (files != null) {
			for (final File file : files) {
				final ExportFile exportFile = file2ExportFile(file, true);
				// The ExportFile filter is applied only after metadata has been read, and files
				// with unreadable metadata are skipped.
				if (exportFile != null && (exportFileFilter == null || exportFileFilter.accept(exportFile))) {
					result.add(exportFile);
				}
			}
		}
		Collections.sort(result, _exportFileComparator);
		return result;
	}

	/**
	 * Installs the given backups into an existing project; an unknown project id fails before any
	 * action starts.
	 */
	public ServerActionHandle<ImportProgress, Boolean> startPartialInstall(final long projectId, final Map<String, String> layerMappings, final List<ExportFile> backups) throws IOException {
		final ProjectDTO project = getManager(ProjectManager.class).getProject(projectId);
		if (project == null) {
			throw new IllegalArgumentException("Project " + projectId + " not found!");
		}
		final BackupImporter importer = new BackupImporter(getHost(), project, layerMappings, backups);
		return getHost().getManager(ServerActionManager.class).startServerAction(importer);
	}

	private ServerActionHandle<ExportProgress, Boolean> startPartial(final BackupType type, final BackupParameters bp) {
		final Tag tag;
		try {
			// Incremental backups start after the newest snapshot, differential or incremental
			// tag, while differential ones start after the newest snapshot tag only, so a
			// differential covers everything since the last snapshot.
			if (BackupType.INCREMENTAL == type) {
				final Set<String> tagNames = new HashSet<String>(3);
				if (bp.getIsBackup()) {
					tagNames.add("SnapshotBackup");
					tagNames.add("DifferentialBackup");
					tagNames.add("IncrementalBackup");
				} else {
					if (bp.getTagName() == null) {
						throw new IllegalArgumentException("Backup or export tag name argument must be set.");
					}
					tagNames.add("SnapshotExport_" + bp.getTagName());
					tagNames.add("DifferentialExport_" + bp.getTagName());
					tagNames.add("IncrementalExport_" + bp.getTagName());
				}
				// The search is bounded by the requested end revision; -1 means no bound.
				tag = getLatestTag(bp.getProjectId(), bp.getRevisionId(), tagNames);
				if (tag == null) {
					throw new IllegalStateException("No snapshot, differential or incremental backup tag found! You have to create a snapshot export first before creating incremental backups.");
				}
			} else if (BackupType.DIFFERENTIAL == type) {
				final Set<String> tagNames;
				if (bp.getIsBackup()) {
					tagNames = Collections.singleton("SnapshotBackup");
				} else {
					if (bp.getTagName() == null) {
						throw new IllegalArgumentException("Backup or export tag name argument must be set.");
					}
					tagNames = Collections.singleton("SnapshotExport_" + bp.getTagName());
				}
				tag = getLatestTag(bp.getProjectId(), bp.getRevisionId(), tagNames);
				if (tag == null) {
					throw new IllegalStateException("No snapshot tag found! You have to create a snapshot export first before creating differential backups.");
				}
			} else {
				throw new IllegalArgumentException("Unknown backup type: " + type);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Error loading tags - " + e, e);
		}

		try {
			final long startRevisonId = tag.getRevision().getId() + 1;
			final Pair<RevisionImpl, RevisionImpl> revisions = loadRevisions(bp.getProjectId(), startRevisonId, bp.getRevisionId());

			// If the start lies past the latest revision, e.g. tag and latest both at 120 so start
			// is 121, nothing has changed since the tag; otherwise no loadable revision exists
			// between start and latest.
			if (revisions.getKey() == null) {
				final Revision latestRevision = getHost().getManager(RepositoryManager.class).getLatestRevision(bp.getProjectId());
				if (startRevisonId > latestRevision.getId()) {
					throw new BackupRevisionException("No backup necessary, revision " + tag.getRevision().getId() + " (" + tag.getName() + ") is latest");
				}
				throw new BackupRevisionException("Backup start revision not found: " + startRevisonId);
			}

			if (revisions.getKey() == null) {
				throw new IllegalArgumentException("Backup end revision not found!");
			}

			final ServerExportParameters parameters = new ServerExportParameters(bp, type, revisions.getKey(), revisions.getValue());
			final ProjectExporter exporter = new ProjectExporter(getHost(), parameters);
			return getHost().getManager(ServerActionManager.class).startServerAction(exporter);
		} catch (IOException e) {
			throw new IllegalStateException("Error loading revisions - " + e, e);
		}
	}

	/**
	 * Pages through tags 1024 at a time, newest first, and returns the first tag that lies within
	 * the revision bound and has one of the names; an empty name set accepts any name.
	 */
	private Tag getLatestTag(final long projectId, final long maxRevisionId, final Set<String> tagNames) throws IOException {
		final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
		List<Tag> tags;
		long maxTagId = Long.MAX_VALUE;
		while (maxTagId > 0) {
			tags = repositoryManager.getTags(projectId, maxTagId, 1024);
			if (tags.isEmpty()) {
				break;
			}

			for (final Tag tag : tags) {
				// -1 disables the revision bound; tags on revisions beyond the requested end are
				// skipped.
				if (maxRevisionId != -1 && tag.getRevision().getId() > maxRevisionId) {
					continue;
				}
				if (!tagNames.isEmpty() && !tagNames.contains(tag.getName())) {
					continue;
				}

				return tag;
			}

			// The next page begins just below the oldest tag seen, e.g. a page ending at tag id
			// 3000 continues from 2999; the loop also ends on an empty page or when the bound
			// reaches 0.
			maxTagId = tags.get(tags.size() - 1).getId() - 1;
		}
		return null;
	}

	/**
	 * getRevision signals a missing id with IllegalArgumentException, so the start is searched
	 * forward and the end backward: start 121 with 121 and 122 missing yields 123, end 125 missing
	 * with 124 present yields 124.
	 */
	private Pair<RevisionImpl, RevisionImpl> loadRevisions(final long projectId, final long startRevisionId, final long endRevisionId) throws IOException {
		final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
		final RevisionImpl maxRevision = repositoryManager.getLatestRevision(projectId);
		// The order check applies only when an end is given, since -1 means up to the latest
		// revision.
		if (endRevisionId != -1 && endRevisionId < startRevisionId) {
			throw new IllegalArgumentException("End revision " + endRevisionId + " is lower than start revision " + startRevisionId);
		}

		// -1 is the only negative end value allowed.
		if (endRevisionId < -1) {
			throw new IllegalArgumentException("Illegal end revision id: " + endRevisionId);
		}

		RevisionImpl startRevision = null;
		// A negative start, such as -1 when no tag was found, leaves the start null.
		if (startRevisionId >= 0) {
			long startId = startRevisionId;
			while (startId <= maxRevision.getId()) {
				try {
					startRevision = repositoryManager.getRevision(projectId, startId);
					break;
				} catch (IllegalArgumentException e) {
					startId++;
				}
			}
		}

		RevisionImpl endRevision = null;
		long endId = endRevisionId;
		while (endId >= 0) {
			try {
				endRevision = repositoryManager.getRevision(projectId, endId);
				break;
			} catch (IllegalArgumentException e) {
				endId--;
			}
		}
		// Covers end -1, for which the loop above never runs, and an end with no loadable revision
		// down to 0.
		if (endRevision == null) {
			endRevision = maxRevision;
		}

		return Pair.create(startRevision, endRevision);
	}

	public List<Properties> getUnmappedLayers(final long projectId, final String importFileName, final List<ExportFile> backups) throws IOException {
		// Keyed by layer name in a TreeMap, so the result is sorted by name and a later backup's
		// properties replace an earlier one's for the same layer.
		final Map<String, Properties> layers = new TreeMap<String, Properties>();
		for (final ExportFile backup : backups) {
			final ProjectInfo info = getProjectInfo(backup);
			if (info != null && info.getUsedLayers() != null) {
				for (final Properties properties : info.getUsedLayers()) {
					final String layerName = properties.getProperty("name");
					layers.put(layerName, properties);
				}
			}
		}

		final Tag tag = getImportTag(projectId, importFileName);
		if (tag == null) {
			throw new IllegalArgumentException("Import tag not found in project " + projectId + " (" + importFileName + ')');
		}

		// Layer mappings stored under "ImportLayers" at the revision of the import tag; layers
		// already mapped there are removed, leaving those that still need a mapping.
		final Map<String, String> mappedLayers = ExportUtil.getCustomProperties(getHost().getManager(RepositoryManager.class), projectId, tag.getRevision().getId(), "ImportLayers");
		final Iterator<String> iterator = layers.keySet().iterator();
		while (iterator.hasNext()) {
			final String layerName = iterator.next();
			if (mappedLayers.containsKey(layerName)) {
				iterator.remove();
			}
		}

		return new ArrayList<Properties>(layers.values());
	}

	@Override
	public void deleteBackups(final long projectId, final Date olderThan) throws IOException {
		// The cutoff is converted in the system default zone, the same zone ProjectBackupFilter
		// uses for export dates.
		final LocalDateTime olderThanDate = LocalDateTime.ofInstant(olderThan.toInstant(), ZoneId.systemDefault());

		final List<ExportFile> enterpriseBackups = listBackupFiles(_enterpriseBackupFilter, null);
		// Only project backups are narrowed to this project and cutoff; enterprise backups are
		// passed unfiltered and the cleaner receives the project id and cutoff itself, with -1 for
		// no size limit.
		final List<ExportFile> projectBackups = listBackupFiles(_projectBackupFilter,
				new ProjectBackupFilter(getManager(ProjectManager.class), projectId, olderThanDate));
		final BackupFileCleaner cleaner = new BackupFileCleaner(enterpriseBackups, projectBackups);

		final List<ExportFile> backupsToDelete = cleaner.backupsToDelete(projectId, olderThanDate, -1);
		for (final ExportFile file : backupsToDelete) {
			// Unlike expireBackups, a missing part here propagates as FileNotFoundException and
			// stops the remaining deletions.
			deleteExportFile(file);
		}

		if (!backupsToDelete.isEmpty()) {
			Logging.logInfo("Backup files deleted: " + getFileNames(backupsToDelete), LOGGER);
			sendDeleteMail(backupsToDelete);
		}
	}

	/**
	 * Collects, from each "Import" tag, every comment line wrapped in brackets with the brackets
	 * stripped, e.g. "[site.zip]" gives "site.zip"; results run from newest tag to oldest, and
	 * duplicates across imports are kept.
	 */
	public List<String> getInstalledExportFiles(final long projectId) throws IOException {
		final List<String> result = new ArrayList<String>();
		final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
		List<Tag> tags;
		long maxTagId = Long.MAX_VALUE;
		while (maxTagId > 0) {
			tags = repositoryManager.getTags(projectId, maxTagId, 1024);
			if (tags.isEmpty()) {
				break;
			}

			for (final Tag tag : tags) {
				if (tag.getName().equals("Import")) {
					try (final BufferedReader reader = new BufferedReader(new StringReader(tag.getComment()))) {
						String line;
						while ((line = reader.readLine()) != null) {
							if (line.startsWith("[") && line.endsWith("]")) {
								result.add(line.substring(1, line.length() - 1));
							}
						}
					}
				}
			}
			maxTagId = tags.get(tags.size() - 1).getId() - 1;
		}

		return result;
	}

	public ServerActionHandle<ImportProgress, Boolean> revertProject(final long projectId, final String importFileName) throws IOException {
		// The newest import tag that lists the file decides the revision to go back to; the tag is
		// looked up before the project.
		final Tag tag = getImportTag(projectId, importFileName);
		if (tag == null) {
			throw new IllegalArgumentException("Import tag not found in project " + projectId + " (" + importFileName + ')');
		}

		final ProjectDTO project = getManager(ProjectManager.class).getProject(projectId);
		if (project == null) {
			throw new IllegalArgumentException("Project " + projectId + " not found!");
		}

		// The reverter receives the tag's revision id and its commit or creation time.
		final ProjectReverter reverter = new ProjectReverter(getHost(), project, tag.getRevision().getId(), tag.getRevision().getCommitOrCreationTime());
		return getHost().getManager(ServerActionManager.class).startServerAction(reverter);
	}

	@Override
	public boolean isEnterpriseBackupLicensed() {
		return enterpriseBackup;
	}

	private Tag getImportTag(final long projectId, final String importFileName) throws IOException {
		final RepositoryManager repositoryManager = getManager(RepositoryManager.class);
		List<Tag> tags;
		long maxTagId = Long.MAX_VALUE;
		while (maxTagId > 0) {
			tags = repositoryManager.getTags(projectId, maxTagId, 1024);
			if (tags.isEmpty()) {
				break;
			}

			// traverse tags from newest to oldest
			for (final Tag tag : tags) {
				// The bracketed name must be followed by a newline in the tag comment to match.
				if (tag.getName().equals("Import") && tag.getComment().contains('[' + importFileName + "]\n")) {
					return tag;
				}
			}

			maxTagId = tags.get(tags.size() - 1).getId() - 1;
		}
		return null;
	}

	private File[] exportFile2Files(final ExportFile exportFile) throws FileNotFoundException {
		ServerManagerImpl.validatePath(exportFile.getName());
		final List<File> files = new ArrayList<File>();
		// The directory depends on ExportFile.isBackup.
		final File dir = ExportUtil.getExportBackupDirectory(getHost(), exportFile.isBackup());
		if (exportFile.isParted()) {
			// Parted files are named with a 1-based suffix, e.g. "a.tar.gz" with three parts maps
			// to a.tar.gz.part1 through a.tar.gz.part3, and all of them must exist.
			for (int i = 1; i <= exportFile.getParts(); i++) {
				final File file = new File(dir, exportFile.getName() + ".part" + i);
				if (!file.exists()) {
					throw new FileNotFoundException(file.toString());
				}
				files.add(file);
			}
		} else {
			final File file = new File(dir, exportFile.getName());
			if (!file.exists()) {
				throw new FileNotFoundException(file.toString());
			}
			files.add(file);
		}
		return files.toArray(new File[0]); //return file array
	}

	/**
	 * Returns null for a missing file or unreadable metadata; directories become DIR entries with
	 * length -1, other files are classified by extension with TGZ as the default.
	 */
	private static ExportFile file2ExportFile(final File file, final boolean isBackup) {
		if (!file.exists()) {
			return null;
		}
		String name = file.getName();
		boolean parted = false;
		ExportFile.ExportType type = ExportFile.ExportType.TGZ;
		final Map<String, String> exportInfo = new HashMap<String, String>();
		if (file.isDirectory()) {
			type = ExportFile.ExportType.DIR;
			try {
				final File readMe = new File(file, "read.me");
				try (FileInputStream readMeStream = new FileInputStream(readMe)) {
					loadReadMe(exportInfo, readMeStream);
				}
			} catch (Exception e) {
				Logging.logWarning("Error reading export info from 'read.me' file in export file '" //$NON-NLS-1$
						+ file.getName() + "' - " + e.getMessage(), LOGGER); //$NON-NLS-1$
				return null;
			}
		} else {
			// Cuts at the first ".part", so "a.tar.gz.part2" becomes the base name "a.tar.gz" used
			// for type detection and part lookup.
			int index = name.indexOf(".part");  //$NON-NLS-1$
			parted = false;
			if (index != -1) {
				parted = true;
				name = name.substring(0, index);
			}
			if (name.endsWith(".zip") || name.contains(".zip.part")) { //$NON-NLS-1$ //$NON-NLS-2$
				type = ExportFile.ExportType.ZIP;
			} else if (name.endsWith(".ibk") || name.contains(".ibk.part")) { //$NON-NLS-1$ //$NON-NLS-2$
				type = ExportFile.ExportType.INCREMENTAL;
			} else if (name.endsWith(".dbk") || name.contains(".dbk.part")) { //$NON-NLS-1$ //$NON-NLS-2$
				type = ExportFile.ExportType.DIFFERENTIAL;
			}

			// Only ZIP and TGZ archives are opened to look for read.me; incremental and
			// differential files keep an empty info map.
			if (type == ExportFile.ExportType.ZIP || type == ExportFile.ExportType.TGZ) {
				try (ExportFileInputStream exportFileInputStream = new ExportFileInputStream(file, type)) {
					String entry;
					while ((entry = exportFileInputStream.getNextEntry()) != null) {
						// Reading stops at the first read.me entry.
						if (entry.equals("read.me")) {
							loadReadMe(exportInfo, exportFileInputStream);
							break;
						}
					}
				} catch (IOException e) {
					Logging.logWarning("Error reading export info from 'read.me' file in export file '" //$NON-NLS-1$
							+ file.getName() + "' - " + e.getMessage(), LOGGER); //$NON-NLS-1$
					return null;
				}
			}
		}

		final ExportFile exportFile;
		if (parted) {
			// Counts consecutive parts from part1 in the same directory and sums their sizes, e.g.
			// part1 of 10 MB and part2 of 5 MB with no part3 give 2 parts and 15 MB; a gap ends
			// the count.
			int parts = 0;
			long length = 0;
			int i = 1;
			while (true) {
				final File partFile = new File(file.getParentFile(), name + ".part" + i);
				if (!partFile.exists()) {
					break;
				}
				parts++;
				length += partFile.length();
				i++;
			}

			exportFile = new ExportFileImpl(name, type, length, parts, isBackup, exportInfo);
		} else {
			exportFile = new ExportFileImpl(name, type, type == ExportFile.ExportType.DIR ? -1 : file.length(), 1, isBackup, exportInfo);
		}
		return exportFile;
	}

	private static void loadReadMe(final Map<String, String> exportInfo, final InputStream inputStream) throws IOException {
		final Properties properties = new Properties();
		// Properties.load does not close the stream; the callers' try-with-resources blocks close
		// it.
		properties.load(inputStream);
		for (final Map.Entry<Object, Object> propertyEntry : properties.entrySet()) {
			exportInfo.put(propertyEntry.getKey().toString(), propertyEntry.getValue().toString());
		}
	}

	/**
	 * Age properties are in days and the size limit is parsed by parseBackupSizeProperty; an empty
	 * value means unset, and a non-numeric age throws NumberFormatException out of startExport or
	 * startBackup.
	 */
	private void expireBackups() {
		final ServerManager serverManager = getHost().getManager(ServerManager.class);
		final LocalDateTime now = LocalDateTime.now();

		final long maxBackupsSize = parseBackupSizeProperty(serverManager.getProperty("backup.size.limit"));

		LocalDateTime minStorageTime = null;
		final String minBackupAgeProperty = serverManager.getProperty("backup.min.age");
		if (!minBackupAgeProperty.isEmpty()) {
			minStorageTime = now.minusDays(Long.parseLong(minBackupAgeProperty));
		}

		LocalDateTime maxStorageTime = null;
		final String maxBackupAgeProperty = serverManager.getProperty("backup.max.age");
		if (!maxBackupAgeProperty.isEmpty()) {
			maxStorageTime = now.minusDays(Long.parseLong(maxBackupAgeProperty));
		}

		final List<ExportFile> filesToDelete = new ArrayList<ExportFile>();

		// Backups are listed only when a maximum age or a size limit is set; a minimum age on its
		// own has no effect.
		if (maxStorageTime != null || maxBackupsSize != -1) {
			final List<ExportFile> enterpriseBackups = listBackupFiles(_enterpriseBackupFilter, null);
			final List<ExportFile> projectBackups = listBackupFiles(_projectBackupFilter, null);

			final BackupFileCleaner cleaner = new BackupFileCleaner(enterpriseBackups, projectBackups);

			if (maxStorageTime != null) {
				// -1 selects backups of all projects that are older than the maximum-age cutoff.
				filesToDelete.addAll(cleaner.backupsToDelete(-1, maxStorageTime, -1));
			}

			final long backupSize = cleaner.getSizeOfAllBackups();
			if (maxBackupsSize != -1 && backupSize > maxBackupsSize) {
				final String message = sendBackupSizeMail(backupSize);
				Logging.logWarning(message, LOGGER);

				// When the total exceeds the limit, deletion happens only if a minimum age is set,
				// and then only for backups older than it; without one, exceeding the quota only
				// logs and mails a warning.
				if (minStorageTime != null) {
					filesToDelete.addAll(cleaner.backupsToDelete(-1, minStorageTime, maxBackupsSize));
				}
			}
		}

		for (final ExportFile file : filesToDelete) {
			try {
				deleteExportFile(file);
			} catch (FileNotFoundException ignore) {
			}
		}

		if (!filesToDelete.isEmpty()) {
			Logging.logInfo("Backup files deleted: " + getFileNames(filesToDelete), LOGGER);
			sendDeleteMail(filesToDelete);
		}
	}

	/**
	 * Empty means no limit (-1); k, m and g suffixes are binary multiples, e.g. "2G" gives 2 ×
	 * 1073741824 = 2147483648 bytes.
	 */
	private long parseBackupSizeProperty(final String backupSizeProperty) {
		if (backupSizeProperty.isEmpty()) {
			return -1;
		}

		final int factor;
		String st = backupSizeProperty.toLowerCase(Locale.ENGLISH).trim();
		if (st.endsWith("k")) {
			factor = 1024;
			st = st.substring(0, st.length() - 1);
		} else if (st.endsWith("m")) {
			factor = 1024 * 1024;
			st = st.substring(0, st.length() - 1);
		} else if (st.endsWith("g")) {
			factor = 1024 * 1024 * 1024;
			st = st.substring(0, st.length() - 1);
		} else {
			factor = 1;
		}
		// The int factor is widened to long by the multiplication, so large values such as
		// gigabyte limits do not overflow int.
		return factor * Long.parseLong(st);
	}

	/**
	 * Comma-separated names for log messages; null or empty input gives an empty string.
	 */
	private static String getFileNames(final List<ExportFile> files) {
		final StringBuilder sb = new StringBuilder();

		if (files != null) {
			for (final ExportFile file : files) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(file.getName());
			}
		}


		return sb.toString();
	}

	private String sendBackupSizeMail(final long size) {
		// The message is returned for logging whether or not a mail is sent.
		final String message = "Backup files quota exceeded: " + de.galbevo.firstspirit.common.StringUtil.getHumanReadableSize(size, StringUtil.SizeUnit.DYNAMIC, true);

		final String email = getBackupEmail();
		if (!email.isEmpty()) {
			getHost().getManager(MailManager.class).sendMail(email, message, message);
		}

		return message;
	}

	private void sendDeleteMail(final List<ExportFile> files) {
		final String email = getBackupEmail();
		// No mail is sent when neither a backup nor an admin address is configured; the body lists
		// one file name per line.
		if (!email.isEmpty()) {
			final String subject = "Backup files deleted";
			final StringBuilder sb = new StringBuilder();
			sb.append("Backup files deleted").append(":\n\n");
			if (files != null) {
				for (final ExportFile file : files) {
					sb.append(file.getName()).append('\n');
				}
				sb.append('\n');
			}


			getHost().getManager(MailManager.class).sendMail(email, subject, sb.toString());
		}
	}

	private String getBackupEmail() {
		final ServerManager serverManager = getHost().getManager(ServerManager.class);
		// Falls back to the admin address when no backup address is set; the result may still be
		// empty, which callers check.
		String email = serverManager.getProperty(ServerManager.PROP_BACKUP_MAIL);
		if (email.isEmpty()) {
			email = serverManager.getProperty(ServerManager.PROP_ADMIN_MAIL);
		}
		return email;
	}

	/**
	 * Selects backups of one project, matched by the cleaned project name in the file's metadata,
	 * whose export date is strictly before the cutoff.
	 */
	private static class ProjectBackupFilter implements Filter<ExportFile> {
		private static final long serialVersionUID = 1L;

		/**
		 * "Clean" project name.
		 */
		private final String _projectName;
		/**
		 * A null project name means files from any project pass.
		 */
		private final LocalDateTime _olderThan;

		ProjectBackupFilter(final ProjectManager projectManager, final long projectId, final LocalDateTime olderThan) {
			// A missing manager or project id -1 means no project restriction, while an unknown
			// project id fails immediately.
			if (projectManager != null && projectId != -1) {
				final ProjectDTO project = projectManager.getProject(projectId);
				if (project == null) {
					throw new IllegalArgumentException("Project " + projectId + " not found!");
				}
				_projectName = FilenameCleaner.makeClean(project.getName());
			} else {
				_projectName = null;
			}
			_olderThan = olderThan;
		}

		@Override
		public boolean accept(final ExportFile file) {
			// Converted in the system default zone to match the cutoff built in deleteBackups.
			final LocalDateTime exportDate = LocalDateTime.ofInstant(file.getExportDate().toInstant(), ZoneId.systemDefault());
			return (_projectName == null || file.getProjectName().equals(_projectName)) && exportDate.isBefore(_olderThan);
		}
	}
}
