/*
 * Imports the template-store part of an export archive in two passes. During analysis, the store
 * XML is handed to analyseStore, and analyseElement records four collections in context attributes
 * that later calls share: the file name of each element, link-template keys, link-template folder
 * names, and template and table id pairs. During transfer, the store XML is imported with
 * importStore. Every other entry under the store prefix is matched by its suffix against those
 * recorded names, and its content is written into the repository file for the element's new id,
 * often for one template set picked by an index in the entry name. transfer dereferences
 * templateFileNames, so analyseElement must have run at least once before the first transfer call.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.TemplateInfos;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.server.templatemanagement.TemplateSetDTO;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateStoreHandler extends AbstractStoreHandler {
  /**
   * Prefix of every entry this handler accepts; transfer cuts this length off entry names to get
   * the element key between the prefix and the suffix.
   */
  public static final String TEMPLATESORE_PATH = "templatestore/";

  /**
   * Node attribute passed to createLangaugeInfoNodes for TEMPLATE nodes; it is removed from the
   * node only when that call returns true.
   */
  private static final String ATTRIBUTE_DESCRIPTION = "description";

  @Override
  public boolean accept(final String entryName) {
    // Claims every entry under the prefix, including ones whose suffix no branch of transfer
    // handles; transfer does nothing for those.
    return entryName.startsWith(TEMPLATESORE_PATH);
  }

  @Override
  public Store.Type getStoreType() {
    return Store.Type.TEMPLATESTORE;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void analyseElement(final ImportContext context, final StoreElementDTO elementDTO, final boolean release) {
    // Each collection is fetched from the context and created on the first call, so it accumulates
    // over all elements of the import and stays visible to transfer under the same attribute key.
    Map<Long, String> templateFileNames = (Map<Long, String>) context.getAttribute("templateFileNames");

    if (templateFileNames == null) {
      templateFileNames = new HashMap<Long, String>();
      context.setAttribute("templateFileNames", templateFileNames);
    }

    Map<Long, String> linkTemplates = (Map<Long, String>) context.getAttribute("linkTemplates");

    if (linkTemplates == null) {
      linkTemplates = new HashMap<Long, String>();
      context.setAttribute("linkTemplates", linkTemplates);
    }

    Map<Long, String> linkTemplateFolders = (Map<Long, String>) context.getAttribute("linkTemplateFolders");

    if (linkTemplateFolders == null) {
      linkTemplateFolders = new HashMap<Long, String>();
      context.setAttribute("linkTemplateFolders", linkTemplateFolders);
    }

    TemplateInfos templateInfos = (TemplateInfos) context.getAttribute("TEMPLATE_INFOS");
    if (templateInfos == null) {
      templateInfos = new TemplateInfos();
      context.setAttribute("TEMPLATE_INFOS", templateInfos);
    }

    final StoreNode node = elementDTO.getNode();
    // TABLE nodes are left out even when they carry a filename, so no .gui.xml, .template_, .gif
    // or .jpg entry is ever matched to a table.
    if (node.hasAttribute("filename") && !node.getTag().equals("TABLE")) {
      templateFileNames.put(elementDTO.getId(), node.getAttribute("filename"));
    }
    // The key is the class attribute, an underscore and the name after its first dot; for example
    // class "cls" and name "abc.link" give "cls_link", and a name with no dot is used whole. The
    // ".template" branch of transfer rebuilds this key from the entry name.
    if (node.getTag().equals("LINKTEMPLATE")) {
      String newLinkTemplateUid = node.getAttribute("name");
      String name = newLinkTemplateUid;
      int dotIndex = newLinkTemplateUid.indexOf(".");
      if (dotIndex > -1) {
        name = newLinkTemplateUid.substring(dotIndex + 1);
      }
      linkTemplates.put(elementDTO.getId(), node.getAttribute("class") + "_" + name);
    }
    if (node.getTag().equals("LINKTEMPLATEFOLDER")) {
      linkTemplateFolders.put(elementDTO.getId(), node.getAttribute("name"));
    }
    if (node.getTag().equals("TABLE") || node.getTag().equals("TEMPLATE")) {
      // Both attributes must be numeric, because a NumberFormatException is not caught here; the
      // id is translated to its new id before it is stored, so its mapping has to exist already.
      final long id = Long.parseLong(node.getAttribute("id"));
      final long templateId = Long.parseLong(node.getAttribute("templateid"));
      templateInfos.addTemplateInfo(context.getNewId(id), templateId, node.getTag());
    }
  }

  @Override
  @SuppressWarnings({"unchecked", "ConstantConditions"})
  public void adjustElement(final ImportContext context, final long oldId, final StoreElementDTO elementDTO, boolean release) {
    // The common adjustment runs first; the steps below only touch tag-specific attributes and
    // children on top of it.
    defaultAdjust(context, oldId, elementDTO, release);

    if ("TEMPLATE".equals(elementDTO.getNode().getTag()) || "TABLE".equals(elementDTO.getNode().getTag())) {
      if (elementDTO.getNode().hasAttribute("previewPageRef")) {
        // The preview page reference holds an old id from the archive and is rewritten to the id
        // it was mapped to in this import.
        final long oldPreviewId = Long.parseLong(elementDTO.getNode().getAttribute("previewPageRef"));
        final long newPreviewId = context.getNewId(oldPreviewId);
        elementDTO.getNode().setAttribute("previewPageRef", Long.toString(newPreviewId));
      }
    }

    if (elementDTO.getNode().getTag().equals("SCHEMA")) {
      final String oldLayer = elementDTO.getNode().getAttribute("layer");
      // A layer with no mapping keeps its old value on the node and is only logged.
      final String newLayer = context.getImporter().getLayerMapping().get(oldLayer);

      if (newLayer != null) {
        elementDTO.getNode().setAttribute("layer", newLayer);
      } else {
        context.log("Unable to map layer " + oldLayer);
      }
    }

    if ("TEMPLATE".equals(elementDTO.getNode().getTag())) {
      // The description stays on the node when createLangaugeInfoNodes returns false.
      if (createLangaugeInfoNodes(context, elementDTO, ATTRIBUTE_DESCRIPTION)) {
        elementDTO.getNode().removeAttribute(ATTRIBUTE_DESCRIPTION);
      }
    }

    // For a format template, each "channel" child whose name equals a template set name has its
    // text written to that set's FORMATTEMPLATE_SOURCE file for this element, and its content is
    // then cleared from the node, even when it was empty. Channels matching no set keep their
    // content, and the break stops at the first set with that name.
    if ("FORMATTEMPLATE".equals(elementDTO.getNode().getTag())) {
      List<TemplateSetDTO> sets = context.getProject().getTemplateSets();

      ServerRepositoryManager repositoryManager = context.getManager(ServerRepositoryManager.class);
      List<StoreNode> children = elementDTO.getNode().getAllChilds();
      for (StoreNode child : children) {
        if (child.getTag().equals("channel")) {
          String channelName = child.getAttribute("name");
          for (TemplateSetDTO set : sets) {
            if (set.getName().equals(channelName)) {
              String content = child.getContent();
              if (content != null && content.length() > 0) {
                try {
                  File file = repositoryManager.getCreateFile(
                      context.getProject().getID(), context.getCurrentRevision().getId(),
                      Type.createType(Types.FORMATTEMPLATE_SOURCE, set.getId()), elementDTO.getId());
                  repositoryManager.setContent(context.getProject().getID(), file, content);
                } catch (IOException e) {
                  context.log("Error importing format template content - " + e, e, true);
                }
              }
              child.setContent(null);
              break;
            }
          }
        }
      }
    }
  }

  @Override
  @SuppressWarnings({"unchecked", "ConstantConditions"})
  public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
    // Marking the entry as analysed makes repeated calls for the same entry no-ops; entries other
    // than the store XML are only marked.
    if (alreadyAnalyzed(context, entryName)) {
      return;
    }
    addAnalyzed(context, entryName);

    if (entryName.equals(TEMPLATESORE_PATH + "templatestore.xml")) {
      try {
        context.setStatus("Analysing templatestore");

        final byte[] bytes = ExportUtil.readInputStream(inputStream);
        // The character set is detected from the bytes themselves rather than assumed.
        final String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        analyseStore(context, Store.Type.TEMPLATESTORE.getName(), xml, false);
      } catch (IOException e) {
        context.log("Error analysing templatestore - " + e, e, true);
      }
    }
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
    // Same guard as in analyse, using the transferred set, so each entry is written once.
    if (alreadyTransferred(context, entryName)) {
      return;
    }
    addTransferred(context, entryName);

    Map<Long, String> templateFileNames = (Map<Long, String>) context.getAttribute("templateFileNames");
    Map<Long, String> linkTemplates = (Map<Long, String>) context.getAttribute("linkTemplates");
    Map<Long, String> linkTemplateFolders = (Map<Long, String>) context.getAttribute("linkTemplateFolders");
    // Most branches below scan this set in map order and stop at the first element whose file name
    // matches.
    Set<Map.Entry<Long, String>> filenames = templateFileNames.entrySet();

    if (entryName.equals(TEMPLATESORE_PATH + "templatestore.xml")) {
      try {
        context.setStatus("Importing templatestore");

        final byte[] bytes = ExportUtil.readStreamContent(streamContent);
        final String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        final de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.TEMPLATE_STORE);
        importStore(context, store, xml, false);
      } catch (IOException e) {
        context.log("Error importing templatestore - " + e, e, true);
      }
    } else if (entryName.endsWith(".gui.xml")) {
      for (Map.Entry<Long, String> entry : filenames) {
        if (entryName.equals(TEMPLATESORE_PATH + entry.getValue() +
            ".gui.xml")) {
          context.setStatus("Importing " + entryName, false);
          try {
            final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(),
                context.getCurrentRevision().getStorageRevision(), Types.TEMPLATE_GUI_XML,
                context.getNewId(entry.getKey()));
            context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file,
                ExportUtil.readInputStream(streamContent.getInputStream(), context.getProject().getHTMLEncoding()));
          } catch (IOException e) {
            context.log("Error importing template gui xml - " + e, e, true);
          }
          return;
        }
      }
    } else if (entryName.contains(".template_")) {
      for (Map.Entry<Long, String> entry : filenames) {
        if (entryName.startsWith(TEMPLATESORE_PATH + entry.getValue() +
            ".template_")) {
          context.setStatus("Importing " + entryName, false);
          final long id = entry.getKey();

          // The index runs from after ".template_" up to the last five characters, which are taken
          // to be ".html"; for example "templatestore/foo.template_2.html" gives 2. It is a
          // position in the project's template-set list, not a set id.
          int i = entryName.indexOf(".template_");
          int version = Integer.parseInt(entryName.substring(i + ".template_".length(),
              entryName.length() - ".html".length()));

          List<TemplateSetDTO> templateSets = context.getProject().getTemplateSets();

          // An index with no matching template set is logged and the entry is skipped.
          if (version < templateSets.size()) {
            try {
              final TemplateSetDTO set = templateSets.get(version);
              final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(),
                  context.getCurrentRevision().getStorageRevision(), Type.createType(Types.TEMPLATE_SOURCE,
                  set.getId()), context.getNewId(id));
              context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file,
                  ExportUtil.readInputStream(streamContent.getInputStream(), context.getProject().getHTMLEncoding()));
            } catch (Exception e) {
              context.log("Error importing template source - " + e, e, true);
            }
          } else {
            context.log("ignoring " + entryName);
          }
          return;
        }
      }
    } else if (entryName.endsWith(".script")) {
      context.setStatus("Importing " + entryName, false);

      String id = entryName.substring(TEMPLATESORE_PATH.length(),
          entryName.length() - ".script".length());

      int i = id.lastIndexOf('_');
      int version = Integer.parseInt(id.substring(i + 1));
      if (version < context.getProject().getTemplateSets().size()) {
        id = id.substring(0, i);
        try {
          final TemplateSetDTO set = context.getProject().getTemplateSets().get(version);
          final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(),
              context.getCurrentRevision().getStorageRevision(), Type.createType(Types.SCRIPT_SOURCE,
              set.getId()), context.getNewId(Long.parseLong(id)));
          // Unlike the template source, the script is stored as a raw byte stream of the given
          // length, not decoded as text.
          context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file, streamContent.getLength(),
              streamContent.getInputStream());
        } catch (Exception e) {
          context.log("Error importing script source - " + e, e, true);
        }
      }
    } else if (entryName.endsWith(".script_gui.xml")) {
      context.setStatus("Importing " + entryName, false);
      try {
        final String id = entryName.substring(TEMPLATESORE_PATH.length(),
            entryName.length() - ".script_gui.xml".length());
        final long newId = context.getNewId(Long.parseLong(id));
        final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(),
            context.getCurrentRevision().getStorageRevision(), Types.SCRIPT_GUI_XML, newId);
        context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file, streamContent.getLength(),
            streamContent.getInputStream());
      } catch (Exception e) {
        context.log("Error importing script gui xml - " + e, e, true);
      }
    } else if (entryName.endsWith(".template")) {
      context.setStatus("Importing " + entryName, false);
      String name = entryName.substring(TEMPLATESORE_PATH.length(),
          entryName.length() - ".template".length());

      int version;
      int count = StringUtil.countChar(name, '_');
      if (count > 1) {
        try {
          int i = name.lastIndexOf('_');
          version = Integer.parseInt(name.substring(i + 1));
          name = name.substring(0, i);
        } catch (NumberFormatException e) {
          version = 0;
        }
      } else {
        version = 0;
      }

      for (Map.Entry<Long, String> entry : linkTemplates.entrySet()) {
        if (entry.getValue().equals(name)) {
          try {
            final List<TemplateSetDTO> sets = context.getProject().getTemplateSets();
            // An index beyond the project's template sets is logged and the entry is dropped
            // without writing anything.
            if (version >= sets.size()) {
              context.log("Unable to import link template source: " + entryName);
              return;
            }
            final TemplateSetDTO set = sets.get(version);
            final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(),
                context.getCurrentRevision().getStorageRevision(), Type.createType(Types.LINKTEMPLATE_SOURCE,
                set.getId()), context.getNewId(entry.getKey()));
            context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file, streamContent.getLength(),
                streamContent.getInputStream());
          } catch (Exception e) {
            context.log("Error importing link template source - " + e, e, true);
          }
          return;
        }
      }
    } else if (entryName.endsWith(".gif")) {
      for (Map.Entry<Long, String> entry : filenames) {
        if (entryName.equals(TEMPLATESORE_PATH + entry.getValue() +
            ".gif")) {
          context.setStatus("Importing " + entryName, false);
          try {
            final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(),
                context.getCurrentRevision().getStorageRevision(), Types.TEMPLATE_PREVIEW_PICTURE,
                context.getNewId(entry.getKey()));
            context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file,
                streamContent.getLength(), streamContent.getInputStream());
          } catch (IOException e) {
            context.log("Error importing template preview - " + e, e, true);
          }
          return;
        }
      }
    } else if (entryName.endsWith(".jpg")) {
      for (Map.Entry<Long, String> entry : filenames) {
        if (entryName.equals(TEMPLATESORE_PATH + entry.getValue() +
            ".jpg")) {
          context.setStatus("Importing " + entryName, false);
          try {
            final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(),
                context.getCurrentRevision().getStorageRevision(), Types.TEMPLATE_PREVIEW_PICTURE,
                context.getNewId(entry.getKey()));
            context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file,
                streamContent.getLength(), streamContent.getInputStream());
          } catch (IOException e) {
            context.log("Error importing template preview - " + e, e, true);
          }
          return;
        }
      }
    } else if (entryName.endsWith("_config.xml")) {
      for (Map.Entry<Long, String> entry : linkTemplateFolders.entrySet()) {
        context.setStatus("Importing " + entryName, false);
        final String name = entryName.substring(TEMPLATESORE_PATH.length(),
            entryName.length() - "_config.xml".length());

        if (entry.getValue().equals(name)) {
          try {
            final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(),
                context.getCurrentRevision().getStorageRevision(), Types.TEMPLATE_GUI_XML,
                context.getNewId(entry.getKey()));
            context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file,
                streamContent.getLength(), streamContent.getInputStream());
          } catch (Exception e) {
            context.log("Error importing link link template configuration - " + e, e, true);
          }
          return;
        }
      }
    }
  }

}
