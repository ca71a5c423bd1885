/*
 * Plugs links into the jalnevia editor: the module is the factory for the "link" style and
 * registers a LinkEditor under the "link" editor name, and initializeStyle points link style
 * descriptions at that editor. Each LinkStyle creates a LinkView, which draws a link as a start
 * mark, its text, an optional icon and an end mark. LinkEditor and LinkEditorUI handle typing,
 * cutting, Enter, double-click and the delete and edit actions. They reach the Link object through
 * the caret owner or the view kit, cast to JalneViaPane.CMSEditor. The broker and language given
 * to the constructor are used only to resolve icons and to read the language-specific picture
 * field.
 */
package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.link.LinkImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;

import jalnevia.Module;
import jalnevia.editor.Caret;
import jalnevia.editor.EditorEngine;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditor;
import jalnevia.editor.ElementEditorUI;
import jalnevia.view.AttributeView;
import jalnevia.view.ContainerView;
import jalnevia.view.ElementView;
import jalnevia.view.ImageView;
import jalnevia.view.Position;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleFactory;
import jalnevia.view.StyleSheet;
import jalnevia.view.TextView;
import jalnevia.view.Util;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class LinkModule implements Module, StyleFactory {
  public static final String LINK_STYLE_NAME = "link";
  public static final String LINK_EDITOR_NAME = "link";
  public static final String LINK_DELETE_ACTION = "link.delete";
  public static final String LINK_EDIT_ACTION = "link.edit";

  /**
   * Supplies the IconAgent and StoreAgent specialists used when resolving link icons.
   */
  private final SpecialistsBroker _broker;
  /**
   * Language used for icon lookup and for reading the picture field from the link's form data.
   */
  private final Language _language;

  public LinkModule(SpecialistsBroker broker, Language language) {
    _broker = broker;
    _language = language;
  }

  @Override
  public void initializeStyles(StyleSheet styleSheet) {
    styleSheet.registerStyleFactory(LINK_STYLE_NAME, this);
  }

  @Override
  public void initializeEditor(EditorEngine engine) {
    engine.registerEditor(LINK_EDITOR_NAME, new LinkEditor(engine));
  }

  @Override
  public Style createStyle(ViewKit viewKit, Style pstyle, StyleDesc sdesc) {
    return new LinkStyle(pstyle, viewKit, sdesc);
  }

  @Override
  public void initializeStyle(StyleDesc styleDesc) {
    // An editor already named in the style description is kept, and only a missing one defaults to
    // the link editor; the type, content and text attribute below are always overwritten.
    if (styleDesc.getAttr("editor") == null) {
      styleDesc.addAttr("editor", LINK_EDITOR_NAME);
    }

    styleDesc.m_type = 3;
    styleDesc.m_content = 4;
    styleDesc.addAttr("textAttribute", "text");
  }

  public class LinkEditor extends ElementEditor {
    public LinkEditor(EditorEngine engine) {
      super(engine);
    }

    @Override
    public ElementEditorUI createUI(EditorUI ui) {
      return new LinkEditorUI(this, ui);
    }

    @Override
    public Position insertText(Element element, Position pos, String value) {
      // Typed text goes into the link's own text node, not into the element at the caret; if no
      // text node can be found, nothing is inserted and the position comes back unchanged.
      Node text = getTextNode(getCMSEditor().getLink(element));
      if (text != null) {
        m_engine.nodeChanged(text.getParentNode());
        // Only offset 0 prepends; any other offset appends to the end of the text node, so typing
        // in the middle of the link text still adds at the end.
        if (pos.getOffset() == 0) return m_engine.prependText((Element) text.getParentNode(), text, value);
        return m_engine.appendText((Element) text.getParentNode(), text, value);
      }
      return pos;
    }

    /**
     * Set while a double-click is being handled, so that a second double-click arriving in the
     * meantime is consumed instead of starting another edit.
     */
    private final AtomicBoolean _performing = new AtomicBoolean();
    @Override
    public boolean handleMouseAction(Position pos, Element element, int x, int y, int clickCount, int modifiers) {
      LinkView v = getLinkView(pos);
      if (v != null && clickCount == 2) {
        if (!_performing.compareAndSet(false, true)) return true; // consume
        try {
          JalneViaPane.CMSEditor ed = v.getViewKit();
          Link link = ed.getLink(element);
          if (link == null) return true;
          LinkTemplate template = link.getTemplate();

          if (template == null) {
            return true;
          }

          // The template's text editor name decides which form field receives the current text;
          // when there is none and the text sits in an attribute node, the field "text" is used
          // instead.
          final String textEditorName = template.getTextEditorName();
          final Node text = getTextNode(link);
          if (text != null) {
            final String textValue = getTextContent(text);
            String textAttribute = textEditorName;
            if (textAttribute == null && text.getNodeType() == Node.ATTRIBUTE_NODE) {
              textAttribute = "text";
            }
            if (textAttribute != null) {
              try {
                // The inline text is copied into the link's form data before editing, so the edit
                // starts from what is shown in the document.
                link.getFormData().get(null, textAttribute).set(textValue);
              }
              catch (InappropriateValueException ex) {
                Logging.logWarning("cannot set link text value '" + textValue + "' - " + ex, LinkModule.class);
                // A rejected value is only logged, unless the text is empty, in which case the
                // field is reset to its default.
                if (textValue.isEmpty()) link.getFormData().get(null, textAttribute).setToDefault();
              }
            }
          }

          // The element is replaced only when editLink returns true; the link's node is
          // deep-imported first so that it belongs to the element's document.
          if (ed.editLink(link, false)) {
            Document doc = element.getOwnerDocument();
            ed.replaceElement(link, (Element) doc.importNode(link.getNode(), true), element);
          }
          return true;
        }
        finally {
          _performing.set(false);
        }
      }
      return false;
    }

    /**
     * Walks up the view parents from the position's view; it returns null when the position is not
     * inside any LinkView, and double-clicks are then not handled here.
     */
    private LinkView getLinkView(Position pos) {
      View view = pos.getView();
      while (view != null && !(view instanceof LinkView)) {
        view = view.getParent();
      }
      return (LinkView) view;
    }

    @Override
    protected void cutContent(Element element, Position sp, Position ep, Node store, boolean delete) {
      // The cut is limited to a single child node of the link: whichever position lies in a child
      // decides the node, and the other position is dropped if it lies elsewhere. If both
      // positions sit on the link element itself, nothing is cut.
      Node n = null;

      if (sp != null && sp.getNode() != element) {
        n = sp.getNode();
        if (ep != null && ep.getNode() != n) ep = null;
      }
      else if (ep != null && ep.getNode() != element) {
        n = ep.getNode();
        if (sp != null && sp.getNode() != n) sp = null;
      }

      if (n != null) {
        // Child elements go through the normal element cut, while text and other nodes are cut
        // directly by the engine.
        if (n.getNodeType() == Node.ELEMENT_NODE) super.cutContent((Element) n, sp, ep, store, delete);
        else m_engine.cut(n, sp, ep, store, delete);
      }
    }

    @Override
    public Element splitElement(Element element, Position pos, boolean forward) {
      // NO-OP we must not split a link
      return null;
    }

    /**
     * {@inheritDoc }
     * @exclude
     */
    protected boolean cutElement(Element element, Position sp, Position ep, Node store, boolean delete, EditorEngine engine) {
      // Only the inner content is cut, and the engine is told false, so the link element itself is
      // not cut here.
      cutContent(element, sp, ep, store, delete);
      return false;
    }

    private JalneViaPane.CMSEditor getCMSEditor() {
      // Null when there is no caret or its owner is not a CMSEditor; callers must handle that.
      Caret caret = m_engine.getCaret();
      return (caret != null && caret.getOwner() instanceof JalneViaPane.CMSEditor) ? (JalneViaPane.CMSEditor) caret.getOwner() : null;
    }

    /**
     * A link is removed when its text node is missing or has zero length. If there is no
     * CMSEditor, false is returned and the element stays.
     */
    @Override
    protected boolean removeEmptyElement(Element element) {
      // very permissive: we remove empty links if we can find a link at all
      final JalneViaPane.CMSEditor ed;
      if ((ed = getCMSEditor()) != null) {
        Link link = ed.getLink(element);
        Node text = getTextNode(link);

        if (text == null || Util.nodeLength(text) == 0) {
          m_engine.removeChild(element.getParentNode(), element);
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Text nodes can only be read from LinkImpl instances; other Link types, and runtime errors
   * (which are logged), yield null.
   */
  private static Node getTextNode(Link link) {
    if (link instanceof LinkImpl) {
      try {
        return ((LinkImpl) link).getTextNode();
      }
      catch (RuntimeException e) {
        Logging.logWarning("LinkModule.getTextNode() - " + e, e, LinkModule.class);
      }
    }
    return null;
  }

  /**
   * Text and attribute nodes give their value, and an element gives the value of its first child
   * only. Null, a childless element or any other node type gives an empty string.
   */
  private static String getTextContent(Node text) {
    if (text == null) return "";

    if (text.getNodeType() == Node.TEXT_NODE || text.getNodeType() == Node.ATTRIBUTE_NODE) {
      return text.getNodeValue();
    }
    else if (text.getNodeType() == Node.ELEMENT_NODE && text.getFirstChild() != null) {
      return text.getFirstChild().getNodeValue();
    }

    return "";
  }

  public final class LinkEditorUI extends ElementEditorUI {
    private JalneViaHost _host;

    public LinkEditorUI(ElementEditor ed, EditorUI ui) {
      super(ed, ui);
    }

    /**
     * The host is fetched from the editor on first use and cached.
     */
    public JalneViaHost getHost() {
      if (_host == null) _host = getEditor().getEditorHost();
      return _host;
    }

    @Override
    public JalneViaPane.CMSEditor getEditor() {
      return (JalneViaPane.CMSEditor) super.getEditor();
    }

    @Override
    public void initializeUI(EditorUI ui) {
      super.initializeUI(ui);
      // The localization agent supplies the labels for both actions registered below.
      final LocalizationAgent localizationAgent = getHost().getBroker().requireSpecialist(LocalizationAgent.TYPE);

      registerAction(ui, LINK_DELETE_ACTION, new ElementAction(localizationAgent.getMessage("firstspirit.editorcomponent.delete_Link")) {
        private static final long serialVersionUID = 3920485925457974709L;

        @Override
        public Position doAction() {
          // Unlinks the text: the link element is replaced by a plain text node holding the link's
          // text, so the content stays while the link goes away.
          JalneViaPane.CMSEditor cmsed = getEditor();
          Link link = cmsed.getLink(getCaretElement());
          Node textNode = getTextNode(link);
          String content = getTextContent(textNode);
          Text text = getCaretElement().getOwnerDocument().createTextNode(content);
          getEditor().replaceElement(text, getCaretElement());
          return null;
        }

        @Override
        public boolean checkEnabled() {
          // Disabled whenever there is no element at the caret.
          return super.checkEnabled() && getCaretElement() != null;
        }
      });

      // Works like a double-click on a link, but without first copying the inline text into the
      // form field.
      registerAction(ui, LINK_EDIT_ACTION, new AbstractAction(localizationAgent.getMessage("firstspirit.gui.client.explorer_EditMsg")) {
        private static final long serialVersionUID = -3120023384501909384L;

        @Override
        public final void actionPerformed(ActionEvent event) {
          JalneViaPane.CMSEditor cmsed = getEditor();
          Link link = cmsed.getLink(getCaretElement());
          if (link != null) {
            if (cmsed.editLink(link, false)) {
              Document doc = getCaretElement().getOwnerDocument();
              getEditor().replaceElement(link, (Element) doc.importNode(link.getNode(), true), getCaretElement());
            }
          }
        }

        // Enabling is refused while the editor is disabled or there is no element at the caret;
        // setEnabled below checks this every time.
        public boolean checkEnabled() {
          return getEditor().isEnabled() && getCaretElement() != null;
        }

        @Override
        public void setEnabled(boolean value) {
          super.setEnabled(value && checkEnabled());
        }
      });
    }

    @Override
    public Position handleKey(Position pos, Element element, int keyCode, int modifiers) {
      // Enter is handled only inside a link: the loop climbs from the position's element to the
      // nearest ancestor whose editor is a LinkEditor. That editor then creates the new paragraph,
      // instead of splitting the link.
      if (keyCode == KeyEvent.VK_ENTER) {
        EditorEngine engine = getEditor().getEngine();
        Element link = pos.getElement();
        do {
          Element parent = (Element) link.getParentNode();
          ElementEditor editor = engine.getEditor(link);
          if (editor instanceof LinkEditor) {
            // The paragraph insertion runs between startOperation and endOperation; the finally
            // block closes the operation even if newParagraph throws.
            engine.startOperation("insert paragraph", false);
            try {
              return editor.newParagraph(engine.getParagraph(pos), new Position(link, 1, 1));
            }
            finally {
              engine.endOperation();
            }
          }
          link = parent;
        } while (link != null);
      }

      // Other keys, and Enter outside any link, get the default handling.
      return super.handleKey(pos, element, keyCode, modifiers);
    }
  }

  /**
   * A child view for a link whose text is held in an element; its height is fixed to the style's
   * text height.
   */
  private class LinkTextView extends ElementView {
    LinkTextView(LinkView parent, Element element) {
      super(parent, element, parent.getStyle());
      m_height = getStyle().getTextHeight(); // this is a bit aggressive - but should work as expected
    }
  }

  public class LinkView extends MarkedInlineView {

    private Link _link;
    private View _textView;
    private ImageView _imageView;

    public LinkView(ContainerView parent, Element element, Style style) {
      super(parent, element, style);
    }

    /**
     * The Link is looked up once through the element's editor and then cached; reset does not
     * clear it.
     */
    Link getLink() {
      if (_link == null) {
        _link = ((JalneViaPane.CMSEditor)getViewKit().getEditorUI(getElement()).getEditor()).getLink(getElement());
      }
      return _link;
    }

    @Override
    public JalneViaPane.CMSEditor getViewKit() {
      return (JalneViaPane.CMSEditor) super.getViewKit();
    }

    /**
     * Offset 0 shows the anchor-start icon; every other offset shows the anchor-end icon.
     */
    @Override
    public Image getImage(int offset) {
      return offset == 0 ? IconLibrary.JALNEVIA_markAnchorStart.getImage()
                         : IconLibrary.JALNEVIA_markAnchorEnd.getImage();
    }

    @Override
    public void validate() {
      // The child views are rebuilt from scratch in a fixed order: start mark, text, optional
      // icon, end mark. The view is then marked valid.
      reset();

      addView(getMark(0));

      final Image img;

      // an empty link does not have a template at all.
      // so we are a mark [] only where we can set the text
      if (getElement().getFirstChild() == null) {
        // A link element with no children is edited through its "text" attribute, and its icon
        // comes from the element's own attributes.
        addView(new AttributeView(this, getElement(), "text"));

        // we try some fancy stuff here:
        // 1. if there is an media it should be displayed
        // 2. if there is no media display something that looks like a start of a list
        img = getImageFromElement(getElement());
      }
      else {
        // For a link with content, text and icon come from the Link object and its form data.
        Link link = getLink();
        Node textNode = getTextNode(link);

        if (textNode != null) {
          // An element text node gets a view only when it has a child; a text or attribute node
          // always gets a TextView.
          if (textNode.getNodeType() == Node.ELEMENT_NODE) {
            if (textNode.getFirstChild() != null) {
              _textView = new LinkTextView(this, (Element) textNode);
              addView(_textView);
            }
          }
          else {
            _textView = new TextView(this, textNode, false);
            addView(_textView);
          }
        }

        img = getImageFromLink(link);
      }

      if (img != null) {
        _imageView = new ImageView(this, getElement(), getStyle(), img);
        _imageView.set(View.FLAG_PSEUDO);
        addView(_imageView);
      }

      // The end mark is added last, so that it follows the text and the icon.
      addView(getMark(1));
      setState(View.STATE_VALID);
    }

    @Override
    public void reset() {
      // The cached text and image views are cleared together with the base views; validate sets
      // them again.
      super.reset();
      _textView = null;
      _imageView = null;
    }

    @Override
    public View positionToView(Position pos) {
      // Positions inside the text node go to the text view before the default lookup runs.
      if (_textView != null && pos.inside(_textView.getNode())) return _textView;
      return super.positionToView(pos);
    }

    @Override
    public View nodeToView(Node n) {
      // Climbs from the node towards this view's node; reaching the text view's node returns the
      // text view. Otherwise the default lookup receives the node where the climb stopped, which
      // is null or this view's own node.
      if (_textView != null) {
        for (; ; ) {
          if (n == _textView.getNode()) return _textView;
          if (n == null || (n = Util.getParentNode(n)) == null || n == getNode()) break;
        }
      }
      return super.nodeToView(n);
    }
  }

  /**
   * The template's picture editor names the field holding the icon source. A BinaryMedium gives
   * the icon of its medium and a TargetReference the icon of its target; any other value, or a
   * runtime error (which is logged), gives no image.
   */
  private Image getImageFromLink(Link link) {
    try {
      LinkTemplate template = link.getTemplate();
      // A link without a template shows the error icon rather than no icon.
      if (template == null) return IconLibrary.error.getImage();

      final String editorName = template.getPictureEditorName();
      // No image when the template names no picture editor or the form does not contain that
      // editor.
      if (editorName == null || link.getFormData().getForm().findEditor(editorName) == null) return null;

      FormField<?> field = link.getFormData().get(_language, editorName);
      Object value = field.get();

      IconAgent iconAgent = _broker.requireSpecialist(IconAgent.TYPE);
      if (value instanceof BinaryMedium) {
        Media media = ((BinaryMedium) value).getMedium();
        ImageIcon icon = iconAgent.getIcon(media, _language);
        return icon == null ? null : icon.getImage();
      }
      else if (value instanceof TargetReference) {
        TargetReference ref = (TargetReference) value;
        ImageIcon icon = iconAgent.getIcon(ref.get(), _language);
        return icon == null ? null : icon.getImage();
      }
    }
    catch (RuntimeException e) {
      Logging.logWarning("LinkModule.getImageFromLink() - " + e, e, LinkModule.class);
    }

    return null;
  }


  private Image getImageFromElement(Element element) {
    //manchmal heisst das attribut link_mediaref
    final String ref;
    // The media reference is read from "mediaref" when present, otherwise from "link_mediaref".
    if (element.hasAttribute("mediaref"))       ref = element.getAttribute("mediaref");
    else ref = element.getAttribute("link_mediaref");

    if (ref.startsWith("media:")) {
      // Strips the six-character prefix, so "media:abc" gives the uid "abc", which is then looked
      // up in the media store.
      final String uid = ref.substring(6); // "media:".length()
      final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
      MediaStoreRoot mediaRoot = (MediaStoreRoot) storeAgent.getStore(Store.Type.MEDIASTORE, false);
      Media media = mediaRoot.getMediaByUid(uid);
      IconAgent iconAgent = _broker.requireSpecialist(IconAgent.TYPE);
      ImageIcon icon = iconAgent.getIcon(media, _language);
      return icon == null ? null : icon.getImage();
    }
    else if ("ul".equalsIgnoreCase(element.getTagName())) {
      // When there is no media reference, a ul element shows the start mark, so it looks like the
      // start of a list.
      return IconLibrary.JALNEVIA_markStart.getImage();
    }
    return null;
  }

  public class LinkStyle extends Style {
    public LinkStyle(Style parent, ViewKit viewKit, StyleDesc sdesc) {
      super(parent, viewKit, sdesc);
    }

    @Override
    public View createView(ContainerView pv, Element e) {
      // Every element with the link style is drawn by a new LinkView.
      return new LinkView(pv, e, this);
    }
  }
}
