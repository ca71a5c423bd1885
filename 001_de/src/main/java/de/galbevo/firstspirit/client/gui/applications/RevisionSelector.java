/*
 * A Swing control for stepping through the revisions of an element and picking one, keeping one
 * slot of a Navigator in step with a display of revision id, date, editor and comment. setElement
 * or setNavigator installs a Navigator, and the inner NavigatorPanel registers itself as that
 * navigator's change listener. When the slot's value changes, valueChanged calls changeRevision.
 * changeRevision updates the labels on the event thread, notifies RevisionSelectionListeners and
 * refreshes which arrow buttons are enabled. getComponent builds the panel lazily, and setElement
 * uses that panel without a null check, so getComponent must run before setElement.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.StringUtil;
import de.galbevo.common.event.Notifyable;
import de.galbevo.common.event.SimpleNotifier;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.VisualComparisonHelper;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.Navigator;
import de.galbevo.firstspirit.client.gui.NavigatorHost;
import de.galbevo.firstspirit.client.gui.tree.store.RevisionSelectorDialog;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.StoreElements;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Displays a chooser to select the different revisions of an editable element.
 *
 */
public class RevisionSelector<S extends Enum<S>> {
  // the slot to use for the navigation
  private final S _slot;
  /**
   * Supplies the GUI locale, the resource bundle for tooltips and labels, and the project used for
   * the first complete revision.
   */
  private final GuiHost _guiHost;
  /**
   * Source of the LocalizationAgent for revision comments, and passed to the revision selector
   * dialog.
   */
  private final SpecialistsBroker _broker;
  /**
   * Parent component for the browse dialog and for error dialogs raised in valueChanged.
   */
  private final Component _owner;
  /**
   * Medium date and time format in the GUI language, shared by the popup menu entries and the
   * revision info label.
   */
  private final DateFormat _dateFormat;
  // the opened element
  private IDProvider _element;
  // the navigator
  private Navigator<S, Revision> _navigator;
  // the notifier type for the version changed event
  private SimpleNotifier<RevisionSelectionListener, Revision> _notifier;
  // the navigation panel
  private JComponent _panel;
  // the panel information
  private NavigatorPanel _navigatorPanel;

  /**
   * Returns -1 when there is no navigator or the slot holds no revision.
   */
  public long getRevisionId() {
    Revision revision = getRevision();
    return revision == null ? -1 : revision.getId();
  }

  /**
   * Returns null without a navigator; otherwise returns the navigator's current value for this
   * slot, which may itself be null.
   */
  public Revision getRevision() {
    final Navigator<S, Revision> navigator = getNavigator();
    if (navigator == null) {
      return null;
    }

    return navigator.get(_slot);
  }

