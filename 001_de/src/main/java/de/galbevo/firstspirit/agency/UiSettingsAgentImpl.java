/*
 * Answers UI-setting queries by delegating each one to the GuiHost given at construction. Property
 * names get a "ui." prefix before lookup, and language visibility is decided by ClientUtil.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.client.ClientUtil;

/**
 * Default implementation of {@link UiSettingsAgent}.
 */
public class UiSettingsAgentImpl implements UiSettingsAgent {

    private final GuiHost _guiHost;

    /**
     * Instantiates a new agent.
     *
     * @param guiHost the current ui host
     */
    public UiSettingsAgentImpl(final GuiHost guiHost) {
        _guiHost = guiHost;
    }

    @Override
    public Object getUiProperty(final String name) {
        // A name such as "width" is looked up as the host attribute "ui.width".
        return _guiHost.getAttribute("ui." + name);
    }

    @Override
    public boolean isLanguageVisible(final Language language) {
        return ClientUtil.isLanguageVisible(_guiHost, language);
    }

    @Override
    public boolean useUidAsDisplayName() {
        return _guiHost.showUidAsTreeLabel();
    }

}
