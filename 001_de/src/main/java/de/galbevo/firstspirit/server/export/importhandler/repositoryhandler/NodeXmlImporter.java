/*
 * Rewrites the XML description of a store node while revisions are imported: the node is parsed,
 * its id and attributes are remapped through the import context, store-specific fixes are applied,
 * and the node is serialized back. importType records the revision's type in the context under a
 * shared key, and importData branches on that recorded value, so importType must run before
 * importData for the same revision. Template nodes have their description moved into a
 * master-language LANG child, and their layer and template-set references rewritten. Content nodes
 * swap a table template id for a template id, and site nodes remap page-group members.
 */
package de.galbevo.firstspirit.server.export.importhandler.repositoryhandler;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.TemplateInfos;
import de.galbevo.firstspirit.server.export.importhandler.AbstractStoreHandler;
import de.galbevo.firstspirit.server.export.io.ByteArrayStreamContent;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.storemanagement.StoreImpl;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.sitestore.PageGroupImpl;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NodeXmlImporter implements RepositoryFileImporter {
  /**
   * Context attribute key that carries the current revision's type from importType to importData.
   */
  private static final String CURRENT_FILE_TYPE = "currentFileType";

  @Override
  public boolean accept(final Type type) {
    return type.equals(Types.PAGE_STORE_NODE_XML) ||
        type.equals(Types.MEDIA_STORE_NODE_XML) ||
        type.equals(Types.CONTENT_STORE_NODE_XML) ||
        type.equals(Types.SITE_STORE_NODE_XML) ||
        type.equals(Types.TEMPLATE_STORE_NODE_XML) ||
        type.equals(Types.GLOBAL_STORE_NODE_XML) ||
        type.equals(Types.GLOBAL_SYSSTORE_NODE_XML) ||
        type.equals(Types.STORE_NODE_XML);
  }

  @Override
  public long importId(final ImportContext context, final long oldId, final Type oldType) {
    return context.getNewId(oldId);
  }

  @Override
  public Type importType(final ImportContext context, final long oldId, final Type oldType) {
    // The type is stored in the context rather than in a field, so the last call wins and
    // importData sees the most recently set type.
    context.setAttribute(CURRENT_FILE_TYPE, oldType);
    return oldType;
  }

  @Override
  public StreamContent importData(final ImportContext context, final String entryName, final RevisionImpl revision, final StreamContent data) throws IOException {
    // A zero-length revision has no node to parse and is passed through without reading the
    // context.
    if (data.getLength() == 0) {
      // empty content is returned unchanged
      return data;
    }
    try {
      // parse node
      final String xml = ExportUtil.readInputStream(data.getInputStream(), "UTF-8");
      final StoreNode node = StoreUtil.parse(xml);
      // replace old ids with new ids
      final long oldId = node.getId();
      final long newId = context.getNewId(oldId);
      // The node's own id attribute is overwritten with the mapped id before the shared attribute
      // replacement runs.
      node.setAttribute("id", Long.toString(newId));
      AbstractStoreHandler.replaceAttributes(context, node);

      if (Types.TEMPLATE_STORE_NODE_XML.equals(context.getAttribute(CURRENT_FILE_TYPE))) {
        // TEMPLATE-Knoten korrigieren
        if ("TEMPLATE".equals(node.getTag())) {
          // Without a master language or a description attribute, the TEMPLATE node is left as is
          // and keeps its description.
          final LanguageDTO masterLang = context.getProjectMasterLanguage();
          // description muss korrigiert werden
          if (masterLang != null && node.hasAttribute("description")) {
            // suche displayname des master langs
            StoreNode existingLangNode = null;
            for (final StoreNode child : node.getChilds()) {
              // Only the first LANG child whose language equals the master language abbreviation
              // is used.
              if ("LANG".equals(child.getTag()) && child.getAttribute("language").equals(masterLang.getAbbreviation())) {
                existingLangNode = child;
                break;
              }
            }
            // description auslesen und wenn noetig displayname setzen
            final String desc = node.getAttribute("description");
            // When no matching LANG child exists, a new one is parsed from a string built with the
            // description passed through XmlUtilities.normalizeAttribute, and appended. In both
            // cases the description attribute is removed afterwards.
            if (existingLangNode != null) {
              // fuege zu LANGTAG hinzu
              final String existingDisplayName = existingLangNode.getAttribute("displayname");
              // An existing display name wins; the description only fills a missing or empty one,
              // and an empty description never overwrites anything.
              if (desc.length() > 0 && (existingDisplayName == null || existingDisplayName.length() == 0)) {
                existingLangNode.setAttribute("displayname", desc);
              }
            } else {
              // erstelle LANGTAG
              node.addChild(StoreUtil.parse("<LANG language=\"" + masterLang.getAbbreviation() + "\" displayname=\"" + XmlUtilities.normalizeAttribute(desc) + "\"/>"));
            }

            // description entfernen
            node.removeAttribute("description");
          }
        }
        // Schemas mit Layer-Einstellung korrigieren
        else if ("SCHEMA".equals(node.getTag()) && node.hasAttribute("layer")) {
          // The layer mapping is keyed by the node's old id, not by the layer value; with no entry
          // the layer stays unchanged.
          final String newLayer = context.getImporter().getLayerIDMapping().get(oldId);
          if (newLayer != null) {
            node.setAttribute("layer", newLayer);
          }
        } else if ("FORMATTEMPLATE".equals(node.getTag())) {
          // The target project's template sets are used to resolve each channel, either by id or
          // by name.
          final List<TemplateSetDTO> sets = context.getProject().getTemplateSets();
          for (final StoreNode child : node.getAllChilds()) {
            if ("channel".equals(child.getTag())) {
              if (child.hasAttribute("templateSetId")) {
                // A templateSetId that is not a number throws here, and the outer catch turns that
                // into an AccessIOException for the whole node.
                final long oldSetId = Long.parseLong(child.getAttribute("templateSetId"));
                final long newSetId = context.getNewId(oldSetId);
                child.setAttribute("templateSetId", String.valueOf(newSetId));
                for (final TemplateSetDTO set : sets) {
                  // The name is refreshed from the set whose id equals the remapped id. For
                  // example, old id 12 mapped to 40 takes the name of set 40; with no such set,
                  // the old name stays.
                  if (set.getId() == newSetId) {
                    child.setAttribute("name", set.getName());
                    break;
                  }
                }
              } else {
                // Channels without an id are bound by name: the first set with an equal name
                // supplies the id. With no match, the channel is left unchanged.
                final String oldSetName = child.getAttribute("name");
                for (final TemplateSetDTO set : sets) {
                  if (set.getName().equals(oldSetName)) {
                    child.setAttribute("templateSetId", String.valueOf(set.getId()));
                    child.setAttribute("name", set.getName());
                    break;
                  }
                }
              }
            }
          }
        }
      } else if (Types.CONTENT_STORE_NODE_XML.equals(context.getAttribute(CURRENT_FILE_TYPE))) {
        if ("CONTENT2".equals(node.getTag()) && node.hasAttribute("template")) {
          // TEMPLATE_INFOS is read under the same literal key that ReferencesImporter uses; when
          // it is absent, only a warning is logged.
          final TemplateInfos templateInfos = (TemplateInfos) context.getAttribute("TEMPLATE_INFOS");
          if (templateInfos != null) {
            // The template attribute is looked up as an id in the template infos. On a hit it is
            // replaced by a tabletemplate attribute holding the template id; otherwise the node
            // keeps its template attribute.
            final TemplateInfos.TemplateInfo info = templateInfos.getTemplateInfoById(new Long(node.getAttribute("template")));
            if (info != null) {
              node.removeAttribute("template");
              node.setAttribute("tabletemplate", String.valueOf(info.getTemplateId()));
            } else {
              context.log("Warning: Template id for table template with id " + node.getAttribute("template") + " not found");
            }
          } else {
            context.log("Warning: Template infos not found, unable to map id " + node.getAttribute("template") + " to template id");
          }
        }
      } else if (Types.SITE_STORE_NODE_XML.equals(context.getAttribute(CURRENT_FILE_TYPE))) {
        if ("SITENODE".equals(node.getTag()) || "SITESTORE".equals(node.getTag())) {
          for (final StoreNode childNode : node.getAllChilds()) {
            if (childNode.getTag().equals("PAGEGROUP") && childNode.hasAttribute("members")) {
              final String oldMembersVal = childNode.getAttribute("members");
              // The members attribute is decoded into ids, each id is mapped through getNewId in
              // order, and the list is encoded back with the matching PageGroupImpl helper.
              final List<Long> memberIds = PageGroupImpl.getMemberIds(oldMembersVal);
              final List<Long> patchedMemberids = new ArrayList<Long>(memberIds.size());
              for (final Long memberId : memberIds) {
                patchedMemberids.add(new Long(context.getNewId(memberId)));
              }
              final String patchedAttr = PageGroupImpl.getMembersAttribute(patchedMemberids);
              childNode.setAttribute("members", patchedAttr);
            }
          }
        }
      }

      // Only snapshot imports save the unique identifier, and this runs after all remapping, so it
      // sees the final node.
      if (context.getImporter() != null && context.getImporter().isSnapshot()) {
        // update unique id
        StoreImpl.saveUniqueIdentifier(context.getManager(RepositoryManager.class), context.getProject().getID(), revision, node);
      }

      // write node
      return new ByteArrayStreamContent(node.toXml());
    } catch (final Exception e) {
      // Every exception, including NumberFormatException from parsing ids, reaches the caller as
      // an AccessIOException carrying the cause.
      throw new AccessIOException("Error importing node xml - " + e, e);
    }
  }
}
