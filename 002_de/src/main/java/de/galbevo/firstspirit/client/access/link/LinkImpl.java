/*
 * Wraps a DOM element that holds one link and reads and writes the link's values through a
 * form-backed Data object. Generic links (template editor name "genericLink") keep their values as
 * serialized data in the element's first child, while other links keep them as element attributes.
 * getData builds the Data object lazily from the element and caches it in _data, and every
 * attribute or template change sets _data to null so the next read rebuilds it. setData writes
 * values back, replacing the child for generic links or rewriting attributes otherwise. Links in
 * legacy storage get their attribute values moved into the data object while it is built, and
 * references returned by findReferences write changes back to the element.
 */
package de.galbevo.firstspirit.client.access.link;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.DatasetEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ReferenceEditorValue;
import de.galbevo.firstspirit.access.editor.TextualEditorValue;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ExternalReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.ReferenceChangeSupport;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.templatestore.ExtendedGomSourceProvider;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Access to a link stored in an XML node.
 */
public class LinkImpl implements Link {

  /**
   * stores the section id.
   */
  @Deprecated
  public static final String SECTION_ID = "section_id";
  /**
   * stores the anchor of a section. An #-char is appended before this value.
   */
  @Deprecated
  public static final String SECTION_ANCHOR = "section_anchor";
  /**
   * contains the serialized mediaStoreElement.
   */
  @Deprecated
  public static final String MEDIA = "mediaref";
  /**
   * contains the serialized remote configuration name of the media.
   */
  @Deprecated
  public static final String REMOTE_MEDIA = "mediaref_remote";
  /**
   * contains the serialized remote configuration name of the page.
   */
  @Deprecated
  public static final String REMOTE_REFERENCE = "sitestoreref_remote";
  /**
   * contains the symbolic name of the referenced section.
   */
  @Deprecated
  public static final String SECTION = "section";
  /**
   * contains the symbolic name of the referenced sectiontemplate.
   */
  @Deprecated
  public static final String SECTIONTEMPLATE = "sectiontemplate";
  /**
   * contains an external reference.
   */
  @Deprecated
  public static final String EXTERNAL = "ref";
  /**
   * contains the language of a reference.
   */
  @Deprecated
  public static final String LANGUAGE = "language";
  /**
   * contains the symbolic name of the referenced page.
   */
  @Deprecated
  public static final String REFERENCE = "sitestoreref";
  /**
   * Shared form definition configured once in the static block below, so that any field may be
   * empty and values are not kept per language.
   */
  private static final GomText EMPTY_FORM = new GomText();
  static {
    // Allow all edit fields to be empty
    EMPTY_FORM.setAllowEmpty(YesNo.YES);
    EMPTY_FORM.setUseLanguages(YesNo.NO);
  }

  /** the xml node that holds the link in the page's formdata. */
  private final Element _node;
  /** when reading/writing data from form data, should we operate on the workspace or release version? */
  private final boolean _release;
  /** the brokers session. */
  private SpecialistsBroker _specialistsBroker;
  /** a data object that stores the link information. */
  private Data _data;
  /** the language of the link at the time it was read from or written to the link node. */
  private Language _dataLanguage;

  /**
   * Only stores its arguments; the element is not parsed until getData is first called.
   */
  public LinkImpl(final Element node, final SpecialistsBroker specialistsBroker, final Language language, final boolean release) {
    _node = node;
    _specialistsBroker = specialistsBroker;
    _release = release;
    _dataLanguage = language;
  }

  /**
   * Wraps the user service in a broker so all lookups go through the same broker path.
   */
  public LinkImpl(final Element node, final UserService userService, final Language language, final boolean release) {
    this(node, UserServiceDelegatingSpecialistsBroker.from(userService), language, release);
  }

  public LinkImpl(final LinkTemplate linkTemplate, final UserService userService, final Language language, final boolean release) {
    this(linkTemplate, UserServiceDelegatingSpecialistsBroker.from(userService), language, release);
  }

  /**
   * Creates a detached CMS_LINK element in a new document, marked as a generic link for the given
   * template; it has no data child until setData is called.
   */
  LinkImpl(final LinkTemplate linkTemplate, final SpecialistsBroker broker, final Language language, final boolean release) {
    this(XmlUtilities.createDocument().createElement("CMS_LINK"), broker, language, release);
    _node.setAttribute("type", "genericLink");
    _node.setAttribute("linktemplate", linkTemplate.getUid());
  }

  SpecialistsBroker getSpecialistsBroker() {
    return _specialistsBroker;
  }

  void setSpecialistsBroker(final SpecialistsBroker value) {
    _specialistsBroker = value;
  }

  @Override
  public Element getNode() {
    return _node;
  }

  @Override
  public String getTypeName() {
    return _node.getAttribute("type");
  }

