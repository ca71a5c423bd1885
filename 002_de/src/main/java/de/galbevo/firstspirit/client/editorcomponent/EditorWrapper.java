package de.galbevo.firstspirit.client.editorcomponent;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.DomWriter;
import de.galbevo.common.xml.XmlParsingError;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.database.EntityTypeNotFoundException;
import de.galbevo.firstspirit.access.editor.AccessEditorHolder;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.EditorValueFactory;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataValueImpl;
import de.galbevo.or.SourceAware;
import de.galbevo.or.impl.schema.XMLValue;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides the following functionalities<OL>
 * <LI>preserves the XML character data</LI>
 * <LI>allows access the 'naked' FirstSpirit-Editors which act as generic wrapper classes.</LI>
 * </OL>
 *
 */
@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class EditorWrapper implements XMLValue, AccessEditorHolder, SourceAware {

  private static final long serialVersionUID = 0;
  private static final Class<?> LOGGER = EditorWrapper.class;

  private final static Map<String, String> RENDERER_TAG_MAP = new HashMap<String, String>();
  public static final String DISPLAY_NAME = "FIRSTspirit-Editor";

  private String _toString;

  private transient Element _data;

  private transient Entity _entity;
  private transient String _attributeName;
  private transient GomFormElement _formElement;

  static {
    RENDERER_TAG_MAP.put("firstspirit.production.DOMRenderer", "CMS_INPUT_DOM");
    RENDERER_TAG_MAP.put("firstspirit.gui.client.explorer.editorcomponent.ContentAreaListEditorComponent$Renderer", "CMS_INPUT_CONTENTAREALIST");
    RENDERER_TAG_MAP.put("firstspirit.gui.client.explorer.editorcomponent.LinkEditorListComponent$LinkListRenderableObject", "CMS_INPUT_LINKLIST");
  }

  /**
   * Creates an empty <code>EditorWrapper</code>.
   */
  public EditorWrapper() { this(""); }

  /**
   * Creates an <code>EditorWrapper</code> for the given <code>String</code>.
   *
   * @param data The string to use
   */
  @SuppressWarnings("WeakerAccess")
  public EditorWrapper(String data) {
    if (data == null) {
      _toString = "";
    } else {
      _toString = data;
    }
  }

  /**
   * Creates an <code>EditorWrapper</code> for the given <code>Element</code>.
   *
   * @param data The element to use
   */
  @SuppressWarnings("unused")
  public EditorWrapper(Element data) {
    _data = data;
  }

  @Override
  public void setSource(Entity entity, String attributeName) {
    _entity = entity;
    _attributeName = attributeName;
  }

  @Override
  public String toString() {
    if (_toString == null) {
      if (getData() == null) {
        return "";
      }
      // The string form is built lazily from the element and cached; setData(Element) clears it so
      // the next call re-serializes. US-ASCII output keeps the serialized form free of non-ASCII
      // characters.
      _toString = DomWriter.getXml(getData(), false, false, "US-ASCII").trim();
    }
    // wrap data lacking a value root element
    if (!_toString.startsWith("<CMS_VALUE") && !_toString.startsWith("<VALUE")) {
      _toString = "<CMS_VALUE>" + _toString + "</CMS_VALUE>";
    }
    return _toString;
  }

  /**
   * Returns a clone of this object.  The element data is not cloned, the cloned object will
   * refer to the same <code>Element</code>.  If you need a cloned <code>Element</code>, ask a
   * getter for it and clone it yourself.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  private void writeObject(ObjectOutputStream s) throws IOException {
    // Only _toString survives serialization because the element, entity, attribute name and form
    // element are transient; calling toString() first fills it from the element when only the
    // element was set.
    toString(); // makes sure the serializable string form is present, the element is transient
    s.defaultWriteObject();
  }

  /**
   * Returns the data element of this <code>EditorWrapper</code>, or
   * <code>null</code> if it could not be parsed.
   *
   * @return The contained data element
   */
  public Element getData() {
    // Parsing happens only when no element is cached and the string is non-empty; an empty wrapper
    // yields null instead of a parse of an empty document.
    if (_data == null && _toString != null && _toString.length() > 0) {
      try {
        // The string is trimmed and wrapped in place, so after a successful parse _toString
        // already carries the value root element.
        _toString = _toString.trim();
        if (!_toString.startsWith("<CMS_VALUE") && !_toString.startsWith("<VALUE")) {
          _toString = "<CMS_VALUE>" + _toString + "</CMS_VALUE>";
        }
        _data = XmlUtilities.nparse(_toString).getDocumentElement();
      } catch (XmlParsingError e) {
        Logging.logError("EditorWrapper.getData() -> " + _toString, e, LOGGER);
        // A parse failure leaves _data null, so every later call retries the parse and logs again.
        return null;
      }
    }
    return _data;

  }

  /**
   * Saves a string as editor data.
   *
   * @param value The string to save, which must be valid XML
   */
  @SuppressWarnings("unused")
  protected void setData(String value) {
    if (value == null) {
      throw new NullPointerException("value must not be null!");
    } else {
      // Setting the same string again keeps the parsed element; any other value drops it so it is
      // re-parsed from the new text.
      if (_toString == null || !_toString.equals(value)) {
        _toString = value.trim();
        _data = null;
      }
    }
  }

  /**
   * Saves a DOM element as editor data.
   *
   * @param value The DOM element to save.
   */
  public void setData(Element value) {
    if (value == null) {
      throw new NullPointerException(getClass() + ".setData(Element): null not allowed");
    } else {
      // Element equality is checked before the cached string is dropped, so re-setting the same
      // element does not force a new serialization.
      if (_data == null || !_data.equals(value)) {
        _data = value;
        _toString = null;
      }
    }
  }

  /**
   * Returns the XML section of the contained editor data representing the given language.<BR>
   * If there is no such XML section, the language independent section (containing §) is used,
   * otherwise the first LANG section having children.
   *
   * @param language Language abbreviation
   * @return LANG element of <code>language</code> or <code>null</code> if there is
   * no suitable section in the data.
   */
  @Override
  public Element getDataElement(String language) {
    Element data = getData();
    if (data == null) {
      return null;
    }
    Element sole = null;
    // Scans only direct LANG children. An exact id match returns at once; otherwise "§" overrides
    // any earlier fallback, and a later LANG with children is taken only while nothing has been
    // chosen yet.
    for (Node child = data.getFirstChild(); child != null; child = child.getNextSibling()) {
      if ("LANG".equals(child.getNodeName())) {
        Element lang = (Element) child;
        String langId = lang.getAttribute("id");
        if (language.equals(langId)) {
          return lang;
        } else if ("§".equals(langId)) {
          sole = lang;
        }
        if (sole == null && lang.hasChildNodes()) {
          sole = lang; // fallback: first LANG element which has children
        }
      }
    }
    return sole;
  }

  @Override
  public String getOneLiner() {
    return "(...)";
  }

  /**
   * Returns the editor value of the specified language.
   *
   * @param language editor value for the specified language will be returned.
   * @return The editor value of the specified language, or <code>null</code>.
   */
  public Element getValue(String language) {
    Element data = getData();  // data: <VALUE><LANG id="DEF"><ATTR name="self">...</ATTR></LANG>..</VALUE>
    if (data == null || language == null || language.length() == 0) {
      return null;
    } else {
      for (Node child = data.getFirstChild(); child != null; child = child.getNextSibling()) {
        // getAttributes() is null for non-element children such as text nodes, so those are
        // skipped here.
        Node attr = child.hasAttributes() ? child.getAttributes().getNamedItem("id") : null;
        if (attr == null || !"LANG".equals(child.getNodeName()) || !language.equals(attr.getNodeValue())) {
          continue;
        }
        // found language
        for (child = child.getFirstChild(); child != null; child = child.getNextSibling()) {
          attr = child.hasAttributes() ? child.getAttributes().getNamedItem("name") : null;
          if (attr != null && "ATTR".equals(child.getNodeName()) && "self".equals(attr.getNodeValue())) {
            return (Element) child;
          }
        }
        // Only the first LANG with a matching id is searched; if it has no ATTR named "self", the
        // result is null even when a later LANG matches.
        return null;
      }
    }
    return null;
  }

  /**
   * @deprecated Use {@link #getAccessEditor(SpecialistsBroker, boolean)} instead
   */
  @Deprecated
  @SuppressWarnings("deprecation")
  public EditorValue<?> getAccessEditor(Project project, boolean release) {
    return getAccessEditor(project.getUserService(), release);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EditorValue<?> getAccessEditor(UserService userService, boolean release) {
    return getAccessEditor(UserServiceDelegatingSpecialistsBroker.from(userService), release);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public EditorValue<?> getAccessEditor(SpecialistsBroker broker, boolean release) {
    // Without parsed data or a source set through setSource there is nothing to bind an editor to,
    // so null is returned without touching the broker.
    final Element data = getData();
    if (data == null) {
      return null;
    } else if (_entity == null || _attributeName == null) {
      return null;
    }

    try {
      final GomFormElement formElement = guessGomFormElement(broker, release, _entity, _attributeName);
      if (formElement == null) {
        return null;
      }
      DataImpl proxyData = new DataImpl(null, release);
      // The data value is registered with its proxy container before the editor is created, and
      // the editor is attached back afterwards, so both sides refer to each other.
      DataValueImpl dataValue = new DataValueImpl(proxyData, getVariableName());
      proxyData.add(dataValue);
      EditorValue<?> editor = EditorValueFactory.create(broker, formElement, dataValue, data);
      dataValue.setEditor(editor);
      return editor;
    } catch (RuntimeException e) {
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug(Thread.currentThread().getName() + " - " + e, LOGGER);
      }
    }
    return null;
  }

  private GomFormElement guessGomFormElement(SpecialistsBroker broker, boolean release, Entity entity, String attributeName) {
    GomFormElement formElement;
    // A found form element is cached per instance; the cache ignores the broker and release
    // arguments of later calls.
    if ((formElement = _formElement) != null) {
      return _formElement;
    }
    final List<Language> languages = broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
    final TemplateStoreRoot templateStore = (TemplateStoreRoot) broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, release);
    final String schemaName = entity.getSession().getSchema().getName();
    // The template store schema is matched to the entity's session schema by name.
    for (Schema schema : templateStore.getSchemes().getChildren(Schema.class, true)) {
      if (schemaName.equals(schema.getOrSchema().getName())) {
        for (TableTemplate template : schema.getChildren(TableTemplate.class)) {
          // a bound TableTemplate may no longer be part of the DB schema - account for that
          try {
            // getEntityType() can throw EntityTypeNotFoundException when the template's table is
            // gone from the database schema; that template is skipped and the search continues.
            if (!template.getEntityType().equals(entity.getEntityType())) {
              continue;
            }
            // find appropriate template mapping for language(s)
            for (TableTemplate.Mapping mapping : template.getMappings()) {
              for (Language language : languages) {
                Attribute<?> attribute = mapping.getDBAttribute(language.getAbbreviation());
                if (attribute != null && attributeName.equals(attribute.getName())) {
                  formElement = template.getGomProvider().findEditor(mapping.getName());
                  if (formElement != null) {
                    return (_formElement = formElement);
                  }
                }
                // Language-independent mappings map the same column for every language, so only
                // the first language is tried.
                if (!mapping.isLanguageDependent()) { // language independent mappings need to be checked for one language only
                  break;
                }
              }
            }
          } catch (EntityTypeNotFoundException e) {
            Logging.logDebug("table for template " + template.getUid() + " not found (project id=" + templateStore.getUserService().getProject().getId() + ')', LOGGER);
          }
        }
      }
    }
    // Reached when no mapping in any matching schema maps this column to a form element.
    throw new IllegalArgumentException("no form element found for column " + entity.getEntityType().getName() + '#' + attributeName);
  }

  protected String getVariableName() {
    Element data = getData();
    // The variable name comes from the root element's "name" attribute and is null when that
    // attribute is absent.
    return data != null && data.hasAttribute("name") ? data.getAttribute("name") : null;
  }

  private static boolean hasAttribute(Node node, String name) {
    // Despite its parameter, this checks the value of the node's "name" attribute, e.g.
    // hasAttribute(node, "alt") is true for <ATTR name="alt">.
    Node attr = node.hasAttributes() ? node.getAttributes().getNamedItem("name") : null;
    return attr != null && name.equals(attr.getNodeValue());
  }

  protected String getEditorTag() {
    return guessEditorTag(getData());
  }

  @SuppressWarnings({"OverlyLongMethod", "OverlyComplexMethod"})
  protected static String guessEditorTag(Element data) {
    if (data != null) {
      // third-party tag?
      String tagName = data.getAttribute("tag");
      // An explicit tag attribute wins over every structural guess; getAttribute returns an empty
      // string, not null, when it is absent.
      if (tagName.length() > 0) {
        return tagName;
      }

      // If there is no 'tag' attribute, than see what is closest to the CMS_INPUT_* editor.
      for (Node languageNode = data.getFirstChild(); languageNode != null; languageNode = languageNode.getNextSibling()) {
        if ("LANG".equals(languageNode.getNodeName())) {
          String possibleEditor = null;
          Node self = null;
          for (Node featureNode = languageNode.getFirstChild(); featureNode != null; featureNode = featureNode.getNextSibling()) {
            final String feature = featureNode.getNodeName();
            if ("ATTR".equals(feature)) {
              final Node rcAttr = featureNode.getAttributes().getNamedItem("renderclass");
              if (rcAttr != null) {
                // A renderclass attribute ends the search; an unmapped renderer class returns null
                // rather than trying the other rules.
                return RENDERER_TAG_MAP.get(rcAttr.getNodeValue());
              }
              // Picture hints override an earlier file hint, but a file hint never replaces a
              // picture hint, since it applies only while possibleEditor is still null.
              if (hasAttribute(featureNode, "htmlheight") || hasAttribute(featureNode, "htmlwidth")) {
                possibleEditor = "CMS_INPUT_PICTURE";
              } else if (possibleEditor == null && hasAttribute(featureNode, "alt")) {
                possibleEditor = "CMS_INPUT_FILE";
              }
              final Node nameAttr = featureNode.getAttributes().getNamedItem("name");
              if (nameAttr != null) {
                final String name = nameAttr.getNodeValue();
                if ("SECTION".equalsIgnoreCase(name)) {
                  return "CMS_INPUT_PAGEREF";
                } else if ("self".equals(name)) {
                  self = featureNode;
                }
              }
              // ATTR children only collect hints; the hints are used only after the LANG element
              // has been fully scanned without a definite match.
              continue;
            } else if ("SEL".equals(feature)) {
              continue; // selectables
            } else if ("SECTIONS".equals(feature)) {
              for (Node entry = featureNode.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
                if ("SECTION".equals(entry.getNodeName())) {
                  return "CMS_INPUT_CONTENTAREALIST"; // contentarealist
                } else if ("SELECTED".equals(entry.getNodeName())) {
                  return "CMS_INPUT_SECTIONLIST"; // sectionlist
                }
              }
              continue;
            } else if ("SECTIONS".equals(feature)) {
              for (Node entry = featureNode.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
                if ("SECTION".equals(entry.getNodeName())) {
                  return "FS_LIST";
                } else if ("SELECTED".equals(entry.getNodeName())) {
                  return "CMS_INPUT_SECTIONLIST"; // sectionlist
                }
              }
              continue;
            } else if ("LIST".equals(feature)) {
              return "CMS_INPUT_CONTENTLIST";
            } else if ("DATE".equals(feature)) {
              return "CMS_INPUT_DATE";
            } else if ("table".equals(feature)) {
              return "CMS_INPUT_DOMTABLE";
            } else if ("DOM".equals(feature)) {
              return "CMS_INPUT_DOM";
            } else if ("REF".equals(feature)) {
              // The REF kind is decided by the names of the elements that follow it in the same
              // LANG, e.g. a later HSPACE means picture and a later ALT means file.
              final Set<String> siblingNodeNames = new HashSet<String>();
              Node sibling = featureNode;
              while ((sibling = sibling.getNextSibling()) != null) {
                siblingNodeNames.add(sibling.getNodeName());
              }
              if (siblingNodeNames.contains("HSPACE")) {
                return "CMS_INPUT_PICTURE"; // picture
              } else if (siblingNodeNames.contains("ALT")) {
                return "CMS_INPUT_FILE"; // file
              } else {
                return "CMS_INPUT_PAGEREF"; // pageref
              }
            } else if ("LINK".equals(feature)) {
              return "CMS_INPUT_LINK"; // link
            } else if ("LINKS".equals(feature)) {
              return "CMS_INPUT_LINKLIST"; // link list
            } else if ("FIG".equals(feature) || "NUM".equals(feature)) {
              return "CMS_INPUT_NUMBER"; // number
            } else if ("TEXT".equals(feature)) {
              return "CMS_INPUT_TEXT"; // plain text
            } else if ("STATE".equals(feature)) {
              return "CMS_INPUT_TOGGLE";
            } else if ("TARGET".equals(feature)) {
              return "FS_REFERENCE";
            } else if ("DATA".equals(feature)) {
              return "FS_LIST";
            }
          }
          // Hints from one LANG are returned before later LANG elements are examined.
          if (possibleEditor != null) {
            return possibleEditor;
          }
          if (self != null) {
            // getNodeValue() of an element node is null in DOM, so this check succeeds only for
            // nodes whose value is text.
            String nodeValue = self.getNodeValue();
            if (nodeValue != null && nodeValue.startsWith("pageref:")) {
              return "CMS_INPUT_PAGEREF";
            }
          }
        }
      }
    }
    return null;
  }

  @Override
  public int hashCode() {
    // Derived from the class and the normalized string form, consistent with equals; calling it
    // may serialize or wrap the data and update _toString.
    return 891387592 + (getClass().hashCode() ^ 31 * toString().hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    // Only instances of exactly the same class compare equal, and only by their normalized string
    // form, so the source entity and attribute do not count.
    return obj == this || obj != null && obj.getClass() == getClass() && toString().equals(obj.toString());
  }

}
