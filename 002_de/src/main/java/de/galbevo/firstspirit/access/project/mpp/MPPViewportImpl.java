/*
 * Holds one viewport's icon, size, scaling and template set as plain mutable fields. Instances
 * come either from a PreviewViewport, copied field by field, or from the nested Builder, which
 * applies its defaults in its constructor and copies its current values into a new instance on
 * create. No setter or builder method checks its value, so zero or negative sizes are kept as
 * given.
 */
package de.galbevo.firstspirit.access.project.mpp;

import de.galbevo.firstspirit.access.project.PreviewViewport;
import de.galbevo.firstspirit.access.project.TemplateSet;

/**
 * Implementation of MPPViewport containing the settings used to generate a page for the given viewport.
 */
class MPPViewportImpl implements MPPViewport
{
  private IconType _icon;
  private int _width;
  private int _height;
  private int _scaling;
  private TemplateSet _templateSet;

  MPPViewportImpl(final PreviewViewport viewport)
  {
    // The icon is mapped between the two enum types by constant name, so a PreviewViewport icon
    // whose name has no IconType constant makes valueOf throw IllegalArgumentException; a null
    // icon stays null.
    this(viewport.getWidth(), viewport.getHeight(), viewport.getScaling(), viewport.getIcon() != null ? IconType.valueOf(viewport.getIcon().name()) : null, viewport.getTemplateSet());
  }

  /**
   * The copying constructor and Builder.create both end here, and values are assigned through the
   * setters, so construction and later updates share one code path.
   */
  private MPPViewportImpl(final int width, final int height, final int scaling, final IconType icon, TemplateSet templateSet)
  {
    setWidth(width);
    setHeight(height);
    setScaling(scaling);
    setIconType(icon);
    setTemplateSet(templateSet);
  }

  @Override
  public void setIconType(IconType icon)
  {
    _icon = icon;
  }

  @Override
  public IconType getIconType()
  {
    return _icon;
  }

  @Override
  public int getWidth()
  {
    return _width;
  }

  @Override
  public void setWidth(int width)
  {
    _width = width;
  }

  @Override
  public int getHeight()
  {
    return _height;
  }

  @Override
  public void setHeight(int height)
  {
    _height = height;
  }

  @Override
  public int getScaling()
  {
    return _scaling;
  }

  @Override
  public void setScaling(int scaling)
  {
    _scaling = scaling;
  }

  @Override
  public TemplateSet getTemplateSet()
  {
    return _templateSet;
  }

  @Override
  public void setTemplateSet(TemplateSet templateSet)
  {
    _templateSet = templateSet;
  }

  /**
   * Builder instance used to generate an MPPViewport instance
   */
  public static class Builder implements MPPViewport.Builder
  {
    private int _width;
    private int _height;
    private int _scaling;
    private IconType _iconType;
    private TemplateSet _templateSet;

    /**
     * Defaults are set through the fluent methods: 1280 by 720 pixels, 100 percent scaling, no
     * icon and no template set.
     */
    public Builder()
    {
      this.width(1280)
        .height(720)
        .scaling(100)
        .iconType(null)
        .templateSet(null);
    }

    @Override
    public MPPViewport create()
    {
      // Each call builds a new viewport from the builder's current values, so one builder can
      // create several instances.
      return new MPPViewportImpl(_width, _height, _scaling, _iconType, _templateSet);
    }

    @Override
    public MPPViewport.Builder iconType(final IconType iconType)
    {
      _iconType = iconType;
      return this;
    }

    @Override
    public MPPViewport.Builder width(final int width)
    {
      _width = width;
      return this;
    }

    @Override
    public MPPViewport.Builder height(final int height)
    {
      _height = height;
      return this;
    }

    @Override
    public MPPViewport.Builder scaling(int percentage)
    {
      _scaling = percentage;
      return this;
    }

    @Override
    public MPPViewport.Builder templateSet(TemplateSet templateSet)
    {
      _templateSet = templateSet;
      return this;
    }
  }
}
