/*
 * Shows a user's bookmark group as a Swing tree: each bookmark that passes the filter becomes a
 * child of an empty root. Readable folder elements get up to five child rows plus a placeholder
 * row that loads more when clicked. setGroup stores the group and rebuilds the model later on the
 * event dispatch thread. Changing the display filter or the text pattern rebuilds it again and
 * selects the first row. Unless read-only, the tree is both a drag source and a drop target, and
 * _dragRow, set when a drag starts here, lets the drop side tell the UI where to draw the
 * insertion marker.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragImageHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.StoreElementTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProviderAdapter;
import de.galbevo.firstspirit.client.gui.navigation.user.EventProcessingTree;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree for displaying and managing bookmarks of a user.
 */
public class BookmarksTree extends EventProcessingTree {

  /**
   * Handed to every node, renderer and transferable created here, and used by the filter to look
   * up the display language.
   */
  private final SpecialistsBroker _broker;
  /**
   * When true, no drag or drop handlers are installed and folder bookmarks get no child rows, so
   * no placeholder rows exist either.
   */
  private final boolean _readOnly;
  private final TreeNodeFilter _treeNodeFilter;

  /**
   * Created for each drag gesture and set back to null when that drag ends.
   */
  private DragImageHandler _dragImageHandler;

  /**
   * Group currently shown; it stays null until setGroup, and resetBookmarks and
   * dragGestureRecognized do nothing while it is null.
   */
  private BookmarkGroup _group;

  /**
   * Row where the current drag started, or -1 when none; DropHandler.dragOver compares the pointer
   * row against it to decide the direction.
   */
  private int _dragRow = -1;

