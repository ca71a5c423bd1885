/*
 * Drives a toolbar dropdown of tag styles for a rich-text editor pane. The constructor builds one
 * option per allowed style, each bound to the formatting toggle action that the editor UI offers
 * for that tag name. setTool hands the options to the selector, sets its keystroke and tooltip,
 * registers as caret listener and syncs once with the current caret. On each caret move the
 * selector is disabled for a read-only editor. Otherwise a non-empty selection is checked by
 * isFormattableSelection, and a bare caret shows the nearest visible enclosing tag style. Choosing
 * an option either toggles its formatting action or inserts an empty element of that tag and
 * selects it.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarSelector;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.StyleDescs;

import jalnevia.ToggleAction;
import jalnevia.editor.CaretListener;
import jalnevia.editor.Editor;
import jalnevia.editor.NodeRange;
import jalnevia.richtext.editor.RichTextEditorUI;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.StyleDesc;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TagSelectorModel implements ToolbarSelector.Model, CaretListener {

  private final LinkedHashMap<Object, ToolbarSelector.Option> _options;
  private final JalneViaPane _editorPane;
  private final Set<StyleDesc> _forbiddenStyles;
  private final SpecialistsBroker _broker;
  /**
   * Null until setTool runs; caretMoved dereferences it, which is why the caret listener is only
   * registered inside setTool after this is assigned.
   */
  private ToolbarSelector _selector;

  public TagSelectorModel(JalneViaPane editorPane, List<StyleDesc> styles, Set<StyleDesc> forbiddenStyles, SpecialistsBroker broker) {
    this._editorPane = editorPane;
    this._forbiddenStyles = forbiddenStyles;
    this._broker = broker;
    // Insertion order is kept so the selector lists options in the order of the given styles;
    // options are keyed by their StyleDesc. A forbidden style gets no option.
    this._options = new LinkedHashMap<Object, ToolbarSelector.Option>();
    for (StyleDesc style : styles) {
      if (_forbiddenStyles.contains(style)) {
        continue;
      }
      _options.put(style, new TagOption(_editorPane, StyleDescs.getDisplayName(style), style, getFormattingAction(style), _broker));
    }
  }

  @Override
  public void setTool(final ToolbarSelector toolbarSelector) {
    this._selector = toolbarSelector;
    _selector.setOptions(_options.values());
    _selector.setKeyStroke(_editorPane, "T", "TagSelector");
    _selector.setTooltip(_broker.requireSpecialist(LocalizationAgent.TYPE)
        .getMessage("jalnevia.undo.insert_Element") + " (" + _selector.getKeyStroke() + ')');

    // Calling caretMoved with the current position as both ends sets the initial enabled state and
    // selection before the user moves the caret.
    _editorPane.getEditor().addCaretListener(this);
    final Position caretPosition = _editorPane.getEditor().getCaretPosition();
    caretMoved(caretPosition, caretPosition);
  }

  private ToggleAction getFormattingAction(final StyleDesc tagStyle) {
    return RichTextEditorUI.getFormattingAction(_editorPane, tagStyle.getTagName());
  }

  @SuppressWarnings({"null", "ConstantConditions"})
  boolean isFormattableSelection(final jalnevia.view.Selection sel) {
    boolean inLink = false;
    Element ce, e;
    Node pn, n;
    boolean crossParagraph;
    final Position sp = sel.getStartPosition();
    final Position ep = sel.getEndPosition();
    final jalnevia.editor.Editor m_editor = _editorPane.getEditor();

    ce = sp.commonElement(ep);
    e = sp.getElement();
    // The walk stops at the common ancestor, the root element or null, so only elements on one
    // end's own branch are checked here; the shared chain is checked in the next loop.
    while (e != null && e != ce && e != m_editor.getRootElement()) {
      if ("CMS_LINK".equals(e.getTagName())) {
        inLink = true;
      }
      e = (Element) e.getParentNode();
    }
    e = ep.getElement();
    while (e != null && e != ce && e != m_editor.getRootElement()) {
      if ("CMS_LINK".equals(e.getTagName())) {
        inLink = true;
      }
      e = (Element) e.getParentNode();
    }

    // The climb stops at a paragraph, or when the parent is missing, is the root node or is not an
    // element; in those cases ce is left as a non-paragraph.
    while (ce != null && !m_editor.isParagraph(ce)) {
      if ("CMS_LINK".equals(ce.getTagName())) {
        inLink = true;
      }
      pn = ce.getParentNode();
      if (pn == null || pn == m_editor.getRootNode() || pn.getNodeType() != Node.ELEMENT_NODE) {
        break;
      }
      ce = (Element) pn;
    }

    // If the climb never reached a paragraph, the selection counts as crossing paragraphs. Any
    // block node in the range from sp to ep under ce sets the flag as well.
    crossParagraph = !m_editor.isParagraph(ce);
    final NodeRange r = new NodeRange(ce, sp, ep);
    for (Enumeration re = r.Nodes(); re.hasMoreElements(); ) {
      n = (Node) re.nextElement();
      if (m_editor.isBlock(n)) {
        crossParagraph = true;
      }
    }
    return !crossParagraph && !inLink;
  }

  @Override
  public void caretMoved(final Position from, final Position to) {
    final JalneViaPane.CMSEditor editor = _editorPane.getEditor();
    if (!editor.isEditable()) {
      _selector.setSelection(null, false);
      _selector.setEnabled(false);
      return;
    }

    final jalnevia.view.Selection selection = editor.getSelection();
    if (selection.hasContent()) {
      _selector.setEnabled(isFormattableSelection(selection));
      return;
    }

    Node node = to != null ? to.getNode() : null;
    // A DOM Attr has no parent node, so its owner element stands in for the link check and the
    // style lookup.
    if (node instanceof Attr) {
      node = ((Attr) node).getOwnerElement();
    }
    // A null node also disables the selector, as does a caret directly on a CMS_LINK node (name
    // compared ignoring case).
    final boolean linkPossible = node != null && !"CMS_LINK".equalsIgnoreCase(node.getNodeName());
    _selector.setEnabled(linkPossible);

    final StyleDesc tagStyle = getTagStyle(editor, node);
    if (tagStyle == null) {
      _selector.setSelection(null, false);
    } else {
      // Options are keyed by StyleDesc as in the constructor. A style without an option is shown
      // through a fresh TagOption built the same way and passed with false instead of true.
      final ToolbarSelector.Option option = _options.get(tagStyle);
      if (option != null && !_forbiddenStyles.contains(tagStyle)) {
        _selector.setSelection(option, true);
      } else {
        _selector.setSelection(new TagOption(_editorPane, StyleDescs.getDisplayName(tagStyle), tagStyle, getFormattingAction(tagStyle), _broker), false);
      }
    }

  }

  /**
   * Starts at the node, or at its parent if it is not an element, and walks up through element
   * ancestors. Returns the first style whose element is not marked visible="0". Meeting a
   * paragraph style that has no "parent" attribute ends the search with null, so ancestors above
   * that paragraph are never examined.
   */
  private static StyleDesc getTagStyle(final JalneViaPane.CMSEditor editor, Node node) {
    if (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
      node = node.getParentNode();
    }
    while (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
      final StyleDesc desc = editor.getStyleSheet().getStyleDesc(node);
      if (desc != null) {
        if (desc.isParagraphStyle() && desc.getAttr("parent") == null) {
          return null;
        }
        final Element element = desc.getElement();
        if (element != null && !("0".equals(element.getAttribute("visible")))) {
          return desc;
        }
      }
      node = node.getParentNode();
    }
    return null;
  }

  /**
   * One dropdown entry for a StyleDesc; its action comes from getFormattingAction, and the editor
   * pane and broker are used only when there is no action.
   */
  private static class TagOption implements ToolbarSelector.Option {

    private final JalneViaPane _editorPane;
    private final String _displayName;
    private final StyleDesc _styleDesc;
    private final SpecialistsBroker _broker;
    private final ToggleAction _formattingAction;

    TagOption(final JalneViaPane editorPane, final String displayName, final StyleDesc styleDesc, ToggleAction formattingAction, SpecialistsBroker broker) {
      this._editorPane = editorPane;
      this._displayName = displayName;
      this._styleDesc = styleDesc;
      this._broker = broker;
      this._formattingAction = formattingAction;
    }

    private Editor getEditor() {
      return _editorPane.getEditor();
    }

    @Override
    public String getDisplayName() {
      // While the toggle action is on, the name gets a check-mark prefix, e.g. a name X shows as
      // "✓ X".
      if (_formattingAction != null) {
        if (_formattingAction.getState() == ToggleAction.STATE_ON) {
          return "\u2713 " + _displayName;
        }
      }
      return _displayName;
    }

    @Override
    public void onSelection() {
      // With a formatting action, selecting the option only toggles that formatting. Without one,
      // it inserts a new empty element instead.
      if (_formattingAction != null) {
        _formattingAction.actionPerformed(new ActionEvent(this, 0, "toggle format"));
        return;
      }
      final Editor editor = getEditor();

      // The update lock and the undo operation are opened before the insert and closed in finally,
      // so a failing insert does not leave the editor locked or the operation open. The undo label
      // is the localized insert message followed by the style's "name" value in quotes.
      editor.lockUpdate();

      String name = _styleDesc.getAttrValue("name");
      editor.startOperation(_broker.requireSpecialist(LocalizationAgent.TYPE)
          .getMessage("jalnevia.undo.insert_Element") + " \"" + name + '"', false);

      Element element = editor.getDocument().createElement(_styleDesc.getTagName());

      try {
        editor.insert(element);

      } finally {
        editor.endOperation();
        editor.unlockUpdate();
      }

      // Selection happens after the lock is released. It spans from index 0 to index 1 inside the
      // new element, each end aligned to a visible position.
      selectElement(editor, element);
    }

    private void selectElement(final Editor editor, final Element element) {
      final Selection selection = editor.getSelection();
      selection.start(editor.alignVisiblePosition(new Position(element, 0, 0)));
      selection.setEndPosition(editor.alignVisiblePosition(new Position(element, 1, 0)));
    }
  }
}
