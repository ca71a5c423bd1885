/*
 * Shows a hover preview flyout for entries of the clipboard tree. Mouse events on the tree are
 * narrowed to a strip at the right end of each row, and a change of hovered row starts a delayed
 * task that builds a preview from the row's user object. Text becomes a read-only scrollable
 * editor; images, store elements and strings become scaled icons; entries holding several items
 * become one stacked overlay icon. All previews go through the tree's shared tooltip window
 * manager, anchored to the row. _lastRecognizedIndex and _sentinal let a late task notice that the
 * hover has moved on, and a weak icon cache avoids rescaling.
 */
package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.JSmoothScrollPane;
import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.ClipboardAgent;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.StackedOverlayIcon;
import de.galbevo.firstspirit.client.datatransfer.StoreElementThumbnail;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.ui.TextTransferDataProvider;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jsyntaxpane.SyntaxKit;
import jsyntaxpane.XmlLexer;

/**
 * Handler class for clipboard tooltips.
 */
final class TooltipHandler {
  /**
   * Texts of at least this length keep the editor's default kit and content type, and the Windows
   * branch cuts them to this many characters plus "...".
   */
  private static final int MAX_TEXT_LENGTH = 2000;

  /**
   * Width in pixels of the hover strip at the right end of a row. Only a pointer inside this strip
   * leads to a preview.
   */
  private static final int ICON_WIDTH = 74;

  /**
   * Empty list handed out by the clipboard listener's getDataFlavors.
   */
  private static final List<DataFlavor> DATA_FLAVORS = Collections.emptyList();

  /**
   * Holds scaled preview icons keyed by their source: the item, its data, a store element or a
   * string. It is emptied when the clipboard is cleared.
   */
  private final Cache<Object, Icon> _iconCache = Cache.Factory.create(CacheType.WEAK, 25);

  private final ClipboardComponent _clipboardComponent;

  /**
   * Pending delayed preview task. It is replaced on each start and cancelled when the hovered row
   * changes.
   */
  private ScheduledFuture<?> _future;

  /**
   * Row whose strip is under the pointer, or -1 for none. The timer, window adapter and clipboard
   * listener share it, and the last two reset it by compare-and-set so they only clear the row
   * they refer to.
   */
  private final AtomicInteger _lastRecognizedIndex;

  private final JTree _tree;

  /**
   * Construction registers every listener, and those listeners keep the handler alive, so no
   * reference is returned.
   */
  public static void create(final ClipboardComponent clipboardComponent) {
    new TooltipHandler(clipboardComponent);
  }

  private TooltipHandler(final ClipboardComponent clipboardComponent) {
    _clipboardComponent = clipboardComponent;
    // The tree must be set before getFlyoutManager is called below, because the manager is looked
    // up from it.
    _tree = _clipboardComponent.getTree();

    _lastRecognizedIndex = new AtomicInteger(-1);

    ClipboardAgentImpl.INSTANCE.addListener(new ClipboardListener());
    getFlyoutManager().addWindowListener(new TooltipWindowAdapter());

    // The drag recognizer sits on the flyout window, so a previewed entry can be dragged out of
    // its preview as a copy.
    DragGestureRecognizer dragGestureRecognizer = new DragSource().createDefaultDragGestureRecognizer(getFlyoutManager().getWindow(),
        DnDConstants.ACTION_COPY, null);

    try {
      dragGestureRecognizer.addDragGestureListener(new DragGestureListener() {
        @Override
        public void dragGestureRecognized(final DragGestureEvent dge) {
          // Drags are only acted on while the clipboard component is on screen.
          if (_clipboardComponent.getComponent().isShowing()) {
            // disable tooltip when dragging
            _lastRecognizedIndex.set(-1);
            hideTooltipWindow();
            // The clipboard component performs the actual drag.
            _clipboardComponent.dragGestureRecognized(dragGestureRecognizer, dge);
          }
        }
      });
    } catch (TooManyListenersException e) {
      // If the recognizer already has a listener, dragging from the flyout is unavailable and the
      // failure is only logged.
      Logging.logError("Drag support initialization failure.", e, TooltipHandler.class);
    }

    final MouseMotionListener clipboardMouseMotionAdapter = new ClipboardMouseMotionAdapter();
    _tree.addMouseMotionListener(clipboardMouseMotionAdapter);

    final MouseListener clipboardMouseAdapter = new ClipboardMouseAdapter();
    _tree.addMouseListener(clipboardMouseAdapter);
  }

