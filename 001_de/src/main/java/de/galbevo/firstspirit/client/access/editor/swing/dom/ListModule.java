package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.Roman;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.PropertyDialog;

import jalnevia.editor.Editor;
import jalnevia.editor.EditorEngine;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditorUI;
import jalnevia.view.AttrDesc;
import jalnevia.view.ContainerView;
import jalnevia.view.ImageView;
import jalnevia.view.LayeredPainter;
import jalnevia.view.Position;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This Module realizes <code>jalnevia.list.ListModule</code> with special functionality like:
 * <ul>
 * <li>
 * changing of list style properties
 * </li>
 * <li>
 * additional specialized actions
 * </li>
 * <li>
 * localizing some aspects of <code>jalnevia.list.ListModule</code> like dialog elements
 * </li>
 * </ul>.
 */
public class ListModule extends jalnevia.list.ListModule
{
  /**
   * List undo change level action tag.
   */
  public static final String LIST_UNDO_CHANGE_LEVEL_ACTION = "list.undo.change_level";

  /**
   * List edit action tag.
   */
  public static final String LIST_EDIT_ACTION = "list.edit";
  
  private final SpecialistsBroker _broker;
  private final Language _language;

  public ListModule(SpecialistsBroker broker, Language language)
  {
    _broker = broker;
    _language = language;
  }


  //
  // Overriden methods from jalneVia.list.ListModule
  //


  /**
   * {@inheritDoc}
   */
  public void initializeStyle(StyleDesc d)
  {
    // Only "ul" descriptions get "li" as the default paragraph; every other style description
    // passes to the superclass unchanged.
    if ("ul".equals(d.getName()))
      d.addAttr("defaultParagraph", "li");

    super.initializeStyle(d);
  }

  /**
   * Moves the list item <code>li</code> out of its list, using the editor for all
   * changes of the Dom tree. Items before <code>li</code> are moved into a new list,
   * which gets the style attribute of the old list.
   *
   * @param ed Current editor.
   * @param li List item element.
   */
  static void deIntendListItem(Editor ed, Element li)
  {
    // Assumes li sits directly in a list whose parent is an element; other parents fail the cast.
    Element oldList = (Element) li.getParentNode();
    Element root = (Element) oldList.getParentNode();
    Document doc = root.getOwnerDocument();
    // When li is the first item, no new list is created, so nothing is moved ahead of it.
    if( li.getPreviousSibling() != null )
    {
      Element list = doc.createElement("ul");
      // The new list keeps the old list's inline style so the split-off items look the same.
      copyStyleAttribute(oldList, list);
      ed.insertBefore(root, list, oldList);
      Node item = oldList.getFirstChild();
      // Moves every item before li into the new list in order; the loop ends on li itself, so li
      // must be a child of oldList.
      while( item != li )
      {
        Node copy = item;
        // The next sibling is read before removal, because after removal the node no longer points
        // to it.
        item = item.getNextSibling();
        ed.removeChild(copy.getParentNode(), copy);
        ed.appendChild(list, copy);
      }
    }
    Node node = li.getFirstChild();
    // A blank is inserted after preceding text so the promoted content does not run into it.
    if( oldList.getPreviousSibling() != null &&
            oldList.getPreviousSibling().getNodeType() == Node.TEXT_NODE )
      ed.insertBefore(root, doc.createTextNode(" "), oldList);
    // Moves li's children, in order, ahead of oldList, where they replace the list item.
    while( node != null )
    {
      Node copy = node;
      node = node.getNextSibling();
      ed.removeChild(copy.getParentNode(), copy);
      ed.insertBefore(root, copy, oldList);
    }
    ed.removeChild(oldList, li);
    // An emptied list is dropped; if text sits on both sides, a blank keeps the two texts apart.
    if( oldList.getFirstChild() == null )
    {
      if( oldList.getPreviousSibling() instanceof Text &&
              oldList.getNextSibling() instanceof Text )
        ed.insertBefore(root, doc.createTextNode(" "), oldList);
      ed.removeChild(root, oldList);
    }
    // Merges the adjacent text nodes that the inserted blanks and moved children can leave behind.
    ed.normalize(root);
  }

