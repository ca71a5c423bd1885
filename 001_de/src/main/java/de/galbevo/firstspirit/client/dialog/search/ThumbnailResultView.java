/*
 * Displays search results as a grid of thumbnails and keeps three views of them in step:
 * _thumbNails holds the result elements in sorted order, _element2Thumbnail maps each element to
 * its built thumbnail, and _selectedThumbNails tracks which thumbnails are marked selected. The
 * shared SelectionProvider's LIST group, reached through the ResultPanel, is the selection that
 * other code reads, and mouse clicks, keyboard navigation, gotoReference, selectFirst and refresh
 * each update both the local list and that group. Results arrive through setElements (full rebuild
 * filtered by the panel filter and per-element store filters), setElement (sorted insert) or
 * addElement (unsorted append). refresh rebuilds only when a panel element has no thumbnail yet,
 * then redraws the selection.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.ThumbNailView;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNail;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailInfo;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailLayout;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class ThumbnailResultView extends ThumbNailView {

  //=================================================================================================================
  // Constants
  //=================================================================================================================

  private static final Insets OUTER_BORDER = new Insets(0,0,5,5);

  /**
   * Image area inside a thumbnail; getIcon shrinks larger icons to fit 86 by 86, and getDimension
   * derives the cell width from it.
   */
  private static final int MAX_IMAGE_WIDTH = 86;
  private static final int MAX_IMAGE_HEIGHT = 86;
  private static final int THUMBNAIL_MARGIN = 5;
  private static final int THUMBNAIL_WIDTH = 96;
  private static final int THUMBNAIL_HEIGHT = 96;

  /**
   * Label font size and label box; both feed the cell height in getDimension and the scroll step
   * set in the constructor.
   */
  private static final float FONT_SIZE               = 10f;
  private static final Dimension LABEL_SIZE          = new Dimension(MAX_IMAGE_WIDTH, 14);

  //=================================================================================================================
  // Members
  //=================================================================================================================

  private transient volatile List<ThumbNail> _selectedThumbNails;
  /**
   * Result elements in display order; their indices decide where setElement inserts a thumbnail
   * and how the LIST selection is sorted after each click.
   */
  private transient volatile List<IDProvider>     _thumbNails;
  /**
   * Filled by constructThumbNail for every thumbnail built and emptied only by clear; a lookup for
   * a result without a thumbnail returns null, and callers skip it.
   */
  private transient volatile Map<IDProvider, ThumbNail>  _element2Thumbnail;
  /**
   * When false, a control-click replaces the selection instead of extending it.
   */
  private boolean           _allowMultiSelection;

  private ResultPanel	_resultPanel;
  private Comparator<? super IDProvider> _comparator;

  /**
   * Set once a click has selected a thumbnail; until then scrollRectToSelection selects the first
   * thumbnail instead of re-marking the LIST selection.
   */
  private boolean _doClickSelected;

  //=================================================================================================================
  // Constructor
  //=================================================================================================================
  public ThumbnailResultView(final ResultPanel resultPanel, boolean allowMultiSelection) {
    super(resultPanel.getBroker());
    _resultPanel = resultPanel;
    _allowMultiSelection = allowMultiSelection;

    // Synchronized wrappers, because these lists are touched from Swing listeners, invokeLater
    // tasks and the synchronized blocks below.
    _thumbNails = Collections.synchronizedList(new ArrayList<IDProvider>());
    _selectedThumbNails = Collections.synchronizedList(new ArrayList<ThumbNail>());
    _element2Thumbnail = new ConcurrentHashMap<>();

    // A gap of zero leaves the EmptyBorder set next as the only outer spacing: 5 pixels at the
    // bottom and right.
    getThumbNailsPanel().setLayout(new ThumbNailLayout() {
      @Override
      public int getBorderGap() {
        return 0;
      }
    });
    getThumbNailsPanel().setBorder(new EmptyBorder(OUTER_BORDER));

    // key navigation: Enter opens the selected folder, Backspace opens the parent folder
    getThumbNailsPanel().addKeyListener(new KeyAdapter() {

      @Override
      public void keyPressed(final KeyEvent e) {

        // Enter acts only when exactly one thumbnail is selected and it is a folder; otherwise the
        // event is left unconsumed for other listeners.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && _selectedThumbNails.size() == 1) {
          final ThumbNail nail = _selectedThumbNails.get(0);
          final IDProvider element = nail.getThumbNailInfo().getIDProvider();
          if (element.isFolder()) {
            e.consume();
            resultPanel.openFolder(element);
			    }
        } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
          // Backspace is consumed unconditionally, so the parent folder is requested regardless of
          // the selection.
          e.consume();
          resultPanel.openParentFolder();
        }
      }
    });
    // One scroll step is about one thumbnail row: 96 + 14 + 10 + 5 + 5 = 130 pixels.
    getVerticalScrollBar().setUnitIncrement(THUMBNAIL_HEIGHT + LABEL_SIZE.height + (int)FONT_SIZE + THUMBNAIL_MARGIN + OUTER_BORDER.right);
  }

  private SelectionProvider getSelectionProvider() {
    return _resultPanel.getSelectionProvider();
  }


  //=================================================================================================================
  // Methods
  //=================================================================================================================


  public void clear() {
    // Removes the thumbnails and result bookkeeping but not _selectedThumbNails; refresh empties
    // that list through clearSelection after rebuilding.
    getThumbNailsPanel().removeAll();
    _thumbNails.clear();
    _element2Thumbnail.clear();
  }

  /**
   * Add a new search result to this view. This method will not check for double results.
   *
   * @param element the element to add
   */
  public void addElement(final IDProvider element) {
    // Appends without sorting, so the thumbnail lands at the end whatever _comparator says.
    addThumbNail(element);
    _thumbNails.add(element);
  }

  /**
   * Adds the element if it is not yet shown and places its thumbnail in sorted order.
   */
  public void setElement(final IDProvider element) {
    // Locks on the panel like setElements, so a sorted insert cannot interleave with a full
    // rebuild.
    synchronized(getThumbNailsPanel()) {
      if (!_thumbNails.contains(element)) {
        _thumbNails.add(element);

        // check in which order the value was before
        int before = _thumbNails.indexOf(element);
        // update the list which uses the comparator
        Collections.sort(_thumbNails, _comparator);
        // Before the sort the new element is the last entry; after it, its index is the slot the
        // thumbnail must take, e.g. adding C to [A, D] with alphabetic order gives before 2 and
        // after 1.
        int after = _thumbNails.indexOf(element);

        // Rebuild the gui thumbnail and place it in the right order
        ThumbNail currentThumb = _element2Thumbnail.get(element);
        // A thumbnail already built for this element is removed only if sorting moved it, so it is
        // not shown twice once it is placed at the new index.
        if (currentThumb != null && before != after) {
          getThumbNailsPanel().remove(currentThumb);
        }

        // Inserts at the sorted index, keeping panel order equal to _thumbNails order.
        addThumbNail(element, after);

        // Passing false re-marks or auto-selects without scrolling the view.
        scrollRectToSelection(false);
      }
    }
  }

  /**
   * Rebuilds the whole view from elements: clears, filters, sorts with _comparator, then adds
   * thumbnails in that order.
   */
  private void setElements(List<IDProvider> elements, boolean checkFilter) {
    synchronized(getThumbNailsPanel()) {
        clear();
        Filter<IDProvider> providerFilter = _resultPanel.getFilter();
        for (IDProvider element : elements) {
          final StoreElementFilter storeElementFilter = StoreElements.getFilter(element);
          // With filtering requested and a panel filter present, an element must pass the panel
          // filter and, if it has one, its own store element filter; otherwise only the store
          // element filter applies.
          if (checkFilter && providerFilter != null) {
            if (!providerFilter.accept(element)) {
              continue;
            }

            // If filter accept element: Do not add element, if the element contains a store element filter that does not accept this element
            if (storeElementFilter == null || storeElementFilter.accept(element)) {
              _thumbNails.add(element);
            }
          } else {
            // Without provider filter all elements whose store element filter (if any) accepts them are added.
            if (storeElementFilter != null && !storeElementFilter.accept(element)) {
              continue;
            }
            _thumbNails.add(element);
          }
            
        }
        // Sorting before building keeps panel component order equal to the indices used by
        // setElement and by the click selection sort.
        Collections.sort(_thumbNails, _comparator);

        for (IDProvider thumbnail : _thumbNails) {
          addThumbNail(thumbnail);
        }
    }
  }

  /**
   * Makes storeElement the only selection: other selected thumbnails are deselected here, and the
   * LIST group is reset to it at the end.
   */
  public synchronized void gotoReference(IDProvider storeElement) {
    Iterator<ThumbNail> nailIterator = _selectedThumbNails.iterator();
    while (nailIterator.hasNext()) {
        final ThumbNail nail = nailIterator.next();
        // Compares ids rather than objects, so another instance of the same element stays
        // selected.
        if (nail.getThumbNailInfo().getIDProvider().getId() != storeElement.getId()) {
                  nail.setSelected(false);
                  nailIterator.remove();
        }
    }

    // Only when nothing stayed selected, that is the target was not already selected, is its
    // thumbnail marked and scrolled to, deferred onto the Swing event thread; if the element has
    // no thumbnail, only the LIST group changes.
    if (_selectedThumbNails.isEmpty()) {
        final ThumbNail nail = _element2Thumbnail.get(storeElement);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (nail != null) {
        	                    nail.setSelected(true);
        	                    _selectedThumbNails.add(nail);
                        getThumbNailsPanel().scrollRectToVisible(nail.getBounds());
        	            }
          }
        });
    }

    getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, storeElement);
  }

  @Override
  protected ThumbNail constructThumbNail(ThumbNailInfo info) {
    SearchThumbNail thumbNail = new SearchThumbNail(_resultPanel.getBroker(), info);
    thumbNail.setBorder(new CompoundBorder(new EmptyBorder(10, 10, THUMBNAIL_MARGIN, THUMBNAIL_MARGIN), thumbNail.getBorder()));
    thumbNail.setSelectionListener(this);
    // Registers every built thumbnail under its element; all element-to-thumbnail lookups in this
    // view depend on this map.
    _element2Thumbnail.put(info.getIDProvider(), thumbNail);
    return thumbNail;
  }

  /**
   * Locks on the class object, not the instance, while deselecting and removing each entry of
   * _selectedThumbNails.
   */
  private void clearSelection() {
    synchronized (ThumbnailResultView.class){
      Iterator<ThumbNail> nailIterator = _selectedThumbNails.iterator();
      while (nailIterator.hasNext()) {
        final ThumbNail nail = nailIterator.next();
        nail.setSelected(false);
        nailIterator.remove();
      }
    }
  }

    /**
     * Selects the first thumbnail in the panel if it is not already selected, drops every other
     * thumbnail from the local selection and sets the LIST group to its element; an empty panel
     * does nothing.
     */
    void selectFirst() {
        if (getThumbNailsPanel().getComponentCount() > 0) {
          SearchThumbNail nail = (SearchThumbNail) getThumbNailsPanel().getComponent(0);
          if (!nail.isSelected()) {
              nail.setSelected(true);
              _selectedThumbNails.add(nail);

              // The newly added first thumbnail survives this loop because its id matches; every
              // other entry is deselected and removed.
              Iterator<ThumbNail> nailIterator = _selectedThumbNails.iterator();
              while (nailIterator.hasNext()) {
                  final ThumbNail aNail = nailIterator.next();
                  if (nail.getThumbNailInfo().getIDProvider().getId() != aNail.getThumbNailInfo().getIDProvider().getId()) {
                      aNail.setSelected(false);
                      nailIterator.remove();
                  }
              }

              getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, nail.getThumbNailInfo().getIDProvider());
          }
        }
    }

  /**
   * Selects the first thumbnail or, after a click selection, marks the selected thumbnails and optionally scrolls to them.
   */
  void scrollRectToSelection(boolean scrollToVisible) {
    // Before any click selection the first thumbnail is auto-selected; afterwards the elements
    // already in the LIST group get their thumbnails marked again, and those without a thumbnail
    // are skipped.
    if (!wasDoClickSelect()) {
        selectFirst();
    } else {
        for (final IDProvider element : getSelectionProvider().getSelection(SelectionProvider.Group.LIST)) {
            final ThumbNail nail = _element2Thumbnail.get(element);

            if (nail != null) {
              if (scrollToVisible) {
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                      getThumbNailsPanel().scrollRectToVisible(nail.getBounds());
                  }
                });
              }
              // Only the visual mark is set here; _selectedThumbNails is not extended.
              nail.setSelected(true);
            }
        }
    }
  }

  /**
   * Brings the view in line with the result panel, then redraws the local selection from the LIST
   * group.
   */
  void refresh() {
    boolean doRefresh = false;
    // Update thumbnails
    List<IDProvider> elements = new ArrayList<>(_resultPanel.getElements());

    // A full rebuild happens only if some panel element has no thumbnail yet; e.g. panel results
    // [A, B] with thumbnails for A and B skip setElements even if the view also shows C.
    for (IDProvider element : elements) {
      if (!_element2Thumbnail.containsKey(element)) {
        doRefresh = true;
        break;
      }
    }

    if (doRefresh) {
      setElements(elements, true);
    }

    // Update selection
    ThumbNail firstSelected = null;
    // The local selection is rebuilt from scratch so it matches the LIST group exactly, in that
    // group's order.
    clearSelection();
    for (final IDProvider element : getSelectionProvider().getSelection(SelectionProvider.Group.LIST)) {
      final ThumbNail nail = _element2Thumbnail.get(element);
      if (nail != null) {
        nail.setSelected(true);
        _selectedThumbNails.add(nail);
        if (firstSelected == null) {
          firstSelected = nail;
        }
      }
    }
    // Scrolls to the first selected thumbnail found, deferred onto the event thread.
    if (firstSelected != null) {
      final ThumbNail firstSelectedThumb = firstSelected;
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          getThumbNailsPanel().scrollRectToVisible(firstSelectedThumb.getBounds());
        }
      });
    }
  }

  public void focusList() {
    getThumbNailsPanel().requestFocus();
  }

  /**
   * Thumbnail that turns mouse presses into changes of both the local selection and the LIST
   * group, and picks its selection colour from whether that group is primary.
   */
  public class SearchThumbNail extends ThumbNail {

    /**
     * Whether this thumbnail was in _selectedThumbNails when the current press began; decides
     * between toggling and selecting below.
     */
    private boolean _wasSelected;

    public SearchThumbNail(final SpecialistsBroker broker, final ThumbNailInfo info) {
      super(broker, info);
      setBorder(new CompoundBorder(new EmptyBorder(10, 10, THUMBNAIL_MARGIN, THUMBNAIL_MARGIN), getBorder()));
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(final MouseEvent e) {
          // Only left clicks change selection;
          // double-click handling below applies regardless.
          if (e.getButton() == MouseEvent.BUTTON1) {
              // clicked element is already part of a non-primary selection: reset the selection to it
            if (!getSelectionProvider().isPrimarySelection(SelectionProvider.Group.LIST) && getSelectionProvider().getSelection(SelectionProvider.Group.LIST).contains(getThumbNailInfo().getIDProvider())) {
              getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, getThumbNailInfo().getIDProvider(), true);
            } else {
              _wasSelected = _selectedThumbNails.contains(SearchThumbNail.this);
                                // control-selection (union)
              if (e.isControlDown()) {
                // Control-click toggles: a selected thumbnail leaves both selections; an
                // unselected one joins them, replacing the previous selection when multi selection
                // is off.
                if (_wasSelected) {
                  // unselect
                  setSelected(false);
                  _selectedThumbNails.remove(SearchThumbNail.this);
                  getSelectionProvider().remove(SelectionProvider.Group.LIST, getThumbNailInfo().getIDProvider());
                } else {
                  // clear selection if multi selection is not allowed
                  if(!_allowMultiSelection) {
                    clearSelection();
                  }

                  // select
                  setSelected(true);
                  setDoClickSelected(true);
                  _selectedThumbNails.add(SearchThumbNail.this);
                                        if (_allowMultiSelection) {
                                            getSelectionProvider().add(SelectionProvider.Group.LIST, getThumbNailInfo().getIDProvider());
                                        } else {
                                            getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, getThumbNailInfo().getIDProvider());
                                        }
                                    }
                                } else { // single selection
                                    // A plain click on an already selected thumbnail reduces a
                                    // multi selection to it; if it is the only selection, nothing
                                    // changes.
                                    if (_wasSelected) {
                                        // unselect all other selection from list control if multiselection
                                        if (getSelectionProvider().getSelection(SelectionProvider.Group.LIST).size() > 1) {
                                            for (final IDProvider element : getSelectionProvider().getSelection(SelectionProvider.Group.LIST)) {
                                                if (element.getId() != getThumbNailInfo().getIDProvider().getId()) {
                                                    final ThumbNail nail = _element2Thumbnail.get(element);

                                                    if (nail != null) {
                                                        nail.setSelected(false);
                                                        _selectedThumbNails.remove(nail);
                                                    }
                                                }
                                            }
                                            getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, getThumbNailInfo().getIDProvider());
                                        }
                                    } else {
                                        // A plain click on an unselected thumbnail replaces the
                                        // whole selection with it.
                                        clearSelection();

                                        // select
                                        setSelected(true);
                                        setDoClickSelected(true);
                                        _selectedThumbNails.add(SearchThumbNail.this);
                                        getSelectionProvider().clearAndSet(SelectionProvider.Group.LIST, getThumbNailInfo().getIDProvider());
                                    }
                                }
                                // Keeps the LIST group in display order: elements sort by their
                                // index in _thumbNails, and an element not shown gets index -1 and
                                // sorts first.
                                getSelectionProvider().sort(SelectionProvider.Group.LIST,new Comparator<IDProvider>() {
                                  @Override
                                  public int compare(IDProvider o1, IDProvider o2) {
                                    int indexA = _thumbNails.indexOf(o1);
                                    int indexB = _thumbNails.indexOf(o2);
                                    if (indexA > indexB) {
                                        return 1;
                                    }
                                    if (indexA < indexB) {
                                        return -1;
                                    }
                                    return 0;
                                  }
                                });
                            }

                            // double click opens a folder or chooses the reference
                            if (e.getClickCount() > 1) {
                                // Uses the info passed to the constructor; a null element and a
                                // non-folder both lead to choosing the reference.
                                IDProvider element = info.getIDProvider();

                                if (element != null && element.isFolder()) {
                                    _resultPanel.openFolder(element);
                                } else {
                                    _resultPanel.doClickChooseReference();
                                }
                            }
                        }
                    }
              });
        }

        /**
         * Secondary-selection colour whenever the LIST group is not primary; otherwise the colour
         * for the element's store type, or the default when there is no element.
         */
        @Override
        protected Color getSelectionColor() {
            if (!getSelectionProvider().isPrimarySelection(SelectionProvider.Group.LIST)) {
                return GUIResources.getColor("secondary-selection");
            } else {
                final IDProvider element = getThumbNailInfo().getIDProvider();
                if (element != null) {
                    return GUIResources.getColor(element.getStore().getType(), "basic");
                } else {
                    return super.getSelectionColor();
                }
            }
        }

        /**
         * Overridden with no body; opening and choosing happen in the double-click branch of the
         * mouse listener.
         */
        @Override
        protected void gotoStoreElement() {
            // Has been handled in mousePressed()
        }

        @Override
        protected Dimension getDimension() {
            // Cell size: width 86 + 25 = 111, height 96 + 14 + 10 + 5 = 125 pixels.
            return new Dimension(MAX_IMAGE_WIDTH + 25, 96 +  LABEL_SIZE.height + ((int)FONT_SIZE) + 5);
        }

        @Override
        protected Icon getIcon() {
            Icon icon = super.getIcon();

            if (icon == null) {
                return null;
            } else {
                // Scale icon
                int imgWidth = icon.getIconWidth();
                int imgHeight = icon.getIconHeight();

                // Int division would truncate the factors, so float is used
                float factorX = (float) MAX_IMAGE_WIDTH / (float) imgWidth;
                // Each factor fits one side; the smaller fits both, e.g. a 172 by 43 icon gives
                // 0.5 and 2.0, so 0.5 scales it to 86 by about 21.
                float factorY = (float) MAX_IMAGE_HEIGHT / (float) imgHeight;

                float scaleFactor = (factorX < factorY) ? factorX : factorY;

                // Only shrinking happens: icons already within 86 by 86 give a factor of 1 or more
                // and keep their size, while a negative size gives a negative factor and a zero
                // size an infinite one, and both are skipped.
                if (scaleFactor > 0 && scaleFactor < 1) {
                  // The scaled image comes from getThumbnailIcon, while the factor was measured on
                  // the icon from super.getIcon.
                  Icon thumbnailIcon = getThumbnailIcon();
                  icon = IconUtil.scaleIcon(thumbnailIcon, scaleFactor);
                }

                IDProvider element = getThumbNailInfo().getIDProvider();

                // Start-node folders get an overlay drawn on top of the possibly scaled icon.
                if (element instanceof PageRefFolder && ((PageRefFolder) element).isStartNode()) {
                    return new OverlayIcon(icon, IconLibrary.SITESTORE_STARTNODE_OVERLAY);
                }

                return icon;
            }
        }
    }

    private boolean wasDoClickSelect() {
        return _doClickSelected;
    }

    void setDoClickSelected(boolean doClickSelected) {
        _doClickSelected = doClickSelected;
    }

  /**
   * Used by setElement and setElements when sorting; a null comparator makes Collections.sort use
   * natural ordering.
   */
  public void setSortComparator(Comparator<? super IDProvider> comparator) {
    _comparator = comparator;
  }
}