  private TooltipWindowManager getFlyoutManager() {
    return TooltipWindowManager.sharedInstance(_tree);
  }

  /**
   * Generation counter. A change of hovered row and every mouse exit increment it, so a task
   * started earlier finds a different value and does nothing.
   */
  final AtomicInteger _sentinal = new AtomicInteger();

  /**
   * Maps the event to a row whose hover strip holds the pointer, then restarts the delay only when
   * that row differs from the last one.
   */
  private void checkFlyout(final MouseEvent e) {
    MouseEvent me = e;
    if (e.getComponent() != _tree) {
      // Events from other components are moved into tree coordinates before the row lookup.
      me = SwingUtilities.convertMouseEvent(me.getComponent(), me, _tree);
    }

    final Point point = me.getPoint();

    int index = _tree.getRowForLocation(point.x, point.y);
    if (index != -1) {
      final Rectangle cellBounds = _tree.getRowBounds(index);
      // Only the right end of a wide row counts. For example, bounds x=20, width=300 become x=246,
      // width=74; rows no wider than 74 keep their full bounds.
      if (cellBounds.width > ICON_WIDTH) {
        cellBounds.x += cellBounds.width - ICON_WIDTH;
        cellBounds.width = ICON_WIDTH;
      }
      // A pointer outside the strip is treated as no row.
      if (!cellBounds.contains(e.getPoint())) {
        index = -1;
      }
    }

    // getAndSet returns the previous row, so moving within the same strip does not postpone a
    // preview already pending.
    final int lastIndex = _lastRecognizedIndex.getAndSet(index);
    if (lastIndex != index) {
      // Reset timer if the rollover target has changed.
      final int sentinal = _sentinal.incrementAndGet();
      if (_future != null) {
        _future.cancel(true);
      }
      // Leaving all strips only cancels; it schedules nothing and does not hide a visible flyout
      // here.
      if (index != -1) {
        startTimer(index, sentinal);
      }
    }
  }

  /**
   * Runs the preview after a delay of 300, as passed to GuiUtil.schedule, tagged with the row and
   * generation at start time.
   */
  private void startTimer(final int index, final int sentinal) {
    _future = GuiUtil.schedule(new Runnable() {
      @Override
      public void run() {
        // Both checks are needed. If the pointer leaves a row and comes back, the index matches
        // again but the generation has moved on, so only the newest task shows the preview.
        if (index == _lastRecognizedIndex.get() && sentinal == _sentinal.get()) {
          scheduleTooltip(index);
        }
      }
    }, 300);
  }

