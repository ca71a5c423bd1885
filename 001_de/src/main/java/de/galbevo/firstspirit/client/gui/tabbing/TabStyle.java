package de.galbevo.firstspirit.client.gui.tabbing;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * The implementation of this interface determines the look and feel of the tab button panel.
 */
public interface TabStyle {

    /**
     * Image parts which are used within the button panel.
     */
    enum ImagePart {
        ACTIVE, ACTIVE_RIGHT_END, INACTIVE, INACTIVE_LEFT_END, INACTIVE_RIGHT_END
    }


    /**
     * Get the image that represents the requested part of a tab button.
     *
     * @param imagePart The part that is to be drawn.
     *
     * @return An image part for the tab button.
     */
    ImageIcon getImagePart(ImagePart imagePart);

    /**
     * @return The name of this tab style.
     */
    String getName();

    /**
     * Override this to change the width of a tab button.
     *
     * @param buttonWidth The default width of the button in pixels.
     * @param tabContext The tab context of the tab button.
     *
     * @return The width of the tab button.
     */
    int adjustWidth(int buttonWidth, TabContext tabContext);

    /**
     * The height has to be set here, it can't be determined by
     * the component layout.
     *
     * @return The height of the tabs bar.
     */
    int getTabsBarHeight();

    /**
     * Override this to change the positioning of the tabs bar component.
     *
     * @return A suitable layout constraint object
     * representing the positioning of the tab buttons bar.
     */
    Object getTabsBarLayoutConstraint();

    /**
     * Change this to set the vertical position of the tab button.
     *
     * @return The tab button's top margin.
     */
    int getTopMargin(boolean active);

    /**
     * Change this to set the real height of the tab button image.
     *
     * @param active <code>true</code> if the tab button is active, <code>false</code> otherwise.
     * @return Tab button's real height
     */
    int getRealImageHeight(boolean active);

    /**
     * Change this to set the vertical position of the list button on the tab buttons bar.
     *
     * @return The vertical position of the list button.
     */
    int getListButtonYCoordinate(boolean active);

    /**
     * Change this to set the vertical position of the scroll buttons on the
     * tab buttons bar.
     *
     * @return The scroll button's vertical position.
     */
    int getScrollButtonYCoordinate(boolean active);

    /**
     * Change this to set the baseline of the text.
     *
     * @return The text's baseline coordinate.
     */
    int getTextBaselineYCoordinate(boolean active);

    /**
     * Change this to set the baseline of the icon.
     *
     * @return The icon's baseline coordinate.
     */
    int getIconBaselineYCoordinate(boolean active);

    /**
     * Change this to set the horizontal position of the plugins shown on the tab button.
     *
     * @return the number of pixels from the left border to place the first plugin at.
     */
    int getPluginHorizontalShift(boolean active);

    /**
     * Change this to set the vertical shift of the plugins shown on the tab
     * button.
     *
     * @return the number of pixels to move the plugins downwards.
     */
    int getPluginVerticalShift(boolean active);

    /**
     * Horizontal space between 2 plugins.
     *
     * @return the number of pixels between 2 plugins.
     */
    int getPluginHorizontalSpacing(boolean active);

    /**
     * Change this to set the font color of the text.
     *
     * @return The font color of the text.
     */
    Color getFontColor(boolean active);

    /**
     * Change this to set the font style of the text. See the predefined static
     * fields from {@link java.awt.Font} for detailed information.
     *
     * @return The font style as <code>java.awt.Font</code> constant.
     */
    Integer getFontStyle(boolean active);

    /**
     * If this returns <code>true</code> the color of the tab menu icon is inverted.
     *
     * @param active Whether the tab button is active.
     * @return <code>true</code> if the tab menu icon shall be inverted.
     */
    boolean invertMenuIcon(boolean active);

    /**
     * The divider view is a user interface component controlling the look and
     * feel of the divider items. It is positioned between two adjacent tab
     * items.
     *
     * @return A newly created TabDividerView.
     */
    TabDividerView createDividerView();

    /**
     * Returns true if this <code>TabStyle</code> supports multi-threading. If the <code>TabStyle</code> only uses the Swing event dispatcher thread this
     * method must return <code>false</code>.
     *
     * @return <code>true</code> is this style is thread safe, otherwise <code>false</code>.
     */
    boolean isMultiThreading();
}
