package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;
import de.galbevo.firstspirit.store.access.templatestore.TemplateImpl;

import org.w3c.dom.Element;

/**
 * Handler implementation for templates which puts the pageref uid instead of the pageref id into the xml.
 *
 */
public class TemplateHandler extends AbstractXmlHandler<TemplateImpl> {

  @Override
  public Class<TemplateImpl> getTargetClass() {
    return TemplateImpl.class;
  }

  @Override
  public Element exportXml(final ExportContext context, final TemplateImpl element, final Element xml) {
    // Read before the xml is changed; the pageref id is never exported, only its uid.
    final PageRef pageRef = element.getPreviewPageRef();
    // remove previewPageRef attribute
    xml.removeAttribute("previewPageRef");
    // With no preview pageref, any uid attribute is removed, so the uid appears only when a
    // pageref exists.
    if (pageRef != null) {
      xml.setAttribute("previewPageRefUid", pageRef.getUid());
    } else {
      xml.removeAttribute("previewPageRefUid");
    }
    return xml;
  }
}
