package de.galbevo.firstspirit.service.ppool.util;

import de.galbevo.common.function.BinaryFunction;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.packagepool.Subscription;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ZipExportFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Utility class holding static methods mainly for treatment of nodes during package import.
 *
 *
 */
public class PPoolImportUtil
{
  /**
   * Inserts a child element into its new parent and also tries to add any set sibling information of a child to the new parent node.
   *
   * @param tChild
   *          the child node to insert
   * @param targetElement
   *          the new parent for the child
   * @param id2Siblings
   *          a map of source IDs to sibling information
   */
  public static void appendChildInOrder(final IDProvider tChild, final DefaultStoreElement targetElement,
      final Map<Long, SiblingProvider> id2Siblings, final ZipExportFile zipExport) throws IOError
  {
    try
    {
      // On a miss, keys that are old IDs in the import ID map are replaced once by their new IDs,
      // changing the caller's map, and the child is looked up again.
      SiblingProvider siblingsProvider = id2Siblings.get(tChild.getLongID());
      if (siblingsProvider == null)
      {
        final Map<Long, SiblingProvider> newIDs = new HashMap<>();
        for (final Iterator<Entry<Long, SiblingProvider>> it = id2Siblings.entrySet().iterator(); it.hasNext(); )
        {
          final Entry<Long, SiblingProvider> entry = it.next();
          if (zipExport.getImportIdMap().getMappedIds().contains(entry.getKey()))
          {
            newIDs.put(zipExport.getImportIdMap().getNewId(entry.getKey()), entry.getValue());
            it.remove();
          }
        }
        id2Siblings.putAll(newIDs);
      }
      siblingsProvider = id2Siblings.get(tChild.getLongID());
      // -1 means no sibling is known, matching the SiblingProvider defaults.
      final long nextSiblingID = siblingsProvider != null ? siblingsProvider.getNextSiblingId() : -1;
      long previousSiblingID = siblingsProvider != null ? siblingsProvider.getPreviousSiblingId() : -1;
      // With no sibling information the child goes to the end.
      if (nextSiblingID == -1 && previousSiblingID == -1)
      {
        targetElement.appendChild(tChild);
        return;
      }

      // The previous sibling wins: the child is placed right after it, or at the end if it is the
      // last child.
      if (previousSiblingID != -1)
      {
        if (zipExport.getImportIdMap().getMappedIds().contains(previousSiblingID))
        {
          previousSiblingID = zipExport.getImportIdMap().getNewId(previousSiblingID);
        }
        final Listable<IDProvider> children = targetElement.getChildren(IDProvider.class);
        final Iterator<IDProvider> iter = children.iterator();
        while (iter.hasNext())
        {
          final IDProvider current = iter.next();
          if (current.getId() == previousSiblingID)
          {
            if (iter.hasNext())
            {
              targetElement.appendChildBefore(tChild, iter.next());
              return;
            }
            else
            {
              targetElement.appendChild(tChild);
              return;
            }
          }
        }
      }
      // Reached only if the previous sibling is not set or not found among the children.
      if (nextSiblingID != -1)
      {
        long calculatedID = nextSiblingID;
        if (zipExport.getImportIdMap().getMappedIds().contains(nextSiblingID))
        {
          calculatedID = zipExport.getImportIdMap().getNewId(nextSiblingID);
        }
        for (final Iterator<IDProvider> iter = targetElement.getChildren(IDProvider.class).iterator(); iter.hasNext(); )
        {
          final IDProvider idProvider = iter.next();
          if (idProvider.getId() == calculatedID)
          {
            targetElement.appendChildBefore(tChild, idProvider);
            return;
          }
        }
        // If the next sibling is not found, a child with only a next sibling goes first, otherwise
        // last. getFirst on a node without children is not guarded.
        if (previousSiblingID == -1)
        {
          targetElement.appendChildBefore(tChild,
              targetElement.getChildren(IDProvider.class).getFirst());
          return;
        }
        else
        {
          targetElement.appendChild(tChild);
          return;
        }
      }
      else
      {
        // previous sibling not found and no next sibling given
        targetElement.appendChild(tChild);
        return;
      }
    }
    catch (final IOException e)
    {
      throw new IOError(e);
    }
  }

  /**
   * Helper method for adding new LanguageInfo nodes in a merge scenario.
   *
   * @param sourceLanguages
   *          list of "Language" children of the node in the project to import from
   * @param targetElement
   *          node within project to add missing LanguageInfo nodes
   * @param lang2LanguageInfoNode
   *          map of "Language" children of the node in a project to add as new
   *          LanguageInfo nodes
   */
  public static void mergeLanguageInfoNodes(final List<Language> sourceLanguages, final DefaultStoreElement targetElement,
      final Map<Language, LanguageInfo> lang2LanguageInfoNode)
  {
    // Only languages absent from the source are taken from the map; any LanguageInfo already there
    // for them is replaced, not merged.
    for (final Entry<Language, LanguageInfo> entry : lang2LanguageInfoNode.entrySet())
    {
      final Language language = entry.getKey();
      if (!sourceLanguages.contains(language))
      {
        final LanguageInfo existing = targetElement.getLanguageInfo(language, false);
        if (existing != null)
        {
          targetElement.removeChild(existing);
        }
        targetElement.appendChild(entry.getValue());
      }
    }
  }

  /**
   * Helper method for adding new Language* node in a merge scenario.
   *
   * @param sourceLanguages
   *          list of "Language" children of the node in the project to import from
   * @param targetLanguages
   *          list of "Language" children of the node in the project to import to
   * @param node
   *          node within project to add missing LanguageX nodes
   * @param function
   *          function to resolve LanguageX node from node
   * @param language2node
   *          map of "Language" children of the node in a project to add as new LanguageX nodes
   */
  public static void mergeLanguageNodes(final List<Language> sourceLanguages, final List<Language> targetLanguages,
      final IDProvider node, final BinaryFunction<StoreElement, IDProvider, Language> function,
      final Map<Language, StoreElement> language2node)
  {
    // Every existing target language node is removed and appended again so the order follows
    // targetLanguages. Source languages keep their current node; others take the node from
    // language2node, and are dropped if it has none.
    for (final Language targetLanguage : targetLanguages)
    {
      final StoreElement newChild = function.invoke(node, targetLanguage);
      if (newChild != null)
      {
        node.removeChild(newChild);
      }
      if (sourceLanguages.contains(targetLanguage))
      {
        if (newChild != null)
        {
          node.appendChild(newChild);
        }
        continue;
      }
      final StoreElement existingNode = language2node.get(targetLanguage);
      if (existingNode != null)
      {
        node.appendChild(existingNode);
      }
    }
  }

  public static boolean getModeAutorelease(final Subscription subscription)
  {
    return subscription.getReleaseMode() == Subscription.RELEASE_MODE_AUTO; // auto
  }
}
