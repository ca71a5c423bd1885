/*
 * Constants shared by the query wizard's table renderer: the localized AND and OR labels, row and
 * column spacing, and a grid-bag constraints factory.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Defines common constants for the query wizard, specifically for the table
 * renderer.
 */
public interface RenderingConstants {

    /**
     * Resolved once, when the interface is first initialized.
     */
    String AND_ITEM = CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.andItem");

    String OR_ITEM = CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.orItem");

    int INTER_COLUMN_SPACE = 40;

    int INTER_ROW_SPACE = 20;

    /**
     * One factory shared by every user, built from a prototype that anchors west, fills both ways,
     * has no insets and takes only vertical weight.
     */
    GBCFactory constraints = new GBCFactory(new GridBagConstraints(0, 0, 1, 1, 0d, 1d,
            GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

}