  /**
   * Assigns to the element <code>list</code> the style attribute of element
   * <code>oldList</code>, if exist.
   *
   * @param oldList Old list element.
   * @param list New list element.
   */
  private static void copyStyleAttribute(Element oldList, Element list)
  {
    // getAttribute returns an empty string for a missing attribute, so an empty value means there
    // is nothing to copy.
    String style = oldList.getAttribute("style");
    if (!style.isEmpty())
      list.setAttribute("style", style);
  }


  /**
   * Specialization of <code>jalnevia.list.editor.ListEditorUI</code>.
   *
   */
  public final static class ListEditorUI extends jalnevia.list.editor.ListEditorUI
  {
    private JalneViaHost _host;

    Action _editListAction;
    String _dialog;

    /**
     * Class defines an action for editing the properties of a list.
     *
     */
    public class EditListAction extends ElementEditorUI.ElementAction
    {
      private static final long serialVersionUID = 1L;

      //-- constructor -----------------------------

      public EditListAction(String name, String dlg)
      {
        super(name);
        // The dialog name is stored on the enclosing ListEditorUI, so each new action replaces the
        // name for all actions.
        _dialog = dlg;
      }

      /**
       * Does nothing.
       *
       * @return Null.
       */
      public Position doAction()
      {
        return null;
      }

      /**
       * Opens a property dialog for editing the properties of a list.
       * Performs the action.
       *
       * @return Returns null.
       */
      @SuppressWarnings({"AbstractMethodCallInConstructor"})
      public Position perform()
      {
        Editor ed = getEditor();
        
        Element ul = getCaretElement();
        int i;
        if( ul == null )
          return null;
        // With the caret inside an item, the enclosing list is edited instead.
        if( "li".equalsIgnoreCase(ul.getTagName()))
          ul = (Element)ul.getParentNode();
        if( ul == null )
          return null;
        PropertyDialog dlg = PropertyDialog.get(ed.getHost().getHostComponent(),
          getMessage("firstspirit.editorcomponent.change_ListType"), _dialog);
        NamedNodeMap attributes = ul.getAttributes();
        // Walks the attributes until item(i) returns null past the end, giving the dialog the
        // list's current values.
        for ( i = 0; ; i++ )
        {
          Attr attr = (Attr)attributes.item(i);
          if( attr == null )
            break;
          dlg.setValue(attr.getName(), attr.getValue());
        }
        if( dlg.getResult())
        {
          // Updates are locked and every change goes into one undo operation; finally always
          // closes both, even when a step throws.
          ed.lockUpdate();
          ed.startOperation(getMessage("jalnevia.undo.change_list_type"), false);
          try
          {
            // remove all existing attributes; names are collected first, as the map shrinks while removing
            NamedNodeMap removeAttrs = ul.getAttributes();
            String[] removeNames = new String[removeAttrs.getLength()];
            for( i = 0 ; i < removeNames.length ; i++ )
              removeNames[i] = ((Attr)removeAttrs.item(i)).getName();
            for( String removeName : removeNames )
              ed.removeAttribute(ul, removeName);
            //restore list properties
            String defaultProperties = ed.getStyleDesc(null, "ul").
              getAttr("defaultProperties").getValue();
            StringTokenizer st = new StringTokenizer(defaultProperties, ",");
            while( st.hasMoreTokens())
            {
              String token = st.nextToken();
              int index = token.indexOf('=');
              // Tokens with no '=' or with '=' first are skipped, so an attribute name is never
              // empty.
              if( index > 0 )
              {
                String attributeName = token.substring(0, index);
                String attributeValue = token.substring(index + 1, token.length());
                ed.setAttribute(ul, attributeName, attributeValue);
              }
            }
            // Dialog values are applied last, so they override the defaults of the same name.
            for( Map.Entry<String,Object> entry : dlg.getValues().entrySet())
              ed.setAttribute(ul, String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            ed.nodeChanged(ul);
          }
          finally
          {
            ed.endOperation();
            ed.unlockUpdate();
          }
        }
        return null;
      }
    }

