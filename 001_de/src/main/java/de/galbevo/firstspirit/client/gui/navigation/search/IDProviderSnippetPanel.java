package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UiSettingsAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FontAdjustmentForLabel;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.snippets.FallbackSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A specialized snippet panel that displays an IDProvider.
 *
 */
public class IDProviderSnippetPanel extends JPanel {
  /**
   * Width of snippet icons.
   */
  public static final int ICON_WIDTH = 36;
  /**
   * Marker stored in the cache for elements known to have no thumbnail, so the lookup is not
   * repeated; it is never returned to callers.
   */
  static final Icon EMPTY_ICON = new ImageIcon();
  private static final int MINIMUM_HEIGHT = 34;
  static final int PREVIEW_IMAGE_MAX_SIZE = Images.DEFAULT_PREVIEW_IMAGE_MAX_SIZE;

  protected Cache<Object, Icon> _iconCache;
  private final SpecialistsBroker _broker;
  private final JLabel _icon;
  private final JLabel _text;
  private RendererLabel _additionalText;
  private final JLabel _description;
  protected JLabel _thumb;
  private String _regexp;
  private IconOverlayProvider _iconOverlayProvider;
  private Color _backgroundColor;
  private final GridBagConstraints _additionalTextConstraints;
  private int _minimumHeight;

  protected final AtomicBoolean _loading;

  /**
   * @param broker a FirstSprit Specialists Broker.
   * @param displayThumbnail if {@code true} a thumbnail label will be shown.
   */
  public IDProviderSnippetPanel(final SpecialistsBroker broker, final boolean displayThumbnail) {
    // Default icon cache holds 30 entries.
    this(broker, displayThumbnail, 30);
  }

  /**
   * @param broker a FirstSprit Specialists Broker.
   * @param displayThumbnail if {@code true} a thumbnail label will be shown.
   */
  public IDProviderSnippetPanel(final SpecialistsBroker broker,
                                final boolean displayThumbnail,
                                final int iconCacheSize) {
    super(new GridBagLayout());
    _loading = new AtomicBoolean(false);
    _iconCache = Cache.Factory.create(iconCacheSize, false);

    // The layout is a grid: icon spans rows 0 and 1 in column 0, text and description sit in
    // column 1, the optional thumbnail spans three rows in column 2.
    final GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0d, 0d,
        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(0, 3, 0, 0), 0, 0);
    _broker = broker;

    // icon
    c.gridheight = 2;
    c.insets = new Insets(3, 3, 0, 0);
    _icon = new JLabel();
    add(_icon, c);

    // text
    c.weightx = 1;
    c.gridx++;
    c.gridheight = 1;
    c.insets = new Insets(0, 3, 0, 0);
    c.fill = GridBagConstraints.HORIZONTAL;
    _text = new RendererLabel();
    add(_text, c);

    // description
    _description = new RendererLabel();
    _description.setForeground(UIManager.getColor("textInactiveText"));
    c.gridy++;
    // The description takes the spare vertical space so text stays at the top.
    c.weighty = 1;
    add(_description, c);

    // thumbnail
    if (displayThumbnail) {
      _thumb = new ThumbLabel();
      _thumb.setVisible(false);
      c.gridx++;
      c.gridy = 0;
      c.gridheight = 3;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 0;
      c.weighty = 0;
      c.anchor = GridBagConstraints.CENTER;
      add(_thumb, c);
    }

    // The constraints are reshaped for row 2 under the text column and kept for the additional
    // text label, which is added lazily.
    c.weightx = 1;
    c.gridheight = 1;
    c.gridy = 2;
    c.gridx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    _additionalTextConstraints = c;

