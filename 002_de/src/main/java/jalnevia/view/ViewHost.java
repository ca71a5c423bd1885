/*
 * Operations the host supplies: layout update, repaint, viewport size, host component, change
 * marking and image lookup by source.
 */
package jalnevia.view;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

public interface ViewHost {
  //
  // ViewKit ViewHost interface methods
  //
  public void updateLayout();

  public void repaint();

  public Dimension getViewportSize();

  public Component getHostComponent();

  public void setChanged();

  public Image getImage(String src);
}
