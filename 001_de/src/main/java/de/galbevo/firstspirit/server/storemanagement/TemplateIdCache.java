/*
 * Maps project-local IDs read from a node's "templateid" or "workflowid" attribute to the ID of
 * the store element carrying them, and keeps the project's ID counter ahead of them. The
 * constructor first registers validator hooks that check and record IDs on insert, update and
 * restore and drop them when an insert fails, then fills the map from every store element and
 * advances the counter past the highest ID seen. Checks while loading only warn on duplicates,
 * while checks on node changes throw.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Verwaltung von IDs für Tags mit Vorlagenverweis.
 *
 */
public final class TemplateIdCache {

   private static final String[] ATTRIBUTE_NAMES = {"templateid", "workflowid"};

   /**
    * Largest allowed distance of an ID above the project's current ID; node changes already fail
    * at any positive distance.
    */
   static final long MAX_ID_OFFSET = 1000000L;

   /**
    * Key is the project-local ID, value the element ID; the first element to claim an ID keeps it.
    */
   private final ConcurrentMap<Long, Long> _templateIdCache;
   private final ProjectManager _projectManager;
   private final long _projectId;

   TemplateIdCache(long projectId, Validator.ValidatorHost validatorHost, Iterable<StoreElementDTO> store, ProjectManager projectManager) {
      _projectId = projectId;
      _projectManager = projectManager;
      _templateIdCache = new ConcurrentHashMap<>();
      validatorHost.addValidator(new AbstractValidator() {
         public void beforeInsert(StoreElementDTO parent, StoreElementDTO newChild, long revisionId) {
            checkAndStoreTemplateId(newChild, CheckType.NODE_CHANGE);
         }

         public void insertFailed(StoreElementDTO newChild, long revisionId) {
            Long templateId = getTemplateId(newChild);
            if (templateId != null) {
               // The two-argument remove only drops the entry if it still maps to this element, so
               // a mapping owned by another element survives a failed insert.
               _templateIdCache.remove(templateId, newChild.getId());
            }
         }

         public void beforeUpdate(StoreElementDTO oldElement, StoreElementDTO changedElement, long revisionId) {
            checkAndStoreTemplateId(changedElement, CheckType.NODE_CHANGE);
         }

         public void beforeRestore(StoreElementDTO parent, StoreElementDTO changedElement, long revisionId) {
            checkAndStoreTemplateId(changedElement, CheckType.NODE_CHANGE);
         }
      });

      // Cache aus Store-Inhalten befüllen
      long maxTemplateId = -1;
      for (StoreElementDTO ise : store) {
         Long templateId = checkAndStoreTemplateId(ise, CheckType.STORE_LOAD);
         if (templateId != null) {
            if (templateId > maxTemplateId) {
               maxTemplateId = templateId;
            }
         }
      }
      // Requests next IDs until the current ID is at least the highest loaded ID; when no ID was
      // found the counter is left alone.
      if (maxTemplateId > -1) {
         // persistierte hoechste templateId uebernehmen
         long currentId = _projectManager.getCurrentProjectID(_projectId);
         while (maxTemplateId > currentId) {
            currentId = _projectManager.getNextProjectID(_projectId);
         }
      }
   }

   /**
    * Returns null for a non-numeric string or an ID with no mapping.
    */
   Long getNodeId(String templateId) {
      try {
         final long id = Long.parseLong(templateId);
         return _templateIdCache.get(id);
      } catch (NumberFormatException e) {
         return null;
      }
   }

   private Long checkAndStoreTemplateId(StoreElementDTO istre, CheckType checkType) {
      Long templateId = getTemplateId(istre);
      if (templateId != null) {
         if (templateId < 0) {
            throw new IllegalArgumentException("Project " + _projectId +
                  ", negative project-local-id detected: " +
                  templateId + ", " + istre.getNode().toXml());
         }

         // Testet einen Offset zum "currentId" (aktueller Zustand). Bei
         // MAX_ID_OFFSET handelt es sich um 1 Mio. [bedeutet ca. 2^20 IDs
         // (1048576 (1024*1024)]
         long currentId = _projectManager.getCurrentProjectID(_projectId);
         long offset = templateId - currentId;
         // Example with current ID 500: ID 501 fails on a node change but loads; ID 1000501 has
         // offset 1000001 and fails in both modes. Negative IDs were already rejected above.
         if ((CheckType.NODE_CHANGE.equals(checkType) && offset > 0) || offset > MAX_ID_OFFSET) {
            throw new IllegalArgumentException("Project " + _projectId +
                  ", project-local-id offset detected: " +
                  templateId + ", currentId=" + currentId + ", " + istre.getNode().toXml());
         }

         Long mappedId = _templateIdCache.putIfAbsent(templateId, istre.getId());
         // The same element claiming its own ID again is not a duplicate.
         if (mappedId != null && istre.getId() != mappedId) {
            String message = "project " + _projectId + ", duplicate project-local-id detected: " + templateId + " (for node " + mappedId + " and " + istre.getId() + ')';
            if (checkType == CheckType.STORE_LOAD) {
               Logging.logWarning(message, TemplateIdCache.class);
            } else {
               throw new IllegalArgumentException(message);
            }
         }

         return templateId;
      } else {
         return null;
      }
   }

   /**
    * The first attribute present decides: templateid="abc" with workflowid="7" yields null,
    * because the workflow attribute is then never read.
    */
   private Long getTemplateId(StoreElementDTO istre) {
      final StoreNode node = istre.getNode();
      for (String attributeName : ATTRIBUTE_NAMES) {
         String attribute = node.getAttribute(attributeName);
         if (attribute != null) {
            try {
               return Long.parseLong(attribute);
            } catch (NumberFormatException e) {
               return null;
            }
         }
      }
      return null;
   }

   /**
    * Case-sensitive exact match against the two attribute names.
    */
   boolean isAttributeSupported(String attribute) {
      for (String s : ATTRIBUTE_NAMES) {
         if (s.equals(attribute)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Copies the pairs into parallel arrays sized ten beyond the current size; slots after the last
    * copied pair stay 0, so the array length does not give the entry count.
    */
   Pair<long[], long[]> dump() {
      final int ITERATION_RESERVE = 10;
      final int realSize = _templateIdCache.size();
      final int targetSize = realSize + ITERATION_RESERVE;
      final long[] ids = new long[targetSize];
      final long[] node = new long[targetSize];
      int i = 0;
      try {
         for (Map.Entry<Long, Long> entry : _templateIdCache.entrySet()) {
            ids[i] = entry.getKey();
            node[i] = entry.getValue();
            ++i;
         }
      } catch (IndexOutOfBoundsException ae) {
         // entries added concurrently beyond the reserve are left out
      }
      return Pair.create(ids, node);
   }

   /**
    * STORE_LOAD selects the lenient checks used while filling from the store, NODE_CHANGE the
    * strict ones used by the validator hooks.
    */
   private enum CheckType {
      STORE_LOAD, NODE_CHANGE
   }

}
