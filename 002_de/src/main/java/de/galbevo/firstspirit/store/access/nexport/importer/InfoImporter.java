/*
 * Reads each element's Info.txt into its info properties, checks the export version, and maps
 * exported ids to the ids of matching objects in the target project. Template sets are matched by
 * UID and presentation channels by name. Page references, queries and empty pages are matched by
 * UID in their store. Every match is recorded both in the import id map and as a source id on the
 * context.
 */
package de.galbevo.firstspirit.store.access.nexport.importer;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.manager.TemplateManager;
import de.galbevo.firstspirit.server.templatemanagement.PresentationChannelImpl;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoImporter extends AbstractImporter
{
  /**
   * Maps an info key prefix to the UID type used to look up the element named by the entry's
   * value.
   */
  private static final Map<String, IDProvider.UidType> UID_INFO_KEYS;

  static
  {
    final Map<String, IDProvider.UidType> keys = new HashMap<String, IDProvider.UidType>();
    keys.put("PageRef_", PageRef.UID_TYPE);
    keys.put("Query_", Query.UID_TYPE);
    keys.put("EmptyPage_", Page.UID_TYPE);
    UID_INFO_KEYS = Collections.unmodifiableMap(keys);
  }

  /**
   * An element without Info.txt reads no properties here, so unless ExportVersion is already
   * present the null check below rejects it. Only version 3.1 and versions that ExportUtil counts
   * as legacy are accepted.
   */
  @Override
  public void sourceInit(final ImportContext context, final ImportElement element) throws IOException
  {
    InputStream in = null;
    try
    {
      in = ExportUtil.getStreamFileContent(context, element, true, "Info.txt");
      if (in != null)
      {
        element.readInfoProperties(new InputStreamReader(in, "UTF-8"));
      }

      final String version = element.getInfoProperty("ExportVersion");
      if (version == null)
      {
        throw new IllegalStateException("Unknown export version for element: " + element.getPathString());
      }

      if (!"3.1".equals(version) && !ExportUtil.isLegacyExportVersion(version))
      {
        throw new IllegalStateException("Unsupported export version '" + version + "' for element: " + element.getPathString());
      }

      addIdMappings(context, element);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      IoUtil.safeClose(in);
    }
  }

  static void addIdMappings(final ImportContext context, final ImportElement element)
  {
    final ImportIdMap idMap = context.getImportIdMap();
    final TemplateManager templateManager = context.getManager(TemplateManager.class);
    final List<PresentationChannelImpl> presentationChannels = templateManager.getPresentationChannels();
    final StringBuilder languageBuilder = new StringBuilder();
    // Keys carry the source id after their prefix; for example, TemplateSet_12 with a set's UID as
    // value maps 12 to that set's id, and a non-numeric suffix makes Long.parseLong throw. Entries
    // without a matching target object add no mapping.
    for (Map.Entry<String, String> infoEntry : element.getInfoProperties().entrySet())
    {
      final String key = infoEntry.getKey();

      // map source id to target id for template sets
      if (key.startsWith("TemplateSet_"))
      {
        long id = Long.parseLong(key.substring("TemplateSet_".length()));
        for (TemplateSet set : context.getProject().getTemplateSets())
        {
          if (set.getUid().equals(infoEntry.getValue()))
          {
            idMap.addId(id, set.getId());
            context.addSourceId(set.getId(), id);
            break;
          }
        }
      }

      // map source id to target id for presentation channels
      if (key.startsWith("PresentationChannel_"))
      {
        long id = Long.parseLong(key.substring("PresentationChannel_".length()));
        for (PresentationChannelImpl channel : presentationChannels)
        {
          if (channel.getName().equals(infoEntry.getValue()))
          {
            idMap.addId(id, channel.getId());
            context.addSourceId(channel.getId(), id);
            break;
          }
        }
      }

      // collect project languages
      if (key.startsWith("Language_"))
      {
        // Joins language abbreviations with commas; for example, Language_DE and Language_EN give
        // DE,EN in the order the entries are iterated.
        if (languageBuilder.length() > 0)
        {
          languageBuilder.append(',');
        }
        languageBuilder.append(key.substring("Language_".length()));
      }

      // Each matching prefix, for example PageRef_42, sends source id 42 and the entry's UID to
      // addElementId.
      for (Map.Entry<String, IDProvider.UidType> uidKeyEntry : UID_INFO_KEYS.entrySet())
      {
        if (key.startsWith(uidKeyEntry.getKey()))
        {
          long id = Long.parseLong(key.substring(uidKeyEntry.getKey().length()));
          String uid = infoEntry.getValue();
          addElementId(context, uidKeyEntry.getValue(), id, uid);
        }
      }
    }

    // store the collected project languages
    element.getInfoProperties().put("ProjectLanguages", languageBuilder.toString());
  }

  /**
   * Looks up the element by UID in the store of the UID type; an unknown UID leaves the source id
   * unmapped.
   */
  private static void addElementId(ImportContext context, IDProvider.UidType uidType, long id, String uid)
  {
    final Store store = context.getStore(uidType.getStoreType());
    final IDProvider element = store.getStoreElement(uid, uidType);
    if (element != null)
    {
      context.getImportIdMap().addId(id, element.getId());
      context.addSourceId(element.getId(), id);
    }
  }
}
