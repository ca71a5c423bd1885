/*
 * Records one global export's type, files hash, last-modified time and file list, in the same
 * block format as ElementSourceInfo with the header "[<type>-GlobalExport]". The lines constructor
 * parses what export writes, and exportFileInfos writes the per-file listing keyed by
 * path-qualified names. isGlobalExportSourceInfo tells such blocks apart from element blocks, and
 * getGlobalExportSourceInfo returns the context's existing info of the type named in a header.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import de.galbevo.common.crypto.Base64;
import de.galbevo.firstspirit.store.access.nexport.AbstractContext;
import de.galbevo.firstspirit.store.access.nexport.BaseSyncContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;
import de.galbevo.firstspirit.store.access.nexport.FilesInfoProvider;
import de.galbevo.firstspirit.store.access.nexport.GlobalFileInfo;
import de.galbevo.firstspirit.store.access.nexport.exporter.FilesFileInfo;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class holds information about the files and the source of a global export.
 */
public class GlobalExportSourceInfo implements FilesInfoProvider, Comparable<GlobalExportSourceInfo>
{
    private static final String GLOBAL_EXPORT_SUFFIX = "-GlobalExport";
    private static final String HASH_KEY = "hash=";
    private static final String LAST_MODIFIED_KEY = "lastModified=";

    private final List<FileInfo> _fileInfos;
	private ExportUtil.GlobalExport _type;
	private byte[] _filesHash;
    private long _lastModified;

    /**
     * The file list starts empty and is filled through addFileInfo.
     */
    public GlobalExportSourceInfo(final BaseSyncContext context, final ExportUtil.GlobalExport type,
                                  final byte[] filesHash, final long lastModified)
	{
        _fileInfos = new ArrayList<>();
		_filesHash = filesHash;
        _lastModified = lastModified;
        _type = type;
	}

	/**
	 * Type, hash and last-modified are all required. A header "[T-GlobalExport]" yields
	 * GlobalExport.valueOf("T"), which throws for an unknown T; since -1 marks a missing value, a
	 * block holding lastModified=-1 is rejected as well.
	 */
	public GlobalExportSourceInfo(final List<String> lines)
	{
		_type = null;
		_filesHash = null;
		_fileInfos = new ArrayList<>();
        _lastModified = -1;

        final String suffix = GLOBAL_EXPORT_SUFFIX + ElementSourceInfo.TARGET_IDENTIFIER_POSTFIX;
		for (final String line : lines)
		{
            if (line.startsWith(ElementSourceInfo.TARGET_IDENTIFIER_PREFIX) && line.endsWith(suffix))
            {
                _type = ExportUtil.GlobalExport.valueOf(line.substring(ElementSourceInfo.TARGET_IDENTIFIER_PREFIX.length(),
                                                                       line.length() - suffix.length()));
            }
            if (line.startsWith(HASH_KEY))
            {
                _filesHash = Base64.decode(line.substring(HASH_KEY.length()));
            }
            if (line.startsWith(LAST_MODIFIED_KEY))
            {
                _lastModified = Long.parseLong(line.substring(LAST_MODIFIED_KEY.length()));
            }
		}
        if (_type == null)
        {
            throw new IllegalStateException("Unable to parse global export source information: " + lines);
        }
        if (_filesHash == null)
        {
            throw new IllegalStateException("Server attribute missing for global export: " + _type);
        }
        if (_lastModified == -1)
        {
            throw new IllegalStateException("Last modified attribute missing for global export: " + _type);
        }
    }

	public ExportUtil.GlobalExport getConstraintType()
	{
		return _type;
	}

	public byte[] getFilesHash()
	{
		return _filesHash;
	}

    public long getLastModified()
    {
        return _lastModified;
    }

	/**
	 * Entries match on internal flag and path-qualified name, so files with the same name in
	 * different paths are kept apart.
	 */
	@Override
	public void addFileInfo(final FileInfo info)
	{
		_fileInfos.removeIf(i -> i.isInternal() == info.isInternal() && getPathName(i).equals(getPathName(info)));
		_fileInfos.add(info);
	}

