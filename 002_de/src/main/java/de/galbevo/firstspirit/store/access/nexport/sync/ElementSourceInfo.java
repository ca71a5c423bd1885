/*
 * Records, for one exported or imported store element, its identity (gid), target id and project,
 * target revision, files hash and per-file metadata, and reads and writes this as a text block of
 * bracketed header and "key=value" lines. Three constructors fill it: from an import element, from
 * an export tree node, or by parsing lines that export wrote. Entity elements are keyed by a
 * bracketed name ending in "-Entities", all others by a bracketed numeric target id.
 * exportFileInfos writes a separate per-file listing under the same header. getElementSourceInfo
 * resolves a block's header against a context instead of parsing the block.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import de.galbevo.common.crypto.Base64;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.AbstractContext;
import de.galbevo.firstspirit.store.access.nexport.CRLFFileHandle;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportFileInfo;
import de.galbevo.firstspirit.store.access.nexport.ExportFileSystem;
import de.galbevo.firstspirit.store.access.nexport.ExportTreeNode;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.FileInfo;
import de.galbevo.firstspirit.store.access.nexport.FilesInfoProvider;
import de.galbevo.firstspirit.store.access.nexport.exporter.DelegatingFileInfo;
import de.galbevo.firstspirit.store.access.nexport.exporter.FilesFileInfo;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportFileInfo;
import de.galbevo.firstspirit.store.access.templatestore.SchemesImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * This class holds information about the files and their source from an exported or imported element.
 */
public class ElementSourceInfo implements FilesInfoProvider, Comparable<ElementSourceInfo>
{
	/**
	 * Brackets around the header line of a block; the text between them is an entity name ending
	 * in "-Entities" or a numeric target id, and GlobalExportSourceInfo reuses them for its own
	 * headers.
	 */
	static final String TARGET_IDENTIFIER_PREFIX = "[";
	static final String TARGET_IDENTIFIER_POSTFIX = "]";

	/**
	 * Key prefixes of the "key=value" lines that export writes and the lines constructor matches
	 * with startsWith.
	 */
	private static final String GID_KEY = "gid=";
	private static final String TARGET_ID_KEY = "targetId=";
	private static final String TARGET_PROJECT_ID_KEY = "targetProjectId=";
	private static final String NAME_KEY = "name=";
	private static final String UID_TYPE_KEY = "uidType=";
	private static final String STORE_KEY = "store=";
	private static final String ROOT_KEY = "root=";
	private static final String HASH_KEY = "hash=";
    private static final String TARGET_REVISION_KEY = "targetRevision=";

	/**
	 * Per-file metadata; addFileInfo replaces any entry with the same internal flag and name, but
	 * the import constructor adds its infos without that check.
	 */
	private final List<FileInfo> _fileInfos;
    private ElementGid _gid;
    private String _name;
    private long _targetId;
    /**
     * A value of -1 means no project id: updateTarget sets it for targets that are not
     * ProjectIdProvider, the lines constructor keeps it when no targetProjectId= line is read, and
     * export then omits the line.
     */
    private long _targetProjectId;
	/**
	 * Either reads the revision live from a target element or holds a number parsed from a
	 * targetRevision= line; see RevisionProvider.
	 */
	private RevisionProvider _targetRevision;
    private Store.Type _storeType;
	private String _rootClass;
	private IDProvider.UidType _uidType;
	/**
	 * Hash over the element's file handles from SyncUtil; it stays null for an export node that is
	 * not initialized, and export then writes no hash= line.
	 */
	private byte[] _filesHash;

    private boolean _entity;

