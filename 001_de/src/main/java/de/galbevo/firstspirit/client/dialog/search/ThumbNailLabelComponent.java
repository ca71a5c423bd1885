/*
 * A vertically stacked panel of labels describing one search-result element. The stack holds the
 * element's name, an optional parent path and remote-project line, and an info line showing the
 * value of the active sort criterion. Labels are created lazily and reused, so calling updateView
 * again on the same panel updates the text of existing labels instead of adding new ones. A
 * highlight string stored on the panel is painted behind every matching substring in each label.
 * setSelected and setUseStoreBackground together decide whether a primary or secondary selection
 * color fills the background.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.dialog.UserCompareMode;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Label component for thumbnails.
 */
public class ThumbNailLabelComponent extends JPanel
{
  /**
   * A single short date-and-time formatter for the default locale, shared by every instance
   * through the synchronized getter.
   */
  private final static transient DateFormat DATE_TIME_INSTANCE = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  /**
   * Used as the EmptyBorder's top (6) and left (0) padding in updateView.
   */
  private final static int HORIZONTAL_INSETS = 6;
  private final static int VERTICAL_INSETS = 0;

  /**
   * Fill color painted behind text that matches the highlight string.
   */
  private final static Color HIGHLIGHT_COLOR = new Color(228,202,216);
  /**
   * Default foreground color of every HighlightableLabel.
   */
  private final static Color TEXT_COLOR = new Color(124,124,124);

  private IDProvider _element;

  private String _highlight;

  private HighlightableLabel _label;
  private HighlightableLabel _infoLabel;
  private HighlightableLabel _pathLabel;
  private HighlightableLabel _projectLabel;

  /**
   * Builds an empty panel with _element unset. The labels appear only once updateView is called.
   */
  public ThumbNailLabelComponent()
  {
  }

  public ThumbNailLabelComponent(final SpecialistsBroker broker, final IDProvider element, final boolean displayPath)
  {
    this(broker, element, displayPath, null);
  }

  public ThumbNailLabelComponent(final SpecialistsBroker broker, final IDProvider element, final boolean displayPath, final SortCriterion sortCriterion)
  {
    // Users are shown by login, the default compare mode of the search.
    this(broker, element, displayPath, sortCriterion, UserCompareMode.LOGIN);
  }

  /**
   * Builds the view as the primary selection, then sets the GUI test name to the element's uid if
   * it has one, otherwise its name.
   */
  public ThumbNailLabelComponent(final SpecialistsBroker broker, final IDProvider element, final boolean displayPath, final SortCriterion sortCriterion, final UserCompareMode userCompareMode)
  {
    updateView(broker, element, displayPath, sortCriterion, userCompareMode, true);

    GuiUtil.setGuiTestName(this, element.hasUid() ? element.getUid() : element.getName());
  }

  public static synchronized DateFormat getDateTimeInstance()
  {
    return DATE_TIME_INSTANCE;
  }

