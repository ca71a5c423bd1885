/*
 * Draws action-report entries as underlined labels, each with a script icon and the script's
 * display name on a painted gradient strip. Two labels are kept: one is reset for each ordinary
 * cell and the other for the hovered cell, so preparing the hover entry never alters the label in
 * use for normal cells. Both follow the Swing renderer pattern of returning the same component
 * after resetting it.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;

public class HomepageReportActionsRenderer implements HomepageReportRenderer<Script> {

    private final EntryComponent _default;
    private final EntryComponent _mouseOver;

    public HomepageReportActionsRenderer(final SpecialistsBroker broker) {
        _default = new EntryComponent(broker);
        _mouseOver = new EntryComponent(broker);
    }

    @Override
    public Component getMouseOverComponent(final JList<Script> list, final Script value, final int index) {
        _mouseOver.setScript(value, true);
        return _mouseOver;
    }

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }

    @Override
    public Component getListCellRendererComponent(
        final JList<? extends Script> list, final Script value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        // A selected or focused cell is given the hover background as well.
        _default.setScript(value, isSelected || cellHasFocus);
        return _default;
    }

    private static class EntryComponent extends JLabel {

        private final SpecialistsBroker _broker;

        private Script _script;

        EntryComponent(final SpecialistsBroker broker) {
            this._broker = broker;
            final Font font = getFont();
            // Adding UNDERLINE to the attribute map and deriving a new font underlines every
            // entry's text while keeping the base font's other attributes.
            @SuppressWarnings("unchecked") final Map<TextAttribute, Object> fontAttributes = (Map<TextAttribute, Object>)font.getAttributes();
            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
            setFont(font.deriveFont(fontAttributes));
            setIconTextGap(4);

            setOpaque(false);
            setForeground(new Color(0x65676c));
            // The 16-pixel left inset, together with the 4-pixel icon gap, places the icon and
            // text inside the painted strip.
            setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
        }

        public void setScript(final Script script, final boolean hover) {
            _script = script;
            // With a null script, the icon and text keep whatever the previous value set; only the
            // background is updated.
            if (_script != null) {
                setIcon(IconLibrary.homepageReportActionsScriptIcon);
                setText(_broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_script));
            }
            if (hover) {
                setBackground(FlatTreeUI.HOVER_BACKGROUND);
            } else {
                setBackground(Color.WHITE);
            }
        }

        @Override
        protected void paintComponent(final Graphics g) {
            final Graphics2D g2 = (Graphics2D)g;

            final int w = getWidth();
            final int h = getHeight();

            // Weißer Rand
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, w, h);

            g2.setPaint(new LinearGradientPaint(0, 0, 0, h,
                new float[] {0, 1},
                new Color[] {new Color(0xeae9ed), new Color(0xdbdbde)}));
            // The gradient is inset one pixel at each side and two at top and bottom, so the white
            // fill shows as a border; for h = 41 it covers rows 2 to 38, and the line below sits
            // on row 40.
            g2.fillRect(1, 2, w - 2, h - 4);

            // Unterste Linie
            g2.setColor(new Color(0xc0c0c0));
            g2.drawLine(0, h - 1, w, h - 1);

            // The label paints its icon and text last, on top of the custom background.
            super.paintComponent(g);
        }

        @Override
        public Dimension getPreferredSize() {
            // The height is fixed at 41 pixels whatever the font, so every entry matches the strip
            // drawing; the width still follows the text.
            return new Dimension(super.getPreferredSize().width, 41);
        }

    }

}
