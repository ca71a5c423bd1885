/*
 * Chooses background images and overlay placement for regular versus More buttons.
 */
package de.galbevo.firstspirit.client.toolbar;

public enum ToolbarButtonType {
  NORMAL_BUTTON,
  MORE_BUTTON
}
