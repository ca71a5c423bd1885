package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.util.FactoryException;

import javax.swing.text.JTextComponent;

/**
 * Handles the install of specific features like Drag & Drop( {@link #installDragSupport(JTextComponent)} )
 * and undo support( {@link #installUndoSupport(JTextComponent)} )  into {@link javax.swing.text.JTextComponent}s.
 */
public interface TextComponentFeatures {

    /**
     * Key of the transfer lock handler property.
     */
    String TRANSFER_LOCK_HANDLER = "transfer_lock_handler";

    /**
     * Installs the undo support into the given {@link javax.swing.text.JTextComponent}.
     *
     * @param textComponent is the text Component in which the undo support should be installed.
     * @return the undo manager for further customization or further use like listening to changes.
     */
    CompoundUndoManager installUndoSupport(final JTextComponent textComponent) throws FactoryException;

    /**
     * Installs drag support.
     *
     * @param textComponent the textcomponent in which the drag support should be installed.
     */
    void installDragSupport(final JTextComponent textComponent);

    /**
     * Installs find&replace support for the given {@link JTextComponent}.
     *
     * @param textComponent the textcomponent in which the find & replace support should be installed.
     */
    void installFindReplaceSupport(final JTextComponent textComponent);

    /**
     * Sets hotkeys for font updating.
     *
     * @param textComponent the textcomponent in which the hotkeys for font adjustments should be enabled.
     */
    void installFontAdjustment(final JTextComponent textComponent);

}
