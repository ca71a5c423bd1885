/*
 * Shows a modal dialog listing a project's packages in a ChoosePackagePanel and returns the one
 * the user picks. The constructor builds the panel and an OK/Cancel row. The panel's listener
 * writes each new selection into _package, and a double-click presses OK. getResult then packs,
 * centres and shows the dialog, and returns _package once it is hidden: the last selection after
 * OK, or null after Cancel.
 */
package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageManager;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Package chooser dialog.
 */

public class ChoosePackageDialog extends SelfDisposingDialog {
  /**
   * Holds the last selection reported by the panel; it is null when no row is selected or after
   * Cancel.
   */
  private Package _package;
  private final JButton _okBtn;
  private final Frame _parent;

  public ChoosePackageDialog(final Frame parent, SpecialistsBroker broker,
                             Project project, PackageManager packageService) {
    super(parent, true);
    _parent = parent;
    LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    String titleString = localizationAgent.getMessage("fs-resource.fs.service.ppool.gui.ChoosePackageDialog_title");
    setTitle(titleString);

    getContentPane().setLayout(new BorderLayout());
    ChoosePackagePanel choosePackagePanel = new ChoosePackagePanel(broker,
                                                                   project, packageService, titleString,
        new ChoosePackagePanel.PackageSelectionListener() {
          public void
          selectionChanged(Package selected) {
            _package = selected;
          }

          // A double-click reaches here after the click has already updated _package through
          // selectionChanged, so pressing OK keeps that package. _okBtn is assigned further down,
          // which works because this can only run after construction.
          public void selected(Package selected) {
            _okBtn.doClick();
          }
        });

    getContentPane().add(choosePackagePanel, BorderLayout.CENTER);

    JPanel btnLine = new JPanel(new FlowLayout(FlowLayout.CENTER));
    btnLine.setOpaque(false);
    _okBtn = new FsButton(localizationAgent.getMessage("global_OK"));
    _okBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    JButton
        cancelBtn = new FsButton(localizationAgent.getMessage("global_Cancel"));
    cancelBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Clearing the selection is what makes getResult return null for Cancel.
        _package = null;
        setVisible(false);
      }
    });

    btnLine.add(_okBtn);
    btnLine.add(cancelBtn);

    getContentPane().add(btnLine, BorderLayout.SOUTH);
  }

  public Package getResult() {
    pack();
    GuiUtil.centerWindow(this, _parent);
    // For the modal dialog this call returns only after OK or Cancel hides it, so _package holds
    // the final choice on the next line.
    setVisible(true);
    return _package;
  }

}
