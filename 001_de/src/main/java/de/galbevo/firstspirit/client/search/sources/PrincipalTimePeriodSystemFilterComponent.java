/*
 * Turns one localized sentence into a row of Swing controls for a search filter: plain words
 * become labels, and the placeholders {today}, {user} and {created} become a period box, a
 * principal box and a created/changed-by box. Choosing the CUSTOM period adds a second row with
 * two date pickers whose dates are written into that period. Combo box and picker changes clear
 * the cached selection text and notify listeners with the current period pair held in a
 * SearchPeriodFilter. getSegment turns the current choices into an FSQL condition string, and
 * config puts the same restrictions into SearchSettings. Both need the panel built through
 * getComponent first, because the combo box getters call validate on the main panel.
 */
package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.common.gui.StatefulSelectionChangedListener;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.search.SearchFilter;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.DropShadowBorder;
import de.galbevo.firstspirit.common.gui.FsDatePicker;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.query.fsql.Comparator;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.storage.Revision;
import org.apache.commons.lang.time.FastDateFormat;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * System filter component for filtering a time period and changed by/ creator.
 */
@SuppressWarnings("unchecked")
class PrincipalTimePeriodSystemFilterComponent<T extends Pair<Date, Date>> implements SystemFilterComponent<T>, SegmentProvider, SearchFilter.SearchConfigCallback {
  /**
   * Identifier returned by getId for this filter component.
   */
  static final String ID = "user-time-period";
  /**
   * {@link SystemFilterComponent} time period.
   */
  private static final String SENTENCE_IDENTIFIER_TIMERANGE = "today";
  /**
   * {@link SystemFilterComponent} user.
   */
  private static final String SENTENCE_IDENTIFIER_USER = "user";
  /**
   * {@link SystemFilterComponent} {@link de.galbevo.firstspirit.client.search.sources.SearchPeriodFilter.Role#CREATED_BY}.
   */
  private static final String SENTENCE_IDENTIFIER_CREATED = "created";
  /**
   * Collection of the allowed locale variables.
   */
  private static final Collection<String> SENTENCE_IDENTIFIER = new ArrayList<String>();

  static {
    // Only these three placeholder names become combo boxes in createChangedByPanel; any other
    // braced word in the sentence is dropped and becomes neither a combo box nor a label.
    SENTENCE_IDENTIFIER.add(SENTENCE_IDENTIFIER_TIMERANGE);
    SENTENCE_IDENTIFIER.add(SENTENCE_IDENTIFIER_USER);
    SENTENCE_IDENTIFIER.add(SENTENCE_IDENTIFIER_CREATED);
  }

  /**
   * Used for building a time stamp as part of the generated {@link #getSegment() FSQL segment}.
   */
  private static final FastDateFormat SEGMENT_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

  /**
   * Source of the localization, project and user agents; each lookup goes through
   * requireSpecialist at the time of use instead of being kept in a field.
   */
  private final SpecialistsBroker _broker;
  /**
   * Root component returned by getComponent, created on the first call and reused afterwards.
   */
  private JComponent _component;
  private WideComboBox _principalComboBox;
  private WideComboBox _timerangeComboBox;
  private WideComboBox _changedCreatedByBox;
  /**
   * Holds the chosen period; its get() supplies the from/until pair used by getSegment and config
   * and the value passed to every listener, where null means no time restriction.
   */
  private final SearchPeriodFilter<T> _searchPeriodFilter;
  private final DateFormat _dateFormat;
  /**
   * Row of from/until pickers, created on first use and added to or removed from the second row of
   * _mainPanel as the CUSTOM period is selected or left.
   */
  private JPanel _datePanel;
  /**
   * Set by createChangedByPanel. getSegment and config create any missing combo box, and that
   * calls validate on this panel, so getComponent must have run first.
   */
  private JPanel _mainPanel;
  /**
   * Creation time of project revision 1, loaded once by getMinCreationDate and used as the lower
   * bound of both date pickers.
   */
  private Date _minCreationDate;
  /**
   * Last values read from the pickers by applyUserDefinedDates; either may be null, which
   * buildCombinedFromUtilLabel handles by leaving that date out.
   */
  private Date _selectionDateUntil;
  private Date _selectionDateFrom;
  /**
   * Notified in registration order by fireSelectionChanged; the list keeps duplicates, so a
   * listener added twice is called twice.
   */
  private final List<StatefulSelectionChangedListener<T>> _selectionListener;
  /**
   * Cached result of getSelectionString; fireSelectionChanged resets it to null so the next call
   * rebuilds it from the current component texts.
   */
  private String _selectionString;

  /**
   * Contains in order {@link JLabel}s and {@link WideComboBox}es of the panel.
   * Such that the {@link #getSelectionString()} returns correctly.
   */
  private final List<JComponent> _componentsInOrder;

