package de.galbevo.firstspirit.plaf.synthetica;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

/**
 * The cross-platform LightGray look and feel (see {@link de.galbevo.firstspirit.plaf.LookAndFeel#LIGHTGRAY}).
 */
public class LightGrayLookAndFeel extends SyntheticaLookAndFeel {

  @Override
  public String getName() {
    // The same text also serves as the ID.
    return "LightGray";
  }

  @Override
  public String getID() {
    return "LightGray";
  }
}
