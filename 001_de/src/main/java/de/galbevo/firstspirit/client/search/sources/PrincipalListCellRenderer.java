/*
 * Renders a principal in a combo box and in its popup list. The current user appears under a
 * localized "me" text, and groups in the list get a localized suffix saying whether they are
 * external. The selected or displayed entry is drawn in the selection colour with an underlined
 * font. Besides the label it returns, the renderer also sets font, foreground and tooltip on the
 * wrapped combo box, so the combo reflects the last cell it rendered.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;

import java.awt.Color;
import java.awt.Component;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer that shows the principal's name in the combo box and list.
 */
public class PrincipalListCellRenderer extends DefaultListCellRenderer {

    private final WideComboBox _wideComboBox;
    private final LocalizationAgent _localizationAgent;
    private final SpecialistsBroker _broker;
    /**
     * Message key used in place of the current user's name; the three-argument constructor
     * supplies a default key.
     */
    private final String _i18nUserMe;

    public PrincipalListCellRenderer(WideComboBox wideComboBox, LocalizationAgent localizationAgent,
                                     SpecialistsBroker broker) {
        this(wideComboBox, localizationAgent, broker, "fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_UserMe");
    }

    public PrincipalListCellRenderer(WideComboBox wideComboBox, LocalizationAgent localizationAgent,
                                     SpecialistsBroker broker, final String i18nUserMe) {
        _wideComboBox = wideComboBox;
        _localizationAgent = localizationAgent;
        _broker = broker;
        _i18nUserMe = i18nUserMe;
    }

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value,
                                                  final int index, final boolean isSelected, final boolean cellHasFocus) {

        // Swing passes index -1 when painting the combo box's own displayed value, so the closed
        // combo gets the same styling as a selected row.
        if (isSelected || index == -1) {
            setForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
            // Adds an underline attribute to the list font's attributes, then derives the combo's
            // font from them.
            final Map<TextAttribute, Object> map = (Map<TextAttribute, Object>) list.getFont().getAttributes();
            map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            _wideComboBox.setFont(list.getFont().deriveFont(map));
            list.setSelectionBackground(Color.WHITE);
            list.setSelectionForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
            _wideComboBox.setForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
        } else {
            _wideComboBox.setFont(list.getFont());
            setForeground(GuiSystemDataSearchSource.NON_SELECTION_FOREGROUND);
        }

        // Every item in the model must be a Principal; any other value makes this cast throw
        // ClassCastException.
        final Principal principal = (Principal) value;
        String userName = principal.getName();
        // Checks against the logged-in user from the user agent on every paint; a match shows the
        // localized "me" text instead of the principal name.
        if (_broker.requireSpecialist(UserAgent.TYPE).getUser().equals(principal)) {
            userName = _localizationAgent.getMessage(_i18nUserMe);
        }
        // The group suffix is added only for popup rows (index above -1), so the closed combo
        // shows the bare name.
        if (principal instanceof Group && index > -1) {
            if (((Group) principal).isExternal()) {
                userName += " (" + _localizationAgent.getMessage("fs-resource.fs.client.gui.search.sources.UserTimePeriodSystemFilterComponent_Group_external") + ')';
            } else {
                userName += " (" + _localizationAgent.getMessage("fs-resource.fs.client.gui.search.sources.UserTimePeriodSystemFilterComponent_Group") + ')';
            }
        }
        _wideComboBox.setToolTipText(userName);
        setText(userName);
        return this;
    }
}
