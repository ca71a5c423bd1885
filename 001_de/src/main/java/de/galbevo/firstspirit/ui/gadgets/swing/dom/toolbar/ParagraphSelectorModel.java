/*
 * Drives a toolbar selector of paragraph styles and keeps it in step with the caret. The
 * constructor turns the allowed style descriptions into options in list order, leaving out
 * forbidden ones. setTool hands these options to the selector, binds the "P" shortcut, sets the
 * localized tooltip, registers for caret events and syncs once. On each caret move, caretMoved
 * enables the selector only for editable text outside selections, list items and tables, and shows
 * the nearest enclosing top-level paragraph style. Picking an option applies its style as one
 * undoable operation.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarSelector;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.JalneViaUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.StyleDescs;

import jalnevia.editor.CaretListener;
import jalnevia.editor.Editor;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.StyleDesc;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Model which displays paragraph styles
 *
 */
public class ParagraphSelectorModel implements ToolbarSelector.Model, CaretListener {

  /**
   * Keyed by style description so that caretMoved can look up the option for the style found at
   * the caret.
   */
  private final LinkedHashMap<StyleDesc, ToolbarSelector.Option> _options;
  private JalneViaPane _editorPane;
  /**
   * Holds the set that was passed in, so the check in caretMoved sees any later changes to that
   * set.
   */
  private final HashSet<StyleDesc> _forbiddenStyles;
  private final SpecialistsBroker _broker;
  private ToolbarSelector _selector;

  public ParagraphSelectorModel(JalneViaPane editorPane, List<StyleDesc> styleDescs, HashSet<StyleDesc> forbiddenStyles, SpecialistsBroker broker) {
    _editorPane = editorPane;
    _forbiddenStyles = forbiddenStyles;
    _broker = broker;
    // Options keep the order of the given style list. A forbidden style gets no option here.
    _options = new LinkedHashMap<StyleDesc, ToolbarSelector.Option>(); // we use a LinkedHashMap to obtain the same sort order as in the styleDescs list
    for (StyleDesc styleDesc : styleDescs) {
      if (_forbiddenStyles.contains(styleDesc))
        continue;
      _options.put(styleDesc, new ParagraphOption(_editorPane,
                                                  StyleDescs.getDisplayName(styleDesc),
                                                  styleDesc,
                                                  _broker));
    }
  }

  @Override
  public void setTool(ToolbarSelector selector) {
    this._selector = selector;
    this._selector.setOptions(_options.values());
    this._selector.setKeyStroke(_editorPane, "P", "ParagraphSelector");
    this._selector.setTooltip(this._broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("jalnevia.undo.paragraph_style") + " (" + this._selector.getKeyStroke() + ')');
    _editorPane.getEditor().addCaretListener(this);
    Position pos = _editorPane.getEditor().getCaretPosition();
    caretMoved(pos, pos);
  }

  /**
   * Order matters here: the enabled state is decided on the raw caret node, and only afterwards is
   * an attribute node replaced by its owner element for the style lookup.
   */
  @Override
  public void caretMoved(Position old, Position cur) {
    JalneViaPane.CMSEditor editor = _editorPane.getEditor();
    if (editor.isEditable()) {
      Selection selection = editor.getSelection();

      // Deactivate paragraph selector while selection is active
      if (selection.hasContent()) {
        _selector.setEnabled(false);
        return;
      }

      // Deactivate paragraph selector inside list items, table cells and tables
      Node n = cur != null ? cur.getNode() : null;
      // Being anywhere inside li, td or table elements disables the selector, though the current
      // style is still shown.
      boolean paragraphEditingEnabled = !JalneViaUtil.containedIn(n, "li") && !JalneViaUtil.containedIn(n, "td") && !JalneViaUtil.containedIn(n, "table");
      _selector.setEnabled(paragraphEditingEnabled);

      // Select style option
      if (n instanceof Attr)
        n = ((Attr) n).getOwnerElement();
      StyleDesc styleDesc = getParagraphStyle(editor, n);
      if (styleDesc == null)
        _selector.setSelection(null, false);
      else {
        // A style with no listed option, or a forbidden one, is shown through a temporary option
        // labelled with the raw style name and passed with false; a listed style uses its stored
        // option and true.
        ToolbarSelector.Option option = _options.get(styleDesc);
        if (option == null || _forbiddenStyles.contains(styleDesc)) {
          option = new ParagraphOption(_editorPane,
                                       styleDesc.getName(),
                                       styleDesc,
                                       _broker);
          _selector.setSelection(option, false);
        } else {
          _selector.setSelection(option, true);
        }
      }
    } else {
      _selector.setEnabled(false);
    }
  }

  /**
   * Starts at the node itself if it is an element, otherwise at its parent, and climbs while the
   * nodes are elements; the first paragraph style without a "parent" attribute wins, and null
   * means none was found before leaving the element tree.
   */
  private StyleDesc getParagraphStyle(JalneViaPane.CMSEditor editor, Node node) {
    if (node != null && node.getNodeType() != Node.ELEMENT_NODE)
      node = node.getParentNode();
    while (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
      StyleDesc styleDesc = editor.getStyleSheet().getStyleDesc(node);
      if (styleDesc != null && styleDesc.isParagraphStyle()
          && (styleDesc.getAttr("parent") == null))
      {
        return styleDesc;
      }
      node = node.getParentNode();
    }
    return null;
  }

  /**
   * Option bound to one style description; selecting it sets that paragraph style in the editor.
   */
  private static class ParagraphOption implements ToolbarSelector.Option {

    private final JalneViaPane _editorPane;
    private final String _displayName;
    private final StyleDesc _styleDesc;
    private final SpecialistsBroker _broker;

    ParagraphOption(JalneViaPane editorPane,
                    String displayName,
                    StyleDesc styleDesc,
                    SpecialistsBroker broker) {
      _editorPane = editorPane;
      _displayName = displayName;
      _styleDesc = styleDesc;
      _broker = broker;
    }

    @Override
    public String getDisplayName() {
      return _displayName;
    }

    private Editor getEditor() {
      return _editorPane.getEditor();
    }

    @Override
    public void onSelection() {
      getEditor().lockUpdate();
      // The undo label is the localized paragraph style text followed by the style's name
      // attribute in quotes; end and unlock run in the finally block, so a failure still closes
      // the operation.
      getEditor().startOperation(this._broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("jalnevia.undo.paragraph_style") + " \"" + _styleDesc.getAttrValue("name") + '\"', false);
      try {
        getEditor().setParagraphStyle(_styleDesc);
      } finally {
        getEditor().endOperation();
        getEditor().unlockUpdate();
      }
    }
  }
}
