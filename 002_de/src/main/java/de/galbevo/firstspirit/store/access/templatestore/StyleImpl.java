/*
 * Models one style element beneath a format template and keeps its settings in two forms. Plain
 * attributes on the element itself hold the tag, the view and the visible, cdata, quote and system
 * flags, while child "attr" elements each carry a name and a value for font, tooltip, align or any
 * map given to setAttributeValues. A lazily created "render" child holds one
 * FormatTemplateChannelImpl per template set, which getChannel finds or creates. updateNode merges
 * another StyleImpl into this one, keeping the existing attr and channel objects wherever names or
 * template sets match.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateChannel;
import de.galbevo.firstspirit.access.store.templatestore.Style;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.BasicStoreElement;
import de.galbevo.firstspirit.store.access.BasicStoreElementImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the style node in the template store.
 * 
 */
public class StyleImpl extends BasicStoreElement implements Style
{
  static final String TAG_NAME = "style";
  /**
   * Tag of the child elements that each hold one named value, with the name in the "name"
   * attribute and the value in ATTRIBUTE_VALUE.
   */
  private static final String ATTR_TAG_NAME = "attr";
  /**
   * Tag of the single child that groups the per-template-set channel nodes.
   */
  public static final String RENDER_TAG_NAME = "render";

  private static final String ATTRIBUTE_VALUE = "value";

  /**
   * Creates a new style store node.
   * 
   * @param attributes
   *          The node's attributes.
   */
  StyleImpl(Store store, StoreElement parent, Map<String, String> attributes)
  {
    super(store, parent, attributes);
  }

  /**
   * Creates a new style store node without attributes.
   * 
   * @param store
   *          The store, to which the new style store element shall be added.
   * @param parent
   *          The parent store element of type {@link FormatTemplate}.
   */
  StyleImpl(Store store, StoreElement parent)
  {
    this(store, parent, Collections.<String, String> emptyMap());

    // Only this constructor attaches the new style to its parent; the three-argument constructor
    // leaves that to the caller.
    parent.appendChild(this);
  }

  public String getTagName()
  {
    return TAG_NAME;
  }

  @Override
  public FormatTemplate getFormatTemplate()
  {
    // The cast relies on the parent being a FormatTemplate; any other parent type fails here with
    // a ClassCastException.
    return (FormatTemplate) getParent();
  }

  @Override
  public String getTag()
  {
    return getAttribute("tag");
  }

  void setTag(String value)
  {
    setAttribute("tag", value);
  }

  @Override
  public boolean getVisible()
  {
    // Visible unless the attribute is exactly "0", so a missing attribute or any other value reads
    // as true.
    return !"0".equals(getAttribute("visible"));
  }

  @Override
  public void setVisible(boolean value)
  {
    // Only false is written as "0"; true passes null, which getVisible reads as visible.
    setAttribute("visible", value ? null : "0");
  }

  @Override
  public boolean getCdata()
  {
    // Only the exact string "1" counts as true, so absence, "0" or any other value reads as false;
    // quote and system use the same rule.
    return "1".equals(getAttribute("cdata"));
  }

  @Override
  public void setCdata(boolean value)
  {
    // Mirrors the getter: "1" for true, null for false.
    setAttribute("cdata", value ? "1" : null);
  }

  @Override
  public boolean getQuote()
  {
    return "1".equals(getAttribute("quote"));
  }

  @Override
  public void setQuote(boolean value)
  {
    setAttribute("quote", value ? "1" : null);
  }

  @Override
  public boolean getSystem()
  {
    return "1".equals(getAttribute("system"));
  }

  void setSystem(boolean value)
  {
    setAttribute("system", value ? "1" : null);
  }

  @Override
  public String getView()
  {
    String result = getAttribute("view");

    // A missing view attribute reads as "marked".
    if (result == null) // system attribute
      result = "marked";

    return result;
  }

  @Override
  public void setView(String value)
  {
    setAttribute("view", value);
  }

  @Override
  public String getFontName()
  {
    return getAttributeValue("font");
  }

  @Override
  public void setFontName(String value)
  {
    setAttributeValue("font", value);
  }

  @Override
  public String getToolTip()
  {
    return getAttributeValue("tooltip");
  }

  @Override
  public void setToolTip(String value)
  {
    // Null and empty tooltips both become null, which makes setAttributeValue remove the tooltip
    // attr node instead of storing an empty value.
    if (value == null || value.length() == 0)
    {
      setAttributeValue("tooltip", null);
    }
    else
    {
      setAttributeValue("tooltip", value);
    }
  }

  @Override
  public String getAlign()
  {
    return getAttributeValue("align");
  }

  @Override
  public void setAlign(String value)
  {
    setAttributeValue("align", value);
  }