  /**
   * NAME is filtered out before the info switch, so that switch needs no default branch.
   */
  @findbugs.SuppressWarnings("SF_SWITCH_NO_DEFAULT")
  public final void updateView(final SpecialistsBroker broker, final IDProvider element, final boolean displayPath, final SortCriterion sortCriterion, final UserCompareMode userCompareMode, final boolean isPrimarySelection)
  {
    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

    _element = element;

    // Layout and border are set again on every call, which is harmless when a renderer reuses the
    // same panel.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(new EmptyBorder(HORIZONTAL_INSETS, VERTICAL_INSETS, 0, 0));

    // update the name label
    final HighlightableLabel label = updateNameLabel(broker, element);
    // When the feature flag is on, GuiUtil styles the name label. Otherwise a locked element is
    // shown bold and a write-locked one italic, with both giving bold italic. For color, a pending
    // task wins over an unreleased status, and black is the fallback.
    if (TsFeatures.TS_185151.isEnabled())
    {
      GuiUtil.updateElementLabel(_element, label, true);
    }
    else
    {
      // set font/text color
      int style = Font.PLAIN;
      if (element.isLocked())
      {
        style |= Font.BOLD;
      }

      if (element.getWriteLock())
      {
        style |= Font.ITALIC;
      }

      label.setFont(label.getFont().deriveFont(style));

      if (element.hasTask())
      {
        label.setForeground(GUIResources.getColor("workflow"));
      }
      else if (element.isReleaseSupported() && element.getReleaseStatus() != IDProvider.RELEASED)
      {
        label.setForeground(GUIResources.getColor("changed"));
      }
      else
      {
        label.setForeground(Color.BLACK);
      }
    }

    // update path label if needed
    if (displayPath)
    {
      // Walks up the parent chain until it reaches null or a Store, collecting display names from
      // nearest to farthest. Reversing the list gives root-first order, so a chain B → A → store
      // becomes "A/B".
      final List<String> parentPath = new ArrayList<String>();
      IDProvider parent = element.getParent();
      while (parent != null && !(parent instanceof Store))
      {
        parentPath.add(broker.requireSpecialist(UIAgent.TYPE).getDisplayName(parent));
        parent = parent.getParent();
      }
      if (!parentPath.isEmpty())
      {
        Collections.reverse(parentPath);
        final HighlightableLabel pathLabel = updateLabel(_pathLabel, StringUtil.implode(parentPath, "/"));
        _pathLabel = pathLabel;
        // The path label is drawn underlined by HighlightableLabel.paintComponent.
        pathLabel.underline(true);
      }

      // An element from a project other than the broker's current one gets a "remote project:
      // name" line in a brightened color.
      if (element.getProject().getId() != broker.requireSpecialist(ProjectAgent.TYPE).getId())
      {
        final HighlightableLabel projectLabel = updateLabel(_projectLabel, localizationAgent.getMessage("fs.client.gui.tree.store_RemoteProject") + ": " + element.getProject().getName());
        _projectLabel = projectLabel;
        projectLabel.setForeground(projectLabel.getForeground().brighter());
      }
    }

    // The info line is built as " - value - ". Creation date and creator fall back to a localized
    // "unknown" text when the element is not a DefaultStoreElement or has no value. Here the
    // element's own data is used, without the Dataset-to-parent mapping that the comparator
    // applies.
    if (sortCriterion != null && sortCriterion != SortCriterion.NAME)
    {
      // update info label if needed
      final StringBuilder buffer = new StringBuilder();
      buffer.append(" - ");
      switch (sortCriterion)
      {
        case LAST_MODIFIER:
        {
          buffer.append(userCompareMode.getDisplayName(element.getRevision().getEditor()));
          break;
        }
        case MODIFICATION_DATE:
        {
          buffer.append(getDateTimeInstance().format(new Date(element.getRevision().getCommitOrCreationTime())));
          break;
        }
        case CREATION_DATE:
        {
          final Date date = element instanceof DefaultStoreElement ? ((DefaultStoreElement) element).getCreatedDate() : null;
          if (date != null)
          {
            buffer.append(getDateTimeInstance().format(date));
          }
          else
          {
            buffer.append(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.ThumbNailLabelComponent_Unknown"));
          }
          break;
        }
        case CREATOR:
        {
          final User user = element instanceof DefaultStoreElement ? ((DefaultStoreElement) element).getCreatedBy() : null;
          if (user != null)
          {
            buffer.append(userCompareMode.getDisplayName(user));
          }
          else
          {
            buffer.append(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.ThumbNailLabelComponent_Unknown"));
          }
          break;
        }
      }
      buffer.append(" - ");

      final HighlightableLabel infoLabel = updateLabel(_infoLabel, buffer.toString());
      _infoLabel = infoLabel;
      // Italic font is applied on every update, on top of the label's reduced size.
      infoLabel.setFont(infoLabel.getFont().deriveFont(Font.ITALIC));
    }

    setUseStoreBackground(isPrimarySelection);
  }

  /**
   * The name label is created and added once, and always first, so it stays at the top of the
   * stack. Its text is the snippet header in the context language.
   */
  private HighlightableLabel updateNameLabel(final SpecialistsBroker broker, final IDProvider element)
  {
    if (_label == null)
    {
      _label = new HighlightableLabel("");
      add(_label);
    }

    final Language language = broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
    final SnippetProvider snippetProvider = broker.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(element);
    final String label = snippetProvider.getHeader(language);
    _label.setLabelText(label);

    return _label;
  }

  /**
   * A new label gets a font 2 points smaller and is appended below the existing labels. An
   * existing label only has its text replaced, keeping its position and font.
   */
  private HighlightableLabel updateLabel(HighlightableLabel label, final String text)
  {
    if (label == null)
    {
      label = new HighlightableLabel(text);
      label.setFont(label.getFont().deriveFont(label.getFont().getSize() - 2f));
      add(label);
    }
    else
    {
      label.setLabelText(text);
    }

    return label;
  }

  /**
   * Only stores the string. It takes effect the next time the labels paint.
   */
  public void highlight(final String highlight)
  {
    _highlight = highlight;
  }

  /**
   * Must be called to mark the label selected/focused by a renderer. This eventually requires repainting the component.
   */
  public void setSelected(final boolean selected)
  {
    // Opacity decides whether the background color set by setUseStoreBackground is actually
    // painted.
    if (selected)
    {
      setOpaque(true);
    }
    else
    {
      setOpaque(false);
    }
  }

  public void setUseStoreBackground(final boolean primarySelection)
  {
    // The primary selection uses the store type's "basic" color, and any other selection uses the
    // "secondary-selection" color. _element must already be set by updateView.
    setBackground(primarySelection
      ? GUIResources.getColor(_element.getStore().getType(), "basic")
      : GUIResources.getColor("secondary-selection"));
  }

  /**
   * A non-static inner class, so every label reads the enclosing panel's _highlight.
   */
  private class HighlightableLabel extends JLabel
  {
    private boolean _underline;

    private HighlightableLabel(final String text)
    {
      super(text);

      setForeground(TEXT_COLOR);
      setBorder(new EmptyBorder(1, 1, 1, 6));
    }

    /**
     * @return true if label must be underlined, false otherwise
     */
    public boolean underline()
    {
      return _underline;
    }

    /**
     * Activates/deactivates underlining of the label text.
     *
     * @param value if true, label must be underlined, false otherwise
     */
    public void underline(final boolean value)
    {
      _underline = value;
    }

    /**
     * Sets the text of the label.
     *
     * @param text the text to be set.
     */
    public void setLabelText(final String text)
    {
      setText(text);
    }

    /**
     * Sets the normalized text of the label as non-breaking HTML.
     *
     * @param text the text to be set.
     */
    @Override
    public void setText(final String text)
    {
      // Every text is normalized, prefixed with "<html><nobr>" and rendered as HTML on a single
      // line. This includes the text passed to the constructor.
      super.setText("<html><nobr>" + XmlUtilities.normalizeText(text));
    }

    @Override
    protected void paintComponent(final Graphics g)
    {
      final Color oldColor = g.getColor();

      // Highlight rectangles and the underline are both capped at this width, so they never run
      // past the label's content area.
      final int maxX = getWidth() - getInsets().left - getInsets().right;

      // Tags are stripped so that matching and pixel widths apply to the visible text, not to the
      // HTML prefix.
      String string = StringUtil.removeTags(getText());

      // highlight background (if highlight string exists)
      if (_highlight != null)
      {
        g.setColor(HIGHLIGHT_COLOR);
        if (string != null)
        {
          // Matches the cleaned search pattern case-insensitively. For "Homepage" with highlight
          // "page", the rectangle runs from left inset + width("Home") to left inset +
          // width("Homepage"), capped at maxX.
          final Matcher matcher = Pattern.compile(SearchPanel.cleanSearchPattern(_highlight), Pattern.CASE_INSENSITIVE).matcher(string);
          while (matcher.find())
          {
            final int start = getInsets().left + g.getFontMetrics().stringWidth(string.substring(0, matcher.start()));

            int end = getInsets().left + g.getFontMetrics().stringWidth(string.substring(0, matcher.end()));
            if (end > maxX)
            {
              end = maxX;
            }

            g.fillRect(start, getInsets().top, end - start, g.getFontMetrics().getHeight());
          }
        }
      }
      // Restores the original color so the underline and the text are not drawn in the highlight
      // color.
      g.setColor(oldColor);

      // draw the underline if activated
      if (underline())
      {
        // The underline starts at the left inset and ends at the plain text's pixel width, capped
        // at maxX.
        int end = g.getFontMetrics().stringWidth(string);
        if (end > maxX)
        {
          end = maxX;
        }
        final int lineY = getHeight() - getInsets().bottom - 1;
        g.drawLine(getInsets().left, lineY, end, lineY);
      }

      // The label is painted last, so its text sits on top of the highlight rectangles.
      super.paintComponent(g);
    }
  }
}
