/*
 * Converts a rich-text DomNode tree to and from the XML used for translation export and import,
 * and declares the DTD elements that XML uses. Export walks the tree recursively. Link nodes go to
 * LinkTranslationHelper and text nodes become XML text. Every other non-root node becomes a FORMAT
 * element named after its tag, carrying table, cell or list settings as attributes or ATTRIBUTE
 * children. Import walks the XML the other way: it resolves each FORMAT name against the template
 * store's format templates, appends a matching child DomNode and recurses into it, with
 * whitespace-only text kept or dropped depending on the export version in the import context.
 */
package de.galbevo.firstspirit.client.access.editor.translation.handler.value;

import de.galbevo.firstspirit.access.editor.value.BinaryMediumImpl;
import de.galbevo.firstspirit.access.editor.value.DefaultDomNode;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.DomNodeType;
import de.galbevo.firstspirit.access.editor.value.LinkDomNode;
import de.galbevo.firstspirit.access.editor.value.ListDomNode;
import de.galbevo.firstspirit.access.editor.value.TableCell;
import de.galbevo.firstspirit.access.editor.value.TableDomNode;
import de.galbevo.firstspirit.access.editor.value.TableRowDomNode;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationExportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationHelper;
import de.galbevo.firstspirit.client.access.editor.translation.TranslationImportConfiguration;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.Attribute;
import de.galbevo.firstspirit.client.access.editor.translation.dtd.ElementType;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.localization.ExportContext;
import de.galbevo.firstspirit.store.localization.ImportContext;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Helper class for translation of {@link DomNode}s.
 */
public class DomNodeTranslationHelper {

  /** regex pattern to retrieve the FS major, minor and patch versions from the export version */
  private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\w*\\.(\\d+)(?:\\.(?:\\d+))?");

  /**
   * Lets the parent hold any number of children and declares ATTRIBUTE and FORMAT with the
   * attributes that the export writes and importTranslation, configureList and configureTableCell
   * read back; only name is required on FORMAT.
   */
  public static void extendDTD(ElementType parentType) {
    parentType.setQuantifier(ElementType.Quantifier.ANY);

    final ElementType attributeElem = parentType.getElementType("ATTRIBUTE");
    attributeElem.setQuantifier(ElementType.Quantifier.ANY);
    attributeElem.addAttribute("name", Attribute.Type.CDATA);
    attributeElem.addAttribute("value", Attribute.Type.CDATA);

    final ElementType formatElem = parentType.getElementType("FORMAT");
    formatElem.setQuantifier(ElementType.Quantifier.ANY);
    formatElem.addAttribute("name", Attribute.Type.CDATA, true /* #REQUIRED */);
    //ListDomNode
    formatElem.addAttribute("pre", Attribute.Type.CDATA);
    //TableFormatTemplate, ListDomNode
    formatElem.addAttribute("style", Attribute.Type.CDATA);
    //ListDomNode
    formatElem.addAttribute("start", Attribute.Type.NMTOKEN);
    // Holds BinaryMediumImpl.MEDIA_REF_PREFIX followed by a media UID, as written for lists on
    // export and split apart again by configureList.
    formatElem.addAttribute("mediaref", Attribute.Type.CDATA);
    //TableDomNode.Cell
    formatElem.addAttribute("col", Attribute.Type.NMTOKEN);
    // colspan and rowspan are written only when greater than 1; on import configureTableCell turns
    // them into spans and copies any other FORMAT attribute, such as col, row, align or valign,
    // onto the cell element.
    formatElem.addAttribute("colspan", Attribute.Type.NMTOKEN);
    formatElem.addAttribute("row", Attribute.Type.NMTOKEN);
    formatElem.addAttribute("rowspan", Attribute.Type.NMTOKEN);
    formatElem.addAttribute("align", Attribute.Type.NMTOKEN);
    formatElem.addAttribute("valign", Attribute.Type.NMTOKEN);

    // A FORMAT may nest text, further FORMAT elements, LINK and ATTRIBUTE, matching what
    // exportDomNode produces recursively.
    formatElem.allowContentElementTypes(
            "#PCDATA",
            formatElem.getName(),
            "LINK",
            attributeElem.getName());
  }

  /**
   * Appends the XML form of domNode and its whole subtree under intoNode; for a root node tagged
   * DOM only its children are written.
   */
  public static void exportTranslatable(
          final DomNode domNode,
          final Element intoNode,
          final ExportContext<TranslationExportConfiguration> context) {

    exportDomNode(domNode, intoNode, context);
  }

