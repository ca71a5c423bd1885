/*
 * Shows one media-store element as a fixed-size Swing tile: a picture area above a bottom label,
 * plus a tooltip, a context menu, selection events and drag-and-drop. The constructor stores the
 * broker before building the UI, because the label text, styling, tooltip and display name all
 * come from broker specialists. Selection, the context menu, opening and drag export all go
 * through the ThumbNailView set by setSelectionListener, so they need that listener to be set
 * first. Drops onto the tile move or copy media into the tile's element, and drags export every
 * selected media or folder thumbnail.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.MediaDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandlerAdapter;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.dialog.search.SearchDialog;
import de.galbevo.firstspirit.client.dialog.search.ThumbnailResultView;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.AccessThumbNailView;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.ThumbNailView;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.ComponentSelectionModel;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Default {@link SimpleThumbNail} implementation with basic features.
 * Works in conjunction with a {@link AccessThumbNailView}.
 *
 */
public class ThumbNail extends SimpleThumbNail implements TransferDataProvider<IDProvider> {

  /**
   * Fixed dimension values.
   */
  public static final int WIDTH   = 130;
  public static final int HEIGHT  = 150;
  public static final int BOTTOMGAP = 10;
  public static final int PROGRESSGAP = 10;
  public static final Color PROGRESSCOLOR = Color.blue.darker();
  public static final int PROGRESSHEIGHT = 3;

  /**
   * A null family name makes the Font constructor fall back to the default logical font; the bold
   * and italic variants are derived from it, so they share its 11pt size.
   */
  public static final Font FONT_NORMAL = new Font(null, Font.PLAIN, 11);
  public static final Font FONT_BOLD   = FONT_NORMAL.deriveFont(Font.BOLD);
  public static final Font FONT_ITALIC = FONT_NORMAL.deriveFont(Font.ITALIC);

  /**
   * Colors used for painting.
   */
  public static final Color ERRORCOLOR = Color.red;
  public static final Color SELECTIONCOLOR = Color.lightGray;
  public static final Color TEXTCOLOR = Color.black;
  public static final Color TEXTCOLOR_FORLOCK    = Color.red;
  public static final Color TEXTCOLOR_RELEASED   = Color.black;
  public static final Color TEXTCOLOR_CHANGED    = Color.red;
  public static final Color TEXTCOLOR_RELEASEREQ = Color.blue;
  public static final int CUTGAP = 4;

  /**
   * Listener for chosing and extern behavior of selection.
   */
  private ThumbNailView _selectionListener;

  /**
   * spezialist broker for ui and general business
   */
  private final SpecialistsBroker _broker;

  protected JPanel _labelPanel;
  private Border _defaultBorder;
  private JLabel _label;
  private boolean _selected;

  /**
   * The order matters: _broker must be assigned before initUi, which asks it for specialists, and
   * drag-and-drop is installed only after the label UI exists.
   */
  public ThumbNail(final SpecialistsBroker broker, final ThumbNailInfo info) {
    super(info);
    _broker = broker;
    initUi(info);
    installDndSupport();
  }

  /**
   * Builds the label under the picture: its text is the snippet header in the current context
   * language, its tooltip the snippet extract, and its font and colour reflect the element's lock
   * and release state.
   */
  protected void initUi(final ThumbNailInfo info) {
    setThumbNailInfo(info);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // A click count above one, such as a double click, opens the element through show();
        // single clicks only change selection, on release.
        if (e.getClickCount() > 1) {
          ThumbNail.this.show();
        }
      }

      @Override
      public void mousePressed(final MouseEvent e) {
        // The event goes to showMenu on both press and release, so the view receives either one.
        ThumbNail.this.showMenu(e);
      }

