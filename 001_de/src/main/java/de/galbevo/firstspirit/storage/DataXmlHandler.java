/*
 * Detects content changes between the old and new XML of page and section data files and records
 * them as a change detail on the revision metadata. handle filters by content kind and file base
 * type and classifies the pair as added, removed or changed. For the changed case it parses both
 * documents and walks them from the TEMPLATECONTENT root. The walk matches CMS_VALUE descendants
 * by their name attribute and LANG descendants by their id attribute, then compares the editor
 * elements under each language. Along the way it stores the current editor and language on the
 * change detail, and deeper calls read them back when recording per-language changes. Subclasses
 * replace the accepted file types and the change detail class.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.storage.DataChangeDetail.ChangeFlag;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handler for data XML file changes.
 */
public class DataXmlHandler extends AbstractChangeHandler {

  /**
   * Base types accepted by handle; the static block fills the set once and getAllowedTypes returns
   * it.
   */
  private static final Set<Type> ALLOWED_TYPES = new HashSet<Type>();

  private static final Class<DataXmlHandler> LOGGER = DataXmlHandler.class;
  
  /**
   * Attribute that holds the editor name on a CMS_VALUE element.
   */
  private static final String EDITOR_IDENTIFIER = "name";
  
  /**
   * Attribute that holds the language key on a LANG element.
   */
  private static final String LANG_IDENTIFIER = "id";

  
  static {
    ALLOWED_TYPES.add(Types.PAGE_DATA_XML);
    ALLOWED_TYPES.add(Types.SECTION_DATA_XML);
  }

  
  /**
   * Returns true only when a change was found and recorded. It returns false for other content
   * kinds or types, for a root other than TEMPLATECONTENT, for content with no change, and after
   * an IOException.
   */
  @Override
  public boolean handle(ContentMetaData<?> contentMetaData, ContentWrapper contentWrapper, ServerStoreManager manager) {

    // only handle store element data files
    if (contentMetaData.getType() != ContentMetaData.Type.STOREELEMENT_DATA) {
      return false;
    }
    
    // only handle data xml from page or section
    Type type = contentWrapper.getFile().getType().getBaseType();
    if (!getAllowedTypes().contains(type)) {
      return false;
    }

    try {
      Logging.logDebug("checking xml changes for " + getDebugIdentifier(contentWrapper), LOGGER);
      
      String newXmlContent = contentWrapper.getStringContent();
      String oldXmlContent = contentWrapper.getOldStringContent();

      // Created before the content checks so that each branch below sets its flag on the same
      // instance; the subclass decides the concrete class.
      DataChangeDetailImpl changeDetail = createChangeDetail();
      // Null or empty new content counts as REMOVED. New content with null or empty old content
      // counts as ADDED. Documents are parsed and compared only when both contents are present.
      if (null != newXmlContent && newXmlContent.length() > 0) {
        if (null != oldXmlContent && oldXmlContent.length() > 0) {
          Document newDoc = XmlUtilities.nparse(newXmlContent);
          Document oldDoc = XmlUtilities.nparse(oldXmlContent);
          
          // we are only interested in content changes
          String newTagName = newDoc.getDocumentElement().getTagName();
          String oldTagName = oldDoc.getDocumentElement().getTagName();
          
          // page/section changes are no content changes -> skip
          if (null != newTagName && newTagName.length() > 0 && !newTagName.equals("TEMPLATECONTENT")) {
            // A root other than TEMPLATECONTENT on either side means the file is not content data,
            // so nothing is recorded; an empty tag name is let through.
            return false;
          }
          if (null != oldTagName && oldTagName.length() > 0 && !oldTagName.equals("TEMPLATECONTENT")) {
            return false;
          }

          // The top-level comparison passes editorRoot false. equals records editor and language
          // changes in changeDetail as it goes, and CHANGED is set only when it reports a
          // difference.
          if (!equals(newDoc.getDocumentElement(), oldDoc.getDocumentElement(), false, changeDetail)) {
            changeDetail.setChangeFlag(ChangeFlag.CHANGED);
            // Logs only the first ten characters of the new XML; the ternary keeps substring
            // within bounds, so a 6-character string is logged whole.
            Logging.logDebug("data xml changed " + getDebugIdentifier(contentWrapper) + " - new xml=" +
                newXmlContent.substring(0, (newXmlContent.length() > 10 ? 10 : newXmlContent.length())) + '\'', LOGGER);
          }

        } else {
          changeDetail.setChangeFlag(ChangeFlag.ADDED);
          Logging.logDebug("xml created (initial) " + getDebugIdentifier(contentWrapper) + " - new xml=" +
              newXmlContent.substring(0, (newXmlContent.length() > 10 ? 10 : newXmlContent.length())) + '\'', LOGGER);
        }
      } else {
        changeDetail.setChangeFlag(ChangeFlag.REMOVED);
        Logging.logWarning("new xml content string missing " + getDebugIdentifier(contentWrapper), LOGGER);
      }

      // Nothing is recorded unless the change detail reports a change; when the compared documents
      // are equal, no flag was set above.
      if (!changeDetail.hasChanged()) {
        return false;
      }

      // The cast expects STOREELEMENT_DATA metadata to be a StoreElementContentMetaData; a
      // ClassCastException here would not be caught by the IOException handler.
      contentWrapper.getRevisionMetaData().addStoreElementChangeInfo(((StoreElementContentMetaData) contentMetaData).getContentMetaInfo(), changeDetail);
      return true;

    } catch (IOException e) {
      Logging.logError("error checking permission changes for file '" + contentWrapper.getFile() + " - " + e.getMessage(), LOGGER);
    }
    // Reached only after an IOException has been logged.
    return false;
    
  }

