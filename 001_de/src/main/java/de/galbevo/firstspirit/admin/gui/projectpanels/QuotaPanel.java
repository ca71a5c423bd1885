/*
 * Builds a three-row grid form for a project's quota: disk space in MB, page count, and a
 * notification e-mail, filled from the constructor's project when initPanel runs. A value of -1
 * from the project leaves the matching number field empty. The getters turn an empty or blank
 * field back into -1 for the numbers and null for the e-mail. The getters read fields created in
 * initPanel, so the panel has to be built before they are called.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.common.gui.FsTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class QuotaPanel extends PanelProvider {

    private Project m_project;

    private JPanel _quotaPanel;

    private FsTextField maxHDD;
    private FsTextField maxPages;
    private FsTextField mail;

    public QuotaPanel(final Project project) {
        m_project = project;
    }

    @Override
    protected void initPanel()
    {
        _quotaPanel = new JPanel();
        _quotaPanel.setOpaque(false);
        GridBagLayout gbl = new GridBagLayout();
        // One constraints object is reused for every component; GridBagLayout copies it on each
        // setConstraints, so a later component keeps any setting not reset before it, such as fill
        // and insets.
        GridBagConstraints gbc = new GridBagConstraints();
        JLabel lbl;

        _quotaPanel.setLayout(gbl);

        // hdd
        int row = 0;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        lbl = new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("de.galbevo.firstspirit.admin_ProjectQuotaHDD"));
        gbl.setConstraints(lbl, gbc);
        _quotaPanel.add(lbl);

        gbc.gridx = 1;
        gbc.gridy = row;
        // A weight of 100 against 1 for the labels gives nearly all extra width to the text
        // fields.
        gbc.weightx = 100;
        maxHDD = new FsTextField(5);
        gbl.setConstraints(maxHDD, gbc);
        _quotaPanel.add(maxHDD);

        gbc.gridx = 2;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // Only the disk row has this third unit column; the pages row ends after its text field.
        lbl = new JLabel("MB");
        gbl.setConstraints(lbl, gbc);
        _quotaPanel.add(lbl);

        // pages
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.weighty = 1;
        lbl = new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("de.galbevo.firstspirit.admin_ProjectQuotaPages"));
        gbl.setConstraints(lbl, gbc);
        _quotaPanel.add(lbl);

        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.weightx = 100;
        maxPages = new FsTextField(5);
        gbl.setConstraints(maxPages, gbc);
        _quotaPanel.add(maxPages);

        // mail
        row++;
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 1;
        // The e-mail row gets weight 100 vertically, so it takes the extra height while NORTHWEST
        // keeps its label and field at the top.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 100;
        lbl = new JLabel(CMSResourceBundle.getResourceBundle()
                .getString("de.galbevo.firstspirit.admin_ProjectQuotaEmail"));
        gbl.setConstraints(lbl, gbc);
        _quotaPanel.add(lbl);

        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.weightx = 100;
        // The e-mail field spans to the end of the row, covering the column used by the MB label
        // above.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        mail = new FsTextField(5);
        gbl.setConstraints(mail, gbc);
        _quotaPanel.add(mail);

        String mailSt = m_project.getQuotaMail();
        long hddMax = m_project.getQuotaHDD();
        long pagesMax = m_project.getQuotaPages();

        // -1 from the project leaves the field empty, which getMaxHDD and getMaxPages read back as
        // -1.
        if( hddMax != -1 ) {
            maxHDD.setText(Long.toString(hddMax));
        }

        if( pagesMax != -1 ) {
            maxPages.setText(Long.toString(pagesMax));
        }

        if( mail != null ) {
            mail.setText(mailSt);
        }

        _component = _quotaPanel;
    }

    /**
     * Blank text gives -1; anything else goes to Long.parseLong without trimming, which throws
     * NumberFormatException for text that is not a whole number, such as "12 ".
     */
    public long getMaxHDD() {
        if (maxHDD.getText().trim().equals("")) {
            return -1;
        } else {
            return Long.parseLong(maxHDD.getText());
        }
    }

    /**
     * Same rule as getMaxHDD: blank text gives -1, any other text is parsed as a long.
     */
    public long getMaxPages() {
        if (maxPages.getText().trim().equals("")) {
            return -1;
        } else {
            return Long.parseLong(maxPages.getText());
        }
    }

    /**
     * Blank text gives null; other text is returned untrimmed, so " a@b" keeps its leading space.
     */
    public String getMailAdress(){
        if (mail.getText().trim().equals("")) {
            return null;
        } else {
            return mail.getText();

        }
    }

}