  /**
   * Creates no Swing components; the panel and combo boxes are built lazily on the first
   * getComponent call. Dates are shown in the default locale's short format.
   */
  PrincipalTimePeriodSystemFilterComponent(SpecialistsBroker broker) {
    _broker = broker;
    _searchPeriodFilter = new SearchPeriodFilter<T>("SearchPeriodFilter");
    _dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    _componentsInOrder = new ArrayList<JComponent>();
    _selectionListener = new ArrayList<StatefulSelectionChangedListener<T>>();
  }

  public String getId() {
    return ID;
  }

  public JComponent getComponent() {
    // Built only once; later calls return the same instance with the 4-pixel empty border already
    // set.
    if (_component == null) {
      _component = createChangedByPanel();
      _component.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }
    return _component;
  }

  public Icon getIcon() {
    return IconLibrary.dateIcon_grey;
  }

  public String getTitle() {
    return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.search.sources.UserTimePeriodSystemFilterComponent_Title");
  }

  private SpecialistsBroker getBroker() {
    return _broker;
  }

  public void addSelectionListener(StatefulSelectionChangedListener<T> listener) {
    _selectionListener.add(listener);
  }

  public String getSelectionString() {
    // Concatenates the toText result of each sentence part in sentence order, each followed by one
    // space. For example, a label "Changed" and a principal box showing the current user give
    // "Changed " plus the localized "me" text plus " ". The result is empty when the panel was
    // never built.
    if (_selectionString == null) {
      StringBuilder result = new StringBuilder();
      for (final JComponent jComponent : _componentsInOrder) {
        // Every entry must carry a toText client property; createLabel and the three combo getters
        // set one on each component they add.
        final JComponentToText toText = (JComponentToText) jComponent.getClientProperty("toText");
        result.append(toText.toText()).append(' ');
      }
      _selectionString = result.toString();
    }
    return _selectionString;
  }

  public List<T> getSelection() {
    // Returns an empty list whatever is chosen; getSegment and config read the choices directly
    // from the combo boxes.
    return Collections.emptyList();
  }

  public SearchFilter getFilter() {
    return null;
  }

  private void fireSelectionChanged(T value, boolean state) {
    // Drops the cached selection text before notifying, so a listener that calls
    // getSelectionString sees the new choice.
    _selectionString = null;
    for (final StatefulSelectionChangedListener<T> listener : _selectionListener) {
      listener.selectionChanged(value, state);
    }
  }

  public void clearSelection() {
    // Reports the current period pair as deselected without changing any combo box.
    fireSelectionChanged(_searchPeriodFilter.get(), false);
  }

  public void selectAll() {
    fireSelectionChanged(_searchPeriodFilter.get(), true);
  }

  public void select(T value) {
    // The given value is ignored; like selectAll, this reports the current period pair as
    // selected.
    selectAll();
  }

  private JComponent createChangedByPanel() {
    _mainPanel = new JPanel();

    // Six columns: a preferred-width icon column, four MINIMUM columns that follow the minimum
    // sizes the combo getters set, and a FILL column that takes the remaining width. There are two
    // preferred-height rows, and row 1 is left for the date panel.
    final double[][] size = {{TableLayout.PREFERRED, TableLayout.MINIMUM, TableLayout.MINIMUM, TableLayout.MINIMUM, TableLayout.MINIMUM, TableLayout.FILL}, {TableLayout.PREFERRED, TableLayout.PREFERRED}};
    final LayoutManager layout = new TableLayout(size);
    _mainPanel.setLayout(layout);

    _mainPanel.add(new JLabel(getIcon()), "0, 0, 0, 0");
    final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);

    final String fullString = localizationAgent.getMessage("fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_UserDateFilter_full");