  /**
   * Linear scan for an "attr" child whose name matches; if several share a name only the first is
   * ever found, and null means none exists.
   */
  private AbstractStoreElement getAttributeNode(String attributeName)
  {
    for (AbstractStoreElement e : getChildren(AbstractStoreElement.class))
    {
      if (ATTR_TAG_NAME.equals(e.getTagName()) && attributeName.equals(getAttribute(e, "name")))
      {
        return e;
      }
    }

    return null;
  }

  /**
   * Returns null both when no attr node exists and when that node has no value attribute.
   */
  private String getAttributeValue(String attributeName)
  {
    AbstractStoreElement e = getAttributeNode(attributeName);

    if (e == null)
    {
      return null;
    }

    return getAttribute(e, ATTRIBUTE_VALUE);
  }

  /**
   * Four cases: node present with null removes it, node present with a value overwrites it, node
   * absent with a value creates one, node absent with null does nothing. For example
   * setAttributeValue("font", "Arial") on a fresh style appends an attr node named font with value
   * Arial, and a later call with null removes that node.
   */
  void setAttributeValue(String attributeName, String value)
  {
    AbstractStoreElement e = getAttributeNode(attributeName);

    if (e != null)
    {
      if (value == null)
      {
        removeChild(e);
      }
      else
      {
        setAttribute(e, ATTRIBUTE_VALUE, value);
      }
    }
    else
    {
      if (value != null)
      {
        e = new BasicStoreElementImpl(getStore(), this, ATTR_TAG_NAME, Collections.<String, String> emptyMap());
        appendChild(e);

        setAttribute(e, "name", attributeName);
        setAttribute(e, ATTRIBUTE_VALUE, value);
      }
    }
  }

  /**
   * Replaces every attr child with the map's entries while render and other children stay. Entries
   * with null values are skipped, so {font=Arial, align=null} leaves a single attr node, for font.
   */
  void setAttributeValues(Map<String, String> map)
  {
    // Remove all attributes
    for (AbstractStoreElement child : getChildren(AbstractStoreElement.class))
    {
      if (ATTR_TAG_NAME.equals(child.getTagName()))
      {
        removeChild(child);
      }
    }

    for (Map.Entry<String, String> entry : map.entrySet())
    {
      String value = entry.getValue();
      if (value != null)
      {
        String attributeName = entry.getKey();
        AbstractStoreElement e = new BasicStoreElementImpl(getStore(), this, ATTR_TAG_NAME, Collections
            .<String, String> emptyMap());
        appendChild(e);

        setAttribute(e, "name", attributeName);
        setAttribute(e, ATTRIBUTE_VALUE, value);
      }
    }
  }

  /**
   * Builds the name-to-value map from all attr children; a repeated name keeps the later node's
   * value because HashMap.put overwrites. The result is unmodifiable, so changes go through
   * setAttributeValue or setAttributeValues.
   */
  Map<String, String> getAttributeValues()
  {
    Map<String, String> result = new HashMap<String, String>();

    for (BasicStoreElement e : getChildren(BasicStoreElement.class))
    {
      if (ATTR_TAG_NAME.equals(e.getTagName()))
      {
        result.put(getAttribute(e, "name"), getAttribute(e, ATTRIBUTE_VALUE));
      }
    }
    return Collections.unmodifiableMap(result);
  }

  /**
   * Returns the render node or creates it if it does not already exist.
   * 
   * @return the render node.
   * 
   * @see TemplateSet
   */
  AbstractStoreElement getRenderNode()
  {
    // Returns the first render child; a new one is created and appended only when none exists.
    for (AbstractStoreElement e : getChildren(AbstractStoreElement.class, false))
    {
      if (RENDER_TAG_NAME.equals(e.getTagName()))
      {
        return e;
      }
    }

    final AbstractStoreElement result = new BasicStoreElementImpl(getStore(), this, RENDER_TAG_NAME, Collections
        .<String, String> emptyMap());
    // Appending needs privileged access; the finally block hands it back even if appendChild
    // throws, keeping request and return paired.
    requestPrivilegedAccess();
    try
    {
      appendChild(result);
    }
    finally
    {
      returnPrivilegedAccess();
    }
    return result;
  }

