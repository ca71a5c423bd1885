package de.galbevo.firstspirit.client.gui.util.specialsign;

import javax.swing.KeyStroke;

/**
 * A special sign stroke (user defined).
 */
public class SpecialSignStroke {

  /**
   * The font family, this representation is related to.
   */
  private String font;

  /**
   * Stroke to access it.
   */
  private KeyStroke stroke;

  /**
   * Character that is represented by this stroke.
   */
  private int c;

  /**
   * Construct a new Instance of a SpecialSignStroke.
   *
   * @param font   font
   * @param c      character number
   * @param stroke a key stroke
   */
  public SpecialSignStroke(final String font, final int c, final KeyStroke stroke) {
    this.font = font;
    // The character is held as a code number, not as a char.
    this.c = c;
    this.stroke = stroke;
  }

  /**
   * Returns the font name.
   *
   * @return the name
   */
  public String getFontName() {
    // This may be null; StrokesModel always creates strokes with a null font.
    return this.font;
  }

  /**
   * Returns the character number.
   *
   * @return the character number
   */
  public int getCharacter() {
    return this.c;
  }

  /**
   * Returns the keystroke.
   *
   * @return the keystroke
   */
  public KeyStroke getKeyStroke() {
    return this.stroke;
  }
}