  /**
   * Creates a new instance of the change detail for this handler. Subclasses should
   * override this method to affect the type of change detail that is used for the
   * provided file types.
   *
   * @return a new instance of change detail for this handler
   */
  protected DataChangeDetailImpl createChangeDetail() {
    return new DataXmlChangeDetail();
  }

  /**
   * Returns the list of file types this handler should handle. Subclasses may override this
   * method to change which file types need be handled by the subclass (e.g. meta xmls).
   *
   * @return the set of file types this handler should handle
   */
  protected Set<Type> getAllowedTypes() {
    return ALLOWED_TYPES;
  }

  /**
   * Recursive comparison chosen by tag name. TEMPLATECONTENT compares its CMS_VALUE descendants
   * keyed by name, and CMS_VALUE compares its LANG descendants keyed by id. LANG compares its
   * attributes and then its editor children by tag, and any other element is compared node by
   * node. Returns true when the two elements are equal; on a difference it records a language
   * change under the editor name read at entry.
   */
  boolean equals(Element newElement, Element oldElement, boolean editorRoot, DataChangeDetailImpl changeDetail) {
    String newTagName = newElement.getTagName();
    String oldTagName = oldElement.getTagName();
    if (!newTagName.equals(oldTagName)) {
      return false;
    }

    // Read before any recursion so that changes recorded at this level use the editor set by the
    // caller; the CMS_VALUE loop sets it before descending.
    String editorName = changeDetail.getCurrentEditor();
    if (newTagName.equals("TEMPLATECONTENT")) {
      if (!equals(EDITOR_IDENTIFIER, "CMS_VALUE", newElement, oldElement, changeDetail)) {
        return false;
      }
    
    } else if (newTagName.equals("CMS_VALUE")) {
      if (!equals(LANG_IDENTIFIER, "LANG", newElement, oldElement, changeDetail)) {
        return false;
      }
      
    } else if (newTagName.equals("LANG")) {
      String currentLangKey = newElement.getAttribute(LANG_IDENTIFIER);
      // Stored so that deeper calls reaching the node-by-node branch can attribute their change to
      // this language.
      changeDetail.setCurrentLanguage(currentLangKey);
      // Any difference in the LANG attributes, such as set or id, marks the language as changed
      // without looking at the children.
      if (!equalsAttributes(newElement, oldElement)) {
        changeDetail.addLanguageChange(editorName, currentLangKey, ChangeFlag.CHANGED);
        return false;
      }
      
      // check tags
      Map<String, Element> newTagName2Element = getTag2EditorElementMapping(newElement);
      Map<String, Element> oldTagName2Element = getTag2EditorElementMapping(oldElement);
      for (Map.Entry<String, Element> newTag2ElementEntry : newTagName2Element.entrySet()) {
        Element oldEditorElement = oldTagName2Element.get(newTag2ElementEntry.getKey());
        if (oldEditorElement == null) {
          changeDetail.addLanguageChange(editorName, currentLangKey, ChangeFlag.CHANGED);
          return false;
        }
        // Editor-level children are compared with editorRoot true, so equalsNode stops after the
        // first node that is not text.
        if (!equals(newTag2ElementEntry.getValue(), oldEditorElement, true, changeDetail)) {
          changeDetail.addLanguageChange(editorName, currentLangKey, ChangeFlag.CHANGED);
          return false;
        }
      }
      // Every new tag was found in the old map, so a larger old map means an old editor child was
      // dropped. For example, old {A,B} against new {A} counts as a change.
      if (oldTagName2Element.size() > newTagName2Element.size()) {
        changeDetail.addLanguageChange(editorName, currentLangKey, ChangeFlag.CHANGED);
        return false;        
      }
      
    } else {
      // check for tag attributes and contents
      if (!equalsNode(newElement, oldElement, editorRoot)) {
        // Uses the language last stored by a LANG comparison further up the walk.
        changeDetail.addLanguageChange(editorName, changeDetail.getCurrentLanguage(), ChangeFlag.CHANGED);
        return false;
      }
    }
    return true;
  }

