/*
 * Holds the launcher's fixed user interface palette, one AWT Color per constant. Each constant
 * builds its Color once, when the enum is initialized, and getColor returns that same instance on
 * every call. LAUNCHER_TOOLTIP_BACKGROUND and APPLICATION_PANEL_PROGRESS_PANEL have the same RGB
 * values but are separate objects, so either one can be changed without affecting the other.
 */
package de.galbevo.firstspirit.launcher.utils;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Color palette for the user interface
 */
public enum Colors {

  /**
   * #FFFFFF
   */
  WHITE(new Color(255, 255, 255)),


  /**
   * #E9E7F4
   */
  GRAY(new Color(233, 231, 244)),


  /**
   * #C3C2C8
   */
  EARL_GRAY(new Color(195, 194, 200)),


  /**
   * #606060
   */
  DARK_GRAY(new Color(96, 96, 96)),


  /**
   * #E9F5FC
   */
  CRYSTAL_BLUE(new Color(233, 245, 252)),


  /**
   * #D9E5EC
   */
  LIGHT_BLUE(new Color(217, 229, 236)),


  /**
   * #B81669
   */
  PRIMARY_COLOR(new Color(184, 22, 105)),


  /**
   * #93929A
   */
  PRIMARY_BORDER_GRAY(new Color(147, 146, 154)),


  /**
   * #39434E
   */
  SECONDARY_COLOR(new Color(57, 67, 78)),


  /**
   * #292637
   */
  LAUNCHER_BLUE(new Color(41, 38, 55)),


  /**
   * #9E9E9E
   */
  LAUNCHER_BORDER(new Color(158, 158, 158)),


  /**
   * #F8F7FC
   */
  LAUNCHER_TOOLTIP_BACKGROUND(new Color(248, 247, 252)),


  /**
   * #F8F7FC
   */
  APPLICATION_PANEL_PROGRESS_PANEL(new Color(248, 247, 252)),


  /**
   * #A6A3BA
   */
  SERVER_APPLICATION_PANEL_FONT(new Color(166, 163, 186)),


  /**
   * #3D3A4B
   */
  SERVER_APPLICATION_PANEL_UNHOVERED(new Color(61, 58, 75)),


  /**
   * #4E4B5C
   */
  SERVER_APPLICATION_PANEL_HOVERED(new Color(78, 75, 92));


  /**
   * Set once in the constructor and never reassigned, so every caller shares one immutable Color
   * per constant.
   */
  private final Color _color;

  Colors(@NotNull Color color) {
    _color = color;
  }

  @NotNull
  public Color getColor() {
    return _color;
  }

}