  public FormatTemplateChannel getChannel(TemplateSet templateSet)
  {
    // Calling getRenderNode first means even a lookup creates the render node when it is missing.
    AbstractStoreElement renderNode = getRenderNode();
    for (FormatTemplateChannelImpl node : renderNode.getChildren(FormatTemplateChannelImpl.class, false))
    {
      // A channel matches when its template set equals the given one; on a miss a new channel is
      // appended with an empty conversion attribute and its name set to the template set's UID.
      if (templateSet.equals(node.getTemplateSet()))
      {
        return node;
      }
    }

    requestPrivilegedAccess();
    try
    {
      final FormatTemplateChannelImpl result = new FormatTemplateChannelImpl(getStore(), renderNode, Collections
          .<String, String> emptyMap());
      renderNode.appendChild(result);

      // conversion
      setAttribute(result, "conversion", "");
      setAttribute(result, "name", templateSet.getUid());

      return result;
    }
    finally
    {
      returnPrivilegedAccess();
    }
  }

  private String getAttribute(AbstractStoreElement e, String name)
  {
    return e.getAttributePublic(name);
  }

  private void setAttribute(AbstractStoreElement e, String name, String value)
  {
    e.setAttributePublic(name, value);
  }

  /**
   * Updates the attributes and child nodes (sub nodes) with the contents of another style store node and
   * clears all the cached attributes.
   * 
   * @param newNode
   *        The new style store node to be use.
   */
  void updateNode(StyleImpl newNode)
  {
    updateAttributes(newNode);
    clearCachedAttributes();

    // Add / Change all of the childnodes
    AbstractStoreElement oldRenderNode = null;
    // First pass detaches every current child, remembering attr nodes by name and the render node;
    // if several render children exist, the last one is kept. Children with any other tag are
    // detached and not re-added by the second pass.
    Map<String, AbstractStoreElement> attrNodes = new HashMap<String, AbstractStoreElement>();
    for (AbstractStoreElement oldChild : getChildren(AbstractStoreElement.class))
    {
      if (oldChild.getTagName().equals(ATTR_TAG_NAME))
        attrNodes.put(getAttribute(oldChild, "name"), oldChild);
      else if (oldChild.getTagName().equals(RENDER_TAG_NAME))
        oldRenderNode = oldChild;

      removeChild(oldChild, false);
    }

    // Second pass follows newNode's child order. An attr whose name existed before keeps the old
    // node and takes the new value, while other attrs are adopted from newNode and old names
    // missing from newNode are dropped. Example: old font=Arial and align=left with new
    // font=Verdana leave only the old font node, now holding Verdana.
    for (AbstractStoreElement newChild : newNode.getChildren(AbstractStoreElement.class))
    {
      if (newChild.getTagName().equals(ATTR_TAG_NAME))
      {
        // Update attribute
        final String attrName = getAttribute(newChild, "name");
        final AbstractStoreElement oldChild = attrNodes.get(attrName);
        if (oldChild != null)
        {
          setAttribute(oldChild, ATTRIBUTE_VALUE, getAttribute(newChild, ATTRIBUTE_VALUE));
          addChild(oldChild);
        }
        else
        {
          addChild(newChild);
        }
      }
      else if (newChild.getTagName().equals(RENDER_TAG_NAME))
      {
        // Update rendernode
        if (oldRenderNode != null)
        {
          // Transmitter
          Map<String, FormatTemplateChannelImpl> channelNodes = new HashMap<String, FormatTemplateChannelImpl>();
          // Old channels are indexed by template set UID; channels without a template set are not
          // indexed, and every old render child is detached.
          for (AbstractStoreElement oldRenderchild : oldRenderNode.getChildren(AbstractStoreElement.class))
          {
            if (oldRenderchild instanceof FormatTemplateChannelImpl)
            {
              FormatTemplateChannelImpl oldChannel = (FormatTemplateChannelImpl) oldRenderchild;
              TemplateSet templateSet = oldChannel.getTemplateSet();

              if (templateSet != null)
              {
                channelNodes.put(templateSet.getUid(), oldChannel);
              }
            }

            oldRenderNode.removeChild(oldRenderchild, false);
          }

          // Each new render child either refreshes the old channel with the same template set UID
          // through updateNode and re-appends it, or is appended itself, so the old render node
          // object carries the new content in the new order.
          for (AbstractStoreElement renderChild : newChild.getChildren(AbstractStoreElement.class))
          {
            if (renderChild instanceof FormatTemplateChannelImpl)
            {
              TemplateSet templateSet = ((FormatTemplateChannelImpl) renderChild).getTemplateSet();
              if (templateSet != null)
              {
                FormatTemplateChannelImpl oldChannel = channelNodes.get(templateSet.getUid());
                if (oldChannel != null)
                {
                  oldChannel.updateNode((FormatTemplateChannelImpl) renderChild);
                  oldRenderNode.appendChildBefore(oldChannel, null, false);
                  continue;
                }
              }
            }
            oldRenderNode.appendChildBefore(renderChild, null, false);
          }
          appendChild(oldRenderNode);
        }
        else
        {
          // Without an old render node, the new one is adopted as it is.
          addChild(newChild);
        }
      }
    }
  }
}