  /**
   * Creates an instance of this tree.
   *
   * @param broker the associated broker
   * @param readOnly whether drag and drop and folder children are disabled
   */
  public BookmarksTree(final SpecialistsBroker broker, final boolean readOnly) {
    _broker = broker;
    _readOnly = readOnly;

    _treeNodeFilter = new TreeNodeFilter(_broker);

    // getUI casts to FlatTreeUI, and the drag code calls its onDragOver and onDragOut, so this UI
    // must stay installed.
    setUI(new FlatTreeUI());
    setEditable(true);
    TreeHoverListener.install(this);

    setCellRenderer(new BookmarksTreeCellRenderer(broker, _readOnly));
    setCellEditor(new BookmarksTreeCellRenderer(broker, _readOnly));

    enableInputMethods(true);

    // The root holds no user object; getBookmarkTreeNode ignores paths of length one, so the root
    // is never treated as a bookmark.
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    final DefaultTreeModel model = new DefaultTreeModel(root);
    setModel(model);

    // Installed even when read-only, although placeholder rows only exist when read-only is false.
    addMouseListener(new MoreChildrenMouseHandler());

    if (!_readOnly) {
      final DragSource dragSource = new DragSource();
      // Only the move action is recognized; DragHandler both starts the drag and receives the
      // source events of that drag.
      dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, new DragHandler());
      new DropTarget(this, new DropHandler());
    }
  }

  @Override
  public FlatTreeUI getUI() {
    return (FlatTreeUI) super.getUI();
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  /**
   * Returns the node under a point in tree coordinates, or null for empty space, for the root, or
   * for any node that is not a BookmarkTreeNode.
   */
  private BookmarkTreeNode getBookmarkTreeNode(final Point point) {
    final TreePath path = getPathForLocation(point.x, point.y);
    if (path != null) {
      if (path.getPathCount() > 1) {
        Object targetPathComponent = path.getLastPathComponent();
        if (targetPathComponent instanceof BookmarkTreeNode) {
          return (BookmarkTreeNode) targetPathComponent;
        }
      }
    }
    return null;
  }

  @Override
  protected boolean processMouseEvent(Object dispatcher, MouseEvent e) {
    // disable general mouse dispatching
    return true;
  }

  /**
   * The bookmark list is read right away, but the tree is rebuilt later on the event dispatch
   * thread.
   */
  public void setGroup(final BookmarkGroup group) {
    _group = group;
    setBookmarks(group.getBookmarks(), false);
  }

  /**
   * Each call queues a full rebuild: the root is emptied and refilled, so queued calls apply in
   * order and the last one wins.
   */
  private void setBookmarks(final List<Bookmark> bookmarks, final boolean selectFirst) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        root.removeAllChildren();
        add(bookmarks, root);
        expandRow(0);

        if (selectFirst) {
          if (getRowCount() > 0) {
            setSelectionRow(0);
          }
        }
      }
    });
  }

  /**
   * Nodes are appended in list order, and a bookmark is skipped when createTreeNode returns null
   * (missing or unreadable element) or the filter rejects it. DefaultTreeModel.reload() then
   * signals a structure change from the root, which collapses expanded rows; setBookmarks expands
   * row 0 again afterwards.
   */
  private void add(List<Bookmark> bookmarks, DefaultMutableTreeNode target) {
    final DefaultTreeModel model = (DefaultTreeModel) getModel();
    for (Bookmark bookmark : bookmarks) {
      final DefaultMutableTreeNode treeNode = createTreeNode(bookmark);
      if ((treeNode != null) && _treeNodeFilter.accept(treeNode)) {
        model.insertNodeInto(treeNode, target, target.getChildCount());
      }
    }

    model.reload();
  }

  /**
   * Non-IDProvider bookmarks get a plain DefaultMutableTreeNode that the filter rejects, since it
   * is not a BookmarkTreeNode. An IDProvider bookmark returns null when its element is missing or
   * unreadable.
   */
  private DefaultMutableTreeNode createTreeNode(final Bookmark bookmark) {
    if (bookmark instanceof IDProviderBookmark) {
      IDProviderBookmark idProviderBookmark = (IDProviderBookmark) bookmark;
      final IDProvider element = idProviderBookmark.getElement();

      if (element == null || !element.getPermission().canRead()) {
        return null;
      }

      final IDProviderBookmarkTreeNode node = new IDProviderBookmarkTreeNode(_broker, element, bookmark);

      // Example: a folder with eight readable children gets child rows one to five. The loop
      // breaks when i reaches 4 after adding the fifth, and then adds a placeholder holding the
      // iterator, which resumes at the sixth child. Unreadable children are skipped without
      // counting. With exactly five readable children and nothing after them, no placeholder is
      // added. Content2 folders never get children.
      if (!_readOnly && element.isFolder() && !(element instanceof Content2)) {
        node.setAllowsChildren(true);

        // The whole child list is fetched here; the placeholder reuses this same iterator, so
        // later clicks continue where this loop stopped.
        final Collection<IDProvider> children = element.getChildren(IDProvider.class, false).toList();
        int i = 0;
        for (Iterator<IDProvider> it = children.iterator(); it.hasNext(); ) {
          final IDProvider child = it.next();
          if (!child.getPermission().canRead()) {
            continue;
          }
          final IDProviderBookmarkTreeNode childNode = new IDProviderBookmarkTreeNode(_broker, child, null);
          node.add(childNode);

          if (i == 4) {
            if (it.hasNext()) {
              node.add(new MoreChildrenBookmarkTreeNode(it));
            }
            break;
          }
          ++i;
        }
      }

      return node;
    } else {
      return new DefaultMutableTreeNode(bookmark, false);
    }
  }

  /**
   * The filter is stored even without a group; the rebuild happens only once a group is set.
   */
  public void setDisplayFilter(Filter<Bookmark> displayFilter) {
    _treeNodeFilter.setDisplayFilter(displayFilter);
    resetBookmarks();
  }

  public void setFilterPattern(Pattern filterPattern) {
    _treeNodeFilter.setFilterPattern(filterPattern);
    resetBookmarks();
  }

  private void resetBookmarks() {
    if (_group != null) {
      setBookmarks(_group.getBookmarks(), true);
    }
  }

  /**
   * Only top-level rows are compared, using equals on the user object. setSelectionPath replaces
   * the selection, so if several rows match, the last one stays selected.
   */
  public void select(final Bookmark bookmark) {
    final TreeModel model = getModel();
    final DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
    final int childCount = root.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      final DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
      // This assumes every root child is a BookmarkTreeNode, which add() guarantees through the
      // filter. The node is selected by its path, since expanded folders before it shift its row.
      BookmarkTreeNode treeNodeChild = (BookmarkTreeNode) child;

      if (bookmark.equals(treeNodeChild.getUserObject())) {
        setSelectionPath(new TreePath(treeNodeChild.getPath()));
      }
    }
  }

  /**
   * Starts drags from this tree. Its own dragDropEnd clears the TransferContext entry that
   * dragGestureRecognized sets.
   */
  private class DragHandler implements DragGestureListener, DragSourceListener {

    @Override
    public void dragGestureRecognized(final DragGestureEvent dge) {
      Point origin = dge.getDragOrigin();

      BookmarkTreeNode bookmarkTreeNode = getBookmarkTreeNode(origin);

      if (_group == null || bookmarkTreeNode == null) {
        return;
      }

      Bookmark bookmark = bookmarkTreeNode.getUserObject();
      // Rows with a null user object can only be dragged as store elements, so other node types
      // with no bookmark are ignored.
      if (bookmark == null && !(bookmarkTreeNode instanceof IDProviderBookmarkTreeNode)) return;

      final TreePath path = getPathForLocation(origin.x, origin.y);
      // These row bounds are used below to fix the drag image horizontally while a bookmark is
      // dragged.
      Rectangle bounds = getPathBounds(path);

      if (bounds == null) {
        return;
      }

      _dragImageHandler = new DragImageHandler(dge.getComponent(), origin);

      final DragSource dragSource = dge.getDragSource();

      // The bounds are shifted by the tree's screen location so they can be compared with the
      // screen positions that motion events report.
      final Rectangle treeBounds = new Rectangle(getBounds());
      final Point treeLocation = getLocationOnScreen();
      treeBounds.translate(treeLocation.x, treeLocation.y);
      final DragSourceMotionListener dragSourceMotionListener = new DragSourceMotionListener() {
        @Override
        public void dragMouseMoved(DragSourceDragEvent dsde) {
          Point location = dsde.getLocation();
          if (bookmark != null && isShowing() && treeBounds.contains(location)) {
            // We must lock the drag image to the row, when dragging a Bookmark:
            location.x = (int) (getLocationOnScreen().getX() + origin.x + bounds.x);
          }
          // Example: tree at screen x 100, drag origin x 40, row bounds x 20 gives a fixed image x
          // of 160 while y follows the pointer. Element drags, or drags outside the tree, follow
          // the pointer freely.
          _dragImageHandler.moveDragImage(location);
        }
      };
      dragSource.addDragSourceMotionListener(dragSourceMotionListener);

      // This listener removes itself and the motion listener when the drop ends, so repeated drags
      // don't pile up listeners on the drag source.
      dragSource.addDragSourceListener(new DragSourceAdapter() {
        @Override
        public void dragDropEnd(final DragSourceDropEvent dsde) {
          dragSource.removeDragSourceListener(this);
          dragSource.removeDragSourceMotionListener(dragSourceMotionListener);
          _dragImageHandler.dragDropEnd(dsde);
          _dragImageHandler = null;
          _dragRow = -1;
          // Clears the insertion marker drawn during dragOver.
          getUI().onDragOut();
        }
      });

      // Recorded before startDrag so that dragOver events arriving during the drag compare against
      // this row.
      _dragRow = getRowForPath(path);

      if (bookmark != null) {
        final BookmarkTransferable transferable = new BookmarkTransferable(_broker, bookmark);
        dge.startDrag(null, transferable, this);
        TransferContext.getInstance().setCurrentTransferable(transferable);
      } else {
        final IDProvider element = ((IDProviderBookmarkTreeNode) bookmarkTreeNode).getElement();

        final StoreElementTransferable<IDProvider> transferable =
                new StoreElementTransferable<IDProvider>(new TransferDataProviderAdapter<IDProvider>() {
                  @Override
                  public Collection<? extends TransferDataItem<? extends IDProvider>> getTransferableDataItems() {
                    // The payload is a single item built from the element and its project.
                    return Collections.singletonList(IDProviderTransferDataItems.create(element, element.getProject(), null, _broker));
                  }
                });
        // On any Mac, a transparent one-pixel image is passed along with the offset from the
        // datatransfer DragHandler. Elsewhere no image is given, and in both cases
        // _dragImageHandler moves the drawn image.
        if (OsUtil.isAnyMac()) {
          dge.startDrag(null, IconLibrary.transparent1x1.getImage(),
                  de.galbevo.firstspirit.client.datatransfer.DragHandler.MAC_OS_DRAG_POINT_OFFSET,
                  transferable, this);
        } else {
          dge.startDrag(null, transferable, this);
        }
        TransferContext.getInstance().setCurrentTransferable(transferable);
      }
    }

    @Override
    public void dragEnter(final DragSourceDragEvent dsde) {
    }

    @Override
    public void dragOver(final DragSourceDragEvent dsde) {
    }

    @Override
    public void dropActionChanged(final DragSourceDragEvent dsde) {
    }

    @Override
    public void dragExit(final DragSourceEvent dse) {
    }

    @Override
    public void dragDropEnd(final DragSourceDropEvent dsde) {
      TransferContext.getInstance().setCurrentTransferable(null);
    }
  }

  /**
   * Accepts only data that offers BookmarkTransferable.FLAVOR; anything else is rejected on enter
   * and on drop.
   */
  private class DropHandler extends DropTargetAdapter {

    @Override
    public void dragEnter(final DropTargetDragEvent dtde) {
      if (dtde.isDataFlavorSupported(BookmarkTransferable.FLAVOR)) {
        dtde.acceptDrag(DnDConstants.ACTION_MOVE);
      } else {
        dtde.rejectDrag();
      }
    }

    /**
     * Picks a top-level row (path count 2: root plus bookmark) for the UI to mark, based on the
     * pointer row and the drag direction.
     */
    @Override
    public void dragOver(final DropTargetDragEvent dtde) {
      if (!dtde.isDataFlavorSupported(BookmarkTransferable.FLAVOR)) {
        return;
      }

      final Point point = dtde.getLocation();
      TreePath path = getPathForLocation(point.x, point.y);

      if (path == null) {
        return;
      }

      int targetRow = getRowForLocation(point.x, point.y);
      // Equal rows count as moving down. With _dragRow at -1, for example after dragExit, every
      // row counts as below the start.
      final boolean up = targetRow < _dragRow;

      // Example when moving up: the pointer is on a folder child at row 5 and its folder is at row
      // 3. Rows 5 and 4 have path count 3, so the loop stops at row 3 and that row is marked.
      if (up) {
        if (path.getPathCount() == 2) {
          getUI().onDragOver(_dragRow, targetRow);
        } else {
          // find previous row with pathCount == 2
          while (path != null && path.getPathCount() != 2) {
            --targetRow;
            path = getPathForRow(targetRow);
          }

          if (path != null && path.getPathCount() == 2) {
            getUI().onDragOver(_dragRow, targetRow);
          }
        }
      } else {
        // Example when moving down: the drag started at row 1 and the pointer is on row 3, a
        // folder whose children fill rows 4 and 5, with the next bookmark at row 6. nextRow walks
        // 4, 5, 6, so onDragOver(1, 5) marks the row after the folder's last child. If row 3 is
        // the last row, row 3 itself is marked.
        if (path.getPathCount() >= 2) {
          // find next row with pathCount == 2
          int nextRow = targetRow + 1;
          TreePath nextPath = getPathForRow(nextRow);

          if (nextPath == null) {
            getUI().onDragOver(_dragRow, targetRow);
          } else {
            while (nextPath != null && nextPath.getPathCount() > 2) {
              ++nextRow;
              nextPath = getPathForRow(nextRow);
            }

            if (nextPath != null && nextPath.getPathCount() == 2) {
              getUI().onDragOver(_dragRow, nextRow - 1);
            }
          }
        }
      }
    }

    @Override
    public void dragExit(final DropTargetEvent dte) {
      // Resetting here means a drag that leaves and comes back is treated as coming from above
      // every row.
      _dragRow = -1;
      getUI().onDragOut();
    }

    /**
     * Works from the node under the drop point, not from the row marked during dragOver. Only a
     * bookmark dropped onto a row with a bookmark moves it; other rows complete the drop as
     * failed.
     */
    @Override
    public void drop(final DropTargetDropEvent dtde) {
      if (!dtde.isDataFlavorSupported(BookmarkTransferable.FLAVOR)) {
        dtde.rejectDrop();
        return;
      }

      final BookmarkTreeNode bookmarkTreeNode = getBookmarkTreeNode(dtde.getLocation());
      if (bookmarkTreeNode == null) {
        dtde.dropComplete(false);
        return;
      }
      final Bookmark targetBookmark = bookmarkTreeNode.getUserObject();
      if (targetBookmark != null) {
        final Transferable transferable = dtde.getTransferable();
        try {
          final Bookmark sourceBookmark =
                  (Bookmark) transferable.getTransferData(BookmarkTransferable.FLAVOR);
          // The group is saved right after the move; if either getTransferData or save throws
          // IOException, the drop is reported as failed.
          _group.move(sourceBookmark, targetBookmark);
          _group.save();
          dtde.dropComplete(true);
        } catch (UnsupportedFlavorException e) {
          dtde.dropComplete(false);
        } catch (IOException e) {
          dtde.dropComplete(false);
        }
      } else {
        dtde.dropComplete(false);
      }
    }
  }

  /**
   * Checks run in order: the node must be a BookmarkTreeNode with a non-null bookmark, then the
   * display filter, then the pattern. Pattern checks use matches(), so the whole string must
   * match. For example, "foo" rejects "foobar" while ".*foo.*" accepts it.
   */
  private static class TreeNodeFilter implements Filter<DefaultMutableTreeNode> {
    private static final long serialVersionUID = -9113575460193571646L;

    private final transient SpecialistsBroker _broker;
    private Filter<Bookmark> _displayFilter;
    private Pattern _filterPattern;

    TreeNodeFilter(SpecialistsBroker broker) {
      _broker = broker;
    }

    @Override
    public boolean accept(DefaultMutableTreeNode candidate) {
      if (!(candidate instanceof BookmarkTreeNode)) {
        return false;
      }

      // apply bookmark filters
      BookmarkTreeNode node = (BookmarkTreeNode) candidate;
      Bookmark bookmark = node.getUserObject();
      if (bookmark == null
              || _displayFilter != null && !_displayFilter.accept(bookmark)) return false;

      // apply custom filter pattern
      if (_filterPattern != null) {
        // Looked up only when a pattern is set; a non-empty custom name that matches accepts the
        // node before header and extract are tried.
        Language language = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
        String customName = bookmark.getName();
        if (customName != null && !customName.isEmpty() && _filterPattern.matcher(customName).matches()) return true;
        if (!_filterPattern.matcher(node.getHeader(language)).matches()
                && !_filterPattern.matcher(node.getExtract(language)).matches())
          return false;
      }

      return true;
    }

    public void setDisplayFilter(Filter<Bookmark> displayFilter) {
      _displayFilter = displayFilter;
    }

    public void setFilterPattern(Pattern filterPattern) {
      _filterPattern = filterPattern;
    }
  }

  /**
   * A press on a placeholder row loads up to five more readable children. They are inserted just
   * before the placeholder, which is always the parent's last child. For example, twelve readable
   * children show five at first; one click adds six to ten, and a second click adds eleven and
   * twelve and removes the placeholder.
   */
  private class MoreChildrenMouseHandler extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      final TreePath path = getPathForLocation(e.getX(), e.getY());
      if (path == null) return;

      final Object lastPathComponent = path.getLastPathComponent();
      if (!(lastPathComponent instanceof MoreChildrenBookmarkTreeNode)) return;

      final MoreChildrenBookmarkTreeNode moreNode = (MoreChildrenBookmarkTreeNode) lastPathComponent;
      // Placeholders are only added under IDProviderBookmarkTreeNode folders in createTreeNode, so
      // this cast holds.
      final IDProviderBookmarkTreeNode parent = (IDProviderBookmarkTreeNode) moreNode.getParent();
      final DefaultTreeModel model = (DefaultTreeModel) getModel();

      final Iterator<IDProvider> iterator = moreNode.getUserObject();

      int i = 0;
      while (iterator.hasNext()) {
        IDProvider element = iterator.next();
        if (!element.getPermission().canRead()) continue;

        model.insertNodeInto(new IDProviderBookmarkTreeNode(_broker, element, null), parent, parent.getChildCount() - 1);
        if (!iterator.hasNext()) {
          model.removeNodeFromParent(moreNode);
          break;
        }

        if (i == 4) break;
        ++i;
      }

      // remaining children were all unreadable: drop the placeholder node as well
      if (!iterator.hasNext() && moreNode.getParent() != null) {
        model.removeNodeFromParent(moreNode);
      }

      // Refreshes only this folder's subtree so the inserted rows are shown.
      model.reload(parent);
    }
  }
}
