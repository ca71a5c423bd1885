package de.galbevo.common.gui;

import de.galbevo.common.util.ComparableRenderer;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

/**
 * Document of an editable combo box's editor that completes the typed text with the first item
 * starting with it and selects that item. In strict mode text matching no item is refused.
 */
public class AutoCompletionComboboxDocument extends PlainDocument {

  private static final long serialVersionUID = 1L;

  private final JComboBox<?> _comboBox;
  private final ComparableRenderer<String> _renderer;
  private final boolean _strict;
  private JTextComponent _editor;
  /**
   * True while this document itself changes the text or the selection, so its own changes are not
   * handled as typing.
   */
  private boolean _selecting;


  private AutoCompletionComboboxDocument(final JComboBox<?> comboBox, final ComparableRenderer<String> renderer, final boolean strict) {
    _comboBox = comboBox;
    _renderer = renderer;
    _strict = strict;
    comboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // A selection made from outside, e.g. in the popup list, replaces the text; one made by
        // select() is ignored here.
        if (!_selecting) {
          showSelected();
        }
      }
    });
  }


  /** Installs auto completion on the combo box, items shown by their toString(). */
  public static AutoCompletionComboboxDocument on(final JComboBox<?> comboBox, final boolean strict) {
    return on(comboBox, ComparableRenderer.TO_STRING_RENDERER, strict);
  }

  /** Installs auto completion on the combo box, items shown as the renderer gives them. */
  public static AutoCompletionComboboxDocument on(final JComboBox<?> comboBox, final ComparableRenderer<String> renderer, final boolean strict) {
    // Must come first so the combo box has an editor; its component must be a JTextComponent for
    // the cast below.
    comboBox.setEditable(true);
    final AutoCompletionComboboxDocument document = new AutoCompletionComboboxDocument(comboBox, renderer, strict);
    document._editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
    document._editor.setDocument(document);
    // Starts with the text of the item already selected.
    document.showSelected();
    return document;
  }


  @Override
  public void remove(final int offs, final int len) throws BadLocationException {
    // Removals from outside while selecting are dropped; the text is set through super directly.
    if (_selecting) {
      return;
    }
    super.remove(offs, len);
  }

  @Override
  public void insertString(int offs, final String str, final AttributeSet a) throws BadLocationException {
    // Insertions from outside while selecting are dropped, so the combo box cannot overwrite the
    // completed text.
    if (_selecting || str == null) {
      return;
    }
    super.insertString(offs, str, a);
    final String typed = getText(0, getLength());
    final Object item = lookupItem(typed);
    if (item != null) {
      select(item);
    } else if (_strict) {
      // In strict mode the just typed text is taken back, so only prefixes of items can stay in
      // the field.
      super.remove(offs, str.length());
      return;
    }
    if (item != null) {
      final String text = render(item);
      setText(text);
      if (_editor != null) {
        // Completing "ap" to "Apple": caret to 5, then back to 2, which selects "ple" so the next
        // key replaces it.
        offs += str.length();
        _editor.setCaretPosition(text.length());
        _editor.moveCaretPosition(Math.min(offs, text.length()));
      }
    }
  }

  private void setText(final String text) throws BadLocationException {
    // Calls super to bypass the overrides, which would drop the change while _selecting is set.
    super.remove(0, getLength());
    super.insertString(0, text, null);
  }

  private void showSelected() {
    final Object selected = _comboBox.getSelectedItem();
    try {
      // The old flag is restored rather than cleared, since this may run inside select().
      final boolean old = _selecting;
      _selecting = true;
      try {
        super.remove(0, getLength());
        super.insertString(0, selected == null ? "" : render(selected), null);
      } finally {
        _selecting = old;
      }
    } catch (BadLocationException ignored) {
      // the whole text is replaced
    }
  }

  private void select(final Object item) {
    // Covers the action event that setSelectedItem fires, so the listener does not overwrite the
    // text being typed.
    _selecting = true;
    try {
      _comboBox.setSelectedItem(item);
    } finally {
      _selecting = false;
    }
  }

  private String render(final Object item) {
    final String text = _renderer.render(item);
    // A null rendering counts as empty text.
    return text == null ? "" : text;
  }

  private Object lookupItem(final String prefix) {
    // Matching ignores case; the English locale keeps case mapping the same in every default
    // locale.
    final String lowerPrefix = prefix.toLowerCase(Locale.ENGLISH);
    final Object selected = _comboBox.getSelectedItem();
    // The selected item comes first, so typing on within its text keeps it selected.
    if (selected != null && render(selected).toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
      return selected;
    }
    final ComboBoxModel<?> model = _comboBox.getModel();
    for (int i = 0; i < model.getSize(); i++) {
      final Object item = model.getElementAt(i);
      // An empty prefix matches every item, so the first non-null item is found.
      if (item != null && render(item).toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix)) {
        return item;
      }
    }
    return null;
  }
}
