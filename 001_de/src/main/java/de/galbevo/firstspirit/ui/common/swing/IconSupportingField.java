/*
 * Text field that draws an icon at its left edge and reserves room for it by keeping its border as
 * a CompoundBorder. The outer part is what callers see through getBorder and setBorder; the inner
 * part is an empty border sized to the icon.
 */
package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * JTextField supporting an icon at its left side. Use the setIcon method
 * to set an icon.
 *
 */
public class IconSupportingField extends JTextField {
    private Icon _icon;

    public void setIcon(final Icon icon) {
        _icon = icon;

        // Change the border in the EDT.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Reads _icon when the task runs, so after several quick setIcon calls the last
                // icon decides the inset. Example: a 16-pixel-wide icon gives a left inset of 20.
                if (_icon != null) {
                    // Reserve room for the icon plus 4 pixels on the left.
                    final Insets additionalInsets = new Insets(0, _icon.getIconWidth() + 4, 0, 0);
                    setBorder(getBorder(), new EmptyBorder(additionalInsets));
                } else {
                    setBorder(getBorder(), null);
                }
            }
        });
    }

    @Override
    public Border getBorder() {
        final Border border = super.getBorder();
        if (border instanceof CompoundBorder) {
            // Callers get only the outer border, so passing it back to setBorder does not nest
            // compound borders.
            return ((CompoundBorder) border).getOutsideBorder();
        }
        return border;
    }

    @Override
    public void setBorder(final Border border) {
        // Replacing the outer border keeps the current inner icon inset.
        setBorder(border, getMarginBorder());
    }

    private void setBorder(final Border outerBorder, final Border innerBorder) {
        super.setBorder(new CompoundBorder(outerBorder, innerBorder));
    }

    private Border getMarginBorder() {
        final Border border = super.getBorder();
        if (border instanceof CompoundBorder) {
            return ((CompoundBorder) border).getInsideBorder();
        }
        return null;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);

        if (_icon != null) {
            // Centers the icon vertically, one pixel lower, at a fixed x of 3. Example: height 24
            // and icon height 16 give top 5.
            final int top = ((getHeight() - _icon.getIconHeight()) / 2) + 1;
            _icon.paintIcon(this, g, 3, top);
        }
    }

}
