package de.galbevo.firstspirit.common.gui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JComponent;

/**
 * Enum to facilitate font adjustments of swing components
 * to support international languages.
 *
 */
public enum FontAdjustment {
    /**
     * No constants: the enum serves only as a holder for static helpers.
     */
    ;

    private static final String SYSTEM_PROPERTY_ENABLED = "font.adjustment.enabled";

    /**
     * Adjusts the font of the passed {@link JComponent} to the passed text.
     *
     * @param component the JComponent to adjust the font of
     * @param text      the text to check
     */
    public static void adjustFont(final JComponent component, final String text) {
        if (isEnabled()) {
            final Font font = component.getFont();
            component.setFont(determineFont(font, text));
        }
    }

    /**
     * Returns whether the passed font should be adjusted to show the passed text.
     *
     * @param font the font to check
     * @param text the text to check
     * @return true, if the passed text cannot be shown with the set font - otherwise false
     */
    public static boolean shouldAdjustFont(final Font font, final String text) {
        // canDisplayUpTo returns -1 when every character can be shown, so any other value means
        // the font falls short.
        return (text != null) && isEnabled() && (font.canDisplayUpTo(text) > -1);
    }

    /**
     * Determines the font to use for the passed text.
     *
     * @param font the default font
     * @param text the text to determine the font for
     * @return the determined font
     */
    public static Font determineFont(final Font font, final String text) {
        if (shouldAdjustFont(font, text)) {
            final GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Takes the first installed font that can show the whole text, with the original style
            // and size; if none can, the original font is kept.
            for (Font availableFont : environment.getAllFonts()) {
                if (availableFont.canDisplayUpTo(text) == -1) {
                    return availableFont.deriveFont(font.getStyle(), font.getSize());
                }
            }
        }
        return font;
    }

    /**
     * Returns whether the auto adjusting font functionality of {@link JComponent JComponents}
     * is enabled or not.
     *
     * @return true, if the functionality is enabled - otherwise false
     */
    public static boolean isEnabled() {
        // Read on each call, so a change of the system property takes effect at once; unset means
        // disabled.
        return Boolean.parseBoolean(System.getProperty(SYSTEM_PROPERTY_ENABLED));
    }

    /**
     * Handles the auto adjusting font functionality of {@link JComponent JComponents}.
     *
     * @param enabled true, if the auto adjusting font functionality should be enabled - otherwise false
     */
    public static void setEnabled(final boolean enabled) {
        System.setProperty(SYSTEM_PROPERTY_ENABLED, String.valueOf(enabled));
    }

}