    private String getMessage(String key)
    {
      final SpecialistsBroker broker = getHost().getBroker();
      return broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(key);
    }

    /**
     * {@inheritDoc}
     */
    public ListEditorUI(ListEditor ed, EditorUI ui)
    {
      super(ed, ui);
    }

    public JalneViaHost getHost()
    {
      // The host is looked up once from the editor, which must be a CMSEditor, and then cached.
      if (_host == null)
        _host = ((JalneViaPane.CMSEditor) m_ui.getEditor()).getEditorHost();
      return _host;
    }

    public ElementEditorUI.ElementAction initializeAction(ElementEditorUI.ElementAction a, String name, String label, KeyStroke keyStroke)
    {
      // Returning null leaves the list actions out when the form does not show lists.
      if( !getHost().getForm().showsList())
        return null;
      if( name.equals("jalnevia.list.outdent"))
        label = getMessage("jalnevia.undo.change_level");
      if( name.equals("jalnevia.list.indent"))
        label = getMessage("jalnevia.undo.list_indent");

      return super.initializeAction(a, name, label, keyStroke);
    }

    /**
     * {@inheritDoc}
     */
    public void initializeUI(EditorUI ui)
    {
      super.initializeUI(ui);
      Editor ed = getEditor();
      StyleDesc styleDesc = ed.getStyleDesc(null, "ul");
      if( styleDesc != null )
      {
        AttrDesc editableProperties = styleDesc.getAttr("editableProperties");
        if( editableProperties != null )
        {
          String dialog = editableProperties.getValue();
          // The edit action is only registered when the "ul" style names a dialog; otherwise
          // _editListAction stays null.
          if( dialog.length() > 0 )
          {
            _editListAction = new EditListAction(getMessage("firstspirit.editorcomponent.change_ListType"), dialog);
            registerAction(ui, LIST_EDIT_ACTION, _editListAction);
          }
        }
      }
    }

    public boolean handleMouseAction(Position pos, Element e, int x, int y, int clickCount, int modifiers)
    {
      View v = pos.getView();
      // A Ctrl-click on a list opens the edit dialog; any other click is left to other handlers.
      if( v != null && (modifiers & InputEvent.CTRL_MASK) > 0 && _editListAction != null )
      {
        _editListAction.actionPerformed(null);
        return true;
      }
      return false;
    }
  }

  //
  // Overriden methods from jalneVia.list.ListModule
  //


  /**
   * {@inheritDoc}
   */
  public Style createStyle(ViewKit v,
                           Style pstyle,
                           StyleDesc sdesc)
  {
    return new ListStyle(pstyle, v, sdesc);
  }

  /**
   * {@inheritDoc}
   */
  public void initializeEditor(EditorEngine e)
  {
    e.registerEditor("list", new ListEditor(e));
  }

  //
  // Inner classes
  //

  /**
   * Class for extending <code>jalnevia.list.editor.ListEditor</code>.
   *
   */
  public static class ListEditor extends jalnevia.list.editor.ListEditor
  {
    //-- constructor -----------------------------
    /**
     * Creates a new ListEditor for the specified EditorEngine.
     *
     * @param engine Specified editor engine.
     */
    public ListEditor(EditorEngine engine)
    {
      super(engine);
    }

    //-- public methods -----------------------------

    /**
     * {@inheritDoc}
     */
    public Position createListElement(Position pos)
    {
      pos = super.createListElement(pos);
      Element ul = (Element) pos.getElement().getParentNode();
      return pos;
    }