    // Splits on single spaces, so a placeholder is recognized only as a whole word such as {user}.
    // A word like "{user}," with trailing punctuation does not end with a brace and is shown as a
    // plain label.
    final String[] split = fullString.split(" ");
    for (int i = 0, splitLength = split.length; i < splitLength; i++) {
      final String word = split[i];
      // TableLayout constraints read "col1, row1, col2, row2", so this index is a column: word 0
      // sits in column 1, to the right of the icon. A dropped unknown placeholder still uses up
      // its column index.
      final int row = i + 1;
      if (word.startsWith("{") && word.endsWith("}")) {
        // The last '}' is the final character here, so substring strips exactly one brace on each
        // side: {today} yields today.
        final int lastIndex = word.lastIndexOf('}');
        final String identifier = word.substring(1, lastIndex);
        if (SENTENCE_IDENTIFIER.contains(identifier)) {
          // Matching placeholders become combo boxes in the order they occur in the sentence, and
          // _componentsInOrder mirrors that order for getSelectionString.
          if (SENTENCE_IDENTIFIER_TIMERANGE.equals(identifier)) {
            final WideComboBox timeRangeComboBox = getTimeRangeComboBox();
            _componentsInOrder.add(timeRangeComboBox);
            _mainPanel.add(timeRangeComboBox, row + ", 0," + row + ", 0");
          }
          else if (SENTENCE_IDENTIFIER_CREATED.equals(identifier)) {
            final WideComboBox changedCreatedComboBox = getChangedCreatedComboBox();
            _componentsInOrder.add(changedCreatedComboBox);
            _mainPanel.add(changedCreatedComboBox, row + ", 0," + row + ", 0");
          }
          else if (SENTENCE_IDENTIFIER_USER.equals(identifier)) {
            final WideComboBox userComboBox = getPrincipalComboBox();
            _componentsInOrder.add(userComboBox);
            _mainPanel.add(userComboBox, row + ", 0," + row + ", 0");
          }
        }
      }
      else {
        final JLabel label = createLabel(word);
        _componentsInOrder.add(label);
        _mainPanel.add(label, row + ", 0," + row + ", 0");
      }
    }
    return _mainPanel;
  }

  private JLabel createLabel(String message) {
    final JLabel label = new JLabel(message);
    // The toText property lets getSelectionString read every sentence part through one interface;
    // for a label it is just the label's text.
    label.putClientProperty("toText", new JComponentToText() {
      public String toText() {
        return label.getText();
      }
    });

    // The font is one point smaller than the default, matching the combo boxes, and the label uses
    // the non-selection colour so fixed words look different from choosable parts.
    label.setFont(label.getFont().deriveFont((label.getFont().getSize() - 1f)));
    label.setForeground(GuiSystemDataSearchSource.NON_SELECTION_FOREGROUND);
    return label;
  }

  private WideComboBox getTimeRangeComboBox() {
    if (_timerangeComboBox == null) {
      // The box lists every Period constant; JComboBox selects the first one initially, and that
      // becomes the starting period further down.
      final SearchPeriodFilter.Period[] values = SearchPeriodFilter.Period.values();
      _timerangeComboBox = new WideComboBox(values);
      _timerangeComboBox.setLightWeightPopupEnabled(true);
      _timerangeComboBox.putClientProperty("toText", new JComponentToText() {
        public String toText() {
          return String.valueOf(_timerangeComboBox.getSelectedItem());
        }
      });
      _timerangeComboBox.setFont(_timerangeComboBox.getFont().deriveFont(_timerangeComboBox.getFont().getSize() - 1f));
      _timerangeComboBox.setForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
      // Replaces the arrow button with one that reports a width of 0, so the box appears as an
      // inline word of the sentence rather than a dropdown.
      _timerangeComboBox.setUI(new BasicComboBoxUI() {
        @Override
        @findbugs.SuppressWarnings("SE_BAD_FIELD")
        protected JButton createArrowButton() {
          return new JButton() {
            @Override
            public int getWidth() {
              return 0;
            }
          };
        }
      });
      _timerangeComboBox.setRenderer(new TimestampListCellRenderer());
      _timerangeComboBox.addPopupMenuListener(new PopupMenuListener() {
        // When the list is reopened while CUSTOM is still selected and the date panel is visible,
        // the panel is added again to row 1 across columns 0 to 5 and the layout is redone.
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
          if (_timerangeComboBox.getSelectedItem() == SearchPeriodFilter.Period.CUSTOM) {
            if (getDatePanel().isVisible()) {
              _mainPanel.add(getDatePanel(), "0, 1, 5, 1");
              _mainPanel.validate();
            }
          }
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

        }

        public void popupMenuCanceled(PopupMenuEvent e) {

        }
      });
      _timerangeComboBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Swing sends DESELECTED for the old item and then SELECTED for the new one, and in both
          // calls getSelectedItem already returns the new item. Choosing CUSTOM shows the date
          // panel, and moving from CUSTOM to another period removes it.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            if (_timerangeComboBox.getSelectedItem() == SearchPeriodFilter.Period.CUSTOM) {
              _searchPeriodFilter.setPeriod((SearchPeriodFilter.Period) _timerangeComboBox.getSelectedItem());
              _mainPanel.add(getDatePanel(), "0, 1, 5, 1");
              _mainPanel.validate();
            }
          }
          else if (e.getStateChange() == ItemEvent.DESELECTED) {
            if (_timerangeComboBox.getSelectedItem() != SearchPeriodFilter.Period.CUSTOM) {
              _mainPanel.remove(getDatePanel());
              _mainPanel.validate();
            }
          }
          // Runs for both events, so for a single change listeners are told false and then true,
          // each time with the new period's pair.
          _searchPeriodFilter.setPeriod((SearchPeriodFilter.Period) _timerangeComboBox.getSelectedItem());
          fireSelectionChanged(_searchPeriodFilter.get(), e.getStateChange() == ItemEvent.SELECTED);
          final Dimension preferredSize = _timerangeComboBox.getPreferredSize();
          // The minimum width is the rendered text width plus 5 pixels, so the MINIMUM column
          // shrinks or grows to fit the current label.
          preferredSize.width = SwingUtilities.computeStringWidth(_principalComboBox.getFontMetrics(_timerangeComboBox.getFont()), String.valueOf(_timerangeComboBox.getSelectedItem())) + 5;
          _timerangeComboBox.setMinimumSize(preferredSize);

          _timerangeComboBox.validate();
          _mainPanel.validate();
        }
      });
      // Initial minimum width, taken from this box's own font metrics and the first period's text
      // plus 5 pixels.
      final Dimension preferredSize = _timerangeComboBox.getPreferredSize();
      preferredSize.width = SwingUtilities.computeStringWidth(_timerangeComboBox.getFontMetrics(_timerangeComboBox.getFont()), String.valueOf(_timerangeComboBox.getSelectedItem())) + 5;
      _timerangeComboBox.setMinimumSize(preferredSize);
      // Initial sync: the filter gets the first period, and listeners get one deselected event
      // carrying its pair.
      _searchPeriodFilter.setPeriod((SearchPeriodFilter.Period) _timerangeComboBox.getSelectedItem());
      _mainPanel.validate();
      _timerangeComboBox.validate();
      fireSelectionChanged(_searchPeriodFilter.get(), false);
    }
    return _timerangeComboBox;
  }

  private WideComboBox getChangedCreatedComboBox() {
    if (_changedCreatedByBox == null) {
      final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
      // The box shows the Role constants; the renderer and toText display each one's localized
      // getI18n message instead of its constant name.
      _changedCreatedByBox = new WideComboBox(SearchPeriodFilter.Role.values());
      this._changedCreatedByBox.setLightWeightPopupEnabled(true);
      this._changedCreatedByBox.putClientProperty("toText", new JComponentToText() {
        public String toText() {
          final SearchPeriodFilter.Role selectedItem = (SearchPeriodFilter.Role) _changedCreatedByBox.getSelectedItem();
          return localizationAgent.getMessage(selectedItem.getI18n());
        }
      });
      this._changedCreatedByBox.setFont(this._changedCreatedByBox.getFont().deriveFont(this._changedCreatedByBox.getFont().getSize() - 1f));
      this._changedCreatedByBox.setForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
      this._changedCreatedByBox.setUI(new BasicComboBoxUI() {
        @Override
        @findbugs.SuppressWarnings("SE_BAD_FIELD")
        protected JButton createArrowButton() {
          return new JButton() {
            @Override
            public int getWidth() {
              return 0;
            }
          };
        }
      });
      this._changedCreatedByBox.setRenderer(new UserRoleListCellRenderer(localizationAgent));
      // Only the SELECTED event resizes the box, to the localized role text plus 5 pixels. Both
      // events notify listeners with the unchanged period pair, because the role only changes
      // which variables getSegment and config use.
      this._changedCreatedByBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            final SearchPeriodFilter.Role selectedItem = (SearchPeriodFilter.Role) _changedCreatedByBox.getSelectedItem();

            final Dimension preferredSize = _changedCreatedByBox.getPreferredSize();
            preferredSize.width = SwingUtilities.computeStringWidth(_changedCreatedByBox.getFontMetrics(_changedCreatedByBox.getFont()), localizationAgent.getMessage(selectedItem.getI18n())) + 5;
            _changedCreatedByBox.setMinimumSize(preferredSize);

            _mainPanel.validate();
            _changedCreatedByBox.validate();
          }
          fireSelectionChanged(_searchPeriodFilter.get(), e.getStateChange() == ItemEvent.SELECTED);
        }
      });
      final SearchPeriodFilter.Role selectedItem = (SearchPeriodFilter.Role) _changedCreatedByBox.getSelectedItem();
      final Dimension preferredSize = _changedCreatedByBox.getPreferredSize();
      preferredSize.width = SwingUtilities.computeStringWidth(_changedCreatedByBox.getFontMetrics(_changedCreatedByBox.getFont()), localizationAgent.getMessage(selectedItem.getI18n())) + 5;
      _changedCreatedByBox.setMinimumSize(preferredSize);
      _mainPanel.validate();
      _changedCreatedByBox.validate();
      fireSelectionChanged(_searchPeriodFilter.get(), false);
    }
    return _changedCreatedByBox;
  }

  private WideComboBox getPrincipalComboBox() {
    if (_principalComboBox == null) {
      final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
      // The cast requires the broker to supply a ProjectAgentImpl; any other ProjectAgent
      // implementation ends in a ClassCastException here.
      final ProjectAgentImpl projectAgent = (ProjectAgentImpl) getBroker().requireSpecialist(ProjectAgent.TYPE);
      final List<User> users = projectAgent.getProject().getUsers();
      final List<Group> groups = projectAgent.getProject().getGroups();
      // All project users are listed first. Groups follow, but only those whose user array is
      // non-null and non-empty, because a group without users would add no user condition in
      // getSegment.
      final Collection<Principal> principals = new ArrayList<Principal>();
      principals.addAll(users);
      for (final Group group : groups) {
        if (group.getUsers() != null && group.getUsers().length > 0)
          principals.add(group);
      }
      _principalComboBox = new PrincipalTimeComboBox(principals);
      this._principalComboBox.setLightWeightPopupEnabled(true);
      this._principalComboBox.putClientProperty("toText", new JComponentToText() {
        public String toText() {
          final Object selectedItem = _principalComboBox.getSelectedItem();
          final StringBuilder result = new StringBuilder();
          Principal principal = (Principal) selectedItem;
          String principalName = principal.getName();
          // The current user is shown with a localized "me" message instead of its own name;
          // equals decides whether the principal is the current user.
          if (getBroker().requireSpecialist(UserAgent.TYPE).getUser().equals(principal)) {
            principalName = localizationAgent.getMessage("fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_UserMe");
          }
          result.append(principalName);
          return result.toString();
        }
      });
      this._principalComboBox.setFont(this._principalComboBox.getFont().deriveFont(this._principalComboBox.getFont().getSize() - 1f));
      // The current user is selected before the item listener is added, so this choice sends no
      // event; the initial event comes from the fireSelectionChanged call at the end.
      this._principalComboBox.setSelectedItem(getBroker().requireSpecialist(UserAgent.TYPE).getUser());
      this._principalComboBox.setForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
      this._principalComboBox.setUI(new BasicComboBoxUI() {
        @Override
        @findbugs.SuppressWarnings("SE_BAD_FIELD")
        protected JButton createArrowButton() {
          return new JButton() {
            @Override
            public int getWidth() {
              return 0;
            }
          };
        }
      });
      this._principalComboBox.setRenderer(new PrincipalListCellRenderer(_principalComboBox, localizationAgent, getBroker()));
      this._principalComboBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // On SELECTED the box is resized to the displayed name plus 5 pixels, using the "me"
          // text for the current user. Listeners are told of both events, with the unchanged
          // period pair.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            final Principal selectedItem = (Principal) _principalComboBox.getSelectedItem();

            final Dimension preferredSize = _principalComboBox.getPreferredSize();
            String principalName = selectedItem.getName();
            if (getBroker().requireSpecialist(UserAgent.TYPE).getUser().equals(selectedItem)) {
              principalName = localizationAgent.getMessage("fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_UserMe");
            }

            preferredSize.width = SwingUtilities.computeStringWidth(_principalComboBox.getFontMetrics(_principalComboBox.getFont()), principalName) + 5;
            _principalComboBox.setMinimumSize(preferredSize);

            _mainPanel.validate();
            _principalComboBox.validate();
          }
          fireSelectionChanged(_searchPeriodFilter.get(), e.getStateChange() == ItemEvent.SELECTED);
        }
      });
      // Applies the same sizing to the initial selection before the first deselected event is
      // sent.
      final Principal selectedItem = (Principal) this._principalComboBox.getSelectedItem();
      final Dimension preferredSize = _principalComboBox.getPreferredSize();
      String principalName = selectedItem.getName();
      if (getBroker().requireSpecialist(UserAgent.TYPE).getUser().equals(selectedItem)) {
        principalName = localizationAgent.getMessage("fs-resource.fs.client.gui.search.sources.GuiSystemDataSearchSource_UserMe");
      }
      preferredSize.width = SwingUtilities.computeStringWidth(_principalComboBox.getFontMetrics(_principalComboBox.getFont()), principalName) + 5;
      _principalComboBox.setMinimumSize(preferredSize);
      _mainPanel.validate();
      _principalComboBox.validate();
      fireSelectionChanged(_searchPeriodFilter.get(), false);
    }
    return this._principalComboBox;
  }

  private Date getMinCreationDate() {
    // Loaded on the first call only; revision 1 of the project gives the earliest date the pickers
    // accept. An IOException from the server connection is rethrown as IOError with the cause
    // attached, so building the date panel fails.
    if (_minCreationDate == null) {
      try {
        final ProjectAgentImpl projectAgent = (ProjectAgentImpl) _broker.requireSpecialist(ProjectAgent.TYPE);
        final ServerConnection con = ((PublicAccess) projectAgent.getProject()).getConnection();
        final Revision revision = con.getManager(RepositoryManager.class).getRevision(projectAgent.getProject().getId(), 1L);
        _minCreationDate = new Date(revision.getCreationTime());
      }
      catch (IOException e) {
        throw new IOError("Error loading initial revision - " + e, e);
      }
    }
    return _minCreationDate;
  }

  private String buildCombinedFromUtilLabel() {
    // Formats the picker dates in the short default-locale format. With both present the result is
    // "from - until", with one present it is just that date, and with neither it is an empty
    // string.
    final StringBuilder result = new StringBuilder();
    if (_selectionDateFrom != null) {
      result.append(_dateFormat.format(_selectionDateFrom));
    }

    if (_selectionDateUntil != null) {
      if (result.length() > 0) {
        result.append(" - ");
      }
      result.append(_dateFormat.format(_selectionDateUntil));
    }
    return result.toString();
  }

  private JPanel getDatePanel() {
    if (_datePanel == null) {
      _datePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      _datePanel.setOpaque(true);
      _datePanel.setBackground(Color.WHITE);
      _datePanel.setBorder(new DropShadowBorder());
      // The from picker starts six months before today, at 23:59:59. For example, MONTH 2 minus 6
      // is -4, so 12 is added, giving month 8 of the previous year. The day comes from
      // getActualMaximum on the calendar while it still holds today.
      final Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
      cal.setTime(new Date());
      int month = cal.get(Calendar.MONTH) - 6;
      int year = cal.get(Calendar.YEAR);
      if (month < 0) {
        month += 12;
        year--;
      }
      cal.set(year, month, cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);

      final FsDatePicker datePickerFrom = new FsDatePicker(cal.getTime());
      // Both pickers reject dates before the first project revision; the until picker starts at
      // the current moment.
      datePickerFrom.setLowerBound(getMinCreationDate());
      datePickerFrom.setDate(cal.getTime());

      final FsDatePicker datePickerUntil = new FsDatePicker(new Date());
      datePickerUntil.setLowerBound(getMinCreationDate());

      // Picking a from date copies both dates into the CUSTOM period, resizes the time range box
      // to its new label and reports the period as selected.
      datePickerFrom.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          applyUserDefinedDates(datePickerUntil, datePickerFrom);

          _mainPanel.remove(datePickerFrom);
          _mainPanel.validate();

          Dimension preferredSize = _timerangeComboBox.getPreferredSize();
          preferredSize.width = SwingUtilities.computeStringWidth(_principalComboBox.getFontMetrics(_timerangeComboBox.getFont()), String.valueOf(_timerangeComboBox.getSelectedItem())) + 5;
          _timerangeComboBox.setMinimumSize(preferredSize);

          _timerangeComboBox.validate();
          _mainPanel.validate();
          fireSelectionChanged(_searchPeriodFilter.get(), true);
        }
      });

      // The until picker takes the same steps, so a change to either picker refreshes both stored
      // dates.
      datePickerUntil.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          applyUserDefinedDates(datePickerUntil, datePickerFrom);

          _mainPanel.remove(datePickerUntil);
          _mainPanel.validate();

          Dimension preferredSize = _timerangeComboBox.getPreferredSize();
          preferredSize.width = SwingUtilities.computeStringWidth(_principalComboBox.getFontMetrics(_timerangeComboBox.getFont()), String.valueOf(_timerangeComboBox.getSelectedItem())) + 5;
          _timerangeComboBox.setMinimumSize(preferredSize);

          _timerangeComboBox.validate();
          _mainPanel.validate();
          fireSelectionChanged(_searchPeriodFilter.get(), true);
        }
      });

      final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
      final JLabel labelFrom = new JLabel(localizationAgent.getMessage("fs.admin.gui.schedule.ScheduleOverviewPanel_From"));
      labelFrom.setForeground(Color.GRAY);
      labelFrom.setFont(labelFrom.getFont().deriveFont(labelFrom.getFont().getSize() - 1f));
      _datePanel.add(labelFrom);
      _datePanel.add(datePickerFrom);

      final JLabel labelUntil = new JLabel(localizationAgent.getMessage("fs.admin.gui.schedule.ScheduleOverviewPanel_Until"));
      labelUntil.setForeground(Color.GRAY);
      labelUntil.setFont(labelUntil.getFont().deriveFont(labelUntil.getFont().getSize() - 1f));
      _datePanel.add(labelUntil);
      _datePanel.add(datePickerUntil);

      // Stores the initial picker dates before the panel is first shown, so CUSTOM already carries
      // a range and a label when it is selected.
      applyUserDefinedDates(datePickerUntil, datePickerFrom);
    }
    return _datePanel;
  }

  /**
   * Applies the user defined dates from the date selection panel to the filter.
   *
   * @param datePickerUntil the until date picker
   * @param datePickerFrom  the from date picker
   */
  private void applyUserDefinedDates(FsDatePicker datePickerUntil, FsDatePicker datePickerFrom) {
    // Both dates are read on every call. Period constants are enum singletons, so the label and
    // dates set here are shared by every instance of this component in the same JVM. With CUSTOM
    // selected its label becomes the combined date text; otherwise only its dates are set, ready
    // for a later selection.
    final SearchPeriodFilter.Period selectedItem = (SearchPeriodFilter.Period) _timerangeComboBox.getSelectedItem();
    _selectionDateUntil = datePickerUntil.getDate();
    _selectionDateFrom = datePickerFrom.getDate();
    if (selectedItem == SearchPeriodFilter.Period.CUSTOM) {
      selectedItem.setLabel(buildCombinedFromUtilLabel());
      selectedItem.setDates(_selectionDateFrom, _selectionDateUntil);
    }
    else {
      SearchPeriodFilter.Period.CUSTOM.setDates(_selectionDateFrom, _selectionDateUntil);
    }
  }

  /**
   * Builds the FSQL segment restricting the selected principal (or the users of the selected group)
   * as creator or last editor, and, if a period is selected, the creation or change date.
   */
  public String getSegment() {
    final StringBuilder result = new StringBuilder();
    // Both choices are read from the combo boxes at call time; the returned string is not cached.
    final SearchPeriodFilter.Role createChangedBy = (SearchPeriodFilter.Role) getChangedCreatedComboBox().getSelectedItem();
    final Principal principal = (Principal) getPrincipalComboBox().getSelectedItem();
    // For a group the condition lists every member user, joined by "or" in parentheses, for example
    // "(fs.X = 7 or fs.X = 9)", where X is the creator or editor variable and the user ids are 7
    // and 9. The trailing " and " is added only when the group has at least one user, and is cut
    // off again when no period is selected.
    if (principal instanceof Group) {
      final Group group = (Group) principal;
      for (int i = 0; i < group.getUsers().length; i++) {
        final User user = group.getUsers()[i];
        if (i == 0) {
          result.append('(');
        }
        if (createChangedBy == SearchPeriodFilter.Role.CHANGED_BY) {
          result.append("fs").append('.');
          result.append(FsNamespace.Var.CHANGED_BY);
        }
        else {
          result.append("fs").append('.');
          result.append(FsNamespace.Var.CREATED_BY);
        }
        result.append(' ').append(Comparator.EQUAL.text()).append(' ');
        result.append(user.getId());
        if (i < group.getUsers().length - 1) {
          result.append(" or ");
        }
      }
      if (group.getUsers().length > 0) {
        result.append(") and ");
      }
    }
    else {
      if (createChangedBy == SearchPeriodFilter.Role.CHANGED_BY) {
        result.append("fs").append('.');
        result.append(FsNamespace.Var.CHANGED_BY);
      }
      else {
        result.append("fs").append('.');
        result.append(FsNamespace.Var.CREATED_BY);
      }
      result.append(' ').append(Comparator.EQUAL.text()).append(' ');
      result.append(principal.getId());
      // A single principal always contributes one condition followed by " and ", which is removed
      // further down when no period is set.
      result.append(" and ");
    }

    final T datePair = _searchPeriodFilter.get();
    // With a period, two inclusive bounds on the same date variable are added: the change date for
    // CHANGED_BY and the creation date otherwise. Each bound is written as 14 digits, from year
    // down to second.
    if (datePair != null) {
      final String dateNameSpace = createChangedBy == SearchPeriodFilter.Role.CHANGED_BY ? FsNamespace.Var.CHANGE_DATE.key() : FsNamespace.Var.CREATION_DATE.key();

      result.append("fs").append('.');
      result.append(dateNameSpace);
      result.append(' ').append(Comparator.GREATER_OR_EQUAL.text()).append(' ');
      final Date fromDate = datePair.getKey();
      result.append(SEGMENT_DATE_FORMAT.format(fromDate));
      result.append(" and ");
      result.append("fs").append('.');
      result.append(dateNameSpace);
      result.append(' ').append(Comparator.LESS_OR_EQUAL.text()).append(' ');
      final Date toDate = datePair.getValue();
      result.append(SEGMENT_DATE_FORMAT.format(toDate));
    }
    else if (result.length() > 0) {
      // Example: the 13 characters "fs.X = 7 and " lose their last 5, leaving "fs.X = 7".
      result.setLength(result.length() - " and ".length());
    }
    return result.toString();
  }

  public void config(SearchSettings settings) {
    // Mirrors getSegment for SearchSettings: a group or user restriction with CREATE or SAVE, plus
    // a time restriction in epoch milliseconds only when a period pair exists.
    final SearchSettings.ChangeType changeType = getChangeType((SearchPeriodFilter.Role) getChangedCreatedComboBox().getSelectedItem());
    final Principal principal = (Principal) getPrincipalComboBox().getSelectedItem();

    if (principal instanceof Group) {
      settings.setGroupRestriction(principal.getId(), changeType);
    }
    else {
      settings.setUserRestriction(principal.getId(), changeType);
    }
    final T datePair = _searchPeriodFilter.get();

    if (datePair != null) {
      settings.setTimeRestriction(datePair.getKey().getTime(), datePair.getValue().getTime());
    }
  }

  private SearchSettings.ChangeType getChangeType(SearchPeriodFilter.Role createChangedBy) {
    final SearchSettings.ChangeType changeType;
    // A null role throws NullPointerException at the switch, and any value not handled here ends
    // in UnsupportedOperationException naming it.
    switch (createChangedBy) {
    case CHANGED_BY:
      changeType = SearchSettings.ChangeType.SAVE;
      break;
    case CREATED_BY:
      changeType = SearchSettings.ChangeType.CREATE;
      break;
    default:
      throw new UnsupportedOperationException(String.valueOf(createChangedBy));
    }
    return changeType;
  }

  /**
   * Combo box over the principals whose reported size is widened outside its own layout pass.
   */
  private static class PrincipalTimeComboBox extends WideComboBox {
    public PrincipalTimeComboBox(Collection<Principal> principals) {
      super(principals.toArray());
    }

    /**
     * True only while doLayout runs, so the box lays out its own children using its real size.
     */
    public boolean _layingOut;
    /**
     * Largest width reported so far; outside layout getSize never reports less, so the reported
     * width only grows.
     */
    public int _lastDimWidth;

    @Override
    public void doLayout() {
      try {
        _layingOut = true;
        super.doLayout();
      }
      finally {
        _layingOut = false;
      }
    }

    @Override
    public Dimension getSize() {
      Dimension dim = super.getSize();
      if (!_layingOut) {
        final Object selectedItem = getModel().getSelectedItem();
        // Extra width is 50 pixels by default; for a JCheckBox item it is the horizontal text
        // position constant plus the icon-text gap plus 10. Example: an actual width of 100 and a
        // preferred width of 120 give max(150, 170) = 170, capped at the screen width.
        int width = 50;
        if (selectedItem instanceof JCheckBox) {
          width = ((JCheckBox) selectedItem).getHorizontalTextPosition() + ((JCheckBox) selectedItem).getIconTextGap() + 10;
        }
        dim.width = Math.min(Math.max(dim.width + width, getPreferredSize().width + width), Toolkit.getDefaultToolkit().getScreenSize().width);
        if (_lastDimWidth > dim.width) {
          dim.width = _lastDimWidth;
        }
        else {
          _lastDimWidth = dim.width;
        }
      }
      return dim;
    }
  }

  private class TimestampListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {

      final Font font = list.getFont();
      // Index -1 is the value shown in the closed box: the box gets an underlined font and the
      // selection colour. List rows use the plain list font and the selection or non-selection
      // colour.
      if (index == -1) {
        final Map map = font.getAttributes();
        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        _timerangeComboBox.setFont(font.deriveFont(map));

        list.setSelectionBackground(Color.WHITE);
        setForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
        list.setSelectionForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
      }
      else {
        _timerangeComboBox.setFont(font);

        final Color foregroundColor = isSelected ?
                                      GuiSystemDataSearchSource.SELECTION_FOREGROUND
                                      : GuiSystemDataSearchSource.NON_SELECTION_FOREGROUND;
        setForeground(foregroundColor);
        list.setSelectionForeground(foregroundColor);
      }
      final String text = String.valueOf(value);
      // The box tooltip takes the text of whichever cell was rendered last.
      _timerangeComboBox.setToolTipText(text);
      setText(text);
      return this;
    }

  }

  private class UserRoleListCellRenderer extends DefaultListCellRenderer {
    private final LocalizationAgent _localizationAgent;

    private UserRoleListCellRenderer(LocalizationAgent localizationAgent) {
      _localizationAgent = localizationAgent;
    }

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {

      final Font font = list.getFont();
      // Follows the same scheme as the time range renderer, but list rows explicitly drop the
      // underline attribute from the list font before using it.
      if (index == -1) {
        final Map map = font.getAttributes();
        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        _changedCreatedByBox.setFont(font.deriveFont(map));

        list.setSelectionBackground(Color.WHITE);
        setForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
        list.setSelectionForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);

        _changedCreatedByBox.setForeground(GuiSystemDataSearchSource.SELECTION_FOREGROUND);
      }
      else {
        final Map map = font.getAttributes();
        map.remove(TextAttribute.UNDERLINE);
        final Font newFont = font.deriveFont(map);
        _changedCreatedByBox.setFont(newFont);
        setFont(newFont);

        final Color foregroundColor = isSelected ?
                                      GuiSystemDataSearchSource.SELECTION_FOREGROUND
                                      : GuiSystemDataSearchSource.NON_SELECTION_FOREGROUND;
        setForeground(foregroundColor);
      }
      // The value is cast to Role, and the cell shows its localized message; the box tooltip takes
      // the message of the last rendered cell.
      final String message = _localizationAgent.getMessage(((SearchPeriodFilter.Role) value).getI18n());
      _changedCreatedByBox.setToolTipText(message);
      setText(message);
      return this;
    }
  }

  /**
   * Lets getSelectionString read each sentence part's text through the toText client property,
   * whatever kind of component that part is.
   */
  private interface JComponentToText {
    String toText();
  }
}