	/**
	 * Only GlobalFileInfo carries a path to combine with the name; other infos use the bare name.
	 */
	private static String getPathName(final FileInfo info)
	{
		return info instanceof GlobalFileInfo ? ExportUtil.getPathName(((GlobalFileInfo)info).getPath(), info.getName()) : info.getName();
	}

	/**
	 * Block ended by an empty line; the header uses the type followed by the "-GlobalExport"
	 * suffix so the lines constructor and isGlobalExportSourceInfo recognise it.
	 */
	public void export(final Writer w) throws IOException
	{
        w.write(ElementSourceInfo.TARGET_IDENTIFIER_PREFIX + _type + GLOBAL_EXPORT_SUFFIX + ElementSourceInfo.TARGET_IDENTIFIER_POSTFIX + '\n');
        w.write(LAST_MODIFIED_KEY + _lastModified + '\n');
		w.write(HASH_KEY + Base64.encode(_filesHash, false) + '\n');
		w.write('\n');
	}

	/**
	 * Unlike ElementSourceInfo, writes every file except internal Files.txt even when length or
	 * CRC is -1, naming each by its path-qualified name.
	 */
	public void exportFileInfos(final Writer w) throws IOException
	{
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");

        w.write(ElementSourceInfo.TARGET_IDENTIFIER_PREFIX + _type + GLOBAL_EXPORT_SUFFIX + ElementSourceInfo.TARGET_IDENTIFIER_POSTFIX + '\n');

		Collections.sort(_fileInfos, ExportUtil.FILE_INFO_COMPARATOR);
		for (final FileInfo info : _fileInfos)
		{
			// filter files.txt file infos
			if (info.isInternal() && "Files.txt".equals(info.getName()))
			{
				continue;
			}
			final String pathName = getPathName(info);

			final long[] lengthAndCrc = ElementSourceInfo.getCRLFLengthAndCrc(info);
			FilesFileInfo.writeFullFileInfo(sdf, w, lengthAndCrc[1], lengthAndCrc[0], info.getLastModified(), info.getMimeType(), info.isInternal(), pathName);
		}
		w.write('\n');
	}

	@Override
	public int compareTo(final GlobalExportSourceInfo info)
	{
		// Orders alphabetically by the type constant's name.
		return _type.name().compareTo(info._type.name());
	}

    @Override
    public String toString()
    {
        return
            getClass().getSimpleName() + '{' +
                "hash=" + Base64.encode(_filesHash, false) +
                ", lastModified=" + _lastModified +
            '}';
    }

	/**
	 * Any line of the block, not only the first, may carry the global export header.
	 */
	public static boolean isGlobalExportSourceInfo(final List<String> lines)
	{
        final String suffix = GLOBAL_EXPORT_SUFFIX + ElementSourceInfo.TARGET_IDENTIFIER_POSTFIX;
		for (final String line : lines)
		{
            if (line.startsWith(ElementSourceInfo.TARGET_IDENTIFIER_PREFIX) && line.endsWith(suffix))
            {
                return true;
            }
		}
        return false;
	}

	/**
	 * Checks only the first line and returns the context's info whose type matches, or null; an
	 * unknown type name makes valueOf throw.
	 */
	public static GlobalExportSourceInfo getGlobalExportSourceInfo(final AbstractContext context, final List<String> lines)
	{
		if (!lines.isEmpty())
		{
			final String line = lines.get(0);
            final String suffix = GLOBAL_EXPORT_SUFFIX + ElementSourceInfo.TARGET_IDENTIFIER_POSTFIX;
            if (line.startsWith(ElementSourceInfo.TARGET_IDENTIFIER_PREFIX) && line.endsWith(suffix))
            {
				final ExportUtil.GlobalExport type = ExportUtil.GlobalExport.valueOf(line.substring(ElementSourceInfo.TARGET_IDENTIFIER_PREFIX.length(), line.length() - suffix.length()));
				for (final GlobalExportSourceInfo info : context.getGlobalSourceInfos())
				{
					if (type == info.getConstraintType())
					{
						return info;
					}
				}
			}
		}
		return null;
	}
}
