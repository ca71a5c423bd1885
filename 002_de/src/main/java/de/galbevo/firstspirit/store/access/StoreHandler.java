/*
 * Builds a tree of store elements either from an XML string or from a StoreElementDTO's node tree.
 * For XML, a token loop keeps a stack of open elements: each start tag collects its attributes,
 * creates a node through getElement and attaches it to the innermost open element. Text tokens are
 * appended to that element, and end tags pop it. getElement looks up a factory by tag name and
 * otherwise falls back to BasicStoreElementImpl. Subclasses can add tag-specific factories by
 * overriding getElementFactory. During XML parsing, privileged access is taken from a
 * DefaultSecurityManager and handed back in the finally block.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.xml.SimpleXmlParser;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.server.storemanagement.StoreUtil;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class StoreHandler {

  public StoreElement parse(final AccessStoreContext context, Store store, final String xml) {
    final PublicAccess publicAccess = (PublicAccess) context.getUserService();
    if (publicAccess.getSecurityManager() instanceof DefaultSecurityManager) {
      final DefaultSecurityManager dsm = (DefaultSecurityManager) publicAccess.getSecurityManager();
      // Paired with _returnPrivilegedAccess in the finally block, so the access is handed back
      // even if parsing throws.
      dsm._requestPrivilegedAccess();
    }
    try {
      final SimpleXmlParser sxp = new SimpleXmlParser(xml);
      sxp.setNameCache(StoreUtil.NAME_CACHE);

      // Stack of open elements whose last entry is the innermost one; start tags push and end tags
      // pop.
      final LinkedList<AbstractStoreElement> parents = new LinkedList<AbstractStoreElement>();
      AbstractStoreElement root = null;

      // Primes the parser so lastToken already holds the first token when the loop starts.
      sxp.readToken();
      // token codes: 0 = element start, 1 = element end, 2 = attribute, 3 = text, 4 = end of input
      loop: while (true) {
        switch (sxp.lastToken()) {
          case SimpleXmlParser.TOKEN_START_ELEMENT: {
            final String tag = sxp.getTagName();
            final Map<String, String> attributes = new HashMap<String, String>();
            // Reading attributes advances the parser past them, so this case leaves the next token
            // already read and does not call readToken again, unlike the end and text cases.
            while (sxp.readToken() == SimpleXmlParser.TOKEN_ATTRIBUTE) {
              attributes.put(sxp.getAttributeName(), sxp.getAttributeValue());
            }
            final AbstractStoreElement parent;
            if (parents.isEmpty()) {
              parent = null;
            } else {
              parent = parents.getLast();
            }
            // Text content is null here because the text arrives later as separate tokens and is
            // appended below.
            final AbstractStoreElement node = getElement(context,
                                                         store,
                                                         tag,
                                                         parent,
                                                         attributes,
                                                         null);
            // A Store node becomes the store used when creating and caching its descendants.
            if (node instanceof Store) {
              store = (Store) node;
            }
            if (node instanceof DefaultStoreElement)
              context.getElementCache().addStoreElementIfAbsent((DefaultStoreRoot) store, (DefaultStoreElement) node);
            if (parent != null) {
              parent.addChild(node);
            } else {
              // An element with no open parent becomes the returned result.
              root = node;
            }
            parents.addLast(node);
            break;
          }
          case SimpleXmlParser.TOKEN_END_ELEMENT:
            // An end tag with nothing open would make removeLast throw NoSuchElementException.
            parents.removeLast();
            sxp.readToken();
            break;
          case SimpleXmlParser.TOKEN_TEXT:
            // Text outside any element is dropped.
            if (!parents.isEmpty()) {
              AbstractStoreElement parent = parents.getLast();
              String content = parent.getTextContent();
              if (content == null) {
                parent.setTextContent(sxp.getTextValue());
              } else {
                // Several text tokens in one element are joined, e.g. "ab" then "cd" gives "abcd".
                parent.setTextContent(content + sxp.getTextValue());
              }
            }
            sxp.readToken();
            break;
          case SimpleXmlParser.TOKEN_EOF:
            break loop;
          default:
            break;
        }
      }
      // Null when the input contains no element.
      return root;
    } finally {
      if (publicAccess.getSecurityManager() instanceof DefaultSecurityManager) {
        final DefaultSecurityManager dsm = (DefaultSecurityManager) publicAccess.getSecurityManager();
        dsm._returnPrivilegedAccess();
      }
    }
  }

  /**
   * Builds the element subtree from the DTO's node, then sets the parent id and child ids recorded
   * in the DTO itself.
   */
  public StoreElement parse(final AccessStoreContext context, Store store, final StoreElementDTO elementDTO) {
    final AbstractStoreElement element = node2element(context, store, elementDTO.getNode(), null);
    element.setParentId(elementDTO.getParent());
    element.setChildIds(elementDTO.getIdChildren());

    return element;
  }

  /**
   * Depth-first: creates the element with the node's own text, then recurses into the children in
   * node order and attaches each one. The store passed down becomes the element itself when it is
   * a DefaultStoreRoot.
   */
  private AbstractStoreElement node2element(final AccessStoreContext context,
                                            Store store,
                                            final StoreNode node,
                                            final StoreElement parent) {
    final AbstractStoreElement element = getElement(context,
                                                    store,
                                                    node.getTag(),
                                                    parent,
                                                    node.getAttributes(),
                                                    node.getContent());
    if (element instanceof DefaultStoreRoot) {
      store = (DefaultStoreRoot) element;
    }
    final List<StoreNode> childs = node.getChilds();
    for (final StoreNode childNode : childs) {
      final AbstractStoreElement childElement = node2element(context,
                                                             store,
                                                             childNode,
                                                             element);
      // Checked only with assertions enabled; getElement falls back to a new
      // BasicStoreElementImpl, so it does not return null.
      assert childElement != null: "node2Element - null, store:" + store.getType() + ", childNode:" + childNode.toXml() + ", element:" + element.getTagName();
      element.addChild(childElement);
    }
    return element;
  }

  /**
   * A factory's null result also falls back to BasicStoreElementImpl. Text is set after creation
   * because the factory signature takes no text.
   */
  protected final AbstractStoreElement getElement(final AccessStoreContext context,
                                                  final Store store,
                                                  final String qName,
                                                  final StoreElement parent,
                                                  final Map<String, String> attributeMap,
                                                  final String textContent) {
    final ElementFactory factory = getElementFactory(qName);
    if (factory != null) {
      final AbstractStoreElement result = factory.create(context,
                                                         qName,
                                                         store,
                                                         parent,
                                                         attributeMap);
      if (result != null) {
        result.setTextContent(textContent);
        return result;
      }
    }
    return new BasicStoreElementImpl(store, parent, qName, attributeMap, textContent);
  }

  /**
   * Extension hook. The base class matches only the exact, case-sensitive tag "LANG"; any other
   * tag returns null and gets a basic element.
   */
  protected ElementFactory getElementFactory(final String qName) {
    if ("LANG".equals(qName))
      return LANG_FACTORY;
    return null;
  }

  /**
   * Implementations may return null to let getElement fall back to a basic element.
   */
  public interface ElementFactory {
    AbstractStoreElement create(AccessStoreContext context,
                                String qName,
                                Store store,
                                StoreElement parent,
                                Map<String, String> attributeMap);
  }

  /**
   * Holds no state, so a single instance is shared.
   */
  private static final LanguageInfoFactory LANG_FACTORY = new LanguageInfoFactory();

  private static class LanguageInfoFactory implements ElementFactory {
    @Override
    public AbstractStoreElement create(final AccessStoreContext context,
                                       final String qName,
                                       final Store store,
                                       final StoreElement parent,
                                       final Map<String, String> attributeMap) {
      // Ignores the context and tag name; only store, parent and attributes are passed on.
      return new LanguageInfoImpl(store, parent, attributeMap);
    }
  }
}
