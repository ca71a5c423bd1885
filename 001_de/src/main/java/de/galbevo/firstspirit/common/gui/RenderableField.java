package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class RenderableField<T> extends JTextField {

  /**
   * Version
   */
  private static final long serialVersionUID = 0x1L;

  /**
   * The renderer is required and never null; the constructor rejects null.
   */
  private final FieldRenderer<? super T> _renderer;

  private T _value;

  private String _identifier;

  public RenderableField(final FieldRenderer<? super T> renderer) {
    this(renderer, 0);
  }

  /**
   * @param renderer the field renderer.
   * @param columns the number of columns (like JTextField).
   */
  public RenderableField(final FieldRenderer<? super T> renderer, final int columns) {
    super(columns);
    if (renderer == null) {
      throw new NullPointerException("Expected not null renderer");
    }
    _renderer = renderer;
    // The super call is used because this class overrides setEditable as a no-op, which makes the
    // field permanently read-only.
    super.setEditable(false);
    setCaretPosition(0);
  }

  /**
   * Callers can never disable the field, so it keeps its enabled look.
   */
  @Override
  public void setEnabled(final boolean value) {
    // no-op
  }

  @Override
  public void setEditable(final boolean b) {
    // no-op
  }

  public void setValue(final T value) {
    _value = value;
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The value is read when the task runs, so if setValue is called twice quickly, both
        // queued tasks render the last value.
        setText(_renderer.getText(_value));
        setToolTipText(_renderer.getTooltip(_value));
        _setMargin();
      }
    });
  }

  private void _setMargin() {
    Icon icon = _renderer.getIcon(getValue());
    // A value's icon takes precedence; the identifier's icon is only the fallback.
    if (icon == null) {
      icon = _renderer.resolveIcon(getIdentifier());
    }
    if (icon == null) {
      setBorder(getBorder(), null);
    } else {
      // The left margin reserves the icon's width plus 2, which matches the icon painted at x=1
      // with room to spare.
      int offset = icon.getIconWidth() + 2;
      Insets insets = new Insets(0, offset, 0, 0);
      setBorder(getBorder(), new EmptyBorder(insets));
    }

  }

  @Override
  public Border getBorder() {
    // The cast assumes every border was set through setBorder, which always wraps it in a
    // CompoundBorder.
    final CompoundBorder border = (CompoundBorder) super.getBorder();
    return border == null ? null : border.getOutsideBorder();
  }

  private Border getMarginBorder() {
    final CompoundBorder border = (CompoundBorder) super.getBorder();
    return border == null ? null : border.getInsideBorder();
  }

  /**
   * The outer border can be replaced, and the icon margin is kept as the inner border.
   */
  @Override
  public void setBorder(final Border border) {
    setBorder(border, getMarginBorder());
  }

  private void setBorder(final Border border, final Border margin) {
    super.setBorder(new CompoundBorder(border, margin));
  }

  public void setIdentifier(final String identifier) {
    _identifier = identifier;
    setText(identifier);
    setToolTipText(null);
    _setMargin();
  }

  public void setValueOrIdentifier(final T value, final String identifier) {
    setValue(value);
    // With a null value, the identifier is kept at once, but its text is applied in a task queued
    // after the render task of setValue, so that render task cannot overwrite it.
    if (value == null) {
      final String text = identifier == null ? "" : identifier;
      _identifier = text;
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          setIdentifier(text);
        }
      });
    }
  }

  public T getValue() {
    return _value;
  }

  public String getIdentifier() {
    return _identifier;
  }

  /**
   * Overrides the {@link JTextField#paintComponent(Graphics)} method to draw the icon next to the text.
   *
   * @param g
   *          a {@link Graphics}
   */
  @Override
  protected void paintComponent(final Graphics g) {
    // The caret is reset on every paint so that long text always shows from its start.
    setCaretPosition(0);

    // get icon for value or identifier
    Icon icon = _renderer.getIcon(getValue());
    if (icon == null) {
      icon = _renderer.resolveIcon(getIdentifier());
    }

    super.paintComponent(g);

    // paint the icon at the left edge, vertically centered
    if (icon != null) {
      // The icon is vertically centered, moved down by 1. With a height of 24 and an icon of 16,
      // y=5.
      int y = (getHeight() - icon.getIconHeight()) / 2 + 1;
      icon.paintIcon(this, g, 1, y);
    }
  }
}
