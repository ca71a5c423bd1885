package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Das ViewPanel ist dazu gedacht, Inhalte von Ansichten in FirstSpirit
 * darzustellen. Es zeichnet sich durch zwei Aspekte aus:
 * <ul>
 *   <li>Komponenten, die per ComponentPanelStart und ComponentPanelEnd umschlossen sind,
 *       werden optisch in einem Kasten gruppiert.</li>
 *   <li>Komponenten können auch auf der kompletten Breite innerhalb des rechten/linken
 *       Borders angeordnet werden, d.h. sie füllen den Zwischenraum zwischen den Gruppierungen
 *       komplett aus.</li>
 * </ul>
 * </p>
 */
public class ViewPanel extends JPanel implements ContainerListener {
  /** Abstand vom linken/rechten Rand. */
  public static final int BORDER = 20;


  /**
   * Panel insets are added on top of BORDER only while the view contains at least one group; see
   * getInsets.
   */
  private static final int INSET_PANEL_LEFT   = 23;
  private static final int INSET_PANEL_RIGHT  = 23;
  private static final int INSET_PANEL_TOP    = 3;
  private static final int INSET_PANEL_BOTTOM = 18;

  private static final int SPACER = 18;
  /**
   * The value is packed as 0xRRGGBB, and the shadow rings around each group box are drawn in this
   * color.
   */
  private static final Color COLOR = new Color(14671839);

  private int _inset;
  private List<ComponentPanel> _panels;


  public ViewPanel(GridBagLayout layout, boolean inset) {
    super(layout);
    enableInsets(inset);
    addContainerListener(this);
  }

  public void enableInsets(boolean inset) {
    _inset = inset ? BORDER : 0;
  }

  @Override
  public Insets getInsets() {
    // Panel borders unterdrücken wenn keine Zeilen enthalten sind
    if (getPanels().isEmpty()) {
      // If there are no groups, the inset is the same on all sides, so ungrouped content is not
      // pushed in by the panel margins.
      return new Insets(_inset, _inset, _inset, _inset);
    }

    // With groups present, grouped rows sit INSET_PANEL_LEFT/RIGHT further in. For example, with
    // insets enabled the left inset is 20 + 23 = 43.
    return new Insets(_inset, _inset + INSET_PANEL_LEFT, _inset, _inset + INSET_PANEL_RIGHT);
  }

  /**
   * Eröffnet in der Liste ein neues Panel mit einer Headerzeile.
   *
   * @param title     Titel des Panels im Header
   * @param storeType Store in dem sich die ViewAnsicht befindet
   */
  public void openGroup(String title, Store.Type storeType) {
    // gridx 0 with a remainder width puts the marker on its own full-width row. getPanels relies
    // on that component order to build the groups.
    final GridBagConstraints c = GridBag.forRemainingCells().getConstraints();
    c.gridx = 0;
    add(new ComponentPanelStart(title, storeType), c);
    // The strut comes after the header, so it is part of the group's content and adds
    // INSET_PANEL_TOP of space below the header.
    add(Box.createVerticalStrut(INSET_PANEL_TOP), c);
  }

  /**
   * Schließt das aktuelle Panel mit einem unteren Abstand ab.
   */
  public void closeGroup() {
    final GridBagConstraints c = GridBag.forRemainingCells().getConstraints();
    c.gridx = 0;
    // The end marker is added to the group, so its height becomes the group's bottom padding
    // inside the box.
    add(new ComponentPanelEnd(INSET_PANEL_BOTTOM), c);
  }

