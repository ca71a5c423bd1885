/*
 * Shows wizards either in a modal dialog owned by the GUI host's master frame or embedded in a
 * given container. show builds an FSWizardDialog, puts the wizard's panel into it and blocks on
 * setVisible until the wizard reports back. The dialog acts as the result receiver: it records
 * finish or cancel and then hides itself. registerAsDefault writes this class's name into the
 * WizardDisplayer.default system property.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.Action;
import javax.swing.RootPaneContainer;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;

/**
 * Wizard displayer showing NetBeans wizards in a modal dialog owned by the master frame.
 */
public class FSWizardDisplayer extends WizardDisplayer {

  /**
   * Sets a JVM-wide system property, so it applies to every later use in the process.
   */
  public static void registerAsDefault() {
    System.setProperty("WizardDisplayer.default", FSWizardDisplayer.class.getName());
  }

  @Override
  protected Object show(final Wizard wizard, final Rectangle bounds, final Action help, final Map properties) {

    // The assert is checked only when assertions are enabled.
    final GuiHost host = LookUp.get(GuiHost.class);
    assert host != null;

    final FSWizardDialog dialog = new FSWizardDialog(host.getMasterFrame(), wizard);

    // The dialog is passed as the WizardResultReceiver, so finishing or cancelling the wizard
    // calls back into it and hides it.
    final WizardComponent component = createWizardComponent(wizard, bounds, help, properties, dialog);
    dialog.add(component.getPanel());

    // The dialog is modal, so this blocks until finished or cancelled hides it; a cancelled
    // wizard, or one closed any other way, leaves isFinished false and returns null.
    dialog.setVisible(true);
    return dialog.isFinished() ? dialog.getWizardResult() : null;
  }

  @Override
  protected void install(final Container container, final Object layoutConstraint, final Wizard wizard, final Action helpAction, final Map properties, final WizardResultReceiver receiver) {

    // Embedded use has no preset bounds, so an empty Rectangle is passed.
    final WizardComponent component = createWizardComponent(wizard, new Rectangle(), helpAction, properties, receiver);

    if (layoutConstraint != null) {
      // Root-pane containers get the panel in their content pane; with a null constraint the plain
      // add without a constraint is used.
      if (container instanceof RootPaneContainer) {
        ((RootPaneContainer) container).getContentPane().add(component.getPanel(), layoutConstraint);
      } else {
        container.add(component.getPanel(), layoutConstraint);
      }
    } else {
      if (container instanceof RootPaneContainer) {
        ((RootPaneContainer) container).getContentPane().add(component.getPanel());
      } else {
        container.add(component.getPanel());
      }
    }
  }

  // **************************************************************************************************
  // Supplementary members
  // **************************************************************************************************

  private static WizardComponent createWizardComponent(final Wizard wizard, final Rectangle bounds, final Action helpAction, final Map properties, final WizardResultReceiver receiver) {
    return new WizardComponent(wizard, bounds, helpAction, properties, receiver);
  }

  private static class FSWizardDialog extends SelfDisposingDialog implements WizardResultReceiver {
    private final Wizard _wizard;
    private Object _result;
    private Map _properties;
    /**
     * False until finished() runs; cancelled() also sets it to false, so show returns null in that
     * case.
     */
    private boolean _isFinished;
    FSWizardDialog(final Frame owner, final Wizard wizard) throws HeadlessException {
      super(owner);
      _wizard = wizard;
      setTitle(_wizard.getTitle());
      setModal(true);
      // Fixed 640x320 size; show does not apply its bounds argument to the dialog itself.
      setSize(640, 320);
      GuiUtil.centerWindowOnScreen(this);
    }

    public boolean getResult() {
      return _isFinished;
    }

    public Object getWizardResult() {
      return _result;
    }

    public Map getProperties() {
      return _properties;
    }

    public boolean isFinished() {
      return _isFinished;
    }

    public void finished(final Object result) {
      _isFinished = true;
      _result = result;
      setVisible(false);
    }

    /**
     * Keeps the wizard's properties from the moment of cancelling, readable through getProperties.
     */
    public void cancelled(final Map properties) {
      _isFinished = false;
      _properties = properties;
      setVisible(false);
    }
  }
}
