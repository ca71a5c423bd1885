/*
 * Toggle button that wraps content in an inline element of one tag, or removes that element again.
 * When the editor offers a formatting action for the tag, the button mirrors that action's enabled
 * and toggle state through property change events. Otherwise handleChange recomputes the button
 * state on caret moves and node changes. setTool wires whichever path applies and syncs the button
 * once. onSelection either delegates to the action or inserts or removes the element itself inside
 * an undoable operation.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dom.toolbar;

import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.access.editor.swing.dom.NodeChangeListener;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarToggleButton;
import de.galbevo.firstspirit.ui.gadgets.swing.dom.JalneViaUtil;

import jalnevia.ToggleAction;
import jalnevia.editor.CaretListener;
import jalnevia.editor.Editor;
import jalnevia.richtext.editor.RichTextEditorUI;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Button to insert a char-level complex element
 *
 */
public class SimpleFormatButtonModel implements ToolbarToggleButton.Model, PropertyChangeListener, CaretListener, NodeChangeListener {

  private final JalneViaPane _editorPane;
  private final String _operationName;
  private final ImageIcon _icon;
  private final String _tagName;
  private final String _stroke;
  private final String _tooltip;
  private ToolbarToggleButton _button;
  private final ToggleAction _formattingAction;

  /**
   * @param operationName The name of the operation that is triggered by the button
   * @param icon          The icon of the button
   * @param tagName       The name of the tag the button should trigger between
   */
  public SimpleFormatButtonModel(JalneViaPane editorPane,
                                 String operationName,
                                 ImageIcon icon,
                                 String tagName,
                                 String tooltip) {
    _editorPane = editorPane;
    _operationName = operationName;
    _icon = icon;
    _tagName = tagName;
    // The shortcut letter is the tag's first character upper-cased with English rules, so "b"
    // gives "B" and "em" gives "E".
    _stroke = _tagName.substring(0, 1).toUpperCase(Locale.ENGLISH);
    _tooltip = tooltip;
    // Null when no formatting action exists for the tag; this decides which listeners setTool
    // registers.
    _formattingAction = RichTextEditorUI.getFormattingAction(_editorPane, _tagName);
  }

  @Override
  public void setTool(ToolbarToggleButton button) {
    this._button = button;

    this._button.setName(_operationName);
    this._button.setIcon(_icon);
    this._button.setTooltip(_tooltip);
    this._button.setCommand(_operationName);

    // set the button key shortcut according to the current platform
    int platformKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    // The key stroke text is the platform menu modifier text, a space and the letter.
    _button.setKeyStroke(KeymapUtil.getModifiersText(platformKeyMask) + ' ' + _stroke);

    if (_formattingAction != null)
      _formattingAction.addPropertyChangeListener(this);
    else {
      getEditor().addNodeChangeListener(this);
      getEditor().addCaretListener(this);
    }

    // Runs even when the action drives the state, so the first display always comes from
    // handleChange.
    Position pos = getEditor().getCaretPosition();
    caretMoved(pos, pos);
  }

  public void setEnabled(boolean enabled) {
    _button.setEnabled(enabled);
  }

  public void setSelected(boolean selected) {
    _button.setSelected(selected);
  }

  @Override
  public void onSelection(boolean currentSelectionState) {
    // When an action exists, it handles the press only while currentSelectionState is false; when
    // that state is true, the manual path below runs instead.
    if (_formattingAction != null && !currentSelectionState) {
      _formattingAction.actionPerformed(new ActionEvent(this, 0, "toggle format"));
      return;
    }

    final Editor edit = getEditor();

    // The selection anchor is preferred, with the caret as fallback; with neither, a new element
    // is inserted.
    Position pos = edit.getSelection().getAnchorPosition();
    if (pos == null)
      pos = edit.getCaretPosition();

    final Element element = pos != null ? findElement(pos.getElement(), _tagName) : null;

    if (element != null)
      edit.removeElement(element);
    else {
      edit.lockUpdate();
      edit.startOperation(_operationName, false);
      final Element newElement = edit.getDocument().createElement(_tagName);
      try {
        edit.insert(newElement);
      } finally {
        edit.endOperation();
        edit.unlockUpdate();
      }
      // Mark newly inserted element
      final Selection selection = edit.getSelection();
      // After insertion, positions 0 and 1 inside the new element are aligned to visible places
      // and selected, so the new element is marked.
      selection.start(edit.alignVisiblePosition(new Position(newElement, 0, 0)));
      selection.setEndPosition(edit.alignVisiblePosition(new Position(newElement, 1, 0)));
    }
  }


  private JalneViaPane.CMSEditor getEditor() {
    return _editorPane.getEditor();
  }

  /**
   * Climbs from the element through its ancestors and stops before the first paragraph node, which
   * is itself never matched; the tag comparison is case-sensitive.
   */
  private Element findElement(Element element, String tagName) {
    Node node = element;
    while (node != null && !getEditor().isParagraph(node)) {
      if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(((Element) node).getTagName()))
        return (Element) node;
      node = node.getParentNode();
    }
    return null;
  }

  @Override
  public void caretMoved(Position old, Position cur) {
    handleChange();
  }

  @Override
  public void onNodeChange(Node node, boolean added) {
    // Deferred to the Swing event queue, so the state is recomputed only after the current event
    // has been handled.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        handleChange();
      }
    });
  }

  private void handleChange() {
    if (getEditor().isEditable()) {
      Selection selection = getEditor().getSelection();
      // A selection spanning two elements disables the button; within one element, the button is
      // also disabled when the start lies in an attribute node or inside the tag.
      if (selection.hasContent()) {
        Position start = selection.getStartPosition();
        Position end = selection.getEndPosition();
        boolean sameRow = start.getElement() == end.getElement();
        setEnabled(false);
        if (sameRow) {
          Node n = start.getNode();
          boolean isNotInLink = n.getNodeType() != Node.ATTRIBUTE_NODE;
          setEnabled(isNotInLink && !JalneViaUtil.containedIn(n, _tagName));

          // Disable formatting if the selection already contains an element with this tag
          for (; n != null && n != end.getNode(); n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && _tagName.equalsIgnoreCase(n.getNodeName())) {
              setEnabled(false);
            }
          }
        }
      } else {
        JalneViaPane.CMSEditor editor = getEditor();
        Position caret = editor.getCaretPosition();
        Element oe = caret.getElement();

        // Enabled only when the caret has an element that is not CMS_LINK, compared without case.
        boolean allowToAddTag = oe != null && !"CMS_LINK".equalsIgnoreCase(oe.getNodeName());
        setEnabled(allowToAddTag);

        // Select the button if the caret is inside an element with this tag
        setSelected(JalneViaUtil.containedIn(oe, _tagName));
      }
    } else {
      setEnabled(false);
      setSelected(false);
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    if (propertyChangeEvent.getSource() == _formattingAction) {
      setEnabled(_formattingAction.isEnabled());
      // Any state other than STATE_OFF shows the button as selected.
      setSelected(_formattingAction.getState() != ToggleAction.STATE_OFF);
    }
  }
}
