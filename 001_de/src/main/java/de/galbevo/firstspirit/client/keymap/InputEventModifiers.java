/*
 * Maps modifier names to extended modifier bit masks, most of them from java.awt.event.InputEvent,
 * so a named modifier can be turned into the bit it adds to a keystroke.
 */
package de.galbevo.firstspirit.client.keymap;

import java.awt.event.InputEvent;

/**
 * <div class="en">Modifiers for a {@link KeymapStroke}.</div>
 *
 * <div class="de">Modifizierer fuer einen {@link KeymapStroke}.</div>
 */
public enum InputEventModifiers {
  SHIFT(InputEvent.SHIFT_DOWN_MASK),
  CONTROL(InputEvent.CTRL_DOWN_MASK),
  /**
   * CTRL duplicates CONTROL's mask, so both names give the same bit.
   */
  CTRL(InputEvent.CTRL_DOWN_MASK),
  META(InputEvent.META_DOWN_MASK),
  ALT(InputEvent.ALT_DOWN_MASK),
  ALT_GRAPH(InputEvent.ALT_GRAPH_DOWN_MASK),
  BUTTON1(InputEvent.BUTTON1_DOWN_MASK),
  BUTTON2(InputEvent.BUTTON2_DOWN_MASK),
  BUTTON3(InputEvent.BUTTON3_DOWN_MASK),
  DOUBLE_CLICK(32768);
  private final int _mask;

  InputEventModifiers(final int mask) {
    _mask = mask;
  }

  public int getMask() {
    return _mask;
  }

  /**
   * Prints only the mask, so CONTROL and CTRL look alike here, while name() still tells them
   * apart.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("InputEventModifiers");
    sb.append("{_mask=").append(_mask);
    sb.append('}');
    return sb.toString();
  }
}
