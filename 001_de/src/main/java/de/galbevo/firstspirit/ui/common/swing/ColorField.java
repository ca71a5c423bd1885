/*
 * A text field for editing a colour as #RRGGBB text, with a swatch drawn at its left edge that
 * previews the value. Every document change decodes the text again into the swatch's colour, and
 * getValue reads that colour back, so invalid text yields null. The border is kept as a compound
 * of an outer border and an inner margin that leaves room for the swatch.
 */
package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Ein JTextField mit einem Vorschau-Icon, mit
 * denen ein Farbwert bearbeitet werden kann.
 *
 */

public class ColorField
    extends JTextField
{
  /**
   * The 14x14 swatch also stores the field's current colour value.
   */
  private ColorIcon _icon = new ColorIcon(14, 14);

  public ColorField()
  {
    super();
    setFont(getEditFont());
    setCaretPosition(0);

    getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
        onModification();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        onModification();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        onModification();
      }
    });

    // Runs after the current event-queue work. It keeps the current outer border and adds a left
    // margin of the swatch width plus 4, which is 18 pixels, so the text starts to the right of
    // the swatch.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        Insets insets = new Insets(0, _icon.getIconWidth() + 4, 0, 0);
        setBorder(getBorder(), new EmptyBorder(insets));
      }
    });
  }

  private void onModification()
  {
    // Text that fails to decode sets the colour to null, which the swatch paints as a crossed-out
    // white box.
    Color color = decodeColor(getText());
    _icon.setColor(color);
  }

  public void setValue(Color color)
  {
    String text;
    if (color == null)
    {
      // Null clears the text; the document listener then decodes "" to null.
      text = "";
    }
    else
    {
      text = encodeColor(color);
    }
    setText(text);
  }

  public Color getValue()
  {
    return _icon.getColor();
  }

  public static Font getEditFont()
  {
    return GUIResources.getFont("Monospaced");
  }

  /**
   * Codiert ein java.awt.Color Objekt in einen String der
   * Form #RRGGBB.
   *
   * @param color Farbe
   * @return Farbwert
   */
  public static String encodeColor(Color color)
  {
    // Masking drops the alpha byte. For example, Color(10, 11, 255) gives "a0bff", which is padded
    // to "0a0bff" and returned as "#0A0BFF".
    String encoded = Integer.toHexString(color.getRGB() & 0x00FFFFFF);
    while (encoded.length() < 6) encoded = "0" + encoded;
    return "#" + encoded.toUpperCase(Locale.ENGLISH);
  }

  /**
   * Dekodiert einen String der Form #RRGGBB in
   * ein java.awt.Color Objekt.
   *
   * @param rgb RGB-Wert als String der Form #RRGGBB
   * @return Farbe, oder null bei ungueltigem Wert
   */
  public static Color decodeColor(String rgb)
  {
    // Anything other than '#' plus exactly six characters is rejected before parsing; for example,
    // "#FFF" returns null.
    if (rgb == null ||
        rgb.length() != 7 ||
        !rgb.startsWith("#")) return null;
    try
    {
      return Color.decode("0x" + rgb.substring(1).toLowerCase(Locale.ENGLISH));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  @Override
  public Border getBorder()
  {
    CompoundBorder border = (CompoundBorder) super.getBorder();
    // Returns only the outer border, so setBorder(getBorder()) wraps it again without nesting the
    // margins.
    return border == null ? null : border.getOutsideBorder();
  }

  @Override
  public void setBorder(Border border)
  {
    // Any border set from outside is wrapped around the current margin, so the swatch space stays.
    setBorder(border, getMarginBorder());
  }

  private void setBorder(Border border, Border margin)
  {
    super.setBorder(new CompoundBorder(border, margin));
  }

  private Border getMarginBorder()
  {
    CompoundBorder border = (CompoundBorder) super.getBorder();
    return border == null ? null : border.getInsideBorder();
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    // Centres the swatch vertically, one pixel low: a field 24 pixels high gives (24 - 14) / 2 + 1
    // = 6. Its x of 3 lies inside the 18-pixel margin.
    int y = (getHeight() - _icon.getIconHeight()) / 2 + 1;
    _icon.paintIcon(this, g, 3, y);
  }
}
