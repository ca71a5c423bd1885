package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;

import org.w3c.dom.Element;

/**
 * The LinkRenderer is used to render a single link directly.
 *
 */
public class LinkRenderer extends ElementRenderer {

  private static final String CONTEXT_VARIABLE = "#link";
  private final Link _link;

  /**
   * @param gc   generation context to use
   * @param link the link to render
   */
  LinkRenderer(AbstractGenerationContext gc, Link link) {
    this(gc, link, null);
  }

  LinkRenderer(AbstractGenerationContext gc, Link link, ElementTemplateProvider templateProvider) {
    super(gc, link.getNode(), templateProvider);
    _link = link;
    // The link is available to the template as the variable "#link".
    _setVariableValue(CONTEXT_VARIABLE, _link);
  }

  @Override
  public Object getContent() {
    return _link.getText();
  }

  public LinkTemplate getLinkTemplate() {
    return _link.getTemplate();
  }


  @Override
  protected TemplateDocument getTagTemplate() {
    final LinkTemplate linkTemplate = _link.getTemplate();

    if (linkTemplate == null) {
      // A link without a template cannot be rendered; the message names the type and text to help
      // locate it.
      throw new NullPointerException("link has no template assigned, type " + _link.getTypeName() +
                                     ", link text '" + _link.getText() + '\'');
    } else {
      TemplateDocument template;
      try {
        template = linkTemplate.getTemplateDocument(_gc.getTemplateSet());
      } catch (ParsingError parsingError) {
        throw new RuntimeException("cannot parse link template '" + linkTemplate.getUid() + "' (id=" +
                                   linkTemplate.getId() + "), template set '" + _gc.getTemplateSet().getUid() +
                                   "': " + parsingError.getMessage(), parsingError);
      }

      return template;
    }
  }

  @Override
  public String getInfo() {
    LinkTemplate linkTemplate = _link.getTemplate();
    if (linkTemplate != null) {
      return "Linktemplate '" + linkTemplate.getUid() + "' (id=" + linkTemplate.getId() + ')';
    } else {
      Element node = _link.getNode();
      // Without a template object, the info falls back to the raw template and type attributes of
      // the link node.
      return "Linktemplate '" + node.getAttribute("linktemplate") + "', type='" +
             _link.getNode().getAttribute("type") + '\'';
    }
  }

  // method provides access to local variables in gom templates
  @Override
  public Object _getValue(String varName) {
    Object val = super._getValue(varName);
    
    if (val != null) {
      // we already found a value in the local variable space / temptemplate / internal attributes.
      // if we find another value in the linked textnode formdata this will be ignored!      
      return val;
    }
    
    // see if we find a field in the linked  textnodes forms with the given fieldname
    val = _link.get(varName);
    // Link form values are preprocessed with their form editor in the data language before use.
    final GomFormElement formEditor = _link.getFormData().getForm().findEditor(varName);
    val = _gc.preprocessFormValue(val, formEditor, _gc.getDataLanguage());
    
    // not found any value? ignore, just return null
    if (val != null) {
      // store the value in this local instance for faster access next time
      _setVariableValue(varName, val);
    }
    

    return val;

  }

}