	/**
	 * Entities are named by their element name, all other elements by their node identifier. The
	 * root class is kept only when the sub-root's class is not a Store type, so elements whose
	 * sub-root is a store get no root= line on export.
	 */
	public ElementSourceInfo(final ImportElement element, final ElementGid elementGid)
	{
		_gid = elementGid;

        _entity = element.isEntityElement();
        if (_entity)
        {
            _name = element.getName();
        }
        else
        {
            _name = element.getNodeIdentifier();
        }
		_filesHash = SyncUtil.getFileHandleHash(element);
		_storeType = element.getStoreType();

		final ImportElement subRoot = element.getSubRoot();
		if (subRoot != null)
		{
			final Class<? extends IDProvider> rootClass = subRoot.getStoreElementClass();
			if (rootClass != null && !Store.class.isAssignableFrom(rootClass))
			{
				_rootClass = rootClass.getName();
			}
		}

		final Class<? extends StoreElement> clazz = element.getStoreElementClass();
		if (clazz != null)
		{
			_uidType = StoreElements.getFeatures(clazz).uidType();
		}

		final IDProvider target = element.getTargetElement();
		if (target != null)
		{
			updateTarget(target);
		}

		_fileInfos = new ArrayList<>();
		final List<ImportFileInfo> fileInfos = element.getFileInfos();
		// Infos whose file handle resolves get CRC, size and last-modified refreshed from the CRLF
		// form of the handle; infos without a handle keep their values, and an IOException is
		// rethrown unchecked.
		for (final ImportFileInfo info : fileInfos)
		{
			final FileHandle handle = ExportUtil.getFileHandle(element, info.isInternal(), info.getName());
			if (handle != null)
			{
				try
				{
					final FileHandle crlfFile = ExportUtil.getCRLFFileHandle(handle);
					info.update(crlfFile.getCrc(), crlfFile.getSize(), crlfFile.getLastModified());
				}
				catch (IOException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		// Every import file info is added, including those whose handle did not resolve.
		_fileInfos.addAll(fileInfos);
	}

	/**
	 * Entity tree nodes get a synthetic name "<schema uid>-<entity type name>-Entities", e.g.
	 * schema uid "news" and type "Article" give "news-Article-Entities", which the lines
	 * constructor and getElementSourceInfo recognise as an entity header. The file list starts
	 * empty; callers fill it through addFileInfo.
	 */
	public ElementSourceInfo(final ExportTreeNode node, final IDProvider element, final boolean isEntity)
	{
		final ExportContext context = node.getContext();
        _gid = context.getCreateElementGid(element, null);

        _entity = isEntity;
        if (node instanceof ExportFileSystem.EntityTreeNode)
        {
            final ExportFileSystem.EntityTreeNode entityNode = (ExportFileSystem.EntityTreeNode)node;
            _name = entityNode.getSchema().getUid()+'-'+entityNode.getEntityType().getName()+"-Entities";
        }
        else
        {
            _name = FeatureUtil.getNodeIdentifier(element);
        }

        // The hash is taken only from an initialized node; otherwise it stays null until
        // updateExport.
        if (node.isInitialized())
        {
            _filesHash = SyncUtil.getFileHandleHash(node);
        }

		_storeType = element.getStore().getType();

		final IDProvider root = FeatureUtil.getRoot(element);
		if (!(root instanceof Store))
		{
			_rootClass = root.getClass().getName();
		}

		if (element.hasUid())
		{
			_uidType = element.getUidType();
		}

		// The exported element is its own target, so target id, project id and the live revision
		// all come from it.
		updateTarget(element);

		_fileInfos = new ArrayList<>();
	}

	/**
	 * Every line is tested against every key, so line order does not matter, and a key that occurs
	 * twice keeps its last value. Example: "[42]" sets target id 42 and entity false;
	 * "[news-Article-Entities]" sets name, entity flag, template store type, schema uid type and
	 * the SchemesImpl root. Any other bracketed text must parse as a long, or
	 * NumberFormatException is thrown.
	 */
	public ElementSourceInfo(final List<String> lines)
	{
        _gid = null;
        // -1 stands for "no targetProjectId= line read"; getSourceProjectId and export rely on it.
        _targetProjectId = -1;
		_fileInfos = new ArrayList<>();

		for (final String line : lines)
		{
			if (line.startsWith(TARGET_IDENTIFIER_PREFIX) && line.endsWith(TARGET_IDENTIFIER_POSTFIX))
			{
                String s = line.substring(TARGET_IDENTIFIER_PREFIX.length(),
                                          line.length()-TARGET_IDENTIFIER_POSTFIX.length());
                if (s.endsWith("-Entities"))
                {
                	_name = s;
                    _entity = true;

                    _storeType = getEntityStoreType();
                    _uidType = Schema.UID_TYPE;
					_rootClass = SchemesImpl.class.getName();
                }
                else
                {
                    _targetId = Long.parseLong(s);
                    _entity = false;
                }
            }
			if (line.startsWith(NAME_KEY))
			{
				_name = line.substring(NAME_KEY.length());
			}
            if (line.startsWith(GID_KEY))
            {
                _gid = new ElementGid(UUID.fromString(line.substring(GID_KEY.length())));
            }
            if (line.startsWith(TARGET_ID_KEY))
            {
                _targetId = Long.parseLong(line.substring(TARGET_ID_KEY.length()));
            }
            if (line.startsWith(TARGET_PROJECT_ID_KEY))
            {
                _targetProjectId = Long.parseLong(line.substring(TARGET_PROJECT_ID_KEY.length()));
            }
			if (line.startsWith(UID_TYPE_KEY))
			{
				_uidType = IDProvider.UidType.valueOf(line.substring(UID_TYPE_KEY.length()));
			}
			if (line.startsWith(STORE_KEY))
			{
				_storeType = Store.Type.valueOf(line.substring(STORE_KEY.length()));
			}
			if (line.startsWith(ROOT_KEY))
			{
				_rootClass = line.substring(ROOT_KEY.length());
			}
			if (line.startsWith(HASH_KEY))
			{
				_filesHash = Base64.decode(line.substring(HASH_KEY.length()));
			}
			if (line.startsWith(TARGET_REVISION_KEY))
			{
				_targetRevision = new RevisionProvider(Long.parseLong(line.substring(TARGET_REVISION_KEY.length())));
			}
        }
        // Name, gid and store type are mandatory; a non-entity block without a name= line fails
        // here even with a valid target id, while target id, revision, hash, root and uid type may
        // stay unset.
        if (_name == null)
        {
            throw new IllegalStateException("Unknown element name: " + StringUtil.implode(lines, " "));
        }
        if (_gid == null)
        {
            throw new IllegalStateException("GID attribute missing for element: " + _name);
        }
		if (_storeType == null)
		{
			throw new IllegalStateException("Unknown store type for element: " + _name);
		}
	}

    public boolean isEntityElement()
    {
        return _entity;
    }

	public String getName()
	{
		return _name;
	}

	public long getSourceId()
	{
        return _gid.getId();
	}

    /**
     * Returns the gid's project id only when a target project id is known; otherwise -1.
     */
    public long getSourceProjectId()
    {
        if (_targetProjectId != -1)
        {
            return _gid.getProjectId();
        }

        return -1;
    }

	public byte[] getFilesHash()
	{
		return _filesHash;
	}

	public IDProvider.UidType getUidType()
	{
		return _uidType;
	}

	public Store.Type getStoreType()
	{
		return _storeType;
	}

    public long getTargetId()
    {
        return _targetId;
    }

    public long getTargetProjectId()
	{
		return _targetProjectId;
	}

	/**
	 * Gives the live element's revision id, else the parsed number, else -1 when the provider
	 * holds neither.
	 */
	public long getRevision()
	{
		return _targetRevision.getRevision();
	}

	/**
	 * True only for a revision parsed from a targetRevision= line, not for one read live from a
	 * target element.
	 */
	public boolean hasRevision()
	{
		return _targetRevision != null && _targetRevision.isRevisionSet();
	}

	public ElementGid getGid()
	{
		return _gid;
	}

	public String getRootClass()
	{
		return _rootClass;
	}

	/**
	 * Removes any entry with the same internal flag and name before adding, so adding a file twice
	 * leaves one entry.
	 */
	@Override
	public void addFileInfo(final FileInfo info)
	{
		_fileInfos.removeIf(i -> i.isInternal() == info.isInternal() && i.getName().equals(info.getName()));
		_fileInfos.add(info);
	}

    /**
     * Searches all infos, internal or not, by exact name first; a name starting with "FS_" then
     * falls back to an internal info named without the prefix, e.g. "FS_config" finds internal
     * "config". Returns null when nothing matches.
     */
    public FileInfo getFileInfo(final String name)
    {
        for (final FileInfo info : _fileInfos)
        {
            if (info.getName().equals(name))
            {
                return info;
            }
        }

        // search internal config files with FS_ prefix (where FS_ is the special prefix for internal conf files)
        if (name.startsWith("FS_"))
        {
            final String internalName = name.substring("FS_".length());
            for (final FileInfo info : _fileInfos)
            {
                if (info.isInternal() && info.getName().equals(internalName))
                {
                    return info;
                }
            }
        }

        return null;
    }

	/**
	 * Returns the field itself, so exportFileInfos's in-place sort and any caller changes show up
	 * here.
	 */
	public List<FileInfo> getFileInfos()
	{
		return _fileInfos;
	}

    /**
     * Revision is read from the target on each getRevision call, not copied now.
     */
    public void updateTarget(final IDProvider target)
    {
		_targetRevision = new RevisionProvider(target);
        _targetId = target.getId();
        if (target instanceof ProjectIdProvider)
        {
            _targetProjectId = ((ProjectIdProvider)target).getProjectId();
        }
        else
        {
            _targetProjectId = -1;
        }
    }

	/**
	 * Replaces the hash, including a null one, with one computed from the node's current file
	 * handles.
	 */
	public void updateExport(final ExportTreeNode node)
	{
		_filesHash = SyncUtil.getFileHandleHash(node);
	}

	/**
	 * Writes a block the lines constructor can read, ended by an empty line. Entity blocks carry
	 * the name in the header plus a targetId= line; other blocks carry the target id in the
	 * header, then the revision and whichever of name, store, root and uid type are set. Example:
	 * target 42 with revision 7 starts "[42]" then "targetRevision=7".
	 */
	public void export(final Writer w) throws IOException
	{
        if (_entity)
        {
            w.write(TARGET_IDENTIFIER_PREFIX + _name + TARGET_IDENTIFIER_POSTFIX + '\n');
            w.write(TARGET_ID_KEY + _targetId + '\n');
        }
        else
        {
            w.write(TARGET_IDENTIFIER_PREFIX + _targetId + TARGET_IDENTIFIER_POSTFIX + '\n');
            w.write(TARGET_REVISION_KEY + _targetRevision.getRevision() + '\n');
			if (_name != null)
			{
				w.write(NAME_KEY + _name + '\n');
			}
            if (_storeType != null)
            {
                w.write(STORE_KEY + _storeType.name() + '\n');
            }
			if (_rootClass != null)
			{
				w.write(ROOT_KEY + _rootClass + '\n');
			}
			if (_uidType != null)
			{
				w.write(UID_TYPE_KEY + _uidType.name() + '\n');
			}
        }
        w.write(GID_KEY + _gid + '\n');
        if (_targetProjectId != -1)
        {
            w.write(TARGET_PROJECT_ID_KEY + _targetProjectId + '\n');
        }
		if (_filesHash != null)
		{
			w.write(HASH_KEY + Base64.encode(_filesHash, false) + '\n');
		}
        w.write('\n');
	}

	/**
	 * Header line, then one line per file sorted in place by ExportUtil.FILE_INFO_COMPARATOR, then
	 * an empty line.
	 */
	public void exportFileInfos(final Writer w) throws IOException
	{
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");

        if (_entity)
        {
            w.write(TARGET_IDENTIFIER_PREFIX + _name + TARGET_IDENTIFIER_POSTFIX + '\n');
        }
        else
        {
            w.write(TARGET_IDENTIFIER_PREFIX + _targetId + TARGET_IDENTIFIER_POSTFIX + '\n');
        }

		Collections.sort(_fileInfos, ExportUtil.FILE_INFO_COMPARATOR);
		for (final FileInfo info : _fileInfos)
		{
			// filter files.txt file infos
			if (info.isInternal() && "Files.txt".equals(info.getName()))
			{
				continue;
			}
			// Index 0 is length and index 1 is CRC; files where either is -1 are left out, and
			// writeFullFileInfo takes CRC before length.
			final long[] lengthAndCrc = getCRLFLengthAndCrc(info);
			if (lengthAndCrc[1] != -1 && lengthAndCrc[0] != -1)
			{
				FilesFileInfo.writeFullFileInfo(sdf, w, lengthAndCrc[1], lengthAndCrc[0], info.getLastModified(), info.getMimeType(), info.isInternal(), info.getName());
			}
		}
        w.write('\n');
	}

	/**
	 * One-line form of export with newlines turned into spaces and the trailing space trimmed; an
	 * IOException from export is rethrown unchecked.
	 */
	public String toDebugString()
	{
		StringWriter sw = null;
		try
		{
			sw = new StringWriter();
			export(sw);

			return sw.toString().replace('\n', ' ').trim();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			IoUtil.safeClose(sw);
		}
	}

	/**
	 * Orders by target id, then by name; e.g. id 5 sorts before id 9, and two infos with id 0
	 * compare by name.
	 */
	@Override
    public int compareTo(final ElementSourceInfo esi)
    {
        if (_targetId > esi.getTargetId())
        {
            return 1;
        }
        if (_targetId < esi.getTargetId())
        {
            return -1;
        }
        return _name.compareTo(esi.getName());
    }

	/**
	 * Only the first line is examined. An entity header is looked up by name; a numeric header is
	 * mapped from target id to source id through the context, and -1 there yields null. An empty
	 * list or a first line that is not a header also yields null.
	 */
	public static ElementSourceInfo getElementSourceInfo(final AbstractContext context, final List<String> lines)
	{
		if (!lines.isEmpty())
		{
			final String line = lines.get(0);
			if (line.startsWith(TARGET_IDENTIFIER_PREFIX) && line.endsWith(TARGET_IDENTIFIER_POSTFIX))
			{
                final String s = line.substring(TARGET_IDENTIFIER_PREFIX.length(),
                                                line.length()-TARGET_IDENTIFIER_POSTFIX.length());
                if (s.endsWith("-Entities"))
                {
                    return context.getEntitySourceInfo(s);
                }
                else
                {
                    final long sourceId = context.getSourceId(Long.parseLong(s));
                    if (sourceId != -1)
                    {
                        return context.getElementSourceInfo(sourceId);
                    }
                }
			}
		}
		return null;
	}

    /**
     * Entity infos always belong to the template store.
     */
    public static Store.Type getEntityStoreType()
    {
    	return Store.Type.TEMPLATESTORE;
    }

	/**
	 * Returns {length, crc}. Delegating infos over a CRLF handle and plain infos report their own
	 * size and CRC, while ExportFileInfo computes the CRLF values itself.
	 */
	static long[] getCRLFLengthAndCrc(final FileInfo file)
	{
		if (file instanceof DelegatingFileInfo && ((DelegatingFileInfo)file).getDelegate() instanceof CRLFFileHandle)
		{
			return new long[]{file.getSize(), file.getCrc()};
		}
		if (file instanceof ExportFileInfo)
		{
			return ((ExportFileInfo)file).getCRLFLengthAndCrc();
		}
		return new long[]{file.getSize(), file.getCrc()};
	}

	/**
	 * Holds either a live element, whose revision is read on every call, or a fixed parsed number;
	 * isRevisionSet is true only for the fixed case.
	 */
	private static class RevisionProvider
	{
		private final IDProvider _element;
		private final Long _revision;

		RevisionProvider(final IDProvider element)
		{
			_element = element;
			_revision = null;
		}

		RevisionProvider(final long revision)
		{
			_revision = revision;
			_element = null;
		}

		boolean isRevisionSet()
		{
			return _revision != null;
		}

		public long getRevision()
		{
			if (_element != null)
			{
				return _element.getRevision().getId();
			}
			if (_revision != null)
			{
				return _revision;
			}
			return -1l;
		}
	}
}