  /**
   * Compares consecutive nodes on same level and their children recursivly.
   * 
   * @param newChild
   * @param oldChild
   * @param editorRoot true if compare element under <EDITOR> tag.
   * @return true if both identical
   */
  static boolean equalsNode(Node newChild, Node oldChild, boolean editorRoot) {
    // Walks both sibling chains in step. Each pair must match in node type, element attributes and
    // text value, and their children are compared recursively with editorRoot false.
    while (newChild != null) {
      if (oldChild == null) {
        return false;
      }
      short nodeType = newChild.getNodeType();
      if (nodeType != oldChild.getNodeType()) {
        return false;
      }
      switch (nodeType) {
        case Node.ELEMENT_NODE:
          if (!equalsAttributes((Element) newChild, (Element) oldChild)) {
            return false;
          }  
          break;
          
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          String newNodeValue = newChild.getNodeValue();
          String oldNodeValue = oldChild.getNodeValue();
          // A null new value is accepted whatever the old value holds; otherwise the two values
          // must be equal.
          if (newNodeValue != null && !Objects.equal(newNodeValue, oldNodeValue)) {
            return false;
          }
          break;
          
        default:
          break;
      }
      
      Node newFirstChild = newChild.getFirstChild();
      Node oldFirstChild = oldChild.getFirstChild();
      if (!equalsNode(newFirstChild, oldFirstChild, false)) {
        return false;
      }
      // Text nodes before this point still advance the loop. Once a node that is not text has
      // matched, true is returned even if the old chain has more siblings.
      if (nodeType != Node.TEXT_NODE && editorRoot) {
        // under an editor root only the first non-text node is compared
        return true;
      }
      newChild = newChild.getNextSibling();
      oldChild = oldChild.getNextSibling();
    }
    // True only when both chains end together; a leftover old sibling makes them differ.
    return oldChild == null; 
  }

  /**
   * Maps each direct element child that has child nodes to its tag name; text children and empty
   * elements are skipped. As a result, an editor that is empty on one side and absent on the other
   * compares as equal.
   */
  private Map<String, Element> getTag2EditorElementMapping(Element newElement) {
    Map<String, Element> tagName2Element = new HashMap<>();
    for (Node newChild = newElement.getFirstChild(); newChild != null; newChild = newChild.getNextSibling()) {
      if (Node.ELEMENT_NODE == newChild.getNodeType()) {
        Element editorElem = (Element) newChild;
        if (editorElem.hasChildNodes()) {  // ignore empty text tags.
          tagName2Element.put(editorElem.getTagName(), editorElem);
        }
      }
    }
    return tagName2Element;
  }

