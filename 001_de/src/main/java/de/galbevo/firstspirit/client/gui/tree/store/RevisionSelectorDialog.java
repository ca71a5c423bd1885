/*
 * Shows a modal, paged table of revisions taken from a Navigator and returns the one the user
 * picks for a slot of enum type E. select stores the slot and builds the panel on the first call
 * only. It then jumps to the page holding the slot's current revision and blocks until the dialog
 * is hidden. Only OK or a double-click set _ok before hiding, so only those paths return the
 * selected row. The table model, the pager actions and both highlighters read the shared _page
 * field, which gotoPage replaces before refreshing the table and the pager. createSelector wraps
 * construction in a Navigator.Selector that chooses a Frame or Dialog owner.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.gui.TableLayoutConstraintsBuilder;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.Navigator;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.VerticalLabelUI;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.EnumMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;

import static de.galbevo.common.gui.TableLayoutConstraintsBuilder.Align.CENTER;
import static de.galbevo.common.gui.TableLayoutConstraintsBuilder.Align.FULL;
import static de.galbevo.common.gui.TableLayoutConstraintsBuilder.Align.LEFT;

/**
 * @noinspection MagicNumber
 */
public class RevisionSelectorDialog<E extends Enum<E>> extends SelfDisposingDialog implements ListSelectionListener {
  private static final long serialVersionUID = 1L;

  // sample row used to size the table columns
  public static final Revision PROTOTYPE = new RevisionImpl(0L, new de.galbevo.storage.RevisionImpl(new Date().getTime(),
      new Date().getTime(), "MMMMMMMMMMMMMMM", "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM", de.galbevo.storage.Revision.State.UNCOMMITTED), null);

  private final SpecialistsBroker _broker;
  /**
   * Supplies the pages shown, the page number of a given revision and the revision currently held
   * for each slot.
   */
  final Navigator<E, Revision> _navigator;
  private final Store.Type _storeType;

  /**
   * Page currently shown: the table model reads its rows and the pager reads it for button states
   * and the position text. Only setup and gotoPage replace it.
   */
  Navigator.Page<Revision> _page;

  /**
   * Set to true only by acceptAndClose. select resets it before showing the dialog, so closing the
   * window or pressing Cancel makes select return null.
   */
  boolean _ok;
  /**
   * Slot passed to the latest select call; it decides the starting page, the bold row and whether
   * bound highlighting is installed.
   */
  E _slot;
  /**
   * Revision of the opposite slot, fetched lazily by getBound and then kept; a null result is
   * fetched again on the next call.
   */
  Revision _bound;

  private Pager _pager;

  private JXTable _table;
  private RevisionTableModel _revisionModel;

  private JPanel _component;
  private JButton _okButton;

  /**
   * Both constructors differ only in the owner type; host is not kept, and setup does the shared
   * initialisation.
   */
  public RevisionSelectorDialog(final GuiHost host, final SpecialistsBroker broker, final Frame owner,
                                final Navigator<E, Revision> navigator, final Store.Type storeType) {
    super(owner);
    _broker = broker;
    _navigator = navigator;
    _storeType = storeType;
    setup();
  }

  public RevisionSelectorDialog(final GuiHost host, final SpecialistsBroker broker, final Dialog owner,
                                final Navigator<E, Revision> navigator, final Store.Type storeType) {
    super(owner);
    _broker = broker;
    _navigator = navigator;
    _storeType = storeType;
    setup();
  }

  /**
   * Looked up from the broker on every call rather than kept in a field.
   */
  private LocalizationAgent getLocalizationAgent() {
    return _broker.requireSpecialist(LocalizationAgent.TYPE);
  }

