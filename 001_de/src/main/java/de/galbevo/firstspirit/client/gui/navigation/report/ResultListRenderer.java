/*
 * Renders the rows of a JList that holds plugin data objects, reusing this one panel for every
 * row. A null value is drawn as an animated loading indicator, while any other value gets its
 * header, extract, icon and thumbnail from the snippet provider and image loader and is then
 * styled by the plugin's DataStyling aspect. Hovering fills a second reused panel with the same
 * content plus buttons for the plugin's executable report items, which are gathered once and
 * cached. Per-list state (image observers and whether the cell height is fixed) lives in weak maps
 * keyed by the list, and start and close drive the image loader.
 */
package de.galbevo.firstspirit.client.gui.navigation.report;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataStyling;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ReportItemsProviding;
import de.galbevo.firstspirit.client.plugin.report.JavaClientExecutableReportItem;
import de.galbevo.firstspirit.client.plugin.report.ReportItem;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.client.ui.SnippetPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * {@link ResultList.ResultListRenderer ResultListRenderer} for displaying results of {@link de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessPlugin DataAccessPlugins}.
 *
 * @param <T> the type of the elements to render.
 *
 */
@SuppressWarnings("javadoc")
class ResultListRenderer<T> extends SnippetPanel
    implements ResultList.ResultListRenderer<T> {

  /**
   * Text color for every row unless the DataStyling aspect supplies one.
   */
  private final static Color DEFAULT_TEXT_COLOR = new Color(0x696b6f);

  private final DataSnippetProvider<T> _snippetProvider;
  private final ImageLoader<T> _imageLoader;
  private final ReportingDataAccessPluginWrapper<T> _plugin;
  private final JPanel _indicatorComponent;
  /**
   * One repaint observer per list; weak keys let a discarded list be collected together with its
   * observer.
   */
  private final WeakHashMap<JList<?>, ImageObserver> _observers;
  /**
   * Used as a weak set: a key is present once that list's fixed cell height has been set.
   */
  private final WeakHashMap<JList<?>, Void> _sized;

  /**
   * Built on the first hover and reused for every hover after that.
   */
  private SnippetPanel _mouseOver;
  /**
   * Stays null until the first getReportItems call, then holds the cached items.
   */
  private List<ReportItem<T>> _reportItems;
  private LoadingIndicator _loadingIndicator;

  ResultListRenderer(final SpecialistsBroker broker,
                     final ReportingDataAccessPluginWrapper<T> plugin,
                     final DataSnippetProvider<T> snippetProvider,
                     final ImageLoader<T> imageLoader) {
    super(broker, true);
    setIconWidth(22);
    setTextColor(DEFAULT_TEXT_COLOR);
    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));

    _plugin = plugin;
    _snippetProvider = snippetProvider;
    _imageLoader = imageLoader;
    _indicatorComponent = new JPanel(new BorderLayout(0, 0));
    _observers = new WeakHashMap<JList<?>, ImageObserver>();
    _sized = new WeakHashMap<JList<?>, Void>();
  }

  public void clearCache(final T object) {
    _imageLoader.clearCache(object);
  }

  @Override
  public JComponent getListCellRendererComponent(@SuppressWarnings("rawtypes") final JList list,
                                                 final Object value, final int index,
                                                 final boolean isSelected, final boolean cellHasFocus) {
    // A null element marks a row whose data is still loading, so the shared indicator panel is
    // returned instead of this panel.
    if (value == null) {
      if (_loadingIndicator == null) {
        _loadingIndicator = new LoadingIndicator(24);
      }

      ImageObserver observer = _observers.get(list);

      if (observer == null) {
        observer = new ListObserver(list);
        _observers.put(list, observer);
      }

      // The observer repaints the list as animation frames arrive; without it the indicator would
      // stay on its first frame.
      _loadingIndicator.setImageObserver(observer);
      _indicatorComponent.add(_loadingIndicator);
      _indicatorComponent.setOpaque(false);
      return _indicatorComponent;
    }

    // This panel is reused for every row, so the background is reset before each row is filled.
    setBackgroundColor(Color.WHITE);

    @SuppressWarnings("unchecked")
    final T object = (T) value;

    setText(_snippetProvider.getHeader(object, null));
    setDescription(_snippetProvider.getExtract(object, null));
    setIcon(_imageLoader.getIcon(object, false));
    setThumb(_imageLoader.getThumbnail(object, false));

    applyStyling(this, object);

    // Only the first non-null row rendered for each list sets the height, so every row of that
    // list then uses that row's preferred height.
    if (!_sized.containsKey(list)) {
      list.setFixedCellHeight(getPreferredSize().height);
      _sized.put(list, null);
    }

    return this;
  }

  /**
   * Without a DataStyling aspect, rows get a plain font, the default color and only a grey bottom
   * line. With the aspect, a null border color becomes white, so a 16-pixel left stripe is drawn
   * in every case. For example, a styling that returns null for the border gives a white stripe
   * and the grey line.
   */
  private void applyStyling(final SnippetPanel panel, final T object) {
    int textFontStyle = Font.PLAIN;
    Color textColor = null;
    Color borderColor = null;

    final DataStyling<T> styling = _plugin.getAspect(DataStyling.TYPE);
    if (styling != null) {
      textFontStyle = styling.getTextFontStyle(object);
      textColor = styling.getTextColor(object);
      borderColor = styling.getBorderColor(object);
      if (borderColor == null) borderColor = Color.WHITE;
    }

    if (textColor == null) textColor = DEFAULT_TEXT_COLOR;
    panel.setTextFontStyle(textFontStyle);
    panel.setTextColor(textColor);
    if (borderColor != null) {
      panel.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xc0c0c0)),
          BorderFactory.createMatteBorder(0, 16, 0, 0, borderColor)
      ));
    } else {
      panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xc0c0c0)));
    }
  }

  /**
   * Hover content matches the cell content, but a null icon or thumbnail leaves the label unset
   * after reset instead of passing null.
   */
  @Override
  public Component getMouseOverComponent(final JList<T> list, final T value, final int index) {
    if (_mouseOver == null) {
      _mouseOver = new SnippetPanel(getBroker(), true);
      _mouseOver.setIconWidth(22);
      _mouseOver.setTextColor(DEFAULT_TEXT_COLOR);
    }

    // The panel is shared across hovers, so content and actions from the previous element are
    // cleared first.
    _mouseOver.reset();
    _mouseOver.clearActions();
    _mouseOver.setText(_snippetProvider.getHeader(value, null));
    _mouseOver.setDescription(_snippetProvider.getExtract(value, null));

    final Icon icon = _imageLoader.getIcon(value, false);
    if (icon != null) {
      _mouseOver.setIcon(icon);
    }

    final Icon thumbnail = _imageLoader.getThumbnail(value, false);
    if (thumbnail != null) {
      _mouseOver.setThumb(thumbnail);
    }

    applyStyling(_mouseOver, value);

    _mouseOver.setBackgroundColor(FlatTreeUI.HOVER_BACKGROUND);

    // One context serves every item check and action for this element.
    final ReportContextImpl<T> context = new ReportContextImpl<T>(getBroker(), this, list, value);
    final List<ReportItem<T>> items = getReportItems();
    for (final ReportItem<T> item : items) {
      if (!item.isVisible(context)) {
        continue;
      }

      if (item instanceof JavaClientExecutableReportItem) {
        final JavaClientExecutableReportItem<T> executable = (JavaClientExecutableReportItem<T>) item;
        final Icon itemIcon = executable.getIcon(context);
        // Items that have an icon show no label, which gives icon-only buttons.
        String itemLabel = "";
        if (itemIcon == null) {
          itemLabel = executable.getLabel(context);
        }

        final AbstractAction action = new AbstractAction(itemLabel, itemIcon) {
          private static final long serialVersionUID = 1L;

          @Override
          public void actionPerformed(final ActionEvent e) {
            executable.execute(context);
          }
        };
        // Enabled state is read when the hover panel is built, not when the action is clicked.
        action.setEnabled(item.isEnabled(context));
        _mouseOver.addActionIfAbsent(action);
      }
    }

    return _mouseOver;
  }

  /**
   * Builds the list once and caches it even when it is empty, for example when the plugin has no
   * ReportItemsProviding aspect. Items that are not JavaClientExecutableReportItem are logged and
   * dropped, so the hover loop only receives executable items.
   */
  private List<ReportItem<T>> getReportItems() {
    if (_reportItems != null) {
      return _reportItems;
    }

    _reportItems = new ArrayList<ReportItem<T>>();

    final ReportItemsProviding<T> itemsProviding = _plugin.getAspect(ReportItemsProviding.TYPE);
    if (itemsProviding != null) {
      for (final ReportItem<T> item : itemsProviding.getItems()) {
        if (item instanceof JavaClientExecutableReportItem) {
          _reportItems.add(item);
        } else {
          Logging.logInfo("Unsupported item: " + item.getClass().getName(), ResultListRenderer.class);
        }
      }
    }

    return _reportItems;
  }

  /**
   * Starts the image loader; rows can request icons through it before this call as well.
   */
  public void start() {
    _imageLoader.start();
  }

  /**
   * Cancels the image loader's work; the renderer holds no other resources.
   */
  public void close() {
    _imageLoader.cancel();
  }

  private static class ListObserver implements ImageObserver {
    private final JList<?> _list;

    ListObserver(final JList<?> list) {
      _list = list;
    }

    @Override
    public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
      // A new animation frame or a complete image both trigger a repaint.
      if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
        // just repaint the currently visible rectangle
        _list.repaint(_list.getVisibleRect());
      }
      // Keeps receiving updates until the image is complete or loading aborted; returning false
      // stops further calls.
      return (infoflags & (ALLBITS | ABORT)) == 0;
    }
  }
}
