package de.galbevo.firstspirit.common.gui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Specialised {@link JList} with customized selection behaviour: points below the
 * last cell map to no index, and selection changes are ignored while the mouse is dragged.
 */
public class FsList extends JList implements MouseMotionListener {
  
  
  /*
  Set while the mouse is dragged; selection interval changes are ignored then.
  */
  private boolean _mouseDragged;
  
  
  /**
  Returns the index of the cell at the given location, or -1 if the location
  lies below the last cell or the list has no cell bounds.
  @param location Point storing x- and y-coordinates,
      having its origin at top-left corner.
  @return <code>int</code> representing the actual point's index.    
  */  
  @Override
  public int locationToIndex(final Point location) {
    // Bounds of the last cell; with an empty model the index is -1 and bounds are expected to be
    // null, so -1 comes back.
    final Rectangle bounds = getUI().getCellBounds(
        this,
        getModel().getSize() - 1,
        getModel().getSize() - 1);
    // Points below the last cell give -1 instead of the nearest index, so a click in empty space
    // selects nothing.
    if (bounds == null || location.getY() > (bounds.getMaxY() - getBounds().getMinY())) {
      return -1;
    }
    return super.locationToIndex(location);
  }
  
  
  /**
  Sets the selection interval unless the mouse is currently dragged.
  @param anchor integer representing one bound of a selection range.
  @param lead integer representing the opposite bound of the selection
      range in comparison to the anchor.
  */
  @Override
  public void setSelectionInterval(final int anchor, final int lead) {
    // Drag updates leave the selection alone; the flag is cleared on the next plain mouse move.
    if (!_mouseDragged) {
      getSelectionModel().setSelectionInterval(anchor, lead);
    }
  }

  /**
   * Wrapper constructor, instantiate this class with a {@link ListModel}.
   * 
   * @param dataModel ListModel instance bound to this {@code FsList}.
   */
  public FsList(final ListModel dataModel) {
    super(dataModel);
    initListener();
  }
  
  
  /**
  Registers this list as its own mouse motion listener.
  */
  private void initListener() {
    // The list listens to itself, so the drag flag follows its own mouse motion.
    addMouseMotionListener(this);
  }
  
  
  /**
   * Constructs a {@code FsList} that displays the elements in the specified
   * array.
   *
   * @param listData  the array of Objects to be loaded into the data model
   */
  public FsList(final Object[] listData) {
    super(listData);
    initListener();
  }
  
  
  /**
   * Constructs a FsList that displays the elements in the specified
   * Vector.
   *
   * @param listData  The Vector to be loaded into the
   *    ListModel
   */
  public FsList(final Vector<?> listData) {
    super(listData);
    initListener();
  }
  
  
  /**
   * Constructs a {@code FsList} with an empty model.
   */
  public FsList() {
    super();
    initListener();
  }
  
  
  @Override
  public void mouseDragged(final MouseEvent mouseEvent) {
    _mouseDragged = true;
  }


  @Override
  public void mouseMoved(final MouseEvent mouseEvent) {
    _mouseDragged = false;
  }


}