      @Override
      public void mouseReleased(final MouseEvent e) {
        // The modifiers are compared for exact equality, so only Ctrl plus the left button counts
        // as multi-select (2 + 16 = 18); Ctrl+Shift+left or a Ctrl+right click falls through to
        // the single-select branch.
        if (e.getModifiers() == InputEvent.CTRL_MASK + InputEvent.BUTTON1_MASK) {
          setSelected(ThumbNailSelectionEvent.EventType.MULTI_SELECT);
        } else if (e.getModifiers() == InputEvent.SHIFT_MASK + InputEvent.BUTTON1_MASK) {
          setSelected(ThumbNailSelectionEvent.EventType.MULTI_SELECT_INTERVAL);
        } else {
          // Single select first sets this tile's own flag, which notifies selectionChanged only if
          // the flag changed, and then sends a SINGLE_SELECT event so the view can update the
          // other tiles.
          setSelected(true);
          setSelected(ThumbNailSelectionEvent.EventType.SINGLE_SELECT);
        }
        ThumbNail.this.showMenu(e);
      }
    });

    // A non-null tooltip registers the component with Swing's tooltip manager; the text actually
    // shown comes from the getToolTipText(MouseEvent) override, so " " is never displayed.
    setToolTipText(" ");
    _labelPanel = getLabelPanel();
    _labelPanel.setBackground(getSelectionColor());
    _labelPanel.setBorder(new CustomLineBorder(1, 0, 0, 0));

    _label = getLabel();

    if (info != null) {
      final IDProvider element = info.getIDProvider();
      if (element != null) {
        // Both specialists are required, not optional, so the label cannot be built without a
        // ContextAgent and a SnippetAgent in the broker.
        final Language language = _broker.<ContextAgent>requireSpecialist(ContextAgent.TYPE).getLanguage();
        final SnippetProvider snippetProvider = _broker.<SnippetAgent>requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(element);
        // The "<html>" prefix makes the JLabel render the header as HTML, which lets long headers
        // wrap inside the fixed tile width.
        _label.setText("<html>" + snippetProvider.getHeader(language));
        _label.setToolTipText(snippetProvider.getExtract(language));
        // With the feature flag on, GuiUtil styles the label; otherwise the style is built here by
        // OR-ing flags, e.g. a locked element with a write lock gives PLAIN 0 | BOLD 1 | ITALIC 2
        // = 3, bold italic.
        if (TsFeatures.TS_185151.isEnabled()) {
          GuiUtil.updateElementLabel(element, _label, false);
        } else {
          int style = Font.PLAIN;
          if (element.isLocked()) {
            style |= Font.BOLD;
          }
          if (element.getWriteLock()) {
            style |= Font.ITALIC;
          }
          _label.setFont(_label.getFont().deriveFont(style));
          // An explicit element colour wins; otherwise only release-capable elements whose status
          // is not RELEASED get the "changed" colour, and all others keep the default foreground.
          if (element.getColor() != null) {
            _label.setForeground(element.getColor());
          } else if (element.isReleaseSupported()) {
            if (element.getReleaseStatus() != IDProvider.RELEASED) {
              _label.setForeground(GUIResources.getColor("changed"));
            }
          }
        }
      }

    }

    // The existing line border becomes the outer part and 5 pixels of left and right padding the
    // inner part, so the text keeps clear of the tile edges.
    _labelPanel.setBorder(new CompoundBorder(_labelPanel.getBorder(),
        new EmptyBorder(0, 5, 0, 5)));
    _labelPanel.add(_label);

    add(_labelPanel, BorderLayout.SOUTH);
  }

  /**
   * Created lazily, so initUi and subclasses get the same instance. The overridden getFont derives
   * bold whenever the shown element is locked, at the moment the font is read, on top of whatever
   * font was set. Its null checks also cover calls made while the JLabel constructor is still
   * running.
   */
  public JLabel getLabel() {
    if (_label == null) {
      _label =  new JLabel() {
        @Override
        public Font getFont() {
          Font f = super.getFont();
          if ((f != null) &&
              (_thumbNailInfo != null) &&
              (_thumbNailInfo.getIDProvider() != null) &&
              _thumbNailInfo.getIDProvider().isLocked()) {
            return f.deriveFont(Font.BOLD);
          } else {
            return f;
          }
        }
      };
      _label.setHorizontalAlignment(SwingConstants.CENTER);
      // Starts the label at 10pt; initUi later derives only the style from this font, so the size
      // is kept.
      _label.setFont(_label.getFont().deriveFont(10f));
    }
    return _label;
  }

  public JPanel getLabelPanel() {
    if (_labelPanel == null) {
      // getBackground always returns the media-store selection colour, so a value passed to
      // setBackground on this panel has no effect on its painting.
      _labelPanel = new JPanel(new BorderLayout()) {
        @Override
        public Color getBackground() {
          return getSelectionColor();
        }
      };
    }
    return _labelPanel;
  }

  private void installDndSupport() {
    // Sets a client property by this key to disable the clipboard context menu on the tile;
    // dragging then uses this thumbnail as its TransferDataProvider.
    putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", true);
    IDProviderDndHelper.createDragHandler(this, DnDConstants.ACTION_COPY_OR_MOVE, ThumbNail.this);
    IDProviderDndHelper.createDropHandler(this, DnDConstants.ACTION_COPY_OR_MOVE,
        new TransferDataHandlerAdapter() {

          @Override
          public boolean acceptTransfer(final TransferEvent transferEvent) {

            // Internal media drags are accepted only as real moves: a dragged folder is refused
            // when it is this tile's own element, and a dragged medium is refused when this
            // element is already its parent. For example, dropping an image back onto its own
            // folder is rejected. Externalizable data is always accepted with the requested
            // action, and anything else is rejected.
            if (IDProviderDndHelper.isInternalDataFlavor(transferEvent)
                && transferEvent.getTransferable().isDataFlavorSupported(DndHelper.MEDIA_DATA_FLAVOR)) {
              final int action = transferEvent.getAction();
              IDProvider element = IDProviderDndHelper.getInstance().getDraggedElement(transferEvent.getTransferable());
              if ((element != null) && MediaFolder.class.isAssignableFrom(element.getClass())) {
                IDProvider currentElement = getThumbNailInfo().getIDProvider();
                if (!element.equals(currentElement)) {
                  transferEvent.accept(action);
                  return true;
                }
              } else if ((element != null) && Media.class.isAssignableFrom(element.getClass())) {
                final Media media = MediaDndHelper.getInstance().getDraggedElement(transferEvent.getTransferable(), DndHelper.MEDIA_DATA_FLAVOR);
                if (media != null) {
                  final IDProvider parent = media.getParent();
                  final IDProvider currentElement = getThumbNailInfo().getIDProvider();
                  if ((parent != null) && !parent.equals(currentElement)) {
                    transferEvent.accept(action);
                    return true;
                  }
                }
              }
            } else if (IDProviderDndHelper.isExternalizableDataFlavor(transferEvent)) {
              final int action = transferEvent.getAction();
              transferEvent.accept(action);
              return true;
            }

            transferEvent.reject();
            return false;
          }

          @Override
          public boolean consumeTransfer(final TransferEvent transferEvent) {
            // The drop target is the GUI tree element the UIStoreAgent returns for this tile's
            // element. Internal media data is handed to consumeDrop with the event's action,
            // external data to consumeExternalDrop, and any other flavour is not consumed.
            if (transferEvent == null) {
              return false;
            }
            GuiStoreElement uiElement = _broker.<UIStoreAgent>requireSpecialist(UIStoreAgent.TYPE)
                .getUiElement(getThumbNailInfo().getIDProvider());

            if (transferEvent.getTransferable().isDataFlavorSupported(DndHelper.MEDIA_DATA_FLAVOR)) {

              List<TransferDataItem<IDProvider>> draggedElements = IDProviderDndHelper.getInstance().getDraggedElements(transferEvent);
              IDProviderDndHelper.consumeDrop(_broker, transferEvent.getAction(), draggedElements, uiElement);
              return true;
            } else if (IDProviderDndHelper.isExternalizableDataFlavor(transferEvent)) {
              IDProviderDndHelper.consumeExternalDrop(transferEvent.getTransferable(), uiElement);
              return true;
            } else return false;

          }
        });
  }

  @Override
  public Collection<TransferDataItem<IDProvider>> getTransferableDataItems() {
    final List<TransferDataItem<IDProvider>> result = new ArrayList<>();
    if (_selectionListener != null) {
      final ComponentSelectionModel<ThumbNail> selectionModel = _selectionListener.getSelectionModel();

      if (selectionModel != null) {
        Collection<ThumbNail> thumbNails = selectionModel.getSelectedComponents();
        if (!thumbNails.isEmpty()) {
          for (final ThumbNail thumbNail : thumbNails) {
            if (Media.class.isAssignableFrom(thumbNail.getThumbNailInfo().getIDProvider().getClass()) ||
                MediaFolder.class.isAssignableFrom(thumbNail.getThumbNailInfo().getIDProvider().getClass())) {
              TransferDataItem<IDProvider> items = thumbNail.getTransferDataItem();
              result.add(items);
            }
          }
        } else if (Media.class.isAssignableFrom(_thumbNailInfo.getIDProvider().getClass()) ||
            MediaFolder.class.isAssignableFrom(_thumbNailInfo.getIDProvider().getClass())) {
          TransferDataItem<IDProvider> dataItem = getTransferDataItem();
          result.add(dataItem);
        }
      }
    }


    return result;
  }


  @Override
  public void eraseFlavorMappedDataItems(final DataFlavor dataflavor) {
  }

  @Override
  public boolean isEraseSupporting() {
    return false;
  }

  /**
   * The assert only runs when assertions are enabled; the item is built for the element's own
   * project with a null third argument.
   */
  private TransferDataItem<IDProvider> getTransferDataItem() {
    final Project project = _thumbNailInfo.getIDProvider().getProject();
    assert project != null;

    return IDProviderTransferDataItems.create(_thumbNailInfo.getIDProvider(), project, null, _broker);
  }

  @Override
  protected Dimension getDimension() {
    return new Dimension(WIDTH, HEIGHT);
  }

  @Override
  public String getDisplayName() {
    if (_thumbNailInfo != null) {
      // Once info is present, the name comes from the UIAgent for its element, so it can differ
      // from the element's raw name.
      return _broker.<UIAgent>requireSpecialist(UIAgent.TYPE).getDisplayName(_thumbNailInfo.getIDProvider());
    }
    return super.getDisplayName();
  }

  public void setSelectionListener(final ThumbNailView value) {
    _selectionListener = value;
  }

  /**
   * Also used as the label panel's background, so the label strip always matches the media-store
   * "basic" colour.
   */
  protected Color getSelectionColor() {
    return GUIResources.getColor(Store.Type.MEDIASTORE, "basic");
  }

  /**
   * Sets selected flag.
   *
   * @param value flag
   */
  public void setSelected(final boolean value) {
    // Listeners are told only about real changes, so calling setSelected(true) twice notifies
    // once.
    if (_selected != value) {
      _selected = value;

      if (_selectionListener != null) {
        _selectionListener.selectionChanged(this, value);
      }
    }
  }

  /**
   * Notifies the selection listener of a selection event of the given type.
   *
   * @param eventType kind of selection
   */
  public void setSelected(final ThumbNailSelectionEvent.EventType eventType) {
    // Events are dropped when there is no listener or when canSelect is false, so tiles outside an
    // AccessThumbNailView or a search dialog ignore clicks.
    if ((_selectionListener != null) && canSelect()) {
      _selectionListener.multiSelectionChanged(new ThumbNailSelectionEvent(this, eventType));
    }
  }

  /**
   * Displays the context menu.
   *
   * @param e mouse event
   */
  public void showMenu(final MouseEvent e) {
    // Search result views never get a context menu; in other selectable views the event is passed
    // to the view, which is cast to AccessThumbNailView.
    if (canSelect() && (_selectionListener != null)
      && !(_selectionListener instanceof ThumbnailResultView)) {
      ((AccessThumbNailView) _selectionListener).showMenu(e);
    }
  }

  /**
   * Opens the thumbnail.
   */
  @Override
  public void show() {
    // Opening is delegated to gotoStoreElement so subclasses can change what opening means.
    gotoStoreElement();
  }

  /**
   * Gotos the store element.
   */
  protected void gotoStoreElement() {
    ((AccessThumbNailView) _selectionListener).show(this);
  }

  /**
   * Returns <code>true</code> if the thumbnail is selectable.
   *
   * @return flag
   */
  public boolean canSelect() {
    // Inside a SearchDialog window tiles are always selectable, whatever their listener; elsewhere
    // the listener must be an AccessThumbNailView.
    if (SwingUtilities.getWindowAncestor(this) instanceof SearchDialog) {
      return true;
    } else {
      return (_selectionListener != null) && _selectionListener instanceof AccessThumbNailView;
    }
  }

  /**
   * Returns the default border.
   *
   * @return default border
   */
  public Border getDefaultBorder() {
    return _defaultBorder;
  }

  /**
   * Sets the default border.
   *
   * @param border border
   */
  public void setDefaultBorder(final Border border) {
    _defaultBorder = border;
  }

  /**
   * Returns <code>true</code> if the thumbnail is selected.
   *
   * @return flag
   */
  public boolean isSelected() {
    return _selected;
  }

  /**
   * Paints an error message.
   *
   * @param g        graphics context
   * @param errText error message
   */
  private void paintError(final Graphics g, final String errText) {
    g.setColor(ERRORCOLOR);
    g.setFont(FONT_NORMAL);
    final FontMetrics fm = g.getFontMetrics();
    // The text is placed below a reserved band 1.5 font heights tall, centred in the remaining
    // height.
    final int rcHeight = (int) (fm.getHeight() * 1.5);
    final Insets insets = getInsets();
    final int height = getHeight() - (insets.top + insets.bottom);
    final int width = getWidth() - (insets.left + insets.right);

    // Shifting right by one halves the value: in a 130-pixel-wide content area, text 50 pixels
    // wide starts at x = 40. For the vertical position, with a font height of 14 (band 21) and a
    // content height of 150, the baseline is ((150 - 21 - 14) >> 1) + 21 + top inset + descent =
    // 78 + top inset + descent.
    int textX = (width - fm.stringWidth(errText)) >> 1;
    int textY = ((height - rcHeight - fm.getHeight()) >> 1) + rcHeight + insets.top + fm.getDescent();

    g.drawString(errText, textX, textY);
  }

  /**
   * Paints the thumbnail and queues it for loading while no icon is available.
   */
  @Override
  public void paintComponent(final Graphics g) {
    // Each paint without an icon hands the info to the ThumbNailManager for loading and draws
    // "loading…" in the error colour until an icon exists.
    super.paintComponent(g);

    final Icon thumbnailIcon = getThumbnailIcon();
    if (thumbnailIcon == null) {
      ThumbNailManager.getInstance().putThumbNail(_thumbNailInfo);
    }

    if (thumbnailIcon == null) {
      paintError(g, "loading\u2026");
    }
  }

  /**
   * IDProviders get their UI display name from the UIAgent, other elements their plain name; a
   * null element or a null name yields an empty string, so path building never sees null.
   */
  private String getDisplayName(final StoreElement storeElement) {
    String mediaName = null;
    if (storeElement != null) {
      if (storeElement instanceof IDProvider) {
        mediaName = _broker.<UIAgent>requireSpecialist(UIAgent.TYPE).getDisplayName((IDProvider) storeElement);
      } else {
        mediaName = storeElement.getName();
      }
    }

    if (mediaName != null) {
      return mediaName;
    } else {
      return "";
    }
  }

  @Override
  public String getToolTipText(final MouseEvent event) {
    return constructToolTip();
  }

  /**
   * The path is built by prepending ancestor names while each ancestor still has a parent, so the
   * topmost root is left out: root/Folder/Sub/img gives "Folder/Sub/img". The language name is
   * added in brackets. Media tooltips are HTML and add the extension and byte size, which for
   * pictures come from the project's original resolution. Any other element shows only its display
   * name. Any exception is logged, and its text becomes the tooltip.
   */
  private String constructToolTip() {
    try {
      final IDProvider idProvider = _thumbNailInfo.getIDProvider();
      final Language language = _thumbNailInfo.getLanguage();
      String langInfo = (language != null) ? " [" + language.getName() + "]" : "";
      String path = getDisplayName(idProvider);
      for (StoreElement parent = idProvider.getParent(); (parent != null) && (parent.getParent() != null); parent = parent.getParent()) {
        path = getDisplayName(parent) + "/" + path;
      }
      String type = path + langInfo;
      if (idProvider instanceof Media) {
        Media media = (Media) idProvider;
        if (media.getType() == Media.FILE) {
          File file = (File) media.getMediaContent(language);
          if (file != null) {
            type = type + "<p>" + file.getExtension() + "<p>" + file.getSize() + " Bytes";
          }
        } else if (media.getType() == Media.PICTURE) {
          Picture picture = (Picture) media.getMediaContent(language);
          Resolution originalRes = media.getStore().getProject().getOriginalResolution();
          if (picture != null) {
            PictureResolution res = picture.getPictureResolution(originalRes);
            if (res != null) {
              type = type + "<p>" + res.getExtension() + "<p>" + res.getSize() + " Bytes";
            }
          }
        }
        return "<html><center><font family='Arial'>" + type + "</font></center></html>";
      } else {
        return getDisplayName(idProvider);
      }
    } catch (Exception e) {
      Logging.logError("error constructing thumbnail tooltip", e, ThumbNail.class);
      return e + ": " + e.getMessage();
    }
  }

  @Override
  public String toString() {
    // Delegates to the thumbnail info.
    return _thumbNailInfo.toString();
  }
}
