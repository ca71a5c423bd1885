/*
 * Builds MD5 fingerprints over the CRC and size of files, so that sync code can tell whether a set
 * of files has changed. Each long value goes into the digest as 8 big-endian bytes through
 * longToBytes, and one 8-byte buffer is reused per digest. The global-export variants collect
 * files matching an ExportUtil.GlobalExport constraint and sort them, so the hash does not depend
 * on listing order. They then wrap the hash, the newest modification time and the per-file infos
 * in a GlobalExportSourceInfo. The class also builds a server/project identifier from server
 * properties and reads the system property that switches on name-based gids.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.store.access.nexport.BaseSyncContext;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportTreeNode;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.importer.GlobalImportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportFileInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helper methods for export/import synchronization: MD5 hashes over file infos, global export
 * source infos, server identification and long/byte conversion.
 */
public class SyncUtil {

	public SyncUtil() {
	}

	/**
	 * Hashes CRC then size of each non-internal file info, in the order getFileInfos returns them;
	 * with no such infos the result is the MD5 of empty input.
	 */
	static byte[] getFileInfoHash(final ImportElement element) {
		final MessageDigest md = getMD5();
		// MessageDigest.update consumes the bytes at once, so one scratch buffer can be refilled
		// for every value.
		final byte[] buffer = new byte[8];
		for (final ImportFileInfo info : element.getFileInfos()) {
			if (!info.isInternal()) {
				md.update(longToBytes(info.getCrc(), buffer));
				md.update(longToBytes(info.getSize(), buffer));
			}
		}
		return md.digest();
	}

