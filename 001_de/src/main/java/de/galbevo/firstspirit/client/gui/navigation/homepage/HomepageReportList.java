package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Spezielle Liste fuer die Egebnisanzeige im Dashboard.
 *
 * @param <T> Elementtyp
 */
@SuppressWarnings("serial")
public class HomepageReportList<T> extends JList implements MouseMotionListener, MouseListener, ListSelectionListener {

  // --- Unterkomopnente --------------------------------------------------

  private final JPanel _mouseComponent;

  // --- Variable ---------------------------------------------------------

  private int _mouseIndex = -1;
  /**
   * When null, no hint is drawn for an empty list.
   */
  private String _emptyMessage;

  // --- Konstruktor ------------------------------------------------------

  /**
   * Standardkonstruktor.
   */
  @SuppressWarnings("unchecked")
  HomepageReportList() {
    // The list takes no keyboard focus and allows only one selected row at a time.
    super();
    setBackground(new Color(0x7A7B7F));
    setFocusable(false);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    enableInputMethods(true);
    addMouseMotionListener(this);
    addMouseListener(this);

    // Fuer Mauseffekte wird eine speizielle Komponente verwendet.
    _mouseComponent = new JPanel(new BorderLayout());
    // The hover overlay is a hidden child of the list. It is shown over a row only while a
    // matching hover component exists.
    _mouseComponent.setVisible(false);
    add(_mouseComponent);
  }

  // --- HomepageReportList -----------------------------------------------

  /**
   * Setzt eine Hinweismeldung fuer leere Listen welche angezeigt wird.
   *
   * @param message Nachricht
   */
  public void setEmptyMessage(String message) {
    _emptyMessage = message;
  }

  /**
   * Setzt das Modell.
   * <p>
   * Es muss sich um ein {@link ResultListModel} handeln.
   *
   * @param model Modell
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void setModel(ResultListModel<T> model) {
    super.setModel(model);
  }

  /**
   * Liefert, ob Object in dieser Liste selektiert ist.
   *
   * @param object Objekt
   * @return {@code true} wenn Object in dieser Liste selektiert ist
   */
  public boolean isSelected(T object) {
    // Returns false when the object is not in the model, or when the model is not a
    // ResultListModel.
    int index = indexOf(object);
    if (index > -1) {
      return isSelectedIndex(index);
    } else {
      return false;
    }
  }