  @Override
  public String getTemplateName() {
    return _node.getAttribute("linktemplate");
  }

  @Override
  public LinkTemplate getTemplate() {
    // Resolves the template from the "linktemplate" attribute in the template store of the
    // workspace or release version chosen by _release.
    final String uid = this.getTemplateName();
    final TemplateStoreRoot templateStore = (TemplateStoreRoot) getSpecialistsBroker()
            .requireSpecialist(StoreAgent.TYPE)
            .getStore(Store.Type.TEMPLATESTORE, _release);
    LinkTemplate template = (LinkTemplate) templateStore.getStoreElement(uid, IDProvider.UidType.TEMPLATESTORE_LINKTEMPLATE);

    if (template == null) {
      // Fallback when the full uid is not found: the part after the last dot is dropped and the
      // shorter name is tried. For example, "teaser.internal@pool" becomes "teaser", then gets
      // "@pool" appended back because "teaser" has no '@', giving "teaser@pool".
      final int subNameIndex = uid.lastIndexOf('.');
      if (subNameIndex > -1) {
        String configName = uid.substring(0, subNameIndex);
        final int packagePoolNameIndex = uid.lastIndexOf('@');
        if (packagePoolNameIndex != -1 && configName.indexOf('@') == -1) {
          configName += uid.substring(packagePoolNameIndex);
        }
        template = (LinkTemplate) templateStore.getStoreElement(configName, IDProvider.UidType.TEMPLATESTORE_LINKTEMPLATE);
        // A template found this way may have a different form than the cached data was built for,
        // so the cache is dropped; each call that resolves through this fallback discards it
        // again.
        if (template != null) {
          _data = null;
        }
      }
    }
    return template;
  }

  static boolean isGenericLinkTemplate(final LinkTemplate template) {
    // Returns false for a null template, so callers can pass an unresolved template.
    return template != null && "genericLink".equals(template.getEditorName());
  }

  @Override
  public void setTemplate(final LinkTemplate linkTemplate) {
    // Assigning the same uid again keeps the cached data; a different uid invalidates it because
    // the form may change.
    if (!this.getTemplateName().equals(linkTemplate.getUid())) {
      _node.setAttribute("linktemplate", linkTemplate.getUid());
      _data = null;
    }
  }

  @Override
  public String getText() {
    final LinkTemplate template = this.getTemplate();
    // For generic links the text is taken from the raw XML text node as long as no data object is
    // loaded, so a simple read does not build the data. Otherwise it comes from the template's
    // text editor. Non-generic links use the "text" attribute, which DOM returns as "" when
    // absent.
    if (isGenericLinkTemplate(template)) {
      if (_data == null) {
        final Node textNode = this.getTextNode();
        if (textNode != null) {
          return textNode.getNodeValue();
        }
      }

      final String editorName = template.getTextEditorName();
      if (editorName == null) {
        // Templates without a text editor have no text, so the result is empty rather than null.
        return "";
      } else {
        return Objects.toString(this.getData().get(editorName).getEditor().get(EditorValue.SOLE_LANGUAGE));
      }
    } else {
      return _node.getAttribute("text");
    }
  }

  @Override
  public void setText(final String text) {
    final LinkTemplate template = this.getTemplate();
    // Generic links write through the template's text editor and are only re-serialized when the
    // value really changes. A template without a text editor ignores the call.
    if (isGenericLinkTemplate(template)) {
      final String editorName = template.getTextEditorName();
      if (editorName != null) {
        final Data data = this.getData();
        final EditorValue<String> editor = (EditorValue<String>)data.get(editorName).getEditor();
        final String oldValue = editor.get(EditorValue.SOLE_LANGUAGE);
        if (!NullSafe.equal(oldValue, text)) {
          try {
            editor.set(EditorValue.SOLE_LANGUAGE, text);
          } catch (InvalidValueException e) {
            Logging.logWarning(e.toString(), e, LinkImpl.class);
          }
          this.setData(data);
        }
      }
    } else {
      // Non-generic links keep the text as an attribute, so the cached data is dropped to pick up
      // the new attribute on the next read.
      _node.setAttribute("text", text);
      _data = null;
    }
  }

  /**
   * Returns the live DOM node that holds the text: a Text child for generic links, the "text" Attr
   * for others (null when the attribute is absent), and null for generic templates without a text
   * editor.
   */
  public Node getTextNode() {
    final LinkTemplate template = this.getTemplate();
    if (isGenericLinkTemplate(template)) {
      final String editorName = template.getTextEditorName();
      if (editorName != null) {
        Text text = this.extractTextNode(editorName);

        // Writing the data back re-serializes every variable, including ones missing from the
        // stored XML, so the second lookup can find an element that was absent before.
        if (text == null) {
          // if no text node was found, maybe the data object is incomplete:
          // load data object, save node, and try again
          this.setData(this.getData());
          text = this.extractTextNode(editorName);
        }
        return text;
      } else {
        return null;
      }
    } else {
      return _node.getAttributeNode("text");
    }
  }