  /**
   * Creates a new navigator selector.
   *
   * @param slot   the slot identifier to use
   * @param host   the gui host
   * @param broker the specialists broker
   * @param owner  the window where to open dialogs
   */
  public RevisionSelector(final S slot,
                          final GuiHost host,
                          final SpecialistsBroker broker,
                          final Component owner) {
    _slot = slot;
    _guiHost = host;
    _broker = broker;
    _owner = owner;
    _dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, host.getGuiLanguage().getLocale());
    // Translates notifyListeners(revision) into a revisionChanged call on each registered
    // listener.
    _notifier = new SimpleNotifier<RevisionSelectionListener, Revision>(this, new Notifyable<RevisionSelectionListener, Revision>() {
      public void notify(final RevisionSelectionListener listener, final Revision argument) {
        listener.revisionChanged(argument);
      }
    });
  }

  public Component getOwner() {
    return _owner;
  }

  public IDProvider getElement() {
    return _element;
  }

  /**
   * Replaces only the element reference; the navigator, listener registration and display stay as
   * they are, while the change-arrow actions now pass this element's revision provider.
   */
  public void setElementWithoutDestroyingNavigator(final IDProvider element) {
    _element = element;
  }


  /**
   * Opens a new element within this navigator selector.
   *
   * @param element the element to open
   * @param revision    the version of the provider to show
   */
  public void setElement(final IDProvider element,
                         Revision revision) {
    // Non-null only after getComponent has built the navigation, which setElement relies on.
    final NavigatorPanel navigatorPanel = _navigatorPanel;

    // The old navigator is detached before it is replaced, so its later events no longer reach the
    // panel; unregister accepts a null navigator.
    navigatorPanel.unregister(getNavigator());

    // Guards the navigator swap together with the synchronized getNavigator.
    synchronized (this) {
      // A null element clears the navigator and forces a null revision, so the display update
      // below compares null with null and leaves the labels unchanged.
      if (element == null) {
        _navigator = null;
        revision = null;
      } else {
        // The navigator is a view over the element's revision providers, filtered to the revisions
        // visible for that element.
        final NavigatorHost<S, Revision> host = new NavigatorHost<S, Revision>(StoreElements.collectRevisionProviders(element));
        _navigator = host.getView((Filter) AccessImplUtil.getVisibleRevisionsFilter(element));
        // Installs the dialog that navigator.select opens from the browse button, chosen by the
        // element's store type.
        _navigator.setSelector(RevisionSelectorDialog.createSelector(_guiHost, _broker, null, _navigator, element.getStore().getType()));
        // Positions the slot once before the panel registers, so this initial step is not reported
        // to the panel.
        _navigator.next(_slot, null);
        navigatorPanel.register(getNavigator());

        // Without an explicit revision, the element's own revision is the one shown.
        if (revision == null) {
          revision = element.getRevision();
        }

        if (revision != null) {
          // If the requested revision is absent from the navigator, only the revision passed to
          // the display falls back to the element's revision; the slot keeps the position set by
          // next.
          try {
            _navigator.set(_slot, revision);
          } catch (NoSuchElementException e) {
            // The revision requested does no longer exist.
            revision = element.getRevision();
          }
        }
      }
    }

    _element = element;

    // An old value of null makes any non-null revision count as a change. propagate is false, so
    // opening an element does not call the RevisionSelectionListeners from here.
    navigatorPanel.changeRevision(null, revision, false);

    // The enabled state is applied on the event thread after this method returns.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        navigatorPanel.setEnabled(enableNavigatorPanel());
      }
    });
  }

  /**
   * True only when a navigator is installed and setEnabled(false) has not been called.
   */
  private boolean enableNavigatorPanel() {
    return getNavigator() != null && _enabled;
  }

  /**
   * Sets the navigator to display.
   *
   * @param navigator the navigator to display
   */
  public void setNavigator(final Navigator<S, Revision> navigator) {
    // Before getComponent the panel is null, so the navigator is only stored; getComponent later
    // calls this method again to register it and refresh the display.
    final NavigatorPanel navigatorPanel = _navigatorPanel;

    if (navigatorPanel != null) {
      navigatorPanel.unregister(getNavigator());
    }

    synchronized (this) {
      _navigator = navigator;
      if (navigatorPanel != null) {
        navigatorPanel.register(getNavigator());
      }
    }

    if (navigatorPanel != null) {
      // Shows the new navigator's current slot value without notifying listeners.
      navigatorPanel.changeRevision(null, _navigator.get(_slot), false);

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          navigatorPanel.setEnabled(enableNavigatorPanel());
        }
      });
    }
  }

  public GuiHost getGuiHost() {
    return _guiHost;
  }

  /**
   * Returns the navigator used by this panel.
   *
   * @return the navigator used by this panel
   */
  public synchronized Navigator<S, Revision> getNavigator() {
    return _navigator;
  }

  /**
   * Notifies listeners about the new version.
   *
   * @param provider the new revision
   */
  private void changedVersion(final Revision provider) {
    // Called from changeRevision only when propagate is true.
    _notifier.notifyListeners(provider);
  }

  /**
   * Adds an element listener.
   *
   * @param revisionSelectionListener the listener to add
   */
  public void addRevisionSelectionListener(final RevisionSelectionListener revisionSelectionListener) {
    _notifier.addListener(revisionSelectionListener);
  }

  /**
   * Removes an element listener.
   *
   * @param revisionSelectionListener the listener to remove
   */
  public void removeRevisionSelectionListener(final RevisionSelectionListener revisionSelectionListener) {
    _notifier.removeListener(revisionSelectionListener);
  }

  /**
   * Returns the component to embed into a GUI.
   *
   * @return the component to embed into a GUI
   */
  public JComponent getComponent() {
    // The first call builds the panel and then, if a navigator was set earlier, re-runs
    // setNavigator so the new panel registers with it and shows its revision.
    if (_panel == null) {
      _panel = buildNavigation();
      if (_navigator != null) {
        setNavigator(_navigator);
      }

      // Applies the enabled flag, which may have been set before the panel existed.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          _navigatorPanel.setEnabled(enableNavigatorPanel());
        }
      });
    }

    return _panel;
  }

  /**
   * Zero-width border columns and rows surround a single content row: the button strip at its
   * preferred width and the revision display filling the rest.
   */
  private JComponent buildNavigation() {
    final double b = 0;
    final double p = TableLayoutConstants.PREFERRED;
    final double f = TableLayoutConstants.FILL;
    final double[] columns = {b, p, f, b};
    final double[] rows = {b, p, b};
    final TableLayout tableLayout = new TableLayout(columns, rows);

    tableLayout.setHGap(5);
    tableLayout.setVGap(2);

    final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
    final JPanel panel = new JPanel(tableLayout);

    _navigatorPanel = new NavigatorPanel();

    // Row 1 is the middle row between the two zero-height border rows.
    int row = 1;

    panel.add(_navigatorPanel.getNavigators(), cb.at(1, row, TableLayoutConstraintsBuilder.Align.FULL, TableLayoutConstraintsBuilder.Align.CENTER));
    panel.add(_navigatorPanel.getDisplay(), cb.at(2, row, TableLayoutConstraintsBuilder.Align.FULL, TableLayoutConstraintsBuilder.Align.CENTER));

    return panel;
  }

  /**
   * Stores the flag so that later refreshes respect it, and applies it at once if the panel
   * already exists.
   */
  public void setEnabled(boolean enabled) {
    _enabled = enabled;

    if (_navigatorPanel != null) {
      _navigatorPanel.setEnabled(_enabled);
    }
  }

  /**
   * Holds the tooltip resource key for each navigation button; the two MORE buttons have none and
   * get no tooltip.
   */
  enum NavigatorButtons {
    YOUNGER("fs-resource.fs.client.gui.tree.store.DataProviderComparisonView_Younger"),
    YOUNGER_MORE,
    OLDER("fs-resource.fs.client.gui.tree.store.DataProviderComparisonView_Older"),
    OLDER_MORE,
    YOUNGER_CHANGE("fs-resource.fs.client.gui.tree.store.DataProviderComparisonView_YoungerRelated"),
    OLDER_CHANGE("fs-resource.fs.client.gui.tree.store.DataProviderComparisonView_OlderRelated");

    private String _tooltip;

    NavigatorButtons() {
      this(null);
    }

    NavigatorButtons(final String tooltip) {
      _tooltip = tooltip;
    }

    public String getTooltip() {
      return _tooltip;
    }
  }

  /**
   * Starts enabled, so the buttons follow the navigator until setEnabled(false) is called.
   */
  private boolean _enabled = true;

  /**
   * Owns the buttons and labels and listens to the current navigator. Navigator.next moves toward
   * older revisions and previous toward younger ones, matching hasNext driving the OLDER buttons.
   */
  private class NavigatorPanel implements ValueChangeListener {
    /**
     * Set while the browse dialog is open, so valueChanged ignores events raised meanwhile; the
     * browse action then calls changeRevision itself once with the result.
     */
    final AtomicBoolean _selecting = new AtomicBoolean();
    final EnumMap<NavigatorButtons, JButton> _buttons = new EnumMap<NavigatorButtons, JButton>(NavigatorButtons.class);
    private StoreHoverButton _selectButton;
    private JPanel _revisionDisplay;
    private JLabel _revisionInfo;
    private JLabel _revisionId;
    /**
     * Cached on first use by getFirstCompleteRevision.
     */
    private Long _firstCompleteRevision;

    NavigatorPanel() {

    }

    /**
     * Enabling does not switch every button on; it recomputes each arrow from hasNext and
     * hasPrevious, while the browse button follows the flag directly.
     */
    public void setEnabled(final boolean enabled) {
      if (enabled) {
        updateButtonsEnabledState();
      } else {
        for (final JButton button : _buttons.values()) {
          button.setEnabled(enabled);
        }
      }

      if (_selectButton != null) {
        _selectButton.setEnabled(enabled);
      }
    }

    public JPanel getNavigators() {
      // Each navigation action reads the navigator when clicked rather than capturing it, so the
      // buttons keep working after setElement or setNavigator.
      final StoreHoverButton older = new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          final Navigator<S, Revision> navigator = getNavigator();
          if (navigator != null) {
            navigator.next(_slot);
          }
        }
      }, null, IconLibrary.ARROW_LEFT);
      older.setToolTipText(getGuiHost().getResourceBundle().getStringOrBase(NavigatorButtons.OLDER.getTooltip()));
      _buttons.put(NavigatorButtons.OLDER, older);

      final ToolButton olderMore = new ToolButton.Builder()
              .action(new AbstractAction() {
                public void actionPerformed(final ActionEvent e) {
                  more(_slot, false);
                }
              })
              .icon(IconLibrary.diffMoreEnabled)
              .disabled(IconLibrary.diffMoreDisabled)
              .hover(IconLibrary.diffMoreHover)
              .pressed(IconLibrary.diffMorePressed)
              .toggable(true)
              .build();
      _buttons.put(NavigatorButtons.OLDER_MORE, olderMore);

      // This listener and the next one mirror rollover between the arrow and its more button, so
      // the pair highlights as one control.
      older.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          olderMore.getModel().setRollover(older.getModel().isRollover());
        }
      });
      olderMore.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          older.getModel().setRollover(olderMore.getModel().isRollover());
        }
      });

      final StoreHoverButton younger = new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          final Navigator<S, Revision> navigator = getNavigator();
          if (navigator != null) {
            navigator.previous(_slot);
          }
        }
      }, null, IconLibrary.ARROW_RIGHT);
      younger.setToolTipText(getGuiHost().getResourceBundle().getStringOrBase(NavigatorButtons.YOUNGER.getTooltip()));
      _buttons.put(NavigatorButtons.YOUNGER, younger);

      final ToolButton youngerMore = new ToolButton.Builder()
              .action(new AbstractAction() {
                public void actionPerformed(final ActionEvent e) {
                  more(_slot, true);
                }
              })
              .icon(IconLibrary.diffMoreEnabled)
              .disabled(IconLibrary.diffMoreDisabled)
              .hover(IconLibrary.diffMoreHover)
              .pressed(IconLibrary.diffMorePressed)
              .toggable(true)
              .build();
      _buttons.put(NavigatorButtons.YOUNGER_MORE, youngerMore);

      younger.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          youngerMore.getModel().setRollover(younger.getModel().isRollover());
        }
      });
      youngerMore.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          younger.getModel().setRollover(youngerMore.getModel().isRollover());
        }
      });

      // Unlike the plain older arrow, this passes the element's revision provider to next; it does
      // nothing when no element is set.
      final StoreHoverButton olderChange = new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          final Navigator<S, Revision> navigator = getNavigator();
          final IDProvider element = getElement();
          if (navigator != null && element != null) {
            navigator.next(_slot, element.asRevisionProvider());
          }
        }
      }, null, new OverlayIcon(IconLibrary.ARROW_LEFT, IconLibrary.diffOverlayChangedSmall));
      olderChange.setToolTipText(getGuiHost().getResourceBundle().getStringOrBase(NavigatorButtons.OLDER_CHANGE.getTooltip()));
      _buttons.put(NavigatorButtons.OLDER_CHANGE, olderChange);

      final StoreHoverButton youngerChange = new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          final Navigator<S, Revision> navigator = getNavigator();
          final IDProvider element = getElement();
          if (navigator != null && element != null) {
            navigator.previous(_slot, element.asRevisionProvider());
          }
        }
      }, null, new OverlayIcon(IconLibrary.ARROW_RIGHT, IconLibrary.diffOverlayChangedSmall));
      youngerChange.setToolTipText(getGuiHost().getResourceBundle().getStringOrBase(NavigatorButtons.YOUNGER_CHANGE.getTooltip()));
      _buttons.put(NavigatorButtons.YOUNGER_CHANGE, youngerChange);

      _selectButton = new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          final Navigator<S, Revision> navigator = getNavigator();
          if (navigator == null) {
            return;
          }

          // Kept so changeRevision can tell whether the dialog changed anything and can restore
          // this value if the dialog returns null.
          final Revision oldRevision = navigator.get(_slot);

          final Revision newRevision;
          try {
            // The flag is cleared in finally, so a failing dialog cannot leave valueChanged muted.
            _selecting.set(true);
            newRevision = navigator.select(_owner, _slot);
          } finally {
            _selecting.set(false);
          }

          // If the dialog returns null, changeRevision writes the old revision back into the slot
          // and blanks the labels.
          changeRevision(oldRevision, newRevision, true);
        }
      }, null, IconLibrary.CST_search_normal);
      _selectButton.setToolTipText(getGuiHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.RevisionSelectorDialog_BrowseRevisions"));

      // Column widths: older arrow, more, younger arrow, more, a 5-pixel gap, a column 5 pixels
      // wider than a button holding the older-change arrow centred, the younger-change arrow,
      // another gap, then the browse button at index 8.
      final double button = older.getPreferredSize().width;
      final double more = IconLibrary.diffMoreEnabled.getIconWidth();
      final double b = 5;
      final double p = TableLayoutConstants.PREFERRED;
      final double[] columns = {button, more, button, more, b, button + b, button, b, button};
      final double[] rows = {p};
      final TableLayout componentLayout = new TableLayout(columns, rows);

      componentLayout.setHGap(0);
      componentLayout.setVGap(0);

      final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
      final JPanel panel = new JPanel();
      panel.setLayout(componentLayout);

      panel.add(older, cb.at(0, 0, TableLayoutConstraintsBuilder.Align.CENTER, TableLayoutConstraintsBuilder.Align.CENTER));
      panel.add(_buttons.get(NavigatorButtons.OLDER_MORE), cb.at(1, 0, TableLayoutConstraintsBuilder.Align.CENTER, TableLayoutConstraintsBuilder.Align.CENTER));
      panel.add(_buttons.get(NavigatorButtons.YOUNGER), cb.at(2, 0, TableLayoutConstraintsBuilder.Align.CENTER, TableLayoutConstraintsBuilder.Align.CENTER));
      panel.add(_buttons.get(NavigatorButtons.YOUNGER_MORE), cb.at(3, 0, TableLayoutConstraintsBuilder.Align.CENTER, TableLayoutConstraintsBuilder.Align.CENTER));
      panel.add(_buttons.get(NavigatorButtons.OLDER_CHANGE), cb.at(5, 0, TableLayoutConstraintsBuilder.Align.CENTER, TableLayoutConstraintsBuilder.Align.CENTER));
      panel.add(_buttons.get(NavigatorButtons.YOUNGER_CHANGE), cb.at(6, 0, TableLayoutConstraintsBuilder.Align.CENTER, TableLayoutConstraintsBuilder.Align.CENTER));
      panel.add(_selectButton, cb.at(8, 0, TableLayoutConstraintsBuilder.Align.CENTER, TableLayoutConstraintsBuilder.Align.CENTER));

      return panel;
    }

    /**
     * Acts only when the toggle has just been switched on; a click that deselects it does nothing.
     */
    protected void more(final S slot, final boolean younger) {
      final JButton button = _buttons.get(younger ? NavigatorButtons.YOUNGER_MORE : NavigatorButtons.OLDER_MORE);
      final Navigator<S, Revision> navigator = getNavigator();
      if (button.isSelected() && navigator != null) {
        Revision current = navigator.get(slot);

        // An empty slot is stepped once so the window has a revision to centre on.
        if (current == null) {
          current = navigator.next(slot);
        }

        // Requests 10 revisions on one side of current and none on the other, the sides swapped by
        // the younger flag. current is then removed so only neighbours are listed, and an empty
        // result shows no popup.
        final List<Revision> window = navigator.getWindow(current, younger ? 10 : 0, younger ? 0 : 10);
        window.remove(current);

        if (!window.isEmpty()) {
          // Clearing the toggle when the popup hides lets the next click open it again.
          final JPopupMenu popup = new JPopupMenu() {
            public void setVisible(final boolean b) {
              if (!b) {
                button.setSelected(false);
              }
              super.setVisible(b);
            }
          };

          final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

          for (final Revision revision : window) {
            // Each entry reads id, commit or creation time, and localized comment, for example 42
            // followed by the formatted date and the comment, joined by " - ".
            final JMenuItem item = new JMenuItem(revision.getId() + " - " + _dateFormat.format(revision.getCommitOrCreationTime()) + " - " + localizationAgent.getRevisionComment(revision.getComment()));

            if (isRevisionHidden(revision)) {
              item.setForeground(UIManager.getColor("textInactiveText"));
            }

            item.addActionListener(new ActionListener() {
              public void actionPerformed(final ActionEvent e) {
                final Navigator<S, Revision> navigator = getNavigator();
                if (navigator != null) {
                  // Only sets the slot; the resulting navigator event updates the display through
                  // valueChanged.
                  navigator.set(slot, revision);
                }
              }
            });
            popup.add(item);
          }

          // Shown below the more button and shifted left by one arrow icon width.
          popup.show(button, -IconLibrary.ARROW_LEFT.getIconWidth(), button.getHeight());
        }
      }
    }

    /**
     * Built once. The labels created here are the ones changeRevision writes to, so the display
     * must exist before a revision change runs its event-thread update.
     */
    public JComponent getDisplay() {
      if (_revisionDisplay == null) {
        _revisionInfo = new JLabel();
        _revisionId = new JLabel();
        _revisionId.setOpaque(true);
        _revisionId.setBackground(new Color(240, 240, 240));
        _revisionId.setBorder(BorderFactory.createCompoundBorder(
                new CustomLineBorder(new Color(200, 200, 200), 0, 1, 0, 0),
                new CustomLineBorder(new Color(240, 240, 240), 2, 5, 2, 2)
        ));

        final double b = 0;
        final double p = TableLayoutConstants.PREFERRED;
        final double f = TableLayoutConstants.FILL;
        // Border, info label filling the width, 2-pixel gap, id label at preferred width, border.
        final double[] columns = {b, f, 2, p, b};
        final double[] rows = {b, f, b};
        final TableLayout tableLayout = new TableLayout(columns, rows);
        final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
        final JPanel panel = new JPanel(tableLayout);

        panel.setOpaque(true);
        panel.setBorder(UIManager.getBorder("TextField.border"));
        panel.setBackground(UIManager.getColor("TextField.background"));

        panel.add(_revisionInfo, cb.at(1, 1, TableLayoutConstraintsBuilder.Align.LEFT, TableLayoutConstraintsBuilder.Align.CENTER));
        panel.add(_revisionId, cb.at(3, 1, TableLayoutConstraintsBuilder.Align.RIGHT, TableLayoutConstraintsBuilder.Align.FULL));

        _revisionDisplay = panel;
      }

      return _revisionDisplay;
    }

    /**
     * Does nothing when the two revisions are equal according to Objects.equal. Otherwise it
     * computes both label texts on the calling thread and applies them on the event thread.
     */
    protected void changeRevision(final Revision oldRevision, final Revision newRevision, final boolean propagate) {
      if (!Objects.equal(oldRevision, newRevision)) {
        final String revisionLabel = getGuiHost().getResourceBundle().getStringOrBase("fs-resource.fs.client.gui.tree.store.DataProviderComparisonView_Version");

        final String revisionId;
        final String revisionInfo;

        // A null new revision is undone in the navigator by setting the old revision again, and
        // both labels get a single space.
        if (newRevision == null) {
          final Navigator<S, Revision> navigator = getNavigator();
          if (navigator != null) {
            navigator.set(_slot, oldRevision);
          }

          revisionId = " ";
          revisionInfo = " ";
        } else {
          // For revision 42 this is the localized version label followed by " #42", wrapped in
          // html.
          revisionId = "<html>" + revisionLabel + " #" + Long.toString(newRevision.getId()) + "</html>";

          // The nowrap span keeps date, editor and comment on one line; the editor is skipped when
          // empty.
          final StringBuilder revisionInfoBuilder = new StringBuilder("<html><span style=\"white-space:nowrap;\">");
          revisionInfoBuilder
                  .append("<b>")
                  .append(_dateFormat.format(new Date(newRevision.getCreationTime())))
                  .append("</b>")
                  .append(" ");
          if (!StringUtil.isEmpty(newRevision.getEditor())) {
            revisionInfoBuilder.append(newRevision.getEditor()).append(' ');
          }

          revisionInfoBuilder
                  .append("- ")
                  .append(_broker.requireSpecialist(LocalizationAgent.TYPE).getRevisionComment(newRevision.getComment()));
          revisionInfoBuilder.append("</span></html>");

          revisionInfo = revisionInfoBuilder.toString();
        }

        // Greys the text for hidden revisions, which include a null revision.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            _revisionId.setText(revisionId);
            _revisionInfo.setText(revisionInfo);

            final Color foreground = isRevisionHidden(newRevision) ? UIManager.getColor("textInactiveText") : UIManager.getColor("textText");
            _revisionId.setForeground(foreground);
            _revisionInfo.setForeground(foreground);
          }
        });

        // Listeners hear only about changes made by the user or through navigator events, not
        // about the initial display from setElement or setNavigator.
        if (propagate) {
          changedVersion(newRevision);
        }

        // Skipped while disabled, so a disabled selector keeps its buttons off.
        if (enableNavigatorPanel()) {
          updateButtonsEnabledState();
        }
      }
    }

    /**
     * hasNext and hasPrevious are evaluated inside the event-thread task, against the navigator
     * captured when the method is called.
     */
    private void updateButtonsEnabledState() {
      final Navigator<S, Revision> navigator = getNavigator();
      if (navigator != null) {
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          public void run() {
            boolean hasOlder = navigator.hasNext(_slot);
            _buttons.get(NavigatorButtons.OLDER).setEnabled(hasOlder);
            _buttons.get(NavigatorButtons.OLDER_CHANGE).setEnabled(hasOlder);
            _buttons.get(NavigatorButtons.OLDER_MORE).setEnabled(hasOlder);

            boolean hasYounger = navigator.hasPrevious(_slot);
            _buttons.get(NavigatorButtons.YOUNGER).setEnabled(hasYounger);
            _buttons.get(NavigatorButtons.YOUNGER_CHANGE).setEnabled(hasYounger);
            _buttons.get(NavigatorButtons.YOUNGER_MORE).setEnabled(hasYounger);
          }
        });
      }
    }

    /**
     * Hidden means null, older than the first complete revision, or with a comment starting "@ ".
     * With a first complete revision of 100, revision 99 is hidden and 100 is not.
     */
    private boolean isRevisionHidden(final Revision revision) {
      return revision == null
              || revision.getId() < getFirstCompleteRevision()
              || StringUtil.startsWith(revision.getComment(), "@ ");
    }

    /**
     * Only a ProjectImpl provides the value; any other project yields -1, which hides no revision
     * with a non-negative id.
     */
    private long getFirstCompleteRevision() {
      if (_firstCompleteRevision == null) {
        final Project project = _guiHost.getProject();
        _firstCompleteRevision = project instanceof ProjectImpl ? ((ProjectImpl) project).getFirstCompleteRevision().getId() : -1;
      }

      return _firstCompleteRevision;
    }

    /**
     * Reacts only to "element" changes whose source is this selector's slot, and not while the
     * browse dialog runs. A RuntimeException from changeRevision becomes an error dialog saying
     * whether the element was archived or not found.
     */
    public void valueChanged(final ValueChangeEvent event) {
      if (!_selecting.get()) {
        final Object feature = event.getFeature();
        if ("element".equals(feature) && _slot.equals(event.getSource())) {
          final Revision oldRevision = (Revision) event.getOldValue();
          final Revision newRevision = (Revision) event.getNewValue();

          try {
            changeRevision(oldRevision, newRevision, true);
          } catch (RuntimeException e) {
            final String message;
            if (VisualComparisonHelper.elementArchived(getGuiHost(), newRevision, newRevision, e)) {
              message = getGuiHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store_DiffElementArchived");
            } else {
              message = getGuiHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store_DiffElementNotFound");
            }

            CMSDialog.showErrorDialog(getOwner(), message
                    , e
            );
          }
        }
      }
    }

    /**
     * Registers this panel as change listener at the given navigator.
     */
    public void register(final Navigator<S, Revision> navigator) {
      // register assumes a non-null navigator; both callers pass the current navigator right after
      // one has been installed.
      navigator.addChangeListener(this);
    }

    /**
     * Accepts null, since the selector may have had no navigator yet.
     */
    public void unregister(final Navigator<S, Revision> navigator) {
      if (navigator != null) {
        navigator.removeChangeListener(this);
      }
    }
  }
}
