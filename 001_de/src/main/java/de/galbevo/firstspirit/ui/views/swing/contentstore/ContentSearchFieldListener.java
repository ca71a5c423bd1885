package de.galbevo.firstspirit.ui.views.swing.contentstore;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to the search field of the content views: once the field is emptied, the search
 * action is performed right away, which removes the search filter.
 */
class ContentSearchFieldListener implements DocumentListener {

  private final Action _searchAction;

  ContentSearchFieldListener(final Action searchAction) {
    _searchAction = searchAction;
  }

  @Override
  public void insertUpdate(final DocumentEvent e) {
    // typing alone does not search; Enter or the search button does
  }

  @Override
  public void removeUpdate(final DocumentEvent e) {
    // Only when the field becomes empty and searching is enabled; the document is the event
    // source.
    if (e.getDocument().getLength() == 0 && _searchAction.isEnabled()) {
      _searchAction.actionPerformed(new ActionEvent(e.getDocument(), ActionEvent.ACTION_PERFORMED, null));
    }
  }

  @Override
  public void changedUpdate(final DocumentEvent e) {
  }
}
