package de.galbevo.firstspirit.access.project;

import de.galbevo.common.HideJavaDoc;

/**
 * A preview viewport describes one of the preview options in the temporary preview feature of the WebEdit's preview windows mode.
 *
 */
@HideJavaDoc
public interface PreviewViewport {

  /**
   * Returns the icon describing the device that is used by this viewport.
   */
  ViewportIcon getIcon();

  /**
   * Sets the icon describing the device that is used by this viewport.
   */
  void setIcon(ViewportIcon icon);

  /**
   * The width in pixels that should be used for this viewport.
   *
   * A width of zero means that the width of the WebEdit window should be used.
   */
  int getWidth();

  /**
   * Sets the width in pixels that should be used for this viewport.
   *
   * A width of zero means that the width of the WebEdit window should be used.
   */
  void setWidth(int width);

  /**
   * The height in pixels that should be used for this viewport.
   *
   * A height of zero means that the height of the WebEdit window should be used.
   */
  int getHeight();

  /**
   * Sets the height in pixels that should be used for this viewport.
   *
   * A height of zero means that the height of the WebEdit window should be used.
   */
  void setHeight(int height);

  /**
   * The scaling in percent that should be used for this viewport.
   */
  int getScaling();

  /**
   * Sets the scaling in percent that should be used for this viewport.
   */
  void setScaling(int scaling);

  /**
   * The template set that should be used preview generation.
   *
   * A <code>null</code> value means that the default template set should be used.
   */
  TemplateSet getTemplateSet();

  /**
   * Sets the template set that should be used preview generation.
   *
   * A <code>null</code> value means that the default template set should be used.
   */
  void setTemplateSet(TemplateSet templateSet);

  /**
   * Describes the possible icons of the {@link PreviewViewport} settings.
   */
  @HideJavaDoc
  public enum ViewportIcon {

    /** Desktop */
    DESKTOP,

    /** Notebook */
    NOTEBOOK,

    /** Tablet */
    TABLET,

    /** Smartphone */
    SMARTPHONE

  }
}