    /**
     * {@inheritDoc}
     */
    public ElementEditorUI createUI(EditorUI ui)
    {
      return new ListEditorUI(this, ui);
    }
  }

  /**
   * Class for extending <code>jalnevia.list.view.ListStyle</code>.
   *
   */
  public class ListStyle extends jalnevia.list.view.ListStyle
  {
    /**
     * {@inheritDoc}
     */
    public ListStyle(Style parent, ViewKit viewKit, StyleDesc sdesc)
    {
      super(parent, viewKit, sdesc);
    }

    /**
     * Creates a new <code>ListItemView</code> for the <code>element</code>.
     *
     * @param pv The ContainerView
     * @param e The Element
     * @return The new <code>ListItemView</code>
     */
    @SuppressWarnings({"FeatureEnvy"})
    protected View createItemView(ContainerView pv, Element e)
    {
      return new ListItemView(pv, e, this);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"FeatureEnvy"})
    public View createListView(ContainerView pv, Element e)
    {
      return new ListView(pv, e, this);
    }

  }
  
  /**
   * Class for extending <code>jalnevia.list.view.ListView</code>.
   *
   */
  public class ListView extends jalnevia.list.view.ListView
  {
    /**
     * {@inheritDoc}
     */
    public ListView(ContainerView parent, Element e, Style s)
    {
      super(parent, e, s);
    }

    /**
     * {@inheritDoc}
     */
    protected ImageView createImageView()
    {
      Element e = getElement();
      Image img;
      if( e.hasAttribute("mediaref"))
      {
        String reference = e.getAttribute("mediaref");
        // The first six characters of the reference are dropped and the rest is used as the media
        // UID, so a shorter value throws.
        String uniquedescription = reference.substring(6);
        final Media media = ((MediaStoreRoot) _broker.requireSpecialist(StoreAgent.TYPE)
            .getStore(Store.Type.MEDIASTORE, false))
            .getMediaByUid(uniquedescription);
        // A missing media object or icon leaves img null, which paint draws as a crossed box.
        if (media == null)
          img = null;
        else
        {
            final ImageIcon icon = _broker.requireSpecialist(IconAgent.TYPE).getIcon(media, _language);
            img = icon == null ? null : icon.getImage();
        }
      }
      else
        img = IconLibrary.JALNEVIA_markStart.getImage();
      return new ImageView(this, getElement(), getStyle(), img)
      {
        public void setSize(int width, int height)
        {
          super.setSize(width, height);
          ((jalnevia.list.view.ListView) getParent()).setHeaderWidth(width);
        }


        /**
         * Renders the image, or a crossed box if there is none.
         *
         * @param p view LayeredPainter to render to
         * @param a location to render in
         */
        public void paint(LayeredPainter p, Shape a)
        {
          Rectangle r = a.getBounds();
          // The bullet is drawn no taller than the view's own height.
          if( r.height > m_height )
            r.height = m_height;
          if( m_imageHandler != null )
            m_style.drawImage(p, this, m_imageHandler, r);
          else
          {
            Graphics g = p.getGraphics();
            g.setColor(Color.gray);
            g.drawRect(r.x, r.y, r.width, r.height);
            g.setColor(Color.red);
            // The 2-pixel inset keeps the red cross inside the gray frame.
            g.drawLine(r.x + 2, r.y + 2, r.x + r.width - 2, r.y + r.height - 2);
            g.drawLine(r.x + 2, r.y + r.height - 2, r.x + r.width - 2, r.y + 2);
          }
        }
      };
    }
  }

  /**
   * Class for extending <code>jalnevia.list.view.ListItemView</code>.
   *
   */
  public static class ListItemView extends jalnevia.list.view.ListItemView
  {
    public ListItemView(ContainerView parent, Element element, Style style)
    {
      super(parent, element, style);

    }

