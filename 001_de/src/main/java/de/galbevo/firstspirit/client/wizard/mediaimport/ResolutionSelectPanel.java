/*
 * Builds a wizard page that asks whether resolution should be done and keeps the answer in the
 * wizard data under the key doResolution. The constructor lays out a question text above two
 * mutually exclusive radio buttons, and only the do-resolution button has a listener, which writes
 * its selection state into the data holder on each change. updateBeforeInsert goes the other way,
 * copying the stored Boolean back into both buttons whenever the page is shown.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.wizard.WizardComponent;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

public class ResolutionSelectPanel extends WizardComponent {
  JRadioButton doResolutionButton;
  JRadioButton noResolutionButton;

  public ResolutionSelectPanel() {
    // Uses the GuiHost that LookUp returns, and leaves the data holder null.
    this(LookUp.get(GuiHost.class));
  }

  public ResolutionSelectPanel(GuiHost host) {
    this(null, host);
  }

  public ResolutionSelectPanel(WizardDataHolder dataHolder, GuiHost host) {
    super(dataHolder);
    this.setOpaque(false);
    this.setLayout(new BorderLayout());

    JPanel centerP = new JPanel(true);
    centerP.setOpaque(false);
    centerP.setLayout(new BoxLayout(centerP, BoxLayout.Y_AXIS));

    JPanel labP = new JPanel(true);
    labP.setLayout(new GridLayout(1, 1));
    labP.setOpaque(false);

    JTextPane label = new JTextPane();
    label.setText(host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.resImportQuest"));

    // The size comes from the wizard's defFontSize, and the same font is reused for the question
    // and both buttons.
    Font font = labP.getFont().deriveFont((float) MediaImportWizard.getInstance(host).defFontSize);
    label.setFont(font);
    label.setEditable(false);
    label.setOpaque(false);
    // An alpha of 0 makes the background fully transparent, so the page background shows through
    // the text pane.
    label.setBackground(new Color(255, 255, 255, 0));
    labP.add(label);

    ButtonGroup group = new ButtonGroup();
    doResolutionButton = new JRadioButton(host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.doResolutionOption"), false); // get val via properties file
    doResolutionButton.setFont(font);
    // When the user picks the other option, the ButtonGroup deselects this button and fires a
    // deselect event here. That writes the property as false, so noResolutionButton needs no
    // listener of its own.
    doResolutionButton.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent ev) {
        AbstractButton b = (AbstractButton) ev.getItem();
        Boolean b1 = b.isSelected();
        getDataHolder().setProperty("doResolution", b1);
      }
    });

    doResolutionButton.setOpaque(false);

    noResolutionButton = new JRadioButton(host.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.noResolutionOption"), true); // get val via properties file
    noResolutionButton.setFont(font);
    noResolutionButton.setOpaque(false);

    group.add(doResolutionButton);
    group.add(noResolutionButton);

    JPanel optionP = new JPanel(true);
    optionP.setOpaque(false);
    optionP.setLayout(new GridLayout(2, 1));
    optionP.add(doResolutionButton);
    optionP.add(noResolutionButton);

    // Glue shares spare vertical space equally: one above the text, two between the text and the
    // options, and four below. Free height therefore splits 1:2:4 and the content sits toward the
    // top.
    centerP.add(Box.createGlue());
    centerP.add(labP);
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(optionP);
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());
    centerP.add(Box.createGlue());

    add(BorderLayout.CENTER, centerP);
  }

  /**
   * Applies the stored resolution choice to the radio buttons before the panel is shown.
   */
  @Override
  public void updateBeforeInsert() {
    // Expects a Boolean under doResolution. Both buttons are set explicitly so they agree with the
    // stored value.
    boolean doRes = (Boolean) getDataHolder().getProperty("doResolution");
    doResolutionButton.setSelected(doRes);
    noResolutionButton.setSelected(!doRes);
  }
}
