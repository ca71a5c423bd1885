/*
 * Swing action for context-sensitive help that inspects the component holding keyboard focus when
 * it fires. A short text selection there, from a JTextComponent or a JalneViaPane editor, is
 * passed to the help agent as a search. Otherwise the agent shows the help page for the focused
 * component's HelpContext key or, failing that, the anchor given to this action.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.agency.HelpAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;

import jalnevia.editor.Editor;
import jalnevia.view.Selection;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

public class HelpAction extends AbstractAction {
  /**
   * Use serialVersionUID for interoperability.
   */
  private static final long serialVersionUID = 1L;

  private final transient SpecialistsBroker _broker;

  private String _anchorName;

  public HelpAction(final SpecialistsBroker broker, final String anchorName) {
    _broker = broker;
    _anchorName = anchorName;
  }

  void setAnchorName(final String anchorName) {
    _anchorName = anchorName;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Component focusObj = focusManager.getFocusOwner();
    String newSelection = null;
    if (focusObj instanceof JTextComponent) {
      newSelection = ((JTextComponent)focusObj).getSelectedText();
    } else if (focusObj instanceof JalneViaPane) {
      Editor editor = ((JalneViaPane)focusObj).getEditor();
      Selection selection = editor.getSelection();
      if (selection.hasContent()) {
        newSelection = editor.getSelectionString(selection);
      }
    }
    // Only selections of 1 to 49 characters are searched; a 60-character selection, for example,
    // falls through to context help.
    if (newSelection != null && newSelection.length() > 0 && newSelection.length() < 50) {
      _broker.requireSpecialist(HelpAgent.TYPE).searchOdfs(newSelection);
    } else {
      String helpKey = null;
      if (focusObj instanceof HelpContext) {
        String context = ((HelpContext)focusObj).getContext();
        if (context != null) {
          helpKey = context;
        }
      }
      // Covers focus owners that are not a HelpContext or that return a null context.
      if (helpKey == null) {
        helpKey = _anchorName;
      }
      _broker.requireSpecialist(HelpAgent.TYPE).showHelpURL(helpKey);
    }
  }

}