	/**
	 * Same CRC/size hash as getFileInfoHash, but read from the element's file handles, with none
	 * skipped; an IOException becomes an unchecked IllegalStateException.
	 */
	static byte[] getFileHandleHash(final ImportElement element) {
		try {
			final MessageDigest md = getMD5();
			final byte[] buffer = new byte[8];
			final List<? extends FileHandle> files = element.getFiles();
			for (final FileHandle handle : files) {
				md.update(longToBytes(handle.getCrc(), buffer));
				md.update(longToBytes(handle.getSize(), buffer));
			}
			return md.digest();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] getFileHandleHash(final ExportTreeNode treeNode) {
		try {
			final MessageDigest md = getMD5();
			final byte[] buffer = new byte[8];
			final List<? extends FileHandle> files = treeNode.getFiles();
			for (FileHandle handle : files) {
				// The hash is taken over the handle returned by ExportUtil.getCRLFFileHandle
				// rather than the handle from the tree node, so it can be compared with hashes
				// built from that form.
				handle = ExportUtil.getCRLFFileHandle(handle);
				md.update(longToBytes(handle.getCrc(), buffer));
				md.update(longToBytes(handle.getSize(), buffer));
			}
			return md.digest();
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null when globalDir does not exist or holds no file matching the constraint;
	 * otherwise hashes all matching files, but attaches file infos only for files the context
	 * already knows.
	 */
	public static GlobalExportSourceInfo getGlobalExportSourceInfo(final ImportContext context,
																   final ExportUtil.GlobalExport constraint,
																   final FileHandle globalDir) {
		try {
			if (!globalDir.exists()) {
				return null;
			}
			final List<FileHandle> files = new ArrayList<FileHandle>();
			ExportUtil.addGlobalFiles(files, globalDir, constraint);
			if (files.isEmpty()) {
				return null;
			}
			// Sorting fixes the byte order fed to the digest, so the same files listed in a
			// different order give the same hash.
			Collections.sort(files, new ExportUtil.FileHandleComparator());
			final MessageDigest md = getMD5();
			final byte[] buffer = new byte[8];
			long lastModified = 0;
			for (final FileHandle handle : files) {
				md.update(longToBytes(handle.getCrc(), buffer));
				md.update(longToBytes(handle.getSize(), buffer));
				// Starts at 0, so the result is the newest modification time among the files.
				lastModified = Math.max(lastModified, handle.getLastModified());
			}
			final GlobalExportSourceInfo sourceInfo = new GlobalExportSourceInfo(context, constraint, md.digest(), lastModified);
			final String globalPath = globalDir.getPath();
			for (final FileHandle handle : files) {
				final String pathName = getSubPath(globalPath, handle.getPath());
				// A file with no matching global import info in the context still counts in the
				// hash but gets no file info; a match supplies the mime type, which the handle
				// does not carry.
				final GlobalImportFileInfo existing = getGlobalImportFileInfo(context, pathName);
				if (existing != null) {
					sourceInfo.addFileInfo(new GlobalImportFileInfo(handle.getCrc(), handle.getSize(), handle.getLastModified(), existing.getMimeType(), pathName));
				}
			}
			return sourceInfo;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Flattens each export file through ExportUtil.addGlobalFiles under the constraint, then
	 * delegates; the result is null when nothing matches.
	 */
	public static GlobalExportSourceInfo getGlobalExportSourceInfo(final BaseSyncContext context, final ExportUtil.GlobalExport constraint, final Collection<? extends GlobalFileInfo> exportFiles) throws IOException {
		final List<GlobalFileInfo> files = new ArrayList<GlobalFileInfo>();
		for (GlobalFileInfo file : exportFiles) {
			ExportUtil.addGlobalFiles(files, file, constraint);
		}
		final GlobalExportSourceInfo sourceInfo = _getGlobalExportSourceInfo(context, constraint, files);
		if (sourceInfo != null) {
			return sourceInfo;
		}
		return null;
	}

	/**
	 * Lets ExportUtil gather the context's global files for the constraint, then builds the source
	 * info from them; null when none match.
	 */
	public static GlobalExportSourceInfo getGlobalExportSourceInfo(final ExportContext context, final ExportUtil.GlobalExport constraint) throws IOException {
		final List<GlobalFileInfo> files = new ArrayList<GlobalFileInfo>();
		ExportUtil.addGlobalFiles(context, files, constraint);
		final GlobalExportSourceInfo sourceInfo = _getGlobalExportSourceInfo(context, constraint, files);
		if (sourceInfo != null) {
			return sourceInfo;
		}
		return null;
	}

	/**
	 * Cleaned server name, an underscore, then the project id; for project id 42 this gives
	 * "<cleaned name>_42".
	 */
	public static String getServerProjectIdentifier(final BaseSyncContext context) {
		return FilenameCleaner.makeCleanWithoutCaseChange(getServerName(context), false) + '_' + context.getProject().getId();
	}

	/**
	 * Tries SYMBOLIC_HOSTNAME, then HOSTNAME, and takes the first non-empty one; when both are
	 * empty, it uses the host of the context's connection.
	 */
	public static String getServerName(final BaseSyncContext context) {
		final ServerManager serverManager = context.getManager(ServerManager.class);
		String name = serverManager.getProperty("SYMBOLIC_HOSTNAME");
		if (!name.isEmpty()) {
			return name;
		}

		name = serverManager.getProperty("HOSTNAME");
		if (!name.isEmpty()) {
			return name;
		}

		return context.getConnection().getHost();
	}

	static byte[] getMD5Hash(final byte[] in) {
		return getMD5().digest(in);
	}

	/**
	 * Writes at offset 0, so out needs at least 8 bytes.
	 */
	public static byte[] longToBytes(final long in, final byte[] out) {
		return longToBytes(in, out, 0);
	}

	/**
	 * Big-endian: 0x0102030405060708 gives out[offset]=0x01 through out[offset+7]=0x08. The same
	 * array is returned so the call can be passed straight to MessageDigest.update.
	 */
	public static byte[] longToBytes(final long in, final byte[] out, final int offset) {
		if (out.length - offset < 8) {
			throw new IllegalArgumentException("Output buffer too small");
		}
		out[offset]   = (byte) ((in >>> 56) & 0xff);
		out[1+offset] = (byte) ((in >>> 48) & 0xff);
		out[2+offset] = (byte) ((in >>> 40) & 0xff);
		out[3+offset] = (byte) ((in >>> 32) & 0xff);
		out[4+offset] = (byte) ((in >>> 24) & 0xff);
		out[5+offset] = (byte) ((in >>> 16) & 0xff);
		out[6+offset] = (byte) ((in >>>  8) & 0xff);
		out[7+offset] = (byte) (in & 0xff);
		return out;
	}

	public static long bytesToLong(final byte[] in, final int offset) {
		if (in.length - offset < 8) {
			throw new IllegalArgumentException("Input buffer too small");
		}
		// Masking with 0xffL stops sign extension, so byte 0xff adds 255, not -1; the shifted
		// parts never overlap, so + acts like bitwise or. This reverses longToBytes.
		return ((in[offset] & 0xffL) << 56)
			 + ((in[1+offset] & 0xffL) << 48)
			 + ((in[2+offset] & 0xffL) << 40)
			 + ((in[3+offset] & 0xffL) << 32)
			 + ((in[4+offset] & 0xffL) << 24)
			 + ((in[5+offset] & 0xffL) << 16)
			 + ((in[6+offset] & 0xffL) <<  8)
			 + (in[7+offset] & 0xffL);
	}

	/**
	 * Every Java platform must provide MD5, so the checked exception is turned into an unchecked
	 * one.
	 */
	public static MessageDigest getMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True only when the system property is exactly "1"; an unset property gives false.
	 */
	public static boolean nameBasedGids() {
		return "1".equals(System.getProperty(ElementGid.USE_NAME_BASED_GID));
	}

	/**
	 * Removes the base prefix and then one leading slash: base "/g" and path "/g/css/a.css" give
	 * "css/a.css". A path outside base only loses a leading slash.
	 */
	private static String getSubPath(final String basePath, final String path) {
		String subPath = path;
		if (subPath.startsWith(basePath)) {
			subPath = subPath.substring(basePath.length());
		}
		if (subPath.startsWith("/")) {
			subPath = subPath.substring(1);
		}
		return subPath;
	}

	/**
	 * Linear search comparing pathName with ExportUtil.getPathName of each known info; returns the
	 * first match, or null.
	 */
	private static GlobalImportFileInfo getGlobalImportFileInfo(final ImportContext context, final String pathName) {
		for (GlobalImportFileInfo info : context.getGlobalImportFileInfos()) {
			final String p = ExportUtil.getPathName(info.getPath(), info.getName());
			if (p.equals(pathName)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Sorts the caller's list in place, hashes CRC and size in that order, and attaches every
	 * file; an empty list gives null.
	 */
	private static GlobalExportSourceInfo _getGlobalExportSourceInfo(final BaseSyncContext context, final ExportUtil.GlobalExport constraint, final List<GlobalFileInfo> files) {
		if (!files.isEmpty()) {
			Collections.sort(files, new GlobalImportFileInfo.GlobalFileInfoComparator());
			final MessageDigest md = getMD5();
			final byte[] buffer = new byte[8];
			long lastModified = 0;
			for (final GlobalFileInfo file : files) {
				md.update(longToBytes(file.getCrc(), buffer));
				md.update(longToBytes(file.getSize(), buffer));
				lastModified = Math.max(lastModified, file.getLastModified());
			}
			final GlobalExportSourceInfo sourceInfo = new GlobalExportSourceInfo(context, constraint, md.digest(), lastModified);
			for (final GlobalFileInfo file : files) {
				sourceInfo.addFileInfo(file);
			}
			return sourceInfo;
		}
		return null;
	}
}