  /**
   * Walks _node -> data root -> first variable element, then follows siblings until one has a
   * "name" attribute equal to editorName. The text element is the first child of that variable
   * element's first child.
   */
  private Text extractTextNode(final String editorName) {
    Element node = Objects.asType(Element.class, XmlUtilities.getFirstChild(XmlUtilities.getFirstChild(_node)));
    while (node != null && !editorName.equals(node.getAttribute("name"))) {
      node = (Element)node.getNextSibling();
    }
    final Element textElement = Objects.asType(Element.class, XmlUtilities.getFirstChild(XmlUtilities.getFirstChild(node)));
    if (textElement == null) {
      return null;
    } else {
      // An empty editor value may be stored as an element with no child. An empty Text node is
      // added to the DOM here so callers always get a node they can read and change.
      if (textElement.getFirstChild() == null) {
        // create empty text node (as opposed to no node if no text node exists on creation)
        textElement.appendChild(textElement.getOwnerDocument().createTextNode(""));
      }
      return Objects.asType(Text.class, textElement.getFirstChild());
    }
  }

  @Override
  public void setComment(final String comment) {
    // Comments are stored only as an attribute; the cache is still dropped, because legacy links
    // copy attributes into data.
    _node.setAttribute("comment", comment);
    _data = null;
  }

  @Override
  public boolean isSet(final String key) {
    // Checks the raw attribute first; otherwise it falls back to the data value, which may build
    // and cache the data object.
    return _node.hasAttribute(key) || getDataValue(key) != null;
  }

  @Override
  public Object get(final String key) {
    // Generic links answer from the data object only, so a stale attribute of the same name is
    // ignored; other links answer from the raw attribute and return null when it is absent.
    if (isGenericLinkTemplate(this.getTemplate())) {
      return getDataValue(key);
    }
    final Attr attr = _node.getAttributeNode(key);
    if (attr != null) {
      return attr.getNodeValue();
    }
    return null;
  }

  private Object getDataValue(final String key) {
    // The language must have been given to the constructor or to setDataLanguage before data
    // values are read; the check only runs with assertions enabled.
    assert _dataLanguage != null;

    // Several legacy keys do not map to data variables: they are derived from the section name or
    // from the reference and media editors.
    if (SECTION.equals(key)) {
      return this.getSection();
    } else if (REMOTE_REFERENCE.equals(key)) {
      return getRemoteSymName(REFERENCE);
    } else if (REMOTE_MEDIA.equals(key)) {
      return getRemoteSymName(MEDIA);
    } else if (SECTION_ANCHOR.equals(key)) {
      final String sectionName = this.getSection();
      if (!StringUtil.isEmpty(sectionName)) {
        // The section name is turned into an anchor by the filename cleaner; an empty or missing
        // section yields null, not a bare '#'.
        return '#' + FilenameCleaner.makeFilename(sectionName);
      }
    } else {
      // Ordinary keys read the data variable of the same name in the current data language;
      // unknown keys return null.
      final DataValue dataValue = this.getData().get(key);
      if (dataValue != null) {
        return dataValue.getEditor().get(_dataLanguage);
      }
    }
    return null;
  }

  /**
   * Returns the remote name of the target held by the named reference variable, or null when the
   * variable is missing, is not a reference editor, or holds no target.
   */
  private Object getRemoteSymName(final String refComponent) {
    final DataValue dataValue = this.getData().get(refComponent);
    final ReferenceEditorValue referenceEditorValue = Objects.asType(ReferenceEditorValue.class,
            dataValue != null ? dataValue.getEditor() : null);
    if (referenceEditorValue != null) {
      final TargetReference targetReference = referenceEditorValue.get(EditorValue.SOLE_LANGUAGE);
      if (targetReference != null) {
        return targetReference.getRemoteSymName();
      }
    }
    return null;
  }