  /**
   * Being modal makes setVisible(true) in select block until the dialog is hidden, and the close
   * button is mapped to hiding it.
   */
  private void setup() {
    assert _page == null : "Illegal call: must not set up dialog twice!";

    setModal(true);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent e) {
        RevisionSelectorDialog.this.setVisible(false);
      }
    });

    // Starting page; init then calls gotoPage, which reloads only when the requested number
    // differs from _page.number().
    _page = _navigator.getPage(0);

    setTitle(getLocalizationAgent().getMessage("fs-resource.fs.client.gui.tree.store.RevisionSelectorDialog_SelectRevision"));
  }

  protected Navigator<E, Revision> getNavigator() {
    return _navigator;
  }

  /**
   * Because the dialog is modal, setVisible(true) returns only after acceptAndClose, Cancel or the
   * window close has hidden it; the result is the selected row only when _ok was set.
   */
  public Revision select(final E aspect) {
    assert aspect != null;

    _slot = aspect;
    _ok = false;

    init();
    setVisible(true);
    return _ok ? getSelection() : null;
  }

  /**
   * Column 0 holds the Revision object itself, and -1 means no row is selected. Sorting is turned
   * off in buildPanel, so the view row can be passed to the model directly.
   */
  Revision getSelection() {
    int selected = _table.getSelectedRow();
    return selected == -1 ? null : (Revision) _revisionModel.getValueAt(selected, 0);
  }

  /**
   * Runs on every selection change, because OK enablement depends on whether a row is selected.
   */
  public void valueChanged(final ListSelectionEvent e) {
    updateUI();
  }

  private void updateUI() {
    // An overridden isEnabled fires no property change, so the computed value must be copied onto
    // the button by hand or the button keeps its first state.
    _okButton.setEnabled(_okButton.getAction().isEnabled());
    _pager.update();
  }

  /**
   * The panel is built, packed and centred only on the first call, so later select calls reuse the
   * same table and pager.
   */
  private void init() {
    if (_component == null) {
      _component = buildPanel();
      add(_component);
      pack();

      GuiUtil.centerComponentOnScreenFromParentComponent(this, getOwner());
    }

    // Opens on the page that contains the slot's current revision; a page number below 1 is raised
    // to 1 by gotoPage.
    Revision selection = _navigator.get(_slot);
    gotoPage(_navigator.getPageNumber(selection));
  }

  /**
   * For a Boundable slot, fetches and keeps the revision held by the opposite slot. For any other
   * slot it returns the field as it stands, which stays null.
   */
  private Revision getBound() {
    if (_slot instanceof Boundable && _bound == null) {
      _bound = _navigator.get(((Boundable<E>) _slot).opposite());
    }

    return _bound;
  }

  @SuppressWarnings("MagicConstant")
  private JPanel buildPanel() {
    // setEnabled runs update while the button map is still empty and the position field is null,
    // so at this point it only stores the flag.
    _pager = new Pager();
    _pager.setEnabled(true);

    _table = buildTable();
    _table.setSortable(false);
    _table.getSelectionModel().addListSelectionListener(this);
    _table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // A double-click confirms only when a row is selected; its first click has already
        // selected the row.
        if (e.getClickCount() == 2 && getSelection() != null) {
          acceptAndClose();
        }
      }
    });

    final JScrollPane scrollPane = new JScrollPane(_table);
    // Keeping the vertical scrollbar always visible stops the viewport width from changing between
    // pages with few and many rows.
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setOpaque(false);
    scrollPane.getViewport().setBackground(Color.WHITE);
    // Fixes the viewport size that pack in init uses for the first layout.
    scrollPane.getViewport().setPreferredSize(new Dimension(900, 370));

    _okButton = new FsButton(new AbstractAction(getLocalizationAgent().getMessage("global_OK")) {
      public void actionPerformed(final ActionEvent e) {
        acceptAndClose();
      }

      // Computed on demand, which is why updateUI copies it onto the button after each selection
      // change.
      @Override
      public boolean isEnabled() {
        return getSelection() != null;
      }
    });
    _okButton.setOpaque(false);

    final JButton cancelButton = new FsButton(new AbstractAction(getLocalizationAgent().getMessage("global_Cancel")) {
      public void actionPerformed(final ActionEvent e) {
        // Hides without setting _ok, so select returns null.
        dispose();
        setVisible(false);
      }
    });
    cancelButton.setOpaque(false);

    // b is a zero-size border track, p takes the component's preferred size and f takes the
    // remaining space.
    final double b = 0;
    final double p = TableLayout.PREFERRED;
    final double f = TableLayout.FILL;

    // Columns are border, stretching space, OK, Cancel, border; rows are border, pager, table,
    // buttons, border. The buttons therefore sit at the right and the table takes all extra
    // height.
    final double[] columns = {b, f, p, p, b};
    final double[] rows = {b, p, f, p, b};

    final TableLayout componentLayout = new TableLayout(columns, rows);
    componentLayout.setHGap(5);
    componentLayout.setVGap(5);

    final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();

    final JPanel panel = new JPanel(componentLayout);

    int row = 1;

    // Pager and table span columns 1 to 3; OK and Cancel go into columns 2 and 3 of the row below.
    panel.add(_pager.getPager(), cb.at(1, row, 3, row, LEFT, FULL));
    ++row;
    panel.add(scrollPane, cb.at(1, row, 3, row, FULL, FULL));
    ++row;

    panel.add(_okButton, cb.at(2, row, FULL, FULL));
    panel.add(cancelButton, cb.at(3, row, FULL, FULL));

    return panel;
  }

  void acceptAndClose() {
    _ok = true;
    dispose();
    setVisible(false);
  }

  /**
   * Builds the revision table with column widths taken from the prototype row, a renderer per
   * column class, grey text for rows the bound check accepts and bold text for the slot's current
   * revision.
   */
  @SuppressWarnings("SerializableInnerClassWithNonSerializableOuterClass")
  private JXTable buildTable() {
    final JXTable table = new JXTable(getRevisionModel());
    table.setColumnFactory(new ColumnFactory() {
      @Override
      public void configureTableColumn(final TableModel model, final TableColumnExt columnExt) {
        super.configureTableColumn(model, columnExt);
        // Row -1 makes the model answer with PROTOTYPE's values, so each column is sized to fit
        // that sample.
        columnExt.setPrototypeValue(getRevisionModel().getValueAt(-1, columnExt.getModelIndex()));
      }
    });
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setRowHeight(23);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    // Column 1 holds Dates, shown as medium date and time in the default locale.
    table.setDefaultRenderer(Date.class, new FormattingCellRenderer(JLabel.LEFT) {
      final Format formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

      @Override
      public Object format(final Object object) {
        return formatter.format(object);
      }
    });
    table.setDefaultRenderer(String.class, new FormattingCellRenderer(JLabel.LEFT));
    table.setDefaultRenderer(Long.class, new FormattingCellRenderer(JLabel.RIGHT));
    // Column 0 holds Revision objects, shown as their numeric id, right-aligned.
    table.setDefaultRenderer(Revision.class, new FormattingCellRenderer(JLabel.RIGHT) {
      @Override
      public Object format(final Object object) {
        return Long.toString(((Revision) object).getId());
      }
    });

    // JTable treats a null event like a structure change, so the columns are created again from
    // the model, this time through the column factory above.
    table.tableChanged(null);

    table.getTableHeader().setDefaultRenderer(new HeaderCellRenderer());

    // Bound highlighting is installed only if the slot is Boundable when the table is built. The
    // table is built once per dialog, so a later select with another slot keeps this choice.
    if (_slot instanceof Boundable) {
      final Boundable<E> boundable = (Boundable<E>) _slot;
      final HighlightPredicate boundPredicate = new HighlightPredicate() {
        public boolean isHighlighted(final Component renderer, final ComponentAdapter adapter) {
          // Reads model column 0 of the row being painted, which is its Revision.
          final Object object = adapter.getFilteredValueAt(adapter.row, 0);
          if (object instanceof Revision) {
            final Revision bound = getBound();
            if (bound != null) {
              final Revision revision = (Revision) object;
              // Only the comparison result reaches the slot's isBound, which decides from it
              // whether this row is highlighted.
              final int boundToRevision = bound.compareTo(revision);
              return boundable.isBound(boundToRevision);
            }
          }
          return false;
        }
      };
      // ColorHighlighter takes background then foreground, so matching rows get a white background
      // and light grey text.
      table.addHighlighter(new ColorHighlighter(boundPredicate, java.awt.Color.white, java.awt.Color.lightGray));
    }

    final HighlightPredicate previousSelectionPredicate = new HighlightPredicate() {
      public boolean isHighlighted(final Component renderer, final ComponentAdapter adapter) {
        final Object object = adapter.getFilteredValueAt(adapter.row, 0);
        if (object instanceof Revision) {
          final Revision revision = (Revision) object;
          // The slot's value is looked up in the navigator on every render, and the row whose
          // revision equals it is shown in bold.
          return revision.equals(_navigator.get(_slot));
        }
        return false;
      }
    };
    table.addHighlighter(new StyleHighlighter(Font.BOLD, previousSelectionPredicate));

    return table;
  }

  /**
   * Created on first use, because buildTable and its column factory need it before the field is
   * otherwise set; every caller shares this one instance.
   */
  RevisionTableModel getRevisionModel() {
    if (_revisionModel == null) {
      _revisionModel = new RevisionTableModel();
    }

    return _revisionModel;
  }

  /**
   * A full data-changed event makes the table re-read every row of the new _page. JTable also
   * clears the selection on it, which fires valueChanged and disables OK.
   */
  private void updateTable() {
    _revisionModel.fireTableDataChanged();
    _table.invalidate();
    _table.repaint();
  }

  /**
   * Numbers below 1 become 1; for example, typing 0 asks for page 1. Larger numbers, including
   * Integer.MAX_VALUE from the last-page button, go to getPage unchanged. Nothing reloads when the
   * number equals the current page.
   */
  protected void gotoPage(final int newPage) {
    int page = newPage;
    if (page < 1) {
      page = 1;
    }

    if (_page.number() != page) {
      _page = _navigator.getPage(page);

      updateTable();
      // Needed because the table event reaches updateUI only when it clears an existing selection.
      _pager.update();
    }
  }

  /**
   * Header renderer that uses a vertical-text label for Boolean columns and a centred horizontal
   * label otherwise. This model declares no Boolean column, so the horizontal label draws every
   * header here.
   */
  private static class HeaderCellRenderer implements TableCellRenderer {
    private final DefaultTableCellRenderer _renderer = new DefaultTableCellRenderer();
    private final JLabel _vertical;

    public HeaderCellRenderer() {
      _renderer.setHorizontalAlignment(SwingConstants.CENTER);
      _renderer.setBorder(UIManager.getBorder("TableHeader.cellBorder"));

      final VerticalLabelUI verticalLabelUI = new VerticalLabelUI(false);
      _vertical = new JLabel();
      _vertical.setOpaque(true);
      _vertical.setUI(verticalLabelUI);
    }

    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      final JTableHeader tableHeader = table.getTableHeader();

      final JLabel label = getLabel(table.getModel().getColumnClass(column));

      label.setForeground(tableHeader.getForeground());
      label.setBackground(tableHeader.getBackground());
      label.setFont(tableHeader.getFont());

      final String text = value == null ? "" : value.toString();
      label.setText(text);
      label.setToolTipText(text);
      label.setPreferredSize(label.getUI().getPreferredSize(label));

      return label;
    }

    private JLabel getLabel(final Class<?> columnClass) {
      if (Boolean.class.isAssignableFrom(columnClass)) {
        return _vertical;
      }

      return _renderer;
    }
  }

  /**
   * Renderer with a fixed alignment whose subclasses override format to turn a cell value into
   * display text; the base format returns the value unchanged.
   */
  private static class FormattingCellRenderer extends DefaultTableCellRenderer {
    private final int _alignment;

    public FormattingCellRenderer(final int alignment) {
      _alignment = alignment;
      setHorizontalAlignment(_alignment);
    }

    protected Object format(final Object value) {
      return value;
    }

    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // Replaces the text that super set with the formatted value; colours and font applied by
      // super stay, and the highlighters adjust them later.
      setValue(format(value));

      return component;
    }
  }

  enum PagerButtons {
    NEXT, PREVIOUS, FIRST, LAST
  }

  @SuppressWarnings("SerializableInnerClassWithNonSerializableOuterClass")
  private class Pager {
    final EnumMap<PagerButtons, StoreHoverButton> _buttons;
    RestrictedTextField _position;

    /**
     * Master switch: while false, update disables every button whatever its action says.
     */
    private boolean _enabled;

    public Pager() {
      _buttons = new EnumMap<>(PagerButtons.class);
    }

    public void setEnabled(final boolean enabled) {
      _enabled = enabled;

      update();
    }

    /**
     * Reads each action's isEnabled again, because those overrides emit no change events, and
     * rewrites the position field from _page.
     */
    public void update() {
      for (StoreHoverButton button : _buttons.values()) {
        button.setEnabled(_enabled && button.getAction().isEnabled());
      }

      if (_position != null) {
        _position.setText(Integer.toString(_page.number()));
      }
    }

    /**
     * Creates new buttons and a new position field each time it is called and replaces the map
     * entries; buildPanel calls it once.
     */
    public JPanel getPager() {
      _buttons.put(PagerButtons.FIRST, new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          gotoPage(1);
        }

        @Override
        public boolean isEnabled() {
          return !_page.isFirst();
        }
      }, _storeType, IconLibrary.ARROW_LEFT2END));

      _buttons.put(PagerButtons.PREVIOUS, new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          gotoPage(_page.number() - 1);
        }

        @Override
        public boolean isEnabled() {
          return !_page.isFirst();
        }
      }, _storeType, IconLibrary.ARROW_LEFT));

      _buttons.put(PagerButtons.NEXT, new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          gotoPage(_page.number() + 1);
        }

        @Override
        public boolean isEnabled() {
          return !_page.isLast();
        }
      }, _storeType, IconLibrary.ARROW_RIGHT));

      _buttons.put(PagerButtons.LAST, new StoreHoverButton(new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
          // Asks for the largest int instead of a known last page number, and gotoPage passes it
          // to the navigator unchanged.
          gotoPage(Integer.MAX_VALUE);
        }

        @Override
        public boolean isEnabled() {
          return !_page.isLast();
        }
      }, _storeType, IconLibrary.ARROW_RIGHT2END));

      _position = new RestrictedTextField(3, "0123456789");
      _position.setHorizontalAlignment(JTextField.CENTER);
      _position.setMaxLength(5);
      _position.setText(Integer.toString(_page.number()));
      _position.addKeyListener(new KeyAdapter() {
        public void keyPressed(final KeyEvent event) {
          super.keyPressed(event);

          // Only Enter triggers a jump. A NumberFormatException from an empty or unparsable entry
          // is ignored, so the page stays as it is.
          if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            try {
              gotoPage(Integer.parseInt(_position.getText()));
            } catch (NumberFormatException ignore) {
            }
          }
        }
      });

      // The names are reused with other meanings here: b is preferred size, p a fixed 5-pixel gap
      // and f fills the rest.
      final double b = TableLayout.PREFERRED;
      final double p = 5;
      final double f = TableLayout.FILL;

      // Tracks hold first, previous, a gap, the field, a gap, next, last, and a filler that keeps
      // the group at the left.
      final double[] columns = {b, b, p, b, p, b, b, f};
      final double[] rows = {b};

      final TableLayout componentLayout = new TableLayout(columns, rows);
      componentLayout.setHGap(0);
      componentLayout.setVGap(0);

      final TableLayoutConstraintsBuilder cb = new TableLayoutConstraintsBuilder();
      final JPanel panel = new JPanel();
      panel.setLayout(componentLayout);
      panel.add(_buttons.get(PagerButtons.FIRST), cb.at(0, 0, CENTER, CENTER));
      panel.add(_buttons.get(PagerButtons.PREVIOUS), cb.at(1, 0, CENTER, CENTER));
      panel.add(_position, cb.at(3, 0, CENTER, CENTER));
      panel.add(_buttons.get(PagerButtons.NEXT), cb.at(5, 0, CENTER, CENTER));
      panel.add(_buttons.get(PagerButtons.LAST), cb.at(6, 0, CENTER, CENTER));

      return panel;
    }
  }

  /**
   * Four-column view of _page.entries(): the Revision itself, its commit or creation time as a
   * Date, the editor and the localized comment. Row -1 is answered from PROTOTYPE so columns can
   * be sized.
   */
  @SuppressWarnings("SerializableInnerClassWithNonSerializableOuterClass")
  class RevisionTableModel extends AbstractTableModel {
    public RevisionTableModel() {
    }

    @Override
    public int getColumnCount() {
      return 4;
    }

    @Override
    public int getRowCount() {
      // Reads the current page on every call, so replacing _page and firing fireTableDataChanged
      // is enough to show the new rows.
      return _page.entries().size();
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
      switch (columnIndex) {
        case 0:
          return Revision.class;
        case 1:
          return Date.class;
        case 2:
        case 3:
          return String.class;
        default:
          return super.getColumnClass(columnIndex);
      }
    }

    @Override
    public String getColumnName(final int columnIndex) {
      switch (columnIndex) {
        case 0:
          return getLocalizationAgent().getMessage("restoreRevision.revision");
        case 1:
          return getLocalizationAgent().getMessage("restoreRevision.change_date");
        case 2:
          return getLocalizationAgent().getMessage("fs-resource.fs.client_Editor");
        case 3:
          return getLocalizationAgent().getMessage("restoreRevision.comment");
        default:
          return super.getColumnName(columnIndex);
      }
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
      final Revision revision = rowIndex == -1 ? PROTOTYPE : _page.entries().get(rowIndex);
      switch (columnIndex) {
        case 0:
          return revision;
        case 1:
          return new Date(revision.getCommitOrCreationTime());
        case 2: {
          final String editor = revision.getEditor();
          if (StringUtil.isEmpty(editor)) {
            // When StringUtil.isEmpty is true for the editor, the literal, unlocalized text SYSTEM
            // is shown.
            return "SYSTEM";
          }

          return editor;
        }
        case 3:
          // The stored comment goes through the localization agent, so the shown text can differ
          // from the stored value.
          return getLocalizationAgent().getRevisionComment(revision.getComment());
        default:
          return null;
      }
    }
  }

  /**
   * Highlighter that changes only the font style of matching cells, for example Font.BOLD;
   * deriveFont(int) keeps the family and size.
   */
  @SuppressWarnings({"SpellCheckingInspection"})
  private static class StyleHighlighter extends AbstractHighlighter implements Highlighter {
    private final int _style;

    public StyleHighlighter(final int style, final HighlightPredicate predicate) {
      super(predicate);

      _style = style;
    }

    protected Component doHighlight(final Component component, final ComponentAdapter adapter) {
      component.setFont(component.getFont().deriveFont(_style));
      return component;
    }
  }

  /**
   * Each request builds a fresh dialog, owned by the given Frame or Dialog. For any other owner it
   * uses the host's master frame when creator is null or equals the owner. Otherwise it retries
   * once with creator as owner, and that retry always ends in one of the earlier branches.
   */
  public static <E extends Enum<E>> Navigator.Selector<E, Revision> createSelector(
      final GuiHost host, final SpecialistsBroker broker, final Object creator, final Navigator<E, Revision> navigator, final Store.Type storeType) {
    return new Navigator.Selector<E, Revision>() {
      public Revision select(final Object owner, final E slot) {
        if (owner instanceof Frame) {
          return new RevisionSelectorDialog<E>(host, broker, (Frame) owner, navigator, storeType).select(slot);
        } else if (owner instanceof Dialog) {
          return new RevisionSelectorDialog<E>(host, broker, (Dialog) owner, navigator, storeType).select(slot);
        } else if (creator == null || creator == owner) {
          return new RevisionSelectorDialog<E>(host, broker, host.getMasterFrame(), navigator, storeType).select(slot);
        } else {
          return select(creator, slot); // try again with the creator as owner
        }
      }
    };
  }
}