  private void scheduleTooltip(final int index) {
    final TreePath treePath = _clipboardComponent.getTree().getPathForRow(index);
    // The cast requires the tree model to use DefaultMutableTreeNode rows.
    final DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode) treePath.getLastPathComponent();
    Object object = lastPathComponent.getUserObject();
    scheduleTooltip(treePath, object);
  }

  /**
   * Picks the preview kind from the type of the row object, in order: selectable text, cached
   * icon, the item's preview icon, then its data. Each branch returns once it has scheduled work.
   * Data with a thumbnail ends in the shared code at the bottom, and anything unhandled hides the
   * flyout.
   */
  private void scheduleTooltip(final TreePath treePath, final Object object) {
    BufferedImage thumbnail = null;
    Object data = null;

    if (object instanceof TransferDataItem) {
      final TransferDataItem<?> transferDataItem = (TransferDataItem<?>) object;
      final Icon previewIcon = transferDataItem.getPreviewIcon();
      // Text items are tried first; once shown as selectable text, nothing else runs.
      if (transferDataItem instanceof TextTransferDataProvider && showSelectableTextData(treePath, (TextTransferDataProvider) transferDataItem)) {
        return;
      }
      // The cache key here is the item itself.
      if (queryCacheAndShow(treePath, object)) {
        return;
      }

      // Preview icons are fitted inside 550 x 400 without enlarging. For example, 1100 x 400 gives
      // factor min(0.5, 1.375) = 0.5, so 550 x 200.
      if (previewIcon != null) {
        GuiUtil.execute(new Runnable() {
          @Override
          public void run() {
            // The cache is checked again inside the task because it runs later and another task
            // may have filled it.
            Icon imageIcon = _iconCache.get(object);
            if (imageIcon == null) {
              int imgWidth = previewIcon.getIconWidth();
              int imgHeight = previewIcon.getIconHeight();

              float factor = Math.min(550f / imgWidth, 400f / imgHeight);
              if (factor < 1.0f) {
                imageIcon = IconUtil.scaleIcon(previewIcon, factor);
              } else {
                imageIcon = previewIcon;
              }
              if (imageIcon != null) {
                _iconCache.set(object, imageIcon);
              }
            }

            showPreview(treePath, imageIcon);
          }
        });
        // already scheduling preview
        return;
      }

      data = transferDataItem.getData();

      // Tree wrappers are unwrapped so the store element itself is tested below.
      if (data instanceof GuiStoreElement) {
        data = ((GuiStoreElement) data).getStoreElement();
      }

      // A thumbnail found here is scaled and shown by the code after the type branches.
      if (data instanceof StoreElementThumbnail) {
        thumbnail = ((StoreElementThumbnail) data).getThumbnail();
      } else if (data instanceof IDProvider) {
        // Store elements are only previewed when a UIAgent is available. Otherwise control falls
        // through with no thumbnail and the flyout is hidden.
        final UIAgent uiAgent = _clipboardComponent.getBroker().requestSpecialist(UIAgent.TYPE);
        if (uiAgent != null) {
          final Object finalData = data;
          GuiUtil.execute(new Runnable() {
            @Override
            public void run() {
              try {
                // Bounded to 400 x 300 and cached under the element.
                final Icon icon = getPreviewImage((IDProvider) finalData, 400, 300);
                if (icon == null) {
                  return;
                }

                showPreview(treePath, icon);
              } catch (IOException e) {
                // Inside the task the checked IOException is rethrown as the unchecked IOError.
                throw new de.galbevo.firstspirit.common.IOError(e);
              }
            }
          });
          return;
        }
      } else if (data instanceof BufferedImage) {
        // Plain images are fitted inside 500 x 500 and cached under the image object.
        final Object finalData = data;
        if (queryCacheAndShow(treePath, finalData)) {
          return;
        }
        GuiUtil.execute(new Runnable() {
          @Override
          public void run() {
            BufferedImage bufImage = (BufferedImage) finalData;
            int imgWidth = bufImage.getWidth(null);
            int imgHeight = bufImage.getHeight(null);

            float factor = Math.min(500f / imgWidth, 500f / imgHeight);
            ImageIcon icon;
            if (factor < 1.0f) {
              icon = new ImageIcon(ImageUtil.getThumbnail(bufImage, factor));
            } else {
              icon = new ImageIcon(bufImage);
            }
            _iconCache.set(finalData, icon);
            showPreview(treePath, icon);

          }
        });
        return;
      } else if (data instanceof String) {
        // Strings are rendered into an image rather than shown as text.
        showStringPreview(treePath, (String) data);
        return;
      }

    } else if (object instanceof ClipboardTransferable) {
      final ClipboardTransferable<?> clipboardTransferable = (ClipboardTransferable<?>) object;
      if (queryCacheAndShow(treePath, object)) {
        return;
      }
      GuiUtil.execute(new Runnable() {
        @Override
        public void run() {
          final List<Icon> icons = new ArrayList<Icon>();

          final List<? extends TransferDataItem<?>> allTransferItems = clipboardTransferable.getAllTransferItems();
          final int allTransferItemsSize = allTransferItems.size();

          // A single item is previewed exactly as hovering that item alone would be.
          if (allTransferItemsSize == 1) {
            scheduleTooltip(treePath, allTransferItems.get(0));
            return;
          }

          // Each item adds its preview icon fitted to 500 x 300, or else a thumbnail: 110 x 80
          // uncached for store elements, the unknown thumbnail on read failure, and the item's own
          // thumbnail otherwise.
          for (TransferDataItem<?> item : allTransferItems) {
            final Icon previewIcon = item.getPreviewIcon();
            if (previewIcon != null) {
              int imgWidth = previewIcon.getIconWidth();
              int imgHeight = previewIcon.getIconHeight();

              float factor = Math.min(500f / imgWidth, 300f / imgHeight);
              Icon aPreviewIcon;
              if (factor < 1.0f) {
                aPreviewIcon = IconUtil.scaleIcon(previewIcon, factor);
              } else {
                aPreviewIcon = previewIcon;
              }
              icons.add(aPreviewIcon);

              continue;
            }

            Icon thumbnail = null;
            final Object o = item.getData();

            if (o instanceof IDProvider) {
              try {
                thumbnail = getPreviewImage((IDProvider) o, 110, 80, false);
              } catch (IOException e) {
                thumbnail = IconLibrary.thumbnailUNKNOWN;
              }
            } else if (o instanceof String) {
              // A string item ends the loop and shows only that string, dropping icons collected
              // so far.
              showStringPreview(treePath, (String) o);
              return;
            } else {
              thumbnail = item.getThumbnail();
            }

            if (thumbnail != null) {
              icons.add(thumbnail);
            }
          }

          // With nothing collected, no flyout is shown and the current state is left as it is.
          if (icons.isEmpty()) {
            return;
          }

          Icon overlayIcon = new StackedOverlayIcon(30, 20, 0, icons.toArray(new Icon[icons.size()]));

          int imgWidth = overlayIcon.getIconWidth();
          int imgHeight = overlayIcon.getIconHeight();
          // The combined overlay is fitted inside 500 x 500.
          final float factor = Math.min(500f / imgWidth, 500f / imgHeight);
          if (factor < 1.0f) {
            overlayIcon = IconUtil.scaleIcon(overlayIcon, factor);
          }
          // If scaling yielded no icon, the entry's own thumbnail is used.
          if (overlayIcon == null) {
            overlayIcon = clipboardTransferable.getThumbnail();
          }

          _iconCache.set(object, overlayIcon);
          showPreview(treePath, overlayIcon);
        }
      });

      return;
    }

    if (thumbnail != null) {
      // Thumbnails are cached under the data object and fitted inside 500 x 500. For example, 1000
      // x 250 gives factor 0.5, so 500 x 125.
      Icon imageIcon = _iconCache.get(data);
      final Icon previewImage;
      if (imageIcon == null) {
        final int imgWidth = thumbnail.getWidth(null);
        final int imgHeight = thumbnail.getHeight(null);

        final float factor = Math.min(500f / imgWidth, 500f / imgHeight);
        if (factor < 1.0f) {
          thumbnail = ImageUtil.getThumbnail(thumbnail, factor);
        }
        previewImage = new ImageIcon(thumbnail);
        _iconCache.set(data, previewImage);
      } else {
        previewImage = imageIcon;
      }
      showPreview(treePath, previewImage);
    } else {
      // No previewable content, so any visible flyout is hidden.
      hideTooltipWindow();
    }
  }

  /**
   * Returns true once a text component preview is scheduled. Non-empty text without a provider
   * component gets a new editor pane; a provider component is reused as is. Empty text without a
   * component returns false so other previews are tried.
   */
  private boolean showSelectableTextData(final TreePath treePath, final TextTransferDataProvider textTransferDataProvider) {
    final String text = textTransferDataProvider.getText();
    if (textTransferDataProvider.getComponent() == null && !StringUtil.isEmpty(text)) {
      final JEditorPane pane = new JEditorPane();
      pane.putClientProperty("DragRecognitionSupportEnabled", false);

      if (text != null) {
        final int length = text.length();
        // Kit choice: an XML prolog selects the syntax kit with the XML lexer; HTML tags that are
        // not Office HTML select the HTML kit; any other text uses the provider's content type.
        if (length < MAX_TEXT_LENGTH) {
          if (text.startsWith("<?xml")) {
            pane.setEditorKit(new SyntaxKit(new XmlLexer()));
          } else if (length < MAX_TEXT_LENGTH && TransferUtil.containsHtmlTag(text) && !TransferUtil.containsMsOfficeHtml(text)) {
            pane.setEditorKit(new HTMLEditorKit());
            pane.setContentType("text/html");
          } else {
            pane.setContentType(textTransferDataProvider.getTextContentType());
          }
        }
        // on Windows with Java 7 or newer the (truncated) text is set later on the event dispatch thread
        if (OsUtil.isWindows() && OsUtil.isJava7orNewer()) {
          EventDispatchThreadHelper.invokeLater(new EditorPaneSetTextWinJdk7Runnable(pane, text));
        } else {
          pane.setText(text);
        }
      }

      pane.setOpaque(true);
      pane.setBackground(Color.WHITE);
      pane.setBorder(null);
      pane.setRequestFocusEnabled(true);
      pane.setFocusable(true);
      pane.requestFocusInWindow();

      // Sizing and wrapping are deferred to the event dispatch thread. The pane gets a fixed 250 x
      // 150 size whatever its content, and the scroll pane handles the overflow.
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          pane.setEditable(false);
          final Dimension preferredSize = pane.getPreferredSize();
          preferredSize.height = 150;
          preferredSize.width = 250;
          pane.setPreferredSize(preferredSize);
          pane.setMinimumSize(preferredSize);
          pane.setMaximumSize(preferredSize);
          pane.setSize(preferredSize);
          final JScrollPane scrollPane = new JScrollPane(pane);
          scrollPane.setBorder(null);
          // The component flavour of showPreview is used so the text can be scrolled, focused and
          // selected.
          showPreview(treePath, scrollPane, true);
        }
      });
      return true;
    }

    // The provider's own component receives the same styling and fixed 250 x 150 size, inside a
    // smooth scroll pane.
    if (textTransferDataProvider.getComponent() != null) {
      final JTextComponent component = textTransferDataProvider.getComponent();
      if (component != null) {
        component.setOpaque(true);
        component.setBackground(Color.WHITE);
        component.setBorder(null);
        component.setRequestFocusEnabled(true);
        component.setFocusable(true);
        component.requestFocusInWindow();

        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            component.setEditable(false);
            final Dimension preferredSize = component.getPreferredSize();
            preferredSize.height = 150;
            preferredSize.width = 250;
            component.setPreferredSize(preferredSize);
            component.setMinimumSize(preferredSize);
            component.setMaximumSize(preferredSize);
            component.setSize(preferredSize);
            final JSmoothScrollPane scrollPane = new JSmoothScrollPane(component);
            scrollPane.setBorder(null);
            showPreview(treePath, scrollPane, true);
          }
        });
        return true;
      }
    }
    return false;
  }

  /**
   * Truncates at construction time. For example, a 2500-character text becomes its first 2000
   * characters plus "...", 2003 in total.
   */
  private static class EditorPaneSetTextWinJdk7Runnable implements Runnable {
    private final JEditorPane _pane;
    private final String _text;

    public EditorPaneSetTextWinJdk7Runnable(final JEditorPane pane, final String text) {
      _pane = pane;
      _text = text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) + "..." : text;
    }

    @Override
    public void run() {
      _pane.setText(_text);
    }
  }

  /**
   * Trims the string and cuts it to 600 characters, then renders it in 22 pt dark grey on white
   * into an image. The image is fitted inside 400 x 400; for example, 800 x 200 gives factor 0.5,
   * so 400 x 100.
   */
  private void showStringPreview(final TreePath treePath, final String data) {
    String text = data.trim();
    if (text.length() > 600) {
      text = text.substring(0, 600);
    }
    if (queryCacheAndShow(treePath, text)) return;

    final JTextPane jTextArea = new JTextPane();
    jTextArea.setBackground(Color.WHITE);
    jTextArea.setForeground(Color.DARK_GRAY);
    jTextArea.setEditable(false);
    jTextArea.setText(text);
    jTextArea.setFont(jTextArea.getFont().deriveFont(22f));

    final BufferedImage bufferedImage = ImageUtil.createComponentImage(jTextArea);
    int imgWidth = bufferedImage.getWidth(null);
    int imgHeight = bufferedImage.getHeight(null);

    float factor = Math.min(400f / imgWidth, 400f / imgHeight);
    ImageIcon icon;
    if (factor < 1.0f) {
      icon = new ImageIcon(ImageUtil.getThumbnail(bufferedImage, factor));
    } else {
      icon = new ImageIcon(bufferedImage);
    }
    _iconCache.set(data, icon);
    showPreview(treePath, icon);
  }

  /**
   * Shows the cached icon for the key and returns true, or returns false on a miss so the caller
   * builds the preview.
   */
  private boolean queryCacheAndShow(final TreePath treePath, final Object finalData) {
    final Icon imageIcon = _iconCache.get(finalData);
    final boolean cacheHit = imageIcon != null;
    if (cacheHit) {
      showPreview(treePath, imageIcon);
    }
    return cacheHit;
  }

  /**
   * Does nothing while the clipboard component is off screen or the flyout window is already
   * hidden. Key events are re-enabled before hiding.
   */
  private void hideTooltipWindow() {
    if (!_clipboardComponent.getComponent().isShowing()) {
      return;
    }

    final TooltipWindowManager flyoutManager = getFlyoutManager();
    if (flyoutManager.getWindow().isVisible()) {
      flyoutManager.enableKeyEvents(true);
      flyoutManager.setVisible(false);
    }
  }

  /**
   * Icons are wrapped in a label and shown on the event dispatch thread, since callers may run on
   * a worker thread.
   */
  private void showPreview(final TreePath treePath, final Icon icon) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        configureFlyout(treePath, new JLabel(icon), false);
      }
    });
  }

  /**
   * Returns false when the path has no bounds, for example when the entry is no longer visible in
   * the tree. Otherwise it anchors the flyout to the row and shows it.
   */
  private boolean configureFlyout(final TreePath treePath, final JComponent component, final boolean enableKeyEvents) {
    final Rectangle pathBounds = _clipboardComponent.getTree().getPathBounds(treePath);
    if (pathBounds == null) {
      // no tree item
      return false;
    }

    final TooltipWindowManager flyoutManager = getFlyoutManager();

    // The context area spans the row from x=0, starts one pixel higher unless at the top, and is 2
    // pixels larger. For example, y=40, height 20, width 200 gives (0, 39, 202, 22).
    flyoutManager.contextArea(new Rectangle(0, pathBounds.y > 0 ? pathBounds.y - 1 : pathBounds.y, pathBounds.width + 2, pathBounds.height + 2));
    // The offset adds the width difference between the clipboard component and the tree, plus 6.
    // For example, 320 and 300 give 26.
    flyoutManager.offset(_clipboardComponent.getComponent().getWidth() - _tree.getWidth() + 6);
    flyoutManager.component(component);
    flyoutManager.paintContextAreaOverlay(true);
    flyoutManager.enableKeyEvents(true);
    flyoutManager.paintContextAreaOverlay(true);

    flyoutManager.setVisible(true);
    return true;
  }

  /**
   * After the flyout is configured, the component is made opaque white and later scrolled to its
   * start and focused. Any Throwable is logged at debug level, so preview failures never reach the
   * caller.
   */
  @findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
  private void showPreview(final TreePath treePath, final JComponent component, final boolean enableKeyEvents) {
    try {
      if (configureFlyout(treePath, component, enableKeyEvents)) {
        component.setOpaque(true);
        component.setBackground(Color.WHITE);

        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            component.scrollRectToVisible(new Rectangle(1, 1, 1, 1));
            component.requestFocusInWindow();
          }
        });
      }
    } catch (Throwable e) {
      Logging.logDebug("External error #128792", e, TooltipHandler.class);
    }
  }

  /**
   * Cached variant of the preview lookup.
   */
  private Icon getPreviewImage(final IDProvider element, final int scaleX, final int scaleY) throws IOException {
    return getPreviewImage(element, scaleX, scaleY, true);
  }

  /**
   * Media files use their stored preview bytes, or else an extension-based icon. Pictures stream
   * at the project's original resolution, and other media types throw
   * UnsupportedOperationException. Non-media elements use their snippet thumbnail. Images are
   * fitted inside scaleX x scaleY without enlarging, and only non-null media icons are stored, and
   * only when cache is true.
   */
  private Icon getPreviewImage(final IDProvider element, final int scaleX, final int scaleY, final boolean cache) throws IOException {
    Icon imageIcon = null;
    if (cache) {
      imageIcon = _iconCache.get(element);
    }
    if (imageIcon == null) {
      SpecialistsBroker broker = _clipboardComponent.getBroker();

      final ContextAgent contextAgent = broker.requireSpecialist(ContextAgent.TYPE);
      if (element instanceof Media) {
        InputStream in = null;
        Media media = (Media) element;
        switch (media.getType()) {
        // The break inside the branch leaves the switch with the stream set.
        case Media.FILE: // file
          final File file = media.getFile(contextAgent.getLanguage());
          if (file != null) {
            final byte[] previewImage = file.getPreviewImage();
            if (previewImage != null) {
              in = new ByteArrayInputStream(previewImage);
              break;
            } else {
              imageIcon = StoreElementIcons.getExtensionBasedIcon(media, contextAgent.getLanguage(), false);
            }
          }
          break;
        case Media.PICTURE: // picture
          final Picture picture = media.getPicture(contextAgent.getLanguage());
          if (picture != null) {
            in = picture.getInputStream(element.getProject().getOriginalResolution());
          }
          break;
        default:
          throw new UnsupportedOperationException();
        }

        if (in != null) {
          BufferedImage image = ImageUtil.loadImageFromStream(in);
          if (image != null) {
            // For example, 800 x 600 with bounds 400 x 300 gives factor min(0.5, 0.5) = 0.5, so
            // 400 x 300.
            float factor = Math.min((float) scaleX / image.getWidth(), (float) scaleY / image.getHeight());
            if (factor < 1.0f) {
              image = ImageUtil.getThumbnail(image, factor);
            }
            imageIcon = new ImageIcon(image);
          }
        }
        if (cache && imageIcon != null) {
          _iconCache.set(element, imageIcon);
        }
      } else {
        final SnippetAgent snippetAgent = broker.requireSpecialist(SnippetAgent.TYPE);
        final SnippetProvider snippetProvider = snippetAgent.getSnippetProvider(element);
        // A snippet without a thumbnail leaves the result null.
        final Image<?> thumb = snippetProvider.getThumbnail(contextAgent.getLanguage());
        if (thumb != null) {
          try {
            // The thumbnail may be an icon, a media element or a URL; each is scaled to the
            // bounds. The media case recurses with the same cache flag. This result is returned
            // without being stored in the cache here.
            return thumb.supply(new Image.Consumer<Icon>() {
              @Override
              public Icon consume(final Icon icon) {
                return IconUtil.scaleIcon(icon, scaleX, scaleY);
              }

              @Override
              public Icon consume(final Media media) {
                try {
                  return getPreviewImage(media, scaleX, scaleY, cache);
                } catch (IOException e) {
                  // The checked IOException is carried out of the consumer and unwrapped below.
                  throw new Image.ConsumptionException(e);
                }
              }

              @Override
              public Icon consume(final String url) {
                return Images.createIconFromUrl(url, scaleX, scaleY);
              }
            });
          } catch (Image.ConsumptionException e) {
            assert e.getCause() instanceof IOException;
            throw (IOException) e.getCause();
          }
        }
      }
    }
    return imageIcon;
  }


  /**
   * A mouse exit bumps the generation before checking, so a pending task is dropped even when the
   * exit point still maps to the same row.
   */
  private class ClipboardMouseAdapter extends MouseAdapter {
    @Override
    public void mouseExited(final MouseEvent e) {
      _sentinal.getAndIncrement();
      checkFlyout(e);
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
      checkFlyout(e);
    }
  }

  private class ClipboardMouseMotionAdapter extends MouseMotionAdapter {
    @Override
    public void mouseMoved(final MouseEvent e) {
      checkFlyout(e);
    }
  }

  /**
   * Remembers the hovered row when the flyout opens, and on close clears it only if it is still
   * that row, so a newer hover survives. After a reset, the next move over the same row counts as
   * a change and restarts the delay.
   */
  private class TooltipWindowAdapter extends WindowAdapter {
    private int _index;

    @Override
    public void windowClosed(final WindowEvent e) {
      _lastRecognizedIndex.compareAndSet(_index, -1);
    }

    @Override
    public void windowOpened(final WindowEvent e) {
      _index = _lastRecognizedIndex.get();
    }
  }

  private class ClipboardListener implements ClipboardAgent.ClipboardListener {
    @Override
    public void selectionAdded(final ClipboardTransferable<?> transferable) {
      // nothing to do here.
    }

    @Override
    public void selectionChanged(final ClipboardTransferable<?> transferable, final int index) {
      // The hovered row is reset only if it is the affected index, but the flyout is hidden in
      // every case.
      _lastRecognizedIndex.compareAndSet(index, -1);
      hideTooltipWindow();
    }

    @Override
    public void selectionRemoved(final ClipboardTransferable<?> transferable, final int index) {
      try {
        // Removed entries are disposed; an IOException is ignored so hiding still happens.
        transferable.dispose();
      } catch (IOException ignored) {
      }
      _lastRecognizedIndex.compareAndSet(index, -1);
      hideTooltipWindow();
    }

    @Override
    public List<DataFlavor> getDataFlavors() {
      return DATA_FLAVORS;
    }

    @Override
    public void cleared() {
      // Clearing empties the icon cache but leaves a visible flyout as it is.
      _iconCache.clear();
    }
  }
}