  /**
   * Zeichnet das Objekt neu, wenn es in dieser Liste enthalten ist.
   *
   * @param object Objekt
   */
  public void repaint(final T object) {
    // The update is queued onto the event dispatch thread, so callers may use any thread. The
    // index is looked up when the task runs, so it matches the model at that moment.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      public void run() {
        // Wenn Object in dieser Liste enthalten ist, muss es neu dargestellt werden.
        int index = indexOf(object);
        if (index > -1) {
          // Bei mouseover die MouseOverComponent neu anzeigen.
          if (_mouseIndex == index) {
            showMouseComponent(index);
          }

          // Repaint im sichtbaren bereich.
          Rectangle bounds = HomepageReportList.this.getCellBounds(index, index);
          Rectangle visibleRect = HomepageReportList.this.getVisibleRect();
          // Only repaints the cell when it intersects the visible area; off-screen rows are
          // skipped.
          if (visibleRect.intersects(bounds)) {
            HomepageReportList.this.repaint(bounds);
          }
        }
      }
    });
  }

  /**
   * Implementation von {@link MouseMotionListener}.
   */
  public void mouseDragged(MouseEvent e) {
  }

  /**
   * Implementation von {@link MouseMotionListener}.
   */
  public void mouseMoved(MouseEvent e) {
    // Wenn unter der Maus eine andere Komponente liegt, die Anzeige aktualisieren.
    int index = locationToIndex(e.getPoint());
    // Rebuilds the overlay only when the row under the mouse changes, not on every mouse move
    // within the same row.
    if (_mouseIndex != index) {
      showMouseComponent(index);
    }
  }

  /**
   * Erzeugt die Komponente, welche die Ergebniszeile zeichnet, das die Maus über die Ergebniszeile fährt.
   *
   * @param index Index der Zeile unter der Maus oder {@code -1}
   */
  private void showMouseComponent(int index) {
    // The index is stored even when it is -1. That lets mouseMoved see the change, and the old
    // overlay is cleared and hidden first.
    _mouseIndex = index;
    _mouseComponent.removeAll();
    _mouseComponent.setVisible(false);

    if (index > -1) {
      ListCellRenderer renderer = getCellRenderer();
      if (renderer instanceof HomepageReportRenderer) {
        ListModel model = getModel();
        // The size check guards against a stored index that is no longer in the model after it
        // shrank.
        if (model instanceof ResultListModel<?> && index < model.getSize()) {
          @SuppressWarnings({"unchecked", "rawtypes"})
          T object = (T) ((ResultListModel<?>) model).getElementAt(index);
          if (object != null) {
            Component component = ((HomepageReportRenderer) renderer).getMouseOverComponent(this, object, index);
            if (component != null) {
              _mouseComponent.add(component, BorderLayout.CENTER);

              // Groesse anpassen.
              _mouseComponent.setBounds(getCellBounds(index, index));

              _mouseComponent.setVisible(true);
              _mouseComponent.repaint();
            }
          }
        }
      }
    }
  }

  /**
   * Implementation von {@link MouseListener} - ungenutzt.
   */
  public void mouseClicked(MouseEvent e) {
  }

  /**
   * Implementation von {@link MouseListener} - ungenutzt.
   */
  public void mousePressed(MouseEvent e) {
  }

  /**
   * Implementation von {@link MouseListener} - ungenutzt.
   */
  public void mouseReleased(MouseEvent e) {
  }

  /**
   * Implementation von {@link MouseListener} - ungenutzt.
   */
  public void mouseEntered(MouseEvent e) {
  }

  /**
   * Implementation von {@link MouseListener}.
   */
  public void mouseExited(MouseEvent e) {
    // Leaving the list is handled like a move. A point outside the bounds yields -1, which hides
    // the overlay.
    mouseMoved(e);
  }

  /**
   * Liefert {@code -1}, wenn der Punkt ausserhalb der Liste liegt.
   */
  @Override
  public int locationToIndex(Point location) {
    // Without this check, JList would return the nearest cell even for points outside the bounds
    // rectangle; here such points yield -1.
    Rectangle bounds = new Rectangle(getSize());
    if (bounds.contains(location)) {
      return super.locationToIndex(location);
    } else {
      return -1;
    }
  }

  /**
   * Implementation von {@link ListSelectionListener}.
   */
  public void valueChanged(ListSelectionEvent e) {
    int firstIndex = e.getFirstIndex();
    int lastIndex = e.getLastIndex();

    // Mouse- und Selektionsstatus unterscheiden sich, MouseComponent neu setzen.
    if (_mouseIndex > -1 && _mouseIndex >= firstIndex && _mouseIndex <= lastIndex) {
      showMouseComponent(_mouseIndex);
    }
  }

  /**
   * Zeichnet bei leerer Liste zusaetzlich die Hinweismeldung.
   */
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g); // Hintergrund und evtl. Renderer-Komponente zeichnen.

    // The hint is drawn only when a message is set and the model has no rows.
    if (_emptyMessage != null && getModel().getSize() == 0) {
      // Wenn Komponente leer ist, Hinweis anzeigen.
      Rectangle2D bounds = getFontMetrics(getFont()).getStringBounds(_emptyMessage, null);
      // The text is centred. For example, a width of 200 and text 80 wide give x = 60.
      int x = (int) ((getWidth() - bounds.getWidth()) / 2);
      int y = (int) ((getHeight() - bounds.getHeight()) / 2);

      g.setColor(new Color(0xB3B4B6));
      g.drawString(_emptyMessage, x, y);
    }
  }

  /**
   * Sucht Objekt in Liste und liefert den Index.
   * <p>
   * Es muss sich um ein {@link ResultListModel} handeln.
   *
   * @param object Objekt
   * @return Index des Objektes oder {@code -1}
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private int indexOf(T object) {
    // Any other model type gives -1, which makes isSelected and repaint(T) do nothing.
    ListModel model = getModel();
    if (model instanceof ResultListModel) {
      return ((ResultListModel) model).indexOf(object);
    } else {
      return -1;
    }
  }

  // --- Inner-Classes ----------------------------------------------------

  /**
   * Interface für Modelle, welche die Listen-Komponente benötigt.
   *
   * @param <T> Objekt-Typ, welches in dieser Liste visualisiert wird.
   */
  public interface ResultListModel<T> extends ListModel {

    /**
     * Liefert Element an Index.
     *
     * @param index Index
     * @return Element oder {@code null}
     */
    public T getElementAt(int index);

    /**
     * Sucht Objekt im Model und liefert den Index.
     *
     * @param object Objekt
     * @return Index des Objektes oder {@code -1}
     */
    public int indexOf(T object);
  }
}