  /**
   * Compares attributes, but ignores order.
   * 
   * @param newElement
   * @param oldElement
   * @return true if they are identical
   */
  static boolean equalsAttributes(Element newElement, Element oldElement) {
    NamedNodeMap newAttributes = newElement.getAttributes();
    NamedNodeMap oldAttributes = oldElement.getAttributes();
    // Equal counts, together with every new attribute matching by name and value, imply the same
    // attribute set; this is why order does not matter.
    if (newAttributes.getLength() != oldAttributes.getLength()) {
      return false;
    }
    
    for (int i = 0; i < newAttributes.getLength(); i++) {
      Node attrNode = newAttributes.item(i);
      String attributeName = attrNode.getNodeName();
      String oldAttribute = oldElement.getAttribute(attributeName);
      if (oldAttribute == null || !oldAttribute.equals(attrNode.getNodeValue())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects every descendant with the given tag, at any depth, keyed by the identifier attribute,
   * for both elements, and then compares the two maps. Descendants that share an identifier
   * collapse to the last one found in document order.
   */
  private boolean equals(String identifierAttribute, String childTag, Element newElement, Element oldElement, DataChangeDetailImpl changeDetail) {
    NodeList newChildTags = newElement.getElementsByTagName(childTag);
    NodeList oldChildTags = oldElement.getElementsByTagName(childTag);
    
    Map<String, Element> newName2ValueElem = new HashMap<>();
    Map<String, Element> oldName2ValueElem = new HashMap<>();
    
    // extract editor values
    for (int i = 0; i < newChildTags.getLength(); i++) {
      Element sourceElement = (Element) newChildTags.item(i);
      String identifier = sourceElement.getAttribute(identifierAttribute);
      if (identifier != null) {
        newName2ValueElem.put(identifier, sourceElement);
      }
    }
    for (int i = 0; i < oldChildTags.getLength(); i++) {
      Element element = (Element) oldChildTags.item(i);
      String identifier = element.getAttribute(identifierAttribute);
      if (identifier != null) {
        oldName2ValueElem.put(identifier, element);
      }
    }
    
    return equals(newElement, oldElement, newName2ValueElem, oldName2ValueElem, changeDetail);
  }

  /**
   * A key only on the new side is an addition, a key only on the old side is a removal, and a
   * shared key recurses. Every key is visited instead of stopping at the first difference, so all
   * changes are recorded. Returns true only if none of them differed.
   */
  private boolean equals(Element newParent, Element oldParent, Map<String, Element> newName2ValueElem,
     Map<String, Element> oldName2ValueElem, DataChangeDetailImpl changeDetail) {
    boolean changed = false;
    for (Entry<String, Element> name2ElemEntry : newName2ValueElem.entrySet()) {
      String identifier = name2ElemEntry.getKey();
      Element newElement = name2ElemEntry.getValue();
      // Removing the matched entry leaves only the old-only keys for the deleted-values loop
      // below.
      Element oldElement = oldName2ValueElem.remove(identifier);
      String tagName = newElement.getTagName();
      if (oldElement == null) {
        // element added
        if (tagName.equals("CMS_VALUE")) {
          changed = true;
          changeDetail.addEditorChange(identifier, ChangeFlag.ADDED);
          addLanguageChanges(changeDetail, identifier, newElement, ChangeFlag.ADDED);
        } else if (tagName.equals("LANG") && isLanguageSet(newElement)) {
          // An added LANG counts only when its language is set; the editor name comes from the
          // name attribute of the enclosing CMS_VALUE.
          changed = true;
          String editorName = newParent.getAttribute(EDITOR_IDENTIFIER);
          changeDetail.addLanguageChange(editorName, identifier, ChangeFlag.ADDED);
        }
        // ignore other added langs
      } else {
        if (tagName.equals("CMS_VALUE")) {
          // Stored before recursing so that language changes found below this CMS_VALUE are
          // attributed to this editor name.
          changeDetail.setCurrenEditor(identifier);
        }
        if (!equals(newElement, oldElement, false, changeDetail)) {
          changed = true;
        }
      }
    }
    
    // check for deleted values
    for (Entry<String, Element> name2ValueElem : oldName2ValueElem.entrySet()) {
      String name = name2ValueElem.getKey();
      Element oldElement = name2ValueElem.getValue();
      String tagName = oldElement.getTagName();
      
      // A removed CMS_VALUE is reported as one editor removal plus one language removal for each
      // set LANG inside it.
      if (tagName.equals("CMS_VALUE")) {
        // element removed
        changeDetail.addEditorChange(name, ChangeFlag.REMOVED);
        changed = true;
        addLanguageChanges(changeDetail, name, oldElement, ChangeFlag.REMOVED);
      } else if (tagName.equals("LANG") && isLanguageSet(oldElement)) {
        changed = true;
        String editorName = oldParent.getAttribute(EDITOR_IDENTIFIER);
        changeDetail.addLanguageChange(editorName, name, ChangeFlag.REMOVED);
      }
      // ignore other deleted langs
    }
    
    return !changed;
  }

  /**
   * Only the exact value "0" means unset, so a LANG without a set attribute counts as set.
   */
  private boolean isLanguageSet(Element langNode) {
    String langSet = langNode.getAttribute("set");
    return !"0".equals(langSet);
  }

  /**
   * Reports one change for each LANG descendant whose language is set, keyed by its id. For
   * example, two set LANGs and one with set="0" give two entries.
   */
  private void addLanguageChanges(DataChangeDetailImpl changeDetail, String editorName, Element cmsValueTag, ChangeFlag flag) {
    NodeList langTags = cmsValueTag.getElementsByTagName("LANG");
    for (int i = 0; i < langTags.getLength(); i++) {
      Element langNode = (Element) langTags.item(i);
      if (isLanguageSet(langNode)) {
        String langAbbr = langNode.getAttribute(LANG_IDENTIFIER);
        changeDetail.addLanguageChange(editorName, langAbbr, flag);
      }
    }
  }

}
