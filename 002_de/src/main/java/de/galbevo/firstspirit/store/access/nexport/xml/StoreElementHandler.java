/*
 * Rewrites an exported XML element tree in place before it leaves the export. Starting at the
 * given element, convert visits every attribute of that element and then recurses into each child
 * element, so all descendants are handled too. Attributes named in the removal set are deleted.
 * Values of the two ID sets are parsed as longs and replaced with the numbers IdMappingUtil
 * returns for the export context. Values that do not parse are logged and left unchanged.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.nexport.IdMappingUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler implementation for {@link StoreElement}s which maps ids and project ids in the exported xml
 * and removes attributes that are not exported.
 *
 */
public class StoreElementHandler extends AbstractXmlHandler<StoreElement> {

  /**
   * Key passed to the Logging calls.
   */
  private static final Class<?> LOGGER = StoreElementHandler.class;

  /**
   * Exact, case-sensitive names whose values go through getMappedId.
   */
  private static final Set<String> ID_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "id", "target", "query", "emptypageid", "startnodeid", "pageref", "reference",
      "templateSetId", "templateSet", "defaultStyleTemplate")));

  /**
   * Names whose values go through getMappedProjectId instead.
   */
  private static final Set<String> PROJECT_ID_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "templateid", "pagetemplate", "sectiontemplate", "tabletemplate", "workflowid"
  )));

  /**
   * Checked before the ID sets, so any name listed here is removed, never mapped.
   */
  private static final Set<String> REMOVABLE_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "perm", "workflowPerm", "tasks", "color", "writeLock", "releasedby", "releaserequestby",
      "pp", "revision", "releaseRevision", "pictureRevision", "fileRevision", "writeLock",
      "release", "layer", "editor", "version", "lastchange"
  )));

  @Override
  public Class<StoreElement> getTargetClass() {
    return StoreElement.class;
  }

  @Override
  public Element exportXml(ExportContext context, StoreElement element, Element xml) {
    // The element tree is changed in place, so the incoming xml is returned as the result.
    convert(context, xml);
    return xml;
  }

  static void convert(ExportContext context, final Element element) {
    final Attr[] attributes = getAttributes(element);
    for (final Attr attribute : attributes) {
      final String name = attribute.getName();
      if (REMOVABLE_ATTRIBUTES.contains(name)) {
        element.removeAttribute(name);
      } else {
        try {
          if (ID_ATTRIBUTES.contains(name)) {
            // map ids
            final long id = Long.parseLong(attribute.getValue());
            // Example: id="42" becomes the decimal string of getMappedId(context, 42). A value
            // like "abc" throws before mapping, so the attribute stays unchanged.
            final long mappedId = IdMappingUtil.getMappedId(context, id);
            attribute.setValue(String.valueOf(mappedId));
          } else if (PROJECT_ID_ATTRIBUTES.contains(name)) {
            // map project ids
            final long projectId = Long.parseLong(attribute.getValue());
            final long mappedProjectId = IdMappingUtil.getMappedProjectId(context, projectId);
            attribute.setValue(String.valueOf(mappedProjectId));
          }
        } catch (final NumberFormatException e) {
          // A parse failure affects only this attribute; the loop goes on with the rest.
          if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("Unable to parse id: " + name + "=\"" + attribute.getValue() + "\" - " + e, e, LOGGER);
          }
        }
      }
    }

    // Only element nodes are descended into; text and other node types are passed over.
    for (final Node node : getChildren(element)) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        convert(context, (Element) node);
      }
    }
  }
}