    //-- public methods-----------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void setListItemHeader(int index, int type, Style style)
    {
      // Any cached layout is invalidated first, since the header size changes below.
      invalidateLayout(LAYOUT_MASK);
      img = null;
      _index = index;
      // The type is taken modulo 9, so for example type 10 behaves like type 1.
      switch( type % 9 )
      {
        case 1:
          // image bullet
          img = ((jalnevia.list.view.ListView) getParent()).getImage();
          // An image bullet takes the list's image plus 4 pixels of padding each way.
          _headerWidth = img.getSpan(AXIS_X, 0) + 4;
          _headerHeight = img.getSpan(AXIS_Y, 0) + 4;
          return;
        case 7:
          // no header
          _headerWidth = 0;
          _headerHeight = 0;
          return;
        default:
          String pre = ((Element) getElement().getParentNode()).getAttribute("pre");
          int count = ((jalnevia.list.view.ListView) getParent()).getCount();
          int start = ((jalnevia.list.view.ListView) getParent()).getStart();
          // The replacement for %count% is count - start + 1; for example count 5 and start 1 give
          // 5.
          String indexString = decodeListStyle(type, index, pre, count - start + 1, count);
          _chars = new char[indexString.length()];
          indexString.getChars(0, indexString.length(), _chars, 0);
          // The header width is the text width plus 4 pixels of padding, and it is passed on to
          // the list so that items line up.
          _headerWidth = style.getTextWidth(_chars, 0, _chars.length) + 4;
          _headerHeight = style.getTextSpan(1);
          ((jalnevia.list.view.ListView) getParent()).setHeaderWidth(_headerWidth);
      }
    }

    //-- private methods---------------------------------------------------------

    /**
     * Decode the <code>type</code> of list style to a normal string.
     * <p/>
     * Only the custom list style (type 8) additionally replaces <code>%count%</code> and
     * <code>%count2%</code> with the parameters <code>count</code> and <code>count2</code>.
     *
     * @param type   Type of list style.
     * @param index  Index of list item.
     * @param pre    Pattern of the custom list style.
     * @param count  Replacement for <code>%count%</code>.
     * @param count2 Replacement for <code>%count2%</code>.
     * @return The normal string of the <code>type</code> of list style.
     */
    private static String decodeListStyle(int type, int index, String pre, int count, int count2)
    {
      String result = decodeListStyle(type, index, pre);
      // The check is on type itself, not type % 9, so types such as 17 do not get the count
      // replacements.
      if( type == 8 )
      {
        result = StringUtil.replaceInString(result, "%count%", String.valueOf(count));
        result = StringUtil.replaceInString(result, "%count2%", String.valueOf(count2));
      }
      return result;
    }

    /**
     * Decode the <code>type</code> of list style to a normal string.
     * <p/>
     * The default result is "-".
     *
     * @param type  Type of list style.
     * @param index Index of list item.
     * @param pre   Pattern of the custom list style.
     * @return Decoded String.
     */
    private static String decodeListStyle(int type, int index, String pre)
    {
      switch( type % 9 )
      {
        case 0:
          return "-";
        case 1:
          return "";
        case 2:
          return Integer.toString(index);
        case 3:
          return StringUtil.numberToLetterCode(index);
        case 4:
          return StringUtil.numberToLetterCode(index).toUpperCase(Locale.ENGLISH);
        case 5:
          try
          {
            return Roman.toString(index).toLowerCase(Locale.ENGLISH);
          }
          catch( NumberFormatException ignore )
          {
            return Integer.toString(index);
          }
        case 6:
          try
          {
            return Roman.toString(index);
          }
          catch( NumberFormatException ignore )
          {
            return Integer.toString(index);
          }
        case 7:
          return "";
        case 8:
          // For the custom style, %index% in the pre pattern is replaced by the item number.
          return StringUtil.replaceInString(pre, "%index%", Integer.toString(index));
        default:
          return "-";
      }
    }
  }

}