  /**
   * Copies the element's attributes into a map. Because it is a HashMap, callers that iterate it
   * see no fixed order.
   */
  private Map<String, String> getAttributes() {
    final Map<String, String> result = new HashMap<String, String>();
    final NamedNodeMap attribs = _node.getAttributes();
    final int attribCount = attribs.getLength();
    for (int i = 0; i < attribCount; i++) {
      final Node node = attribs.item(i);
      if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
        final String name = node.getNodeName();
        final String value = node.getNodeValue();
        result.put(name, value);
      }
    }
    return result;
  }


  @Override
  public String setAttribute(final String attributeName, final Object value) {
    final String stringValue;

    // String values are checked only for the two reference keys: "mediaref" must start with
    // "media:", and "sitestoreref" may start with any of the four store prefixes. Other names
    // accept any string, including "type".
    if (value instanceof String) {
      stringValue = (String)value;
      if (MEDIA.equals(attributeName) && !stringValue.startsWith("media:")) {
        throw new IllegalArgumentException();
      } else if (REFERENCE.equals(attributeName) &&
              !stringValue.startsWith("media:") &&
              !stringValue.startsWith("pageref:") &&
              !stringValue.startsWith("pagefolder:") &&
              !stringValue.startsWith("docgroup:")) {
        throw new IllegalArgumentException();
      }
    } else if (value == null) {
      // Null is accepted only for keys that can be unset, and it is stored as an empty attribute
      // rather than removing it.
      stringValue = "";
      if (!MEDIA.equals(attributeName) &&
              !REFERENCE.equals(attributeName) &&
              !SECTIONTEMPLATE.equals(attributeName) &&
              !"linktemplate".equals(attributeName)) {
        throw new IllegalArgumentException();
      }
    } else {
      // Any other value must be a DefaultStoreElement; other types fail with a ClassCastException
      // before the name checks.
      final DefaultStoreElement node = (DefaultStoreElement)value;
      if (MEDIA.equals(attributeName) && node instanceof Media) {
        stringValue = "media:" + node.getUid();
      } else if (REFERENCE.equals(attributeName)) {
        if (node instanceof Media) {
          stringValue = "media:" + node.getUid();
        } else if (node instanceof PageRef) {
          stringValue = "pageref:" + node.getUid();
        } else if (node instanceof PageRefFolder) {
          stringValue = "pagefolder:" + node.getUid();
        } else if (node instanceof DocumentGroup) {
          stringValue = "docgroup:" + node.getUid();
        } else {
          throw new IllegalArgumentException();
        }
      } else if (SECTIONTEMPLATE.equals(attributeName) && node instanceof Template) {
        stringValue = node.getUid();
      } else if ("linktemplate".equals(attributeName) && node instanceof LinkTemplate) {
        stringValue = node.getUid();
        // Changing the template through an element also updates "type", so the storage mode
        // follows the new template's editor.
        _node.setAttribute("type", ((LinkTemplate)node).getEditorName());
      } else {
        throw new IllegalArgumentException();
      }
    }
    // Every accepted write invalidates the cached data, and the stored string is returned to the
    // caller.
    _node.setAttribute(attributeName, stringValue);
    _data = null;
    return stringValue;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof Link) {
      final Link other = (Link) obj;
      // Two links are equal when their templates and data objects are equal. Both sides may build
      // their data objects to answer.
      final LinkTemplate template = this.getTemplate();
      return Objects.equal(template, other.getTemplate()) &&
             Objects.equal(this.getData(), other.getData());
    }
    return false;
  }

  @Override
  public int hashCode() {
    final LinkTemplate template = this.getTemplate();
    // Combines the same two parts that equals compares, starting from the seed 129, so equal links
    // hash equally.
    return HashCodeBuilder.hash(HashCodeBuilder.hash(129, template), this.getData());
  }

  @Override
  public Data getData() {
    // Built once and reused until a setter clears _data.
    if (_data == null) {
      _data = createData();
    }
    return _data;
  }

  private Data createData() {
    final LinkTemplate template = this.getTemplate();
    // An unresolved template is logged and gives an empty data object for the chosen version, so
    // callers still get a usable non-null result.
    if (template == null) {
      Logging.logError("unkown link template referenced: '" + getTemplateName() + '\'', LinkImpl.class);
      return new DataBuilder(getSpecialistsBroker()).forRelease(_release).toData();
    }
    DataImpl data;

    final GomEditorProvider gomProvider = ((ExtendedGomSourceProvider)template).getGomProvider(_release);
    // Parses the first child of the element against the template's form; for legacy links that
    // child is the old text element.
    final Element element = (Element)_node.getFirstChild();
    data = new DataBuilder(getSpecialistsBroker()).basedOn(gomProvider).from(element).forRelease(_release).toData();

    // Legacy links also keep values in attributes, so those are copied into matching data
    // variables here.
    if (!isNewLinkTypeStorage()) {
      String section = null;

      final Map<String, String> attributes = this.getAttributes();
      for (final Map.Entry<String, String> name2value : attributes.entrySet()) {
        final String name = name2value.getKey();
        final String value = name2value.getValue();
        final DataValue dataValue = data.get(name);
        if (dataValue != null) {
          final EditorValue<?> editorValue = dataValue.getEditor();
          setValue(editorValue, name, value, attributes);
        } else if (SECTION.equals(name)) {
          section = value;
        }
      }

      if (section != null) {
        final DataValue dataValue = data.get(REFERENCE);
        if (dataValue != null && (dataValue.getEditor() instanceof ReferenceEditorValue)) {
          final ReferenceEditorValue editorValue = (ReferenceEditorValue)dataValue.getEditor();
          // Writes the section into the current reference target, or into an empty target when no
          // reference was set.
          this.get(editorValue).setSectionName(section);
        }
      }

      // Legacy links may also point to a dataset by attributes; this loads it into the "content"
      // variable.
      assimilateEntity(data, attributes);
    }
    return data;
  }

  // legacy links start with a <text> child element
  private boolean isNewLinkTypeStorage() {
    // Only the first element child is checked: any tag other than "text" means new storage. An
    // element with no element children is treated as legacy.
    for (Node child = _node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        return !"text".equals(((Element)child).getTagName());
      }
    }
    return false;
  }

  /**
   * Returns the current reference target, or an empty one from the editor, so callers can fill in
   * uid and type on a non-null object.
   */
  private TargetReference get(final ReferenceEditorValue referenceEditorValue) {
    final TargetReference result = referenceEditorValue.get(EditorValue.SOLE_LANGUAGE);
    if (result != null) {
      return result;
    } else {
      return referenceEditorValue.getEmpty(EditorValue.SOLE_LANGUAGE);
    }
  }

  /**
   * Does nothing unless the data has a "content" variable and both "contentSource" and "contentID"
   * attributes are non-empty.
   */
  private void assimilateEntity(final DataImpl data, final Map<String, String> attributes) {
    final DataValue value = data.get("content");
    if (value != null) {
      final DatasetEditorValue editorValue = (DatasetEditorValue)value.getEditor();
      final String templateUid = attributes.get("contentSource");
      final String contentId = attributes.get("contentID");

      if (editorValue != null && !StringUtil.isEmpty(templateUid) && !StringUtil.isEmpty(contentId)) {

        // get content source
        final Content2 contentSource = (Content2) getStoreElement(this.getSpecialistsBroker(), Store.Type.CONTENTSTORE,
          false, templateUid, Content2.UID_TYPE);
        if (contentSource != null) {
          final TableTemplate template = contentSource.getTemplate();
          // The entity is found by its type name and by contentID parsed as a long, so contentID
          // must be a decimal number.
          final Entity entity = template.getSchema().getSession()
                  .find(template.getEntityType().getName(), new Long(contentId));
          if (entity != null) {
            final Language linkLanguage = this.getLinkLanguage();
            try {
              // The dataset is built in the link's language; a rejected value is logged and the
              // field keeps its previous state.
              editorValue.set(null, editorValue.createDatasetContainer(entity, template, linkLanguage));
            } catch (InvalidValueException e) {
              Logging.logError("LinkImpl.assimilateEntity() - " + e, e, LinkImpl.class);
            }
          }
        }
      }
    }
  }

  /**
   * Moves one legacy attribute value into its data editor. An empty value clears the editor, and
   * textual editors take the string as it is.
   */
  private void setValue(final EditorValue<?> editor, final String name, final String value, final Map<String, String> attributes) {
    try {
      if (value == null || value.isEmpty()) {
        editor.clear(EditorValue.SOLE_LANGUAGE);
      } else if (editor instanceof TextualEditorValue) {
        ((TextualEditorValue) editor).set(EditorValue.SOLE_LANGUAGE, value);
      } else if (REFERENCE.equals(name)) {
        final ReferenceEditorValue referenceEditorValue = (ReferenceEditorValue)editor;
        final TargetReference targetReference = this.get(referenceEditorValue);

        final String remote = attributes.get(REMOTE_REFERENCE);
        // A non-empty "sitestoreref_remote" attribute makes the lookup go through the broker of
        // that remote project.
        final SpecialistsBroker specialistsBroker = this.getSpecialistBroker(remote);

        if (value.startsWith("pageref:")) {
          final String uid = value.substring("pageref:".length());
          // Uid, type and remote name are set even when the element cannot be found, so an
          // unresolved reference keeps its target description.
          targetReference.setUid(uid);
          targetReference.setUidType(PageRef.UID_TYPE);

          targetReference.setRemoteSymName(remote);
          final Referenceable referenceable = getReferenceable(specialistsBroker, Store.Type.SITESTORE, this._release, uid, PageRef.UID_TYPE);
          if (referenceable != null) {
            targetReference.set(referenceable);
          }
          referenceEditorValue.set(EditorValue.SOLE_LANGUAGE, targetReference);

        } else if (value.startsWith("docgroup:")) {
          final String uid = value.substring("docgroup:".length());
          targetReference.setUid(uid);
          targetReference.setUidType(DocumentGroup.UID_TYPE);

          targetReference.setRemoteSymName(remote);
          final Referenceable referenceable = getReferenceable(specialistsBroker, Store.Type.SITESTORE, this._release, uid, DocumentGroup.UID_TYPE);
          if (referenceable != null) {
            targetReference.set(referenceable);
          }
          referenceEditorValue.set(EditorValue.SOLE_LANGUAGE, targetReference);

        } else if (value.startsWith("pagefolder:")) {
          final String uid = value.substring("pagefolder:".length());
          targetReference.setUid(uid);
          targetReference.setUidType(PageRefFolder.UID_TYPE);

          targetReference.setRemoteSymName(remote);
          final Referenceable referenceable = getReferenceable(specialistsBroker, Store.Type.SITESTORE, this._release, uid, PageRefFolder.UID_TYPE);
          if (referenceable != null) {
            targetReference.set(referenceable);
          }
          referenceEditorValue.set(EditorValue.SOLE_LANGUAGE, targetReference);

        } else if (value.startsWith("media:")) {
          final String uid = value.substring("media:".length());
          targetReference.setUid(uid);
          targetReference.setUidType(Media.UID_TYPE);

          targetReference.setRemoteSymName(remote);
          final Referenceable referenceable = getReferenceable(specialistsBroker, Store.Type.MEDIASTORE, this._release, uid, Media.UID_TYPE);
          if (referenceable != null) {
            targetReference.set(referenceable);
          }
          referenceEditorValue.set(EditorValue.SOLE_LANGUAGE, targetReference);
        }
      } else if (MEDIA.equals(name)) {
        final ReferenceEditorValue referenceEditorValue = (ReferenceEditorValue)editor;

        final TargetReference targetReference = this.get(referenceEditorValue);

        final String remote = attributes.get(REMOTE_MEDIA);
        final SpecialistsBroker specialistsBroker = this.getSpecialistBroker(remote);

        // The "media:" prefix is optional here, so both "media:logo" and "logo" give uid "logo".
        final String uid = value.startsWith("media:") ? value.substring("media:".length()) : value;
        targetReference.setUid(uid);

        targetReference.setUidType(Media.UID_TYPE);
        targetReference.setRemoteSymName(remote);
        final Referenceable referenceable = getReferenceable(specialistsBroker, Store.Type.MEDIASTORE, this._release, uid, Media.UID_TYPE);
        if (referenceable != null) {
          targetReference.set(referenceable);
        }
        referenceEditorValue.set(EditorValue.SOLE_LANGUAGE, targetReference);
      } else if ("linktemplate".equals(name)) {
        // A template name is assimilated only when it contains a dot; other values leave the
        // editor unchanged.
        if (value.indexOf('.') != -1) {
          editor.assimilate(EditorValue.SOLE_LANGUAGE, value);
        }
      } else {
        editor.assimilate(EditorValue.SOLE_LANGUAGE, value);
      }
    } catch (IllegalArgumentException e) {
      Logging.logWarning("cannot set " + name + this.getTemplateInfoForLogging() + " to '" + value + '\'', e, LinkImpl.class);
    } catch (InvalidValueException e) {
      Logging.logWarning("cannot set " + name + this.getTemplateInfoForLogging() + " to '" + value + '\'', e, LinkImpl.class);
    }
  }

  /**
   * Adds the template uid to log messages, or nothing when the template cannot be resolved.
   */
  private String getTemplateInfoForLogging() {
    final LinkTemplate template = this.getTemplate();
    return template == null ? "" : " in template '" + template.getUid() + '\'';
  }

  private static Referenceable getReferenceable(final SpecialistsBroker specialistsBroker,
                                                final Store.Type storeType, final boolean release,
                                                final String uid, final IDProvider.UidType uidType) {
    return (Referenceable)getStoreElement(specialistsBroker, storeType, release, uid, uidType);
  }

  private static IDProvider getStoreElement(final SpecialistsBroker specialistsBroker,
                                            final Store.Type storeType, final boolean release,
                                            final String uid, final IDProvider.UidType uidType) {
    // Without a broker there is nothing to look up, so the result is null rather than an
    // exception.
    if (specialistsBroker == null) {
      return null;
    }
    return specialistsBroker.requireSpecialist(StoreAgent.TYPE).getStore(storeType, release).getStoreElement(uid, uidType);
  }

  @Override
  public void setData(final Data data) {
    // if another data object is set, copy its values into the data object already there
    final Data target = this.getData();
    // A null argument fails at once. When a different object is passed, its values are copied into
    // the cached data for the sole language, so the cache stays the object held by this link.
    if (target != java.util.Objects.requireNonNull(data)) {
      DataUtil.copy(data, target, getForm(), Collections.singletonList(EditorValue.SOLE_LANGUAGE));
    }

    final LinkTemplate template = this.getTemplate();

    if (template != null && isGenericLinkTemplate(template)) {
      // Generic links serialize the passed data object and place the result as the element's first
      // child.
      final Element e = XmlUtilities.nparse(_node.getOwnerDocument(), data.toXml());
      // Attribute cleanup and child replacement happen under one lock on the element, so other
      // code locking it never sees attributes removed but the old child still present.
      synchronized (_node) {
        this.updateAttributes(template.getUid());
        final Node child = _node.getFirstChild();
        if (child != null) {
          _node.replaceChild(e, child);
        } else {
          _node.appendChild(e);
        }
      }
    } else {
      // This branch reads the data object obtained at the start of this method.
      for (final String name : target.getVariableNames()) {
        final DataValue value = target.get(name);

        final String s;
        if (value != null) {
          final Object o = value.getEditor().get(EditorValue.SOLE_LANGUAGE);
          s = o != null ? o.toString() : "";
        } else {
          s = "";
        }

        // Empty or missing values remove the attribute, and unchanged values are not rewritten.
        if (s.isEmpty()) {
          _node.removeAttribute(name);
        } else if (!s.equals(_node.getAttribute(name))) {
          _node.setAttribute(name, s);
        }

        if (SECTION.equals(name)) {
          // A section value also maintains the derived "section_anchor" attribute, which is
          // removed when the section is empty.
          final String anchor = '#' + FilenameCleaner.cleanupSectionName(s);
          if (s.isEmpty()) {
            _node.removeAttribute(SECTION_ANCHOR);
          } else if (!anchor.equals(_node.getAttribute(name))) {
            _node.setAttribute(SECTION_ANCHOR, anchor);
          }
        }
      }
    }
  }

  /**
   * Removes every attribute except "linktemplate" and "type", then makes sure they name the given
   * template and "genericLink".
   */
  private void updateAttributes(final String templateUid) {
    // remove all attributes except for the template attributes
    final NamedNodeMap attributes = _node.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      final Attr attribute = (Attr)attributes.item(i);
      final String name = attribute.getName();
      if (!"linktemplate".equals(name) && !"type".equals(name)) {
        _node.removeAttribute(name);
        // The attribute map is live, so removing an item moves the next one into index i; stepping
        // back keeps it from being skipped.
        i--;
      }
    }
    if (!_node.getAttribute("linktemplate").equals(templateUid)) {
      _node.setAttribute("linktemplate", templateUid);
    }
    if (!_node.getAttribute("type").equals("genericLink")) {
      _node.setAttribute("type", "genericLink");
    }
  }

  @Override
  public FormData getFormData() {
    // Wraps the current data, template and link language; every call builds a new wrapper around
    // the same cached data.
    return new LinkFormData(this.getData(), this.getTemplate(), getLinkLanguage());
  }

  @Override
  public void setFormData(final FormData formData) {
    // Copies the form data into the cached data and writes it back. When no form can be
    // determined, the call has no effect.
    final GomEditorProvider gomProvider = getForm();
    if (gomProvider != null) {
      final Data data = getData();
      DataUtil.copy(formData, data, gomProvider, Collections.singletonList(EditorValue.SOLE_LANGUAGE));
      this.setData(data);
    }
  }

  private GomEditorProvider getForm() {
    final LinkTemplate template = this.getTemplate();
    final GomEditorProvider gomProvider;

    // normal link editors store their values directly in the xml node's attributes
    // and directly relate to the form
    // generic links store their information in a data object, which should use the corresponding
    // link template's editor form rather than the form that is relative to the page
    if (isGenericLinkTemplate(template)) {
      gomProvider = ((ExtendedGomSourceProvider) template).getGomProvider(_release);
    } else {
      gomProvider = this.getData().getGomProvider();
    }
    return gomProvider;
  }

  @Deprecated
  String getSection() {
    // section may be stored as section attribute
    final Attr attr = _node.getAttributeNode(SECTION);
    if (attr != null) {
      return attr.getNodeValue();
    }

    final LinkTemplate template = this.getTemplate();

    // or as part of the site store reference
    if (isGenericLinkTemplate(template)) {
      final DataValue value = this.getData().get(REFERENCE);
      if (value != null) {
        final Object sitestoreRef = value.getEditor().get(EditorValue.SOLE_LANGUAGE);
        if (sitestoreRef instanceof TargetReference) {
          return ((TargetReference) sitestoreRef).getSectionName();
        }
      }
      return null;
    } else {
      return "";
    }
  }

  @Override
  public List<Reference> findReferences(final Language language) {
    final LinkTemplate template = getTemplate();
    final Data data = getData();
    // A feature toggle chooses between the data object's language-specific reference lookup and
    // its lookup without a language.
    final Reference[] references = TsFeatures.TS_207394.isEnabled() ? data.getReferences(language) : data.getReferences();
    final String fieldNameExternalUrl;

    final List<Reference> result;
    // When the template names an external URL field, one slot is reserved for that URL and one for
    // the template reference; otherwise only the template reference slot is reserved.
    if (template != null && (fieldNameExternalUrl = template.getExternalUrlEditorName()) != null) {
      result = new ArrayList<Reference>(references.length + 2);
      final DataValue value = data.get(fieldNameExternalUrl);
      if (value != null) {
        final String url = Objects.toStringOrNull(value.getEditor().get(null));
        if (url != null) {
          // A non-null URL value becomes an external reference with the template's reference
          // category.
          result.add(new ExternalReference(null, language, url, template.getReferenceCategory()));
        }
      }
    } else {
      result = new ArrayList<Reference>(references.length + 1);
    }
    Collections.addAll(result, references);

    if (!result.isEmpty()) {
      // attach listener to inform data object
      final ReferenceChangeSupport rcs = new ReferenceChangeSupport() {
        @Override
        public void changeReference(final Reference reference, final IDProvider referenceable) {
          LinkImpl.this.setData(data);
        }
      };
      for (final Reference reference : result) {
        ((AbstractReference)reference).addChangeSupport(rcs);
      }
    }

    String templateName = this.getTemplateName();
    // A legacy "linktemplate" data value takes precedence over the current template name when
    // building the template reference.
    final DataValue dataValue = data.get("linktemplate");
    if (dataValue != null) {
      final String oldName = Objects.toStringOrNull(dataValue.getEditor().get(null));
      if (oldName != null) {
        templateName = oldName;
      }
    }

    final String templateReferenceString = "linktemplate:" + templateName;
    // Added after the listeners are attached, so this reference gets its own change support, which
    // writes to the "linktemplate" attribute instead of rewriting the data.
    result.add(createStoreElementReference(null, templateReferenceString, (DefaultStoreElement)template, language, "linktemplate"));

    result.remove(null);
    return result;
  }

  @Override
  public Language getLinkLanguage() {
    // Returns the language given to the constructor or most recently set through setDataLanguage.
    return _dataLanguage;
  }

  private SpecialistsBroker getSpecialistBroker(final String remote) {
    // An empty remote name means the local project; otherwise the broker agent resolves the broker
    // of the named remote project.
    if (StringUtil.isEmpty(remote)) {
      return this.getSpecialistsBroker();
    } else {
      return this.getSpecialistsBroker().requireSpecialist(BrokerAgent.TYPE).getBroker(remote);
    }
  }

  /**
   * Builds an external reference from the "ref" attribute with no category; a change writes back
   * to that attribute.
   */
  private ExternalReference createExternalReference(final Language language, final Map<String, String> attributes) {
    final ExternalReference reference = new ExternalReference(null, language, attributes.get(EXTERNAL), /*referenceCategory*/null);
    reference.addChangeSupport(this.new LegacyChangeSupport(EXTERNAL));
    return reference;
  }

  StoreElementReference createStoreElementReference(final String remote, final String referenceString, final DefaultStoreElement storeElement, final Language language, final String attributeName) {
    // Every reference built here has the category "internalLink". The remote configuration is set
    // only for non-empty names, and a change writes back to attributeName.
    final StoreElementReference reference = new StoreElementReference(referenceString, language, /*referenceCategory*/"internalLink");
    reference.setStoreElement(storeElement);
    if (!StringUtil.isEmpty(remote)) {
      reference.setRemoteConfigurationName(remote);
    }
    reference.addChangeSupport(this.new LegacyChangeSupport(attributeName));
    return reference;
  }

  /**
   * Affects later reads of data values; the cached data is kept.
   */
  public void setDataLanguage(final Language value) {
    _dataLanguage = value;
  }

  /**
   * Writes a changed reference target back into one attribute of the element.
   */
  private final class LegacyChangeSupport implements ReferenceChangeSupport {
    private final String _attributeName;

    LegacyChangeSupport(final String attributeName) {
      _attributeName = attributeName;
    }

    @Override
    public void changeReference(final Reference reference, final IDProvider idProvider) {
      // For a template, the uid goes in as a plain string, so setAttribute does not update "type"
      // itself. It is set here to the uid of the parent folder when the parent is a link template
      // folder.
      if (idProvider instanceof LinkTemplate) {
        final LinkTemplate template = (LinkTemplate)idProvider;
        LinkImpl.this.setAttribute(_attributeName, template.getUid());
        final IDProvider parent = template.getParent();
        if (parent instanceof LinkTemplateFolder) {
          LinkImpl.this.setAttribute("type", parent.getUid());
        }
      } else if (idProvider instanceof Referenceable) {
        // Other referenceable targets are stored by reference name, and setAttribute's prefix
        // checks apply: for "sitestoreref" and "mediaref" the name must carry an accepted prefix
        // or an IllegalArgumentException is thrown.
        LinkImpl.this.setAttribute(_attributeName, idProvider.getReferenceName());
      } else {
        // Any other target type is rejected, so the attribute stays unchanged.
        throw new IllegalArgumentException("unsupported type " + idProvider.getClass().getName());
      }
    }
  }
}