  private static void exportDomNode(
          final DomNode domNode,
          final Element intoNode,
          final ExportContext<TranslationExportConfiguration> context) {

    // Dispatches on node type: links delegate so their translatable parts are written by
    // LinkTranslationHelper, text becomes a text node, and all remaining types go through
    // exportDefaultDomNode, which recurses back here for children.
    if (domNode.getNodeType() == DomNodeType.LINK) {
      LinkTranslationHelper.exportTranslatable(((LinkDomNode) domNode).getLink(), intoNode, context);
    } else if (domNode.getNodeType() == DomNodeType.TEXT) {
      final String nodeString = domNode.toString();
      // Empty text adds no node, so the export never contains empty text nodes.
      if(nodeString.length() > 0) {
        final Text textNode = intoNode.getOwnerDocument().createTextNode(nodeString);
        intoNode.appendChild(textNode);
      }
    } else {
      exportDefaultDomNode(domNode, intoNode, context);
    }
  }

  private static void exportDefaultDomNode(
          final DomNode domNode,
          Element intoNode,
          final ExportContext<TranslationExportConfiguration> context) {

    final String tagName = domNode.getTagName();
    // Every non-root node gets a FORMAT element named by its tag, which then becomes the insertion
    // point for its attributes and children.
    if (!"DOM".equals(tagName)) {

      final Element element = intoNode.getOwnerDocument().createElement("FORMAT");
      element.setAttribute("name", tagName);
      intoNode.appendChild(element);
      // Reassigning the parameter makes the attribute code and the child loop below write into the
      // new FORMAT element instead of the caller's node.
      intoNode = element;

      /* set attributes */
      if (domNode instanceof TableDomNode) {

        TableDomNode table = (TableDomNode) domNode;
        final TableFormatTemplate tableFormatTemplate = table.getTableFormatTemplate();
        if (tableFormatTemplate != null) {
          // The table's style carries the UID of its table format template; importTranslation
          // resolves it with getTableFormatTemplate when the FORMAT name is table.
          intoNode.setAttribute("style", tableFormatTemplate.getUid());
        }

      } else if (domNode instanceof TableCell) {

        final TableCell cell = (TableCell) domNode;
        // Spans of 1 are omitted; e.g. colspan 2 with rowspan 1 yields only colspan="2".
        if (cell.getColSpan() > 1) {
          intoNode.setAttribute("colspan", String.valueOf(cell.getColSpan()));
        }
        if (cell.getRowSpan() > 1) {
          intoNode.setAttribute("rowspan", String.valueOf(cell.getRowSpan()));
        }

        /* export attributes */
        final Element cellElement = cell.getElement();
        final NamedNodeMap attributes = cellElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
          final Node attribute = attributes.item(i);
          final String name = attribute.getNodeName();
          // Attributes already on the FORMAT element (name and any span just set) are not
          // repeated; every other attribute of the cell's backing element becomes an ATTRIBUTE
          // child, which import writes back onto the cell element.
          if (!intoNode.hasAttribute(name)) {
            final Element attributeElement = intoNode.getOwnerDocument().createElement("ATTRIBUTE");
            attributeElement.setAttribute("name", name);
            attributeElement.setAttribute("value", attribute.getNodeValue());
            intoNode.appendChild(attributeElement);
          }
        }
      } else if (domNode instanceof ListDomNode) {
        final ListDomNode list = (ListDomNode) domNode;

        /* style attribute */
        if (list.getStyle() != ListDomNode.Style.DEFAULT) {
          // The style is written as its numeric index, which configureList maps back through
          // Style.forIndex.
          intoNode.setAttribute("style", String.valueOf(list.getStyle().getIndex()));
        }

        /* pre attribute */
        if (list.getPre() != null && !"".equals(list.getPre())) {
          intoNode.setAttribute("pre", list.getPre());
        }

        /* start attribute */
        if (list.getStart() > 0) {
          // Only a positive start is written; zero or below leaves the attribute off, so import
          // keeps the new list's own start.
          intoNode.setAttribute("start", String.valueOf(list.getStart()));
        }

        /* mediaref attribute */
        final Media media = list.getMedia();
        if (media != null) {
          intoNode.setAttribute("mediaref", BinaryMediumImpl.MEDIA_REF_PREFIX + media.getUid());
        }
      }

      // Children are exported in order into the new FORMAT element, giving nested FORMAT elements
      // for nested nodes.
      for (DomNode child : domNode.getChildren()) {
        exportDomNode(child, intoNode, context);
      }

    } else { // root dn -> no <FORMAT name="DOM"> node
      for (DomNode child : domNode.getChildren()) {
        exportDomNode(child, intoNode, context);
      }
    }
  }

  /**
   * Imports one XML node into domNode. FORMAT and CMS_CELL create format children, LINK and
   * CMS_LINK append links, ATTRIBUTE sets an attribute on the current table cell, and text is
   * appended to the current node. Only when a new container DomNode was created does it recurse
   * over the XML node's children with that node as parent; an unknown format template is logged
   * and its whole subtree is skipped.
   */
  public static void importTranslation(
          final DomNode domNode,
          final Node importNode,
          final ImportContext<TranslationImportConfiguration> context) {

    DomNode parentDomNode = null;
    final StoreAgent storeAgent = context.requireSpecialist(StoreAgent.TYPE);
    final TemplateStoreRoot templateStore = (TemplateStoreRoot)
            storeAgent.getStore(Store.Type.TEMPLATESTORE, false);

    if (importNode.getNodeType() == Node.ELEMENT_NODE) {

      final Element e = (Element) importNode;
      final String tagName  = e.getTagName();
      if ("FORMAT".equals(tagName) || "CMS_CELL".equals(tagName)) {
        /* get format template, append node */

        final FormatTemplates formatTemplates = templateStore.getFormatTemplates();

        String formatName;
        // CMS_CELL elements carry no name attribute and always map to the td format template.
        if ("CMS_CELL".equals(tagName)) {
          formatName = "td";
        } else {
          formatName = e.getAttribute("name");
        }
        final FormatTemplate formatTemplate = formatTemplates.getFormatTemplate(formatName);
        if (formatTemplate != null) {

          // Only a DefaultDomNode takes arbitrary format children; under a ListDomNode only li is
          // accepted, and any other combination leaves parentDomNode null so the element's content
          // is dropped.
          if (domNode instanceof DefaultDomNode) {
            DomNode newChildNode = null;

            /* look for a table template */
            if ("table".equals(formatName)) {

              final String tableStyle = e.getAttribute("style");
              // A table whose style names a known table format template is built from it; a
              // missing style, or an unknown one (which is also logged), falls back to the plain
              // table format template below.
              if (!StringUtil.isEmpty(tableStyle)) {
                final TableFormatTemplate tableFormatTemplate = formatTemplates.getTableFormatTemplate(tableStyle);
                if (tableFormatTemplate != null) {
                  newChildNode = ((DefaultDomNode) domNode).appendChild(tableFormatTemplate);
                } else {
                  context.logError("Table format template '" + tableStyle + "' not found");
                }
              }
            }

            // List and cell settings are applied only on this generic path; a node created from a
            // table format template is taken as it is.
            if (newChildNode == null) {
              newChildNode = ((DefaultDomNode) domNode).appendChild(formatTemplate);
              /* configure list node */
              if (newChildNode instanceof ListDomNode) {
                configureList((ListDomNode) newChildNode, e, context);
              } else if (newChildNode instanceof TableCell) {
                configureTableCell((TableCell) newChildNode, e);
              }
            }
            // The new node becomes the parent for this element's XML children.
            parentDomNode = newChildNode;

          } else if ("li".equals(formatName) && domNode instanceof ListDomNode) {
            // A list item is appended through the list's own appendChild rather than from the li
            // format template.
            parentDomNode = ((ListDomNode) domNode).appendChild();
          }

        } else {
          context.logError("Format template '" + formatName + "' not found");
        }

      } else if ("LINK".equals(tagName) || "CMS_LINK".equals(tagName)) {
        /* create link, append node */

        if (domNode instanceof DefaultDomNode) {
          final Link link = LinkTranslationHelper.createLink(e, context);
          // A link creates no parent for recursion, so XML content inside LINK reaches the tree
          // only through createLink; a null link appends nothing.
          if (link != null) ((DefaultDomNode) domNode).appendChild(link);
        }
      } else if ("ATTRIBUTE".equals(tagName)) {
        if (domNode instanceof TableCell) {
          final Element cell = ((TableCell) domNode).getElement();
          // Restores an attribute exported as an ATTRIBUTE child onto the cell's backing element;
          // outside a table cell the element is ignored.
          cell.setAttribute(e.getAttribute("name"), e.getAttribute("value"));
        }
      }

    } else if (importNode.getNodeType() == Node.TEXT_NODE
            && domNode instanceof DefaultDomNode
            && !(domNode instanceof TableDomNode)
            && !(domNode instanceof TableRowDomNode)) {
      /* append string to current domNode */

      final Text text = (Text) importNode;
      // Text is appended only to a DefaultDomNode that is neither a table nor a table row, so text
      // between table, tr and cell elements is discarded.
      final String textContent = TranslationHelper.cleanUpText(text.getTextContent());

      // Empty text is always dropped; whitespace-only text such as "  " has an empty trim and is
      // kept only if importTextNodesContainingWhitespacesOnly allows it for the export version.
      if (!StringUtil.isEmpty(textContent)
              && (importTextNodesContainingWhitespacesOnly(context)
              || !StringUtil.isEmpty(textContent.trim())))
        ((DefaultDomNode) domNode).appendChild(textContent);
    }

    // Children are imported in document order, so they are appended to the new node in the same
    // order.
    if (parentDomNode != null) {
      Node child = importNode.getFirstChild();
      while (child != null) {
        importTranslation(parentDomNode, child, context);
        child = child.getNextSibling();
      }
    }
  }

  /**
   * Decides from the export version whether whitespace-only text is imported: major 4 needs build
   * 435 or higher, 5.0 needs build 3 or higher, 5.1 and later pass, majors above 5 pass, majors
   * below 4 fail, and an unrecognized version passes.
   */
  private static boolean importTextNodesContainingWhitespacesOnly(final ImportContext<TranslationImportConfiguration> context) {
    final String exportVersion = context.getExportVersion();
    // a trailing fourth number (if present) is ignored
    final Matcher matcher = VERSION_PATTERN.matcher(exportVersion);
    // The whole string must match. For example, "5.0.3" gives major 5, minor 0, build 3 and
    // returns true, while "4.2.434" returns false. "5.2b.1.7" matches with the letter and the
    // fourth number ignored, but "5.0" has no third number, fails the match and returns true.
    if(matcher.matches()) {
      final MatchResult matchResult = matcher.toMatchResult();
      final int major = Integer.parseInt(matchResult.group(1));
      final int minor = Integer.parseInt(matchResult.group(2));
      final int build = Integer.parseInt(matchResult.group(3));
      // 5.0 with build < 3 and 4.x with build < 435 are bad
      if (major == 5) {
        // For "5.0.2", minor is 0 and build is 2, so this returns false; any minor above 0 returns
        // true regardless of build.
        return minor > 0 || build >= 3;
      } else if (major == 4) {
        return build >= 435;
      } else {
        return major > 5;
      }
    } else {
      // version not recognized
      return true;
    }
  }


  /**
   * Copies the imported FORMAT or CMS_CELL element's attributes onto the new cell: rowspan and
   * colspan become spans, name is skipped, and everything else is set on the cell's backing
   * element. Names are compared case-insensitively, and a non-numeric span throws
   * NumberFormatException.
   */
  private static void configureTableCell(final TableCell tableCellDomNode, final Element tableCellElement) {

    final NamedNodeMap attributes = tableCellElement.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      final Node attribute = attributes.item(i);

      final String name = attribute.getNodeName();
      final String value = attribute.getNodeValue();

      if ("name".equalsIgnoreCase(name)) {
        // handled before
      } else if ("rowspan".equalsIgnoreCase(name)) {
        if (!StringUtil.isEmpty(value)) {
          tableCellDomNode.setRowSpan(Integer.parseInt(value));
        }
      } else if ("colspan".equalsIgnoreCase(name)) {
        if (!StringUtil.isEmpty(value)) {
          tableCellDomNode.setColSpan(Integer.parseInt(value));
        }
      } else {
        tableCellDomNode.getElement().setAttribute(name, value);
      }
    }
  }

  /**
   * Reads back the list attributes written on export; an absent or empty attribute leaves that
   * list setting unchanged, and non-numeric style or start values throw NumberFormatException.
   */
  private static void configureList(
          final ListDomNode listDomNode,
          final Element listElement,
          final ImportContext<TranslationImportConfiguration> context) {

    /* style attribute */
    String value = listElement.getAttribute("style");
    if (!StringUtil.isEmpty(value))
      listDomNode.setStyle(ListDomNode.Style.forIndex(Integer.parseInt(value)));

    /* pre attribute */
    value = listElement.getAttribute("pre");
    if (!StringUtil.isEmpty(value))
      listDomNode.setPre(value);

    /* start attribute */
    value = listElement.getAttribute("start");
    if (!StringUtil.isEmpty(value))
      listDomNode.setStart(Integer.parseInt(value));

    /* mediaref attribute */
    value = listElement.getAttribute("mediaref");
    // The value must start with MEDIA_REF_PREFIX; the rest is the UID looked up in the media
    // store, and a value without the prefix or an unknown UID sets no media.
    if (!StringUtil.isEmpty(value)) {
      if (value.startsWith(BinaryMediumImpl.MEDIA_REF_PREFIX)) {
        final String uid = value.substring(BinaryMediumImpl.MEDIA_REF_PREFIX.length());
        final StoreAgent storeAgent = context.requireSpecialist(StoreAgent.TYPE);
        final Store mediaStore = storeAgent.getStore(Store.Type.MEDIASTORE, false);
        final IDProvider media = mediaStore.getStoreElement(uid, Media.UID_TYPE);
        if (media != null) listDomNode.setMedia((Media) media);
      }
    }
  }
}