    _minimumHeight = MINIMUM_HEIGHT;
  }

  public boolean isLoading() {
    return _loading.get();
  }

  /**
   * A null text removes the additional label from the layout; a non-null text re-adds it if it was
   * removed.
   */
  public final void setAdditionalText(final String text) {
    if (text != null) {
      // The label is created lazily and added whenever it is not attached to the panel. The label
      // is italic and two points smaller than the base font (one from RendererLabel, one here).
      if (_additionalText == null) {
        _additionalText = new RendererLabel(-1.0f);
        _additionalText.setForeground(UIManager.getColor("textInactiveText"));
        final Font font = _additionalText.getFont();
        _additionalText.setFont(font.deriveFont(Font.ITALIC, font.getSize() - 1.0f));
      }
      if (_additionalText.getParent() == null) {
        add(_additionalText, _additionalTextConstraints);
        validate();
      }
      _additionalText.setText(text);
    } else if (_additionalText != null) {
      _additionalText.setText(null);
      remove(_additionalText);
      validate();
    }
  }

  public SpecialistsBroker getBroker() {
    return _broker;
  }

  public void setMinimumHeight(final int minimumHeight) {
    if (minimumHeight != _minimumHeight) {
      _minimumHeight = minimumHeight;
      validate();
    }
  }

  @Override
  public Dimension getMinimumSize() {
    final Dimension size = super.getMinimumSize();
    // The minimum height also lifts the preferred height, so rows never shrink below it, 34 pixels
    // by default.
    if (size.height < _minimumHeight) {
      size.height = _minimumHeight;
    }
    return size;
  }

  @Override
  public Dimension getPreferredSize() {
    final Dimension size = super.getPreferredSize();
    if (size.height < _minimumHeight) {
      size.height = _minimumHeight;
    }
    return size;
  }

  /**
   * @param broker a FirstSprit Specialists Broker.
   * @param displayThumbnail if {@code true} a thumbnail label will be shown.
   * @param element the IDProvider to display.
   */
  public IDProviderSnippetPanel(final SpecialistsBroker broker, final boolean displayThumbnail, final IDProvider element) {
    this(broker, displayThumbnail);
    set(element);
  }

  /**
   * Sets the search text to be highlighted in the string formats.
   *
   * @param searchString a search text.
   */
  public void setSearchString(final String searchString) {
    // An invalid pattern leaves highlighting off instead of failing later during rendering.
    _regexp = null;
    if (searchString != null) {
      final String regExp = SearchUtil.toRegExp(searchString);
      try {
        Pattern.compile(regExp);
        _regexp = regExp;
      } catch (PatternSyntaxException ignore) {
      }
    }
  }

  /**
   * Adds an overlay icon provider.
   *
   * @param iconOverlayProvider the overlay provider.
   */
  public void setIconOverlayProvider(final IconOverlayProvider iconOverlayProvider) {
    _iconOverlayProvider = iconOverlayProvider;
  }

  /**
   * Clears this snippet.
   */
  public void clear() {
    _text.setText("");
    if (_additionalText != null) {
      _additionalText.setText("");
    }
    _description.setText("");
    _icon.setIcon(null);
    if (_thumb != null) {
      _thumb.setIcon(null);
    }
    _regexp = null;
  }

  /**
   * Puts the panel in to a loading state.
   */
  public void loading() {
    _loading.set(true);
    _text.setText("");
    if (_additionalText != null) {
      _additionalText.setText("");
    }
    // The description shows a localized loading message while icons show spinners; the loading
    // flag is not cleared by set or clear.
    _description.setText(_broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.applications.Browser_Loading"));
    _icon.setIcon(IconLibrary.loaderProgressSmallTabs);
    if (_thumb != null) {
      _thumb.setIcon(IconLibrary.loaderProgressSmallGrey_disabled);
    }
  }

  /**
   * Fills the panel with the data of the specified IDProvider object.
   *
   * @param element an IDProvider object.
   */
  @SuppressWarnings("deprecation")
  public final void set(final IDProvider element) {
    // Expects a non-null element; it is dereferenced throughout.
    _description.setText("");

    Icon icon = StoreElementIcons.getIcon(element);
    if (_iconOverlayProvider != null) {
      final Icon overlayIcon = _iconOverlayProvider.getOverlayIcon(element);
      if (overlayIcon != null) {
        icon = new OverlayIcon(icon, overlayIcon);
      }
    }
    _icon.setIcon(icon);

    // Locked shows bold, write-locked italic; both combine to bold italic.
    int style = Font.PLAIN;
    if (element.isLocked()) {
      style |= Font.BOLD;
    }
    if (element.getWriteLock()) {
      style |= Font.ITALIC;
    }
    _text.setFont(_text.getFont().deriveFont(style));

    // Text color priority: open task, then unreleased changes, then the store's default font
    // color.
    if (element.hasTask()) {
      _text.setForeground(GUIResources.getColor("workflow"));
    } else if (element.isReleaseSupported() && !element.isReleased()) {
      _text.setForeground(GUIResources.getColor("changed"));
    } else {
      _text.setForeground(GUIResources.getColor(element.getStore().getType(), "font"));
    }

    final ContextAgent contextAgent = _broker.requireSpecialist(ContextAgent.TYPE);

    // get language
    final Language language = contextAgent.getLanguage();

    FallbackSnippetProvider.FallbackImpl fallback = FallbackSnippetProvider.fallback();
    if (_broker.requireSpecialist(UiSettingsAgent.TYPE).useUidAsDisplayName()) {
      fallback = fallback.useUiName();
    }
    final SnippetProvider snippetProvider = _broker.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(element, fallback);

    // set text
    String text = snippetProvider.getHeader(language);
    if (_regexp == null) {
      // Header text is inserted into HTML unescaped; a remote element gets its project name
      // appended in grey.
      _text.setText("<html><span style=\"white-space: nowrap;\"><b>" + text + "</b>" + getRemoteSuffix(element));
    } else {
      text = GuiUtil.getHighlightedString(text, _regexp, false);
      _text.setText("<html><span style=\"white-space: nowrap;\"><b>" + text + "</b>" + getRemoteSuffix(element));
    }
    // Minimum width of 1 lets the label shrink below its text width so the panel can be narrower
    // than long headers.
    _text.setMinimumSize(new Dimension(1, _text.getMinimumSize().height));

    // description
    final String description = snippetProvider.getExtract(language);
    // The description is always passed through highlighting, even when _regexp is null.
    _description.setText("<html><span style=\"white-space: nowrap;\">" + GuiUtil.getHighlightedString(description, _regexp, false));

    // thumbnail
    if (_thumb != null) {
      final Icon thumbnail = getThumbnail(element, language, snippetProvider);
      _thumb.setIcon(thumbnail);
      _thumb.setVisible(thumbnail != null);
    }

    // background
    setBackground(getBackgroundColor(element));
  }

  private static String getRemoteSuffix(final StoreElement element) {
    final StringBuilder buffer = new StringBuilder();
    if (StoreElements.isRemote(element)) {
      buffer.append("&nbsp;&nbsp;")
          .append("<font color='#C4C4C4'>")
          .append(element.getProject().getName())
          .append("</font>");
    }
    return buffer.toString();
  }

  /**
   * Returns the thumbnail for a given element.
   *
   * @param element an IDProvider object.
   * @param language the language.
   *
   * @return the thumbnail.
   */
  protected Icon getThumbnail(final IDProvider element, final Language language, final SnippetProvider snippetProvider) {
    if (_thumb == null) {
      return null;
    }

    // Cached per element; a cached EMPTY_ICON means no thumbnail, null means not looked up yet.
    Icon result = _iconCache.get(element);
    if (result == EMPTY_ICON) {
      return null;
    }
    if (result != null) {
      return result;
    }

    result = generateThumbnail(element, language, snippetProvider);
    _iconCache.set(element, result != null ? result : EMPTY_ICON);
    return result;
  }

  /**
   * Prefers the image from the snippet provider and falls back to the element's own image.
   */
  Icon generateThumbnail(final IDProvider element, final Language language, final SnippetProvider snippetProvider) {
    final Icon icon = Images.getIcon(snippetProvider, language);
    if (icon != null) {
      return icon;
    }

    return Images.getIcon(element, language);
  }

  public void setBackgroundColor(final Color backgroundColor) {
    _backgroundColor = backgroundColor;
  }

  /**
   * Determines the background color for a given element.
   *
   * @param element an IDProvider object.
   *
   * @return the background color to use.
   */
  public Color getBackgroundColor(final IDProvider element) {
    // Without an explicit color, the store type's basic color is used.
    if (_backgroundColor == null) { return GUIResources.getColor(element.getStore().getType(), "basic"); }
    return _backgroundColor;
  }

  public void clearIconCache() {
    _iconCache.clear();
  }

  /**
   * Interface for overlay icon providers.
   *
   */
  public interface IconOverlayProvider {
    /**
     * Returns the overlay icon for a given IDProvider.
     *
     * @param element the element.
     *
     * @return the icon.
     */
    Icon getOverlayIcon(IDProvider element);
  }

  /**
   * Base font is one point smaller than the default. Preferred width is forced to 1 so long text
   * is clipped by the grid instead of widening it.
   */
  private static class RendererLabel extends JLabel {
    private RendererLabel() {
      this(-1.0f);
      FontAdjustmentForLabel.create(this);
    }

    private RendererLabel(final float fontSizeOffset) {
      final Font font = getFont();
      setFont(font.deriveFont(font.getSize() + fontSizeOffset));
    }

    @Override
    protected void paintComponent(final Graphics g) {
      GuiUtil.configureGraphics(g);
      super.paintComponent(g);
    }

    @Override
    public Dimension getPreferredSize() {
      final Dimension size = super.getPreferredSize();
      size.width = 1;
      return size;
    }
  }

  /**
   * Thumbnail column is always ICON_WIDTH (36) pixels wide, whatever the image size.
   */
  private static class ThumbLabel extends JLabel {
    private ThumbLabel() {
      setHorizontalAlignment(SwingConstants.CENTER);
      setBorder(BorderFactory.createCompoundBorder(
          new CustomLineBorder(0, 1, 0, 0),
          BorderFactory.createEmptyBorder(3, 3, 3, 3)
      ));
    }

    @Override
    public Dimension getPreferredSize() {
      return adjustWidth(super.getPreferredSize());
    }

    @Override
    public Dimension getMinimumSize() {
      return adjustWidth(super.getMinimumSize());
    }

    @Override
    public Dimension getMaximumSize() {
      return adjustWidth(super.getMaximumSize());
    }

    private static Dimension adjustWidth(final Dimension size) {
      size.width = ICON_WIDTH;
      return size;
    }
  }

  /**
   * @return the text label.
   */
  public JLabel getText() {
    return _text;
  }

  /**
   * @return the plain text of the text label.
   */
  public String getPlainText() {
    return StringUtil.stripHtml(_text.getText());
  }

  /**
   * @return the icon label.
   */
  public JLabel getIcon() {
    return _icon;
  }

  /**
   * @return the additional text or the empty string when no additional text was set
   */
  public String getAdditionalText() {
    if (_additionalText != null)
      return _additionalText.getText();
    return "";
  }

  /**
   * @return the plain additional text or the empty string when no additional text was set
   */
  public String getPlainAdditionalText() {
    if (_additionalText != null)
      return StringUtil.stripHtml(_additionalText.getText());
    return "";
  }

  /**
   * @return the thumbnail label.
   */
  public JLabel getThumb() {
    return _thumb;
  }

  /**
   * @return the description label.
   */
  public JLabel getDescription() {
    return _description;
  }

  /**
   * @return the plain text description.
   */
  public String getPlainDescription() {
    return StringUtil.stripHtml(_description.getText());
  }
}
