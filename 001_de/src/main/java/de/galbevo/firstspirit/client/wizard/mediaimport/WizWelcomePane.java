/*
 * Builds the static welcome page of the media import wizard: a bold title and an information text,
 * both read from the resource bundle, beside a title icon. All parts are made non-opaque so the
 * wizard background shows through. The page keeps no data and passes null as its data holder.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.wizard.WizardComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class WizWelcomePane extends WizardComponent {
  public WizWelcomePane() {
    super(null);

    JTextPane titlePane = new JTextPane();
    titlePane.setBorder(null);
    titlePane.setOpaque(false);
    titlePane.setEditable(false);
    titlePane.setBackground(new Color(255, 255, 255, 0));
    titlePane.setText(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.welcomeMsg"));
    // Only the style changes to bold; the current font size is kept.
    titlePane.setFont(titlePane.getFont().deriveFont(Font.BOLD, titlePane.getFont().getSize()));

    JTextPane infoPane = new JTextPane();
    infoPane.setBorder(null);
    infoPane.setOpaque(false);
    infoPane.setEditable(false);
    infoPane.setBackground(new Color(255, 255, 255, 0));
    infoPane.setText(CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.infoMsg"));

    JPanel textPanel = new JPanel(true);
    textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
    textPanel.setOpaque(false);

    // The info text sits in a scroll pane so long messages scroll instead of enlarging the page.
    JScrollPane infoScroller = new JScrollPane(infoPane);
    infoScroller.setBorder(null);
    infoScroller.setOpaque(false);

    JPanel scrollP = new JPanel(new BorderLayout(), true);
    scrollP.setBorder(null);
    scrollP.setOpaque(false);
    scrollP.add(infoScroller, BorderLayout.CENTER);

    textPanel.add(titlePane);
    textPanel.add(scrollP);

    ((JComponent) infoPane.getParent()).setOpaque(false);

    // The icon sits on the east side, and the text takes the remaining center space.
    JLabel label = new JLabel(IconLibrary.wizTitleIcon);

    this.setOpaque(false);
    this.setLayout(new BorderLayout());

    add(textPanel, BorderLayout.CENTER);
    add(label, BorderLayout.EAST);
  }
}
