package de.galbevo.firstspirit.ui.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;

/**
 * Implementiert einen {@code ToolTip}, in dem eine Komponente angezeigt werden kann.
 * <p/>
 * Diese Implementierung nutzt ein {@link BorderLayout}, um das gew&uuml;nschte {@link JComponent} auf dem
 * {@code ToolTip} zu platzieren. Die Komponente wird im Bereich {@code BorderLayout.CENTER} angeordnet. Die
 * Hintergrundfarbe ist immer wei&szlig;.
 *
 */
public class ComponentToolTip extends JToolTip {
    /**
     * Die maximale Breite des {@code ToolTip}. 0 wenn keine Einschr&auml;nkung vorhanden.
     */
    private final int _maximumWidth;

    /**
     * Konstruktor.
     *
     * @param component Die Komponente, die in diesem {@code ToolTip} angezeigt werden soll.
     * @see #ComponentToolTip(JComponent, int)
     */
    public ComponentToolTip(final JComponent component) {
        // A maximum width of 0 means the width is not limited.
        this(component, 0);
    }

    /**
     * Konstruktor
     *
     * @param component    Die Komponente, die in diesem {@code ToolTip} angezeigt werden soll.
     * @param maximumWidth Die maximale Breite des {@code ToolTip}.
     */
    public ComponentToolTip(final JComponent component, final int maximumWidth) {
        super();

        this.setLayout(new BorderLayout(0, 0));
        // A 1 pixel line in the look and feel color "inactiveCaptionBorder".
        this.setBorder(BorderFactory.createMatteBorder(
                1, 1, 1, 1, UIManager.getColor("inactiveCaptionBorder")));

        // Made opaque and white, so the content covers the tooltip background.
        component.setBackground(Color.white);
        component.setOpaque(true);
        this.add(component, BorderLayout.CENTER);

        _maximumWidth = maximumWidth;
    }

    /**
     * Diese implementierung ignoriert alle {@code tipText} Parameter auf den {@link ComponentToolTip}.
     * <p/>
     * Der Inhalt wird allein &uuml;ber die auf dem {@link ComponentToolTip} eingesetzte Komponente gesetzt.
     *
     * @param tipText Wird ignoriert.
     */
    @Override
    public void setTipText(String tipText) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
        LayoutManager layoutManager = this.getLayout();
        Dimension dim;
        if (layoutManager != null) {
            dim = layoutManager.preferredLayoutSize(this);
            // Caps only the width; the height stays that of the content, which may then be cut
            // off.
            if (_maximumWidth > 0) {
                dim.width = Math.min(dim.width, _maximumWidth);
            }
        } else {
            // Without a layout manager the JToolTip size is used and the maximum width is not
            // applied.
            dim = super.getPreferredSize();
        }

        return dim;
    }
}
