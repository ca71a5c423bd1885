package de.galbevo.firstspirit.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * This class represents a special kind of Border. Top, Bottom, Left and Right border
 * may have all a different width. The borderlines are drawn dashed.
 *
 */
public class CustomDashedBorder implements Border {
  /**
   * Defaults to the look and feel color "activeCaptionBorder", which may be null if the look and
   * feel does not define it.
   */
  private Color _lineColor;
  private final int _top;
  private final int _left;
  private final int _bottom;
  private final int _right;
  /**
   * Alternating lengths in pixels, starting with a drawn dash followed by a gap. Every entry must
   * be positive, otherwise the drawing loops never advance.
   */
  private int[] _dashPattern;
  /**
   * Creates a Border with a given dash pattern and the top, left, bottom and right border widths.
   * Per default the line color is the UI color "activeCaptionBorder".
   */
  public CustomDashedBorder(int[] dashPattern, int top, int left, int bottom, int right) {
    this(dashPattern, UIManager.getColor("activeCaptionBorder"), top, left, bottom, right);
  }
  /**
   * Creates a Border with a given dash pattern and the top, left, bottom and right border widths.
   */
  public CustomDashedBorder(int[] dashPattern, Color lineColor, int top, int left, int bottom, int right){
    _dashPattern = dashPattern;
    _lineColor = lineColor;
    _top = top;
    _left = left;
    _bottom = bottom;
    _right = right;
  }

  /**
   * @see javax.swing.border.Border#getBorderInsets(java.awt.Component)
   */
  @Override
  public Insets getBorderInsets(Component c) {
    return new Insets(_top, _left, _bottom, _right);
  }

  @Override
  public boolean isBorderOpaque() {
    return true;
  }

  /**
   * Each side is drawn as one dashed line per pixel of its width, with the bottom and right lines
   * counted inward from the far edge.
   */
  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
    g.setColor(_lineColor);
    int i;
    for( i=0;i<_top;i++){
      drawHorizontalLine(g, x, y+i, width);
    }
    for(i=0;i<_left;i++){
      drawVerticalLine(g, x+i, y, height);
    }
    for(i=0;i<_bottom;i++){
      drawHorizontalLine(g, x, y+height-1-i, width);
    }
    for(i=0;i<_right;i++){
      drawVerticalLine(g, x+width-1-i, y, height);
    }
  }

  private void drawVerticalLine(Graphics g, int x, int y, int height) {
    int i=0;
    int posy = y;
    while(posy < y + height){
      // Even indices are dashes and odd indices are gaps. The index wraps to 0 after the last
      // entry, so a pattern of {3, 2} draws 3 pixels then skips 2.
      if(i%2 == 0){
        g.drawLine(x, posy, x, getLineEnd(y, height, i, posy));
      }
      posy+=_dashPattern[i];
      if(i==_dashPattern.length-1){
        i=-1;
      }
      i++;

    }
  }

  private void drawHorizontalLine(Graphics g, int x, int y, int width) {
    int i=0;
    int posx = x;
    while(posx<x+width){
      if(i%2 == 0){
        g.drawLine(posx, y, getLineEnd(x, width, i, posx), y);
      }
      posx+=_dashPattern[i];
      if(i==_dashPattern.length-1){
        i=-1;
      }
      i++;
    }
  }

  /**
   * The dash ends at its length minus one, because drawLine includes both endpoints, and is cut at
   * start plus length. For a start of 0, length 10, dash 4 at 8, it ends at 10 and not 11.
   */
  private int getLineEnd(int totalstart, int length, int i, int linestart) {
    int lineEnd=linestart+_dashPattern[i]-1;
    if(lineEnd>totalstart+length){
      lineEnd=totalstart+length;
    }
    return lineEnd;
  }
}