  /**
   * Fügt einen vertikalen Abstand ein. Anders als
   * {@link #closeGroup()} wird das aktuelle Panel nicht geschlossen. Das bedeutet, dass nach
   * einem InsertSpacer wieder Aktionen, Inhalte etc. möglich sind.
   */
  public void insertSpacer() {
    final GridBagConstraints c = GridBag.forRemainingCells().getConstraints();
    c.gridx = 0;
    add(Box.createVerticalStrut(SPACER), c);
  }


  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    // Groups are painted before the children are painted, so the boxes end up behind the grouped
    // components.
    final List<ComponentPanel> panels = getPanels();
    for (ComponentPanel panel : panels) {
      panel.paint(g);
    }
  }

  @Override
  public void doLayout() {
    // The base GridBag layout has to run first, because the widening below adjusts the bounds that
    // layout produced.
    super.doLayout();

    // Komponenten horizontal über die gesamte Breite verteilen
    final List<ComponentPanel> panels = getPanels();
    if (!panels.isEmpty()) {
      // This is the left inset while groups exist, so it already includes INSET_PANEL_LEFT.
      final int left = getInsets().left;
      for (Component c : getComponents()) {
        boolean inPanel = false;
        for (ComponentPanel panel : panels) {
          if (panel.contains(c)) {
            inPanel = true;
            break;
          }
        }

        if (!inPanel) {
          Rectangle r = c.getBounds();
          // Components with empty bounds are skipped. Only rows that actually received space are
          // widened.
          if (!r.isEmpty()) {
            GridBagConstraints cons = ((GridBagLayout) getLayout()).getConstraints(c);
            // Auf die Bereichsbreite ausdehnen, wenn sich die Komponente am linken Rand befindet
            int x = left;
            if (cons.insets != null) {
              x += cons.insets.left;
            }
            // Only rows that start at the left edge and span the remaining cells are stretched.
            // They grow by 46 px, to BORDER on both sides.
            if (r.getX() == x && cons.gridwidth == GridBagConstraints.REMAINDER) {
              r.setBounds(r.x - INSET_PANEL_LEFT, r.y, r.width + INSET_PANEL_LEFT + INSET_PANEL_RIGHT, r.height);
              c.setBounds(r);
            }
          }
        }
      }
    }
  }

  private List<ComponentPanel> getPanels() {
    // The cache is read and written under the AWT tree lock, the same lock the container listener
    // uses to clear it.
    synchronized (getTreeLock()) {
      if (_panels != null) {
        return _panels;
      }

      _panels = new ArrayList<>();
      ComponentPanel panel = null;
      for (final Component c : getComponents()) {
        if (c instanceof ComponentPanelStart) {
          // When a start marker has no matching end, the open group is closed implicitly as soon
          // as the next start marker appears.
          if (panel != null) {
            _panels.add(panel);
          }

          panel = new ComponentPanel((ComponentPanelStart) c);
        } else if (c instanceof ComponentPanelEnd) {
          // An end marker that appears without an open group is ignored.
          if (panel != null) {
            panel.add(c);
            _panels.add(panel);
            panel = null;
          }
        } else {
          if (panel != null) {
            panel.add(c);
          }
        }
      }

      // A group that is still open when the component list ends is kept, so it stretches to the
      // last component.
      if (panel != null) {
        _panels.add(panel);
      }

      return _panels;
    }
  }

  @Override
  public void componentAdded(ContainerEvent e) {
    // Gruppierung beim nächsten Zugriff neu ermitteln
    synchronized (getTreeLock()) {
      // Any child that is added or removed invalidates the grouping. It is rebuilt lazily from the
      // component order.
      _panels = null;
    }
  }

  @Override
  public void componentRemoved(ContainerEvent e) {
    // Gruppierung beim nächsten Zugriff neu ermitteln
    synchronized (getTreeLock()) {
      _panels = null;
    }
  }


  /**
   * Diese Klasse entspricht den Boxen auf der View-Seite.
   */
  private class ComponentPanel {
    private final ComponentPanelStart _header;
    private final List<Component> _content;

    ComponentPanel(ComponentPanelStart header) {
      _header = header;
      _content = new ArrayList<>();
    }

    public void add(Component c) {
      _content.add(c);
    }

    public void paint(Graphics g) {
      // Background
      final Rectangle2D r = getBounds();
      // The union is made from integer component bounds, so these casts lose nothing.
      final int x = (int) r.getX();
      final int y = (int) r.getY();
      final int w = (int) r.getWidth();
      final int h = (int) r.getHeight();

      final Graphics2D g2d = (Graphics2D) g;
      final Composite comp = g2d.getComposite();
      final Object antialias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setPaint(COLOR);

      // Ausgangswerte für Weichzeichnen
      final int min = 1;
      final int max = 3;
      // Three rings are drawn with alpha 1, 2/3 and 1/3, each placed i px further out and with
      // corner arcs of 3, 12 and 27.
      for (int i = min; i <= max; ++i) {
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (max - i + min) / max));

        // Abstand und Breite werden für jeden Ring quadratisch erhöht
        g2d.drawRoundRect(x - i, y - i, w + 2 * i - 1, h + 2 * i - 1, 3 * i * i, 3 * i * i);
      }

      // The composite and the antialias hint are restored before the fills, so the white body and
      // the header are drawn opaque and without antialiasing.
      g2d.setComposite(comp);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias);

      g.setColor(Color.WHITE);
      g.fillRect(x, y, w, h);

      // Header
      final Store.Type storeType = _header.getStoreType();
      g.setColor(FsColors.ViewHeadline.getColor(storeType));
      if (_header.getText() == null) {
        // A group with a null title shows only a 2 px colored line. A titled group gets a 19 px
        // header bar inside a 1 px margin.
        g.fillRect(x, y, w, 2);
      } else {
        g.fillRect(x + 1, y + 1, w - 2, 19);
      }
    }

    public boolean contains(Component c) {
      // Components are compared by equality, and a component counts as grouped if it is the header
      // or any content item.
      return _header.equals(c) || _content.contains(c);
    }

    private Rectangle2D getBounds() {
      Rectangle2D result = _header.getBounds();
      for (Component c : _content) {
        final Rectangle r = c.getBounds();
        if (!r.isEmpty()) {
          // Content with empty bounds is left out, so rows that got no space do not stretch the
          // box.
          result = result.createUnion(r);
        }
      }

      // auf die volle Breite innerhalb des Rands ausdehnen
      result.setRect(BORDER, result.getY(), getWidth() - 2 * BORDER, result.getHeight());
      return result;
    }
  }

  private static class ComponentPanelStart extends JLabel {
    private final Store.Type _storeType;

    ComponentPanelStart(final String text, final Store.Type storeType) {
      super(text);
      _storeType = storeType;
      setForeground(Color.WHITE);
      setFont(getFont().deriveFont(Font.BOLD));
      setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
    }

    public Store.Type getStoreType() {
      return _storeType;
    }
  }

  private static class ComponentPanelEnd extends Box.Filler {
    ComponentPanelEnd(int height) {
      // Both the minimum and the preferred size have zero width and a fixed height, so the marker
      // only adds vertical space.
      super(new Dimension(0, height), new Dimension(0, height), new Dimension(Short.MAX_VALUE, height));
    }
  }
}
