/*
 * Shows a comparison subform in its own dialog and decides what to do with changes when the user
 * closes it. The dialog takes the owner window's bounds, and its title gets a prefix chosen by the
 * host's initial comparison mode. onModification and onValidation only record state.
 * handleWindowClosing reads that state to choose between tearing the form handle down with true,
 * with false, or keeping the dialog open.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.ComparisonMode;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.FormHandle;
import de.galbevo.firstspirit.ui.gadgets.aspects.subforms.Viewport;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComparisonSubFormViewport implements Viewport {

  private final SelfDisposingDialog _dialog;
  private final JPanel _panel;
  private final LocalizationAgent _localizationAgent;
  private final ComparisonInformationProvider _comparisonInformation;
  private final FormHandle _formHandle;
  /**
   * Both fields are set only by the callbacks below; _state stays null until the first
   * onValidation, which handleWindowClosing treats like any non-error state.
   */
  private boolean _modified;
  private ValueState _state;



  public ComparisonSubFormViewport(Window ownerWindow, String title,
                                   FormHandle formHandle,
                                   LocalizationAgent localizationAgent,
                                   ComparisonInformationProvider comparisonInformation) {
    _dialog = SelfDisposingDialog.create(ownerWindow, true);
    _dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        handleWindowClosing();
      }
    });
    _panel = FsPanel.create(new BorderLayout(0, 0));
    _dialog.add(_panel);
    // The dialog is placed exactly over the owner window rather than sized to its content.
    _dialog.setBounds(ownerWindow.getBounds());
    _localizationAgent = localizationAgent;
    _comparisonInformation = comparisonInformation;
    _formHandle = formHandle;
    // setTitle reads _localizationAgent and _comparisonInformation, so it must run after both are
    // assigned.
    setTitle(title);
  }



  /**
   * If nothing was modified, the form is torn down with false. With an ERROR state, answering NO
   * keeps the dialog open, and YES tears down with false. Otherwise CANCEL keeps it open, YES
   * tears down with true, and NO tears down with false. Returning early skips tearDown entirely,
   * so the dialog stays open.
   */
  private void handleWindowClosing() {
    if (_modified) {
      if (_state == ValueState.ERROR) {
        final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.dismiss.title");
        final String message = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.dismiss.msg");
        final int answer = CMSDialog.showYesNoDialog(_dialog.getOwner(), title, message);
        // keep the dialog open
        if (answer == CMSDialog.NO) return;
      } else {
        final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.title");
        final String message = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.GuiXmlDialog.save.msg");
        final int answer = CMSDialog.showYesNoCancelDialog(_dialog.getOwner(), title, message);
        // keep the dialog open
        if (answer == CMSDialog.CANCEL) return;
        if (answer == CMSDialog.YES) {
          _formHandle.tearDown(true);
          return;
        }
      }
    }
    _formHandle.tearDown(false);
  }

  @Override
  public void setView(String title, Serializable subFormIdentifier, JComponent view) {
    setTitle(title);
    _panel.add(view, BorderLayout.CENTER);
  }

  private void setTitle(String title) {
    final String prefix;
    // Only COMPARE selects the comparison prefix; every other initial mode gets the
    // translation-help prefix.
    if (_comparisonInformation.getHost().getInitialMode() == ComparisonMode.COMPARE) {
      prefix = _localizationAgent.getMessage("fs-resource.fs.client.ComparisonWindow_ComparisonMsg");
    } else {
      prefix = _localizationAgent.getMessage("de.galbevo.firstspirit.client_TranslationHelpMsg");
    }
    _dialog.setTitle(prefix + " - " + title);
  }

  @Override
  public void setVisible(boolean visible) {
    _dialog.setVisible(visible);
  }

  @Override
  public void tearDown() {
    // Only hides the dialog; unlike closing the window, it never calls the form handle's tearDown.
    setVisible(false);
  }

  @Override
  public void onModification(boolean isModified) {
    _modified = isModified;
  }

  @Override
  public void onValidation(ValueState state) {
    _state = state;
  }
}
