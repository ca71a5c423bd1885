package de.galbevo.firstspirit.launcher.utils;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import org.jetbrains.annotations.NotNull;

import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Builder for {@link GridBagConstraints}.
 */
public class GridBagConstraintsBuilder {

  private int _gridX;
  private int _gridY;
  private int _gridWidth;
  private int _gridHeight;
  private double _weightX;
  private double _weightY;
  private int _anchor;
  private int _fill;
  private Insets _insets;
  private int _iPadX;
  private int _iPadY;

  private GridBagConstraintsBuilder() {
    // The value -1 and the other defaults mark a field as unset, and create() then leaves the
    // GridBagConstraints default in place.
    _gridX = -1;
    _gridY = -1;
    _gridWidth = 1;
    _gridHeight = 1;
    _weightX = 0.0d;
    _weightY = 0.0d;
    _anchor = GridBagConstraints.CENTER;
    _fill = GridBagConstraints.NONE;
    _insets = new Insets(0, 0, 0, 0);
    _iPadX = 0;
    _iPadY = 0;
  }

  /**
   * Creates a new {@link GridBagConstraintsBuilder}.
   *
   * @return the builder
   */
  @NotNull
  public static GridBagConstraintsBuilder builder() {
    return new GridBagConstraintsBuilder();
  }

  /**
   * Sets the x position.
   * Default value: -1
   *
   * @param gridX the x position
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder x(final int gridX) {
    _gridX = gridX;
    return this;
  }

  /**
   * Sets the y position.
   * Default value: -1
   *
   * @param gridY the y position
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder y(final int gridY) {
    _gridY = gridY;
    return this;
  }

  /**
   * Sets the x and y position.
   * Default value: -1, -1
   *
   * @param gridX the x position
   * @param gridY the y position
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder xy(final int gridX, final int gridY) {
    _gridX = gridX;
    _gridY = gridY;
    return this;
  }

  /**
   * Sets the width.
   * This value cannot be below 1.
   * Default value: 1
   *
   * @param gridWidth the width
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder width(final int gridWidth) {
    // Values below 1 are raised to 1, which also rules out GridBagConstraints.REMAINDER (0) and
    // RELATIVE (-1), so a component cannot be told to span the rest of a row this way.
    _gridWidth = max(1, gridWidth);
    return this;
  }

  /**
   * Sets the height.
   * This value cannot be below 1.
   * Default value: 1
   *
   * @param gridHeight the height
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder height(final int gridHeight) {
    // The same floor applies here, so REMAINDER and RELATIVE cannot be set for the height either.
    _gridHeight = max(1, gridHeight);
    return this;
  }

  /**
   * Sets the weight on the x axis.
   * This value cannot be below 0.0 or above 1.0.
   * Default value: 0.0
   *
   * @param weightX the weight
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder weightX(final double weightX) {
    // Clamped to 0..1, for example 2.5 becomes 1.0 and -0.3 becomes 0.0, so larger relative
    // weights cannot be expressed.
    _weightX = min(1.0d, max(0.0d, weightX));
    return this;
  }

  /**
   * Sets the weight on the y axis.
   * This value cannot be below 0.0 or above 1.0.
   * Default value: 0.0
   *
   * @param weightY the weight
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder weightY(final double weightY) {
    _weightY = min(1.0d, max(0.0d, weightY));
    return this;
  }

  /**
   * Sets the weight on both axes.
   * This values cannot be below 0.0 or above 1.0.
   * Default value: 0.0, 0.0
   *
   * @param weightX the weight on the x axis
   * @param weightY the weight on the y axis
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder weights(final double weightX, final double weightY) {
    weightX(weightX);
    weightY(weightY);
    return this;
  }

  /**
   * Sets the anchor.
   * Default value: {@link GridBagConstraints#CENTER}
   *
   * @param anchor the anchor
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder anchor(final int anchor) {
    _anchor = anchor;
    return this;
  }

  /**
   * Sets the fill mode.
   * Default value: {@link GridBagConstraints#NONE}
   *
   * @param fill the fill mode
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder fill(final int fill) {
    _fill = fill;
    return this;
  }

  /**
   * Sets the insets.
   * Default value: 0, 0, 0, 0
   *
   * @param top    the top value
   * @param left   the left value
   * @param bottom the bottom value
   * @param right  the right value
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder insets(final int top, final int left, final int bottom, final int right) {
    // Each call creates a new Insets object, so builders never share a mutable instance through
    // this overload.
    return insets(new Insets(top, left, bottom, right));
  }

  /**
   * Sets the insets.
   * Default value: 0, 0, 0, 0
   *
   * @param insets the insets
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder insets(@NotNull final Insets insets) {
    // The Insets object is stored by reference and handed to every constraints object built from
    // this builder, so changing it afterwards changes all of them.
    _insets = insets;
    return this;
  }

  /**
   * Sets the x padding.
   * Default value: 0
   *
   * @param iPadX the x padding
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder iPadX(final int iPadX) {
    _iPadX = iPadX;
    return this;
  }

  /**
   * Sets the y padding.
   * Default value: 0
   *
   * @param iPadY the y padding
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder iPadY(final int iPadY) {
    _iPadY = iPadY;
    return this;
  }

  /**
   * Sets the padding.
   * Default value: 0, 0
   *
   * @param iPadX the x padding
   * @param iPadY the y padding
   * @return the builder
   */
  @NotNull
  public GridBagConstraintsBuilder iPad(final int iPadX, final int iPadY) {
    _iPadX = iPadX;
    _iPadY = iPadY;
    return this;
  }

  /**
   * Creates the {@link GridBagConstraints}.
   *
   * @return the new {@link GridBagConstraints} instance
   */
  @NotNull
  public GridBagConstraints create() {
    // A single builder may call create() many times, and each call returns a fresh constraints
    // object.
    final GridBagConstraints gridBagConstraints = new GridBagConstraints();

    // Passing -1 explicitly has the same effect as never setting the value, so the constraint
    // keeps its RELATIVE default.
    if (_gridX != -1) {
      gridBagConstraints.gridx = _gridX;
    }

    if (_gridY != -1) {
      gridBagConstraints.gridy = _gridY;
    }

    if (_gridWidth != 1) {
      gridBagConstraints.gridwidth = _gridWidth;
    }

    if (_gridHeight != 1) {
      gridBagConstraints.gridheight = _gridHeight;
    }

    gridBagConstraints.weightx = _weightX;
    gridBagConstraints.weighty = _weightY;

    if (_anchor != GridBagConstraints.CENTER) {
      gridBagConstraints.anchor = _anchor;
    }

    if (_fill != GridBagConstraints.NONE) {
      gridBagConstraints.fill = _fill;
    }

    gridBagConstraints.insets = _insets;

    gridBagConstraints.ipadx = _iPadX;
    gridBagConstraints.ipady = _iPadY;

    return gridBagConstraints;
  }

}
