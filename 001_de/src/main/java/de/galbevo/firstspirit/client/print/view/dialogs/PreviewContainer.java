package de.galbevo.firstspirit.client.print.view.dialogs;

import de.galbevo.firstspirit.client.print.view.PrintableGraph;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the pages the graph is printed on, scaled by the view scale. A page can be selected by a click
 * and left out of the print ({@link #getRemoveAction()}); {@link #getRestoreAction()} brings back all pages.
 */
public class PreviewContainer extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Upper bound of pages shown, against endless loops on odd page formats. */
  private static final int MAX_PAGES = 500;

  private final PrintableGraph _graph;
  private float _viewScale;
  private int _selectedPage = -1;

  private final Action _removeAction = new AbstractAction("remove") {
    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(final ActionEvent e) {
      if (_selectedPage >= 0) {
        _graph.removePage(_selectedPage);
        // Cleared before rendering again, so no page is marked and remove gets disabled.
        _selectedPage = -1;
        updatePages();
      }
    }
  };

  private final Action _restoreAction = new AbstractAction("restore") {
    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(final ActionEvent e) {
      _graph.restoreAllPages();
      _selectedPage = -1;
      updatePages();
    }
  };

  public PreviewContainer(final PrintableGraph graph, final float viewScale) {
    super(new FlowLayout(FlowLayout.LEFT, 10, 10));
    _graph = graph;
    _viewScale = viewScale;
    setBackground(Color.GRAY);
    // The panel stays empty until updatePages or setViewScale is called.
    _removeAction.setEnabled(false);
  }

  public Action getRemoveAction() {
    return _removeAction;
  }

  public Action getRestoreAction() {
    return _restoreAction;
  }

  public float getViewScale() {
    return _viewScale;
  }

  public void setViewScale(final float viewScale) {
    _viewScale = viewScale;
    updatePages();
  }

  /**
   * Renders the pages anew, e.g. after the page format or the print scale changed.
   */
  public void updatePages() {
    removeAll();
    final PageFormat pageFormat = (PageFormat) _graph.getPrintProperty(PrintableGraph.PAGEFORMAT);
    // Page size in points times view scale, e.g. 595 x 842 at 0.5 gives 297 x 421 pixels; at least
    // 1, as BufferedImage rejects zero.
    final int width = Math.max(1, (int) (pageFormat.getWidth() * _viewScale));
    final int height = Math.max(1, (int) (pageFormat.getHeight() * _viewScale));
    try {
      // Stops at the first page index the graph reports as missing, or after MAX_PAGES.
      for (int page = 0; page < MAX_PAGES; page++) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        // An RGB image starts black, so the paper is filled white first.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        // Scaled after the fill, which is in pixels; the graph draws in page units.
        g.scale(_viewScale, _viewScale);
        g.setColor(Color.BLACK);
        final int result = _graph.print(g, pageFormat, page);
        g.dispose();
        if (result != Printable.PAGE_EXISTS) {
          break;
        }
        add(createPageLabel(image, page));
      }
    } catch (PrinterException e) {
      // The error goes to the thread's handler; pages rendered so far stay shown.
      final Thread thread = Thread.currentThread();
      thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
    }
    _removeAction.setEnabled(_selectedPage >= 0);
    revalidate();
    repaint();
  }

  private JLabel createPageLabel(final BufferedImage image, final int page) {
    final JLabel label = new JLabel(new ImageIcon(image));
    label.setBorder(BorderFactory.createLineBorder(page == _selectedPage ? Color.RED : Color.DARK_GRAY, 2));
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // Clicking the selected page deselects it; any other page becomes selected.
        _selectedPage = page == _selectedPage ? -1 : page;
        updatePages();
      }
    });
    return label;
  }
}
