/*
 * Reads the import info files of an import and turns their blank-line separated blocks into source
 * infos on the import context. contextInit can first scan every Import_*.txt file for server URL
 * and licence id comment lines. It then loads the one file named after the context's server
 * project identifier through loadElementSourceInfos. Each block goes to addSourceInfos, which
 * registers comment blocks with the DiscoveryManager, adds global export infos directly, and
 * checks element infos against the target store and the GID registry before adding them.
 * Validation caches the latest revision id and the set of already checked target ids as context
 * attributes, so both persist across calls on one context.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.IdProviderGidEntry;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.DiscoveryManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.AbstractContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ImportInfoImporter extends AbstractImporter
{
  /**
   * Passed to logWarning as the log category for rejected source infos.
   */
  private static final Class<?> LOGGER = ImportInfoImporter.class;

  /**
   * Context attribute key under which getLatestRevisionId caches the project's latest revision id.
   */
  private static final String LATEST_REVISION_ID = "LATEST_REVISION_ID";
  /**
   * Context attribute key of the set of target ids that have already gone through element
   * validation.
   */
  private static final String VALIDATED_SOURCE_INFOS = "VALIDATED_SOURCE_INFOS";

  /**
   * Import info file names are this prefix, an identifier and the suffix; for example, identifier
   * abc gives Import_abc.txt.
   */
  public static final String IMPORT_INFO_PREFIX = "Import_";

  public static final String IMPORT_INFO_SUFFIX = ".txt";

  @Override
  public void contextInit(ImportContext context, List<FileHandle> files, List<FileHandle> internalFiles) throws IOException
  {
    // When the TS_184367 feature is enabled, every import info file contributes server URL and
    // licence id lines, not only the file for this project.
    if (TsFeatures.TS_184367.isEnabled())
    {
      // read server URL and license id from all available import info files
      for (final FileHandle fileHandle : internalFiles)
      {
        final String name = fileHandle.getName();
        if (name.startsWith(IMPORT_INFO_PREFIX) && name.endsWith(IMPORT_INFO_SUFFIX))
        {
          InputStream in = null;
          try
          {
            in = fileHandle.load();
            loadServerUrlAndLicenseId(context, in);
          }
          finally
          {
            IoUtil.safeClose(in);
          }
        }
      }
    }
    // Element source infos come only from the file for this context's server project identifier,
    // and nothing is loaded if no such file is among the internal files. Passing true lets these
    // infos replace ones already in the context.
    final FileHandle fileHandle = ExportUtil.getFileHandle(
        internalFiles, IMPORT_INFO_PREFIX + context.getServerProjectIdentifier() + IMPORT_INFO_SUFFIX);
    if (fileHandle != null)
    {
      InputStream in = null;
      try
      {
        in = fileHandle.load();
        loadElementSourceInfos(context, in, true);
      }
      finally
      {
        IoUtil.safeClose(in);
      }
    }
  }

  /**
   * Loads and add the element source infos content to the given target.
   *
   * @param context  import context
   * @param in       the input stream
   * @param override <code>true</code> if an existing source info should be overwritten,
   *                 <code>false</code> otherwise
   * @throws IOException if the content cannot be read
   */
  public static void loadElementSourceInfos(AbstractContext context, InputStream in, boolean override)
      throws IOException
  {
    try
    {
      // Blocks are separated by blank lines: lines accumulate in the list and each blank line
      // flushes them as one block. Consecutive blank lines are harmless because addSourceInfos
      // ignores an empty list.
      final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      final List<String> lines = new ArrayList<String>();
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        // Trimming makes whitespace-only lines count as separators and strips indentation before
        // prefix checks such as the leading #.
        line = line.trim();
        if (line.isEmpty())
        {
          addSourceInfos(context, lines, override);
        }
        else
        {
          lines.add(line);
        }
      }

      // Flushes the last block, which has no trailing blank line when the file ends directly after
      // it.
      addSourceInfos(context, lines, override);
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java platform must support UTF-8, so this case is treated as an internal error
      // rather than an IOException.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Drops every source info whose source id has no import entry in the context; for example, an
   * info with source id 7 is removed when getEntry(7) returns null. The iterator's remove lets the
   * collection shrink while it is traversed.
   */
  public static void removeOrphanedSourceInfos(ImportContext context)
  {
    final Iterator<ElementSourceInfo> it = context.getElementSourceInfos().iterator();
    while(it.hasNext())
    {
      final ElementSourceInfo info = it.next();
      final ImportElement entry = context.getEntry(info.getSourceId());
      if (entry == null)
      {
        it.remove();
      }
    }
  }

  /**
   * Looks only for the two comment prefixes and ignores all other content, including element info
   * blocks.
   */
  private static void loadServerUrlAndLicenseId(AbstractContext context, InputStream in) throws IOException
  {
    try
    {
      final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      final List<String> lines = new ArrayList<String>();
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        line = line.trim();
        if (line.startsWith("# ServerURL: ") || line.startsWith("# LicenseId: "))
        {
          lines.add(line);
        }
        // The scan stops at the second matching line of either kind, so the rest of the file is
        // not read.
        if (lines.size() == 2)
        {
          break;
        }
      }
      parseServerUrlAndLicenseId(context, lines);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Classifies one block and then clears the shared list, so the caller's next block starts empty.
   * A block of only # lines is read as server URL and licence id comments. A global export block
   * is added without validation. Any other block becomes an element info that is added only if
   * validation passes. A failed validation is logged as a warning and the import continues, while
   * an IOException from the revision lookup propagates.
   */
  private static void addSourceInfos(AbstractContext context, List<String> lines, boolean override) throws IOException
  {
    if (!lines.isEmpty())
    {
      if (isComments(lines))
      {
        parseServerUrlAndLicenseId(context, lines);
      }
      else if (GlobalExportSourceInfo.isGlobalExportSourceInfo(lines))
      {
        final GlobalExportSourceInfo sourceInfo = new GlobalExportSourceInfo(lines);
        context.addSourceInfo(sourceInfo, override);
      }
      else
      {
        final ElementSourceInfo sourceInfo = new ElementSourceInfo(lines);
        try
        {
          validateSourceInfo(context, sourceInfo);
          context.addSourceInfo(sourceInfo, override);
        }
        catch (IllegalArgumentException e)
        {
          context.logWarning("Element source infos rejected - " + e.getMessage() + " - " + sourceInfo.toDebugString(), LOGGER);
        }
      }
      lines.clear();
    }
  }

  /**
   * True when every line starts with #. An empty list would also give true, but addSourceInfos
   * never passes one.
   */
  private static boolean isComments(List<String> lines)
  {
    for (final String line : lines)
    {
      if (!line.startsWith("#"))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Takes the text after each prefix; for example, '# ServerURL: s1' yields s1, and if a prefix
   * occurs more than once the last line wins. The pair is registered with the DiscoveryManager
   * only when both values were found. The method does nothing while the TS_184367 feature is
   * disabled.
   */
  private static void parseServerUrlAndLicenseId(AbstractContext context, List<String> lines)
  {
    if (TsFeatures.TS_184367.isEnabled())
    {
      String serverUrl = null;
      String licenseId = null;
      for (final String line : lines)
      {
        if (line.startsWith("# ServerURL: "))
        {
          serverUrl = line.substring("# ServerURL: ".length());
        }
        if (line.startsWith("# LicenseId: "))
        {
          licenseId = line.substring("# LicenseId: ".length());
        }
      }

      if (serverUrl != null && licenseId != null)
      {
        DiscoveryManager discoveryManager = context.getManager(DiscoveryManager.class);
        discoveryManager.addServerURL(serverUrl, licenseId);
      }
    }
  }

  /**
   * Throws IllegalArgumentException with a reason when the info does not fit the target project.
   * An info revision beyond the latest project revision is rejected first; for example, revision
   * 120 fails against a latest revision of 100. The element check then runs at most once per
   * target id.
   */
  static void validateSourceInfo(final AbstractContext context, ElementSourceInfo sourceInfo)
      throws IllegalArgumentException, IOException
  {
    if (sourceInfo.hasRevision())
    {
      final long latestRevisionId = getLatestRevisionId(context);
      if (sourceInfo.getRevision() > latestRevisionId)
      {
        throw new IllegalArgumentException("invalid info revision " + sourceInfo.getRevision() +
            ", latest project revision is " + latestRevisionId);
      }
    }

    // The target id is looked up only in the store of the info's store type, where it is marked
    // validated; validation therefore runs against at most one store per target id.
    final Store store = context.getUserService().getStore(sourceInfo.getStoreType(), false);
    long targetId = sourceInfo.getTargetId();
    if (shouldValidateSourceInfo(context, targetId))
    {
      // A target id that does not exist in the store yields null here, which validateIdProvider
      // accepts.
      final IDProvider idProvider = store.getStoreElement(targetId);
      validateIdProvider(context, idProvider, sourceInfo);
    }
  }

  /**
   * Returns false for -1, which marks an info without a target id, and for target ids already in
   * the context's set. A new id is added before its validation runs, so a later info with the same
   * target id skips the element check whatever the first result was.
   */
  private static boolean shouldValidateSourceInfo(AbstractContext context, long targetId)
  {
    // no target id
    if (targetId == -1)
    {
      return false;
    }

    // info already validated?
    final Set<Long> validatedSourceInfos = getValidatedSourceInfos(context);
    if (validatedSourceInfos.contains(targetId))
    {
      return false;
    }
    else
    {
      validatedSourceInfos.add(targetId);
    }

    return true;
  }

  /**
   * Compares the existing target element with the info step by step and throws at the first
   * difference: store type, presence and type of the UID, kind of root, then the GID in both
   * directions. A null element means nothing exists at the target id, so there is nothing to
   * compare and the info passes.
   */
  private static void validateIdProvider(AbstractContext context, IDProvider element, ElementSourceInfo sourceInfo)
      throws IllegalArgumentException
  {
    // non-existing element cannot be compared
    if (element != null)
    {
      // store type
      if (element.getStore().getType() != sourceInfo.getStoreType())
      {
        throw new IllegalArgumentException("store type mismatch, infoStoreType=" + sourceInfo.getStoreType() + ", elementStoreType=" + element.getStore().getType());
      }

      // uid
      final boolean hasUid = sourceInfo.getUidType() != null;
      if (element.hasUid() != hasUid)
      {
        throw new IllegalArgumentException("UID state mismatch, infoUID=" + hasUid + ", elementUID=" + element.hasUid());
      }
      else if (hasUid && element.getUidType() != sourceInfo.getUidType())
      {
        throw new IllegalArgumentException("UID type mismatch, infoUID=" + sourceInfo.getUidType() + ", elementUID=" + element.getUidType());
      }

      // sub root
      final boolean hasSubRoot = sourceInfo.getRootClass() != null;
      // An info with a root class expects the element to lie below a root that is not a Store,
      // with matching class names. An info without one expects the Store itself as root.
      final IDProvider root = FeatureUtil.getRoot(element);
      // compare the root type
      if (hasSubRoot == (root instanceof Store))
      {
        throw new IllegalArgumentException("sub root mismatch, infoSubRoot=" + hasSubRoot + ", elementSubRoot=" + !(root instanceof Store));
      }
      else if (hasSubRoot && !root.getClass().getName().equals(sourceInfo.getRootClass()))
      {
        throw new IllegalArgumentException("sub root mismatch, infoSubRoot=" + sourceInfo.getRootClass() + ", elementSubRoot=" + root.getClass().getName());
      }

      // gid
      final GidRegistry gidRegistry = context.getGidRegistry();
      final ElementGid sourceInfoGid = sourceInfo.getGid();
      // The element's GID must equal the info's UUID. The registry entry for that UUID must then
      // point back to an id provider with the same store type and element id, so the mapping holds
      // in both directions.
      final IdProviderGidEntry idEntry = gidRegistry.getIdProviderGidEntry(element.getStore().getType(), element.getId());
      if (idEntry == null)
      {
        throw new IllegalArgumentException("element GID missing");
      }
      else if (!idEntry.getGid().equals(sourceInfoGid.getUUID()))
      {
        throw new IllegalArgumentException("element GID mismatch, infoGID=" + sourceInfoGid.getUUID() + ", elementGID=" + idEntry.getGid());
      }
      // Looks up the reverse direction by UUID; the casts to IdProviderGidEntry further down run
      // only after the entry type is confirmed as IDPROVIDER.
      final GidRegistry.GidEntry gidEntry = gidRegistry.getIdProviderGidEntry(sourceInfoGid.getUUID());
      if (gidEntry == null)
      {
        throw new IllegalArgumentException("GID entry missing");
      }
      else if (gidEntry.getType() != GidRegistry.GidEntry.Type.IDPROVIDER)
      {
        throw new IllegalArgumentException("GID entry type mismatch, " + gidEntry);
      }
      else if (((IdProviderGidEntry) gidEntry).getStoreType() != sourceInfo.getStoreType())
      {
        throw new IllegalArgumentException("GID entry store type mismatch, infoStoreType=" + sourceInfo.getStoreType() + ", " +
            "entryStoreType=" + ((IdProviderGidEntry) gidEntry).getStoreType());
      }
      else if (((IdProviderGidEntry) gidEntry).getElementId().longValue() != sourceInfo.getTargetId())
      {
        throw new IllegalArgumentException("GID entry element id mismatch, infoElementId=" + sourceInfo.getTargetId() + ", " +
            "entryElementId=" + ((IdProviderGidEntry) gidEntry).getElementId());
      }
    }
  }

  /**
   * Queries the RepositoryManager only on the first call for a context and caches the boxed id as
   * an attribute, so all later infos compare against the same value.
   */
  private static long getLatestRevisionId(AbstractContext context) throws IOException
  {
    Long latestRevisionId = (Long) context.getAttribute(LATEST_REVISION_ID);
    if (latestRevisionId == null)
    {
      //noinspection ConstantConditions
      latestRevisionId = context.getManager(RepositoryManager.class).getLatestRevision(context.getProject().getId()).getId();
      context.setAttribute(LATEST_REVISION_ID, latestRevisionId);
    }
    return latestRevisionId;
  }

  /**
   * Creates the set lazily and stores it on the context, so all validations that use the same
   * context share it.
   */
  private static Set<Long> getValidatedSourceInfos(AbstractContext context)
  {
    @SuppressWarnings("unchecked")
    Set<Long> sourceInfos = (Set<Long>) context.getAttribute(VALIDATED_SOURCE_INFOS);
    if (sourceInfos == null)
    {
      sourceInfos = new HashSet<Long>();
      context.setAttribute(VALIDATED_SOURCE_INFOS, sourceInfos);
    }
    return sourceInfos;
  }
}
