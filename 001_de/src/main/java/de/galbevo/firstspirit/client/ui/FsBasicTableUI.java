package de.galbevo.firstspirit.client.ui;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Table look that keeps a multiple selection when a selected row is pressed to drag it away: the press
 * changes the selection only when the mouse is released without having been dragged.
 */
public class FsBasicTableUI extends BasicTableUI {

  @Override
  protected MouseInputListener createMouseInputListener() {
    final MouseInputListener delegate = super.createMouseInputListener();
    return new MouseInputListener() {
      private MouseEvent _deferredPress;
      private boolean _dragged;

      @Override
      public void mousePressed(final MouseEvent e) {
        _dragged = false;
        _deferredPress = null;
        // The press is withheld, so a drag can start with the whole multiple selection kept.
        if (isPlainPressOnSelectedRow(e)) {
          _deferredPress = e;
          // Focus is still taken, as an ordinary press would.
          if (table.isRequestFocusEnabled()) {
            table.requestFocusInWindow();
          }
          return;
        }
        delegate.mousePressed(e);
      }

      @Override
      public void mouseReleased(final MouseEvent e) {
        if (_deferredPress != null) {
          final MouseEvent press = _deferredPress;
          _deferredPress = null;
          // After a drag, the withheld press and this release are both dropped, so the selection
          // stays unchanged.
          if (_dragged) {
            return;
          }
          // Without a drag, the press is replayed before the release, so the click selects just
          // that row as usual.
          delegate.mousePressed(press);
        }
        delegate.mouseReleased(e);
      }

      @Override
      public void mouseDragged(final MouseEvent e) {
        if (_deferredPress != null) {
          // Drags during a withheld press are not passed on, so they cannot change the selection.
          _dragged = true;
          return;
        }
        delegate.mouseDragged(e);
      }

      @Override
      public void mouseClicked(final MouseEvent e) {
        delegate.mouseClicked(e);
      }

      @Override
      public void mouseEntered(final MouseEvent e) {
        delegate.mouseEntered(e);
      }

      @Override
      public void mouseExited(final MouseEvent e) {
        delegate.mouseExited(e);
      }

      @Override
      public void mouseMoved(final MouseEvent e) {
        delegate.mouseMoved(e);
      }
    };
  }

  private boolean isPlainPressOnSelectedRow(final MouseEvent e) {
    // Shift, control and meta presses extend or toggle the selection and are passed on at once;
    // with fewer than two selected rows there is no multiple selection to keep.
    if (!SwingUtilities.isLeftMouseButton(e) || e.isShiftDown() || e.isControlDown() || e.isMetaDown() || table.getSelectedRowCount() < 2) {
      return false;
    }
    final int row = table.rowAtPoint(e.getPoint());
    return row >= 0 && table.isRowSelected(row);
  }
}
