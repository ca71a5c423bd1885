/*
 * Supplies the launcher entry for the online help: a fixed label, no description, and a relative
 * help page chosen by the context's locale; it is always visible and enabled.
 */
package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.ImageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.root.RootResourceBundle;

import java.util.Locale;

/**
 * The HelpApplicationPlugin provides the entry
 * for the online documentation.
 */
public class HelpApplicationPlugin implements ApplicationPlugin {
    /**
     * Stored by setUp; the icon, label and URL methods dereference it, so they need setUp to have
     * run first.
     */
    private BaseContext _context;

    @Override
    public Image<?> getIcon(final IconType type) {
        if (type == IconType.WHITE_BACKGROUND) {
            return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/documentation.svg");
        }
        return _context.requireSpecialist(ImageAgent.TYPE).getImageFromUrl("img/documentation-white.svg");
    }

    @Override
    public String getLabel() {
        return RootResourceBundle.getString(_context, "fs-resource.fs4root.Help", "Help");
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getUrl() {
        Locale locale = _context.requireSpecialist(LocalizationAgent.TYPE).getLocale();
        // Only a locale equal to Locale.GERMAN, which is language de with no country, selects the
        // German page; de_DE or de_AT fall through to the English page, as does every other
        // language.
        if (Locale.GERMAN.equals(locale)) {
            return "help/odfs/index.html";
        } else {
            return "help/odfs/index_en.html";
        }
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setUp(final BaseContext context) {
        _context = context;
    }

    @Override
    public void tearDown() {
    }
}
