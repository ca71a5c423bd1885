/*
 * Lets a user pick a set of options for a list-select form. An editable, auto-completing combo box
 * at the top adds the chosen option to a draggable list below it, and rows are removed from that
 * list through a popup action or the Delete and Backspace keys. The list model is the only holder
 * of the value: getValue and setValue read and replace its elements, and updateOptionsView
 * rebuilds the combo box and the list while carrying the current value over. The option model is
 * built lazily once and is shared by the renderers, key lookups and query properties. getComponent
 * must run before setEditable or acceptFocus, since the combo box and list only exist once the
 * view is built.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.list;

import de.galbevo.common.gui.AutoCompletionComboboxDocument;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.QueryProvider;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.editor.value.OptionRenderer;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomListSelect;
import de.galbevo.firstspirit.client.access.editor.swing.FocusOnClickMouseListener;
import de.galbevo.firstspirit.client.gui.DragList;
import de.galbevo.firstspirit.client.gui.OptionsListCellRenderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsPopupMenu;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.common.xml.XmlSerializer;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.firstspirit.ui.gadgets.aspects.DisplaySettingsAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.PropertyProcessing;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.WidthFixable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Swing implementation of a GadgetRenderer for a
 * {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomListSelect GomListSelect}.
 */
public class ListSwingGadget
  extends AbstractValueHoldingSwingGadget<Set<Option>, GomListSelect>
  implements WidthFixable, SwingFocusable, DisplaySettingsAware, PropertyProcessing {

  /**
   * Last requested editable state; it is reapplied at the end of every view rebuild and is also
   * read when the popup enables or disables its remove action.
   */
  private boolean _editable;
  /**
   * Stays null until getComponent is first called; while it is null, updateOptionsView returns
   * without building anything.
   */
  private JPanel _component;
  private SortedComboBox<Option> _comboBox;
  /**
   * Created lazily, so getValue and setValue work even before any component exists; the same model
   * instance is handed to every newly created list.
   */
  private DefaultListModel _listModel;
  private DragList _list;
  private final SwingGadgetContext<GomListSelect> _context;
  /**
   * Built on first use from the form's option factory and never reset here, so a display-language
   * change keeps the same model.
   */
  private OptionModel _optionModel;

  public ListSwingGadget(final SwingGadgetContext<GomListSelect> context) {
    super(context);
    _context = context;

    addAspect(WidthFixable.TYPE, this);
    addAspect(SwingFocusable.TYPE, this);
    addAspect(DisplaySettingsAware.TYPE, this);
    addAspect(PropertyProcessing.TYPE, this);
  }

  /**
   * Returns -1 when the form sets no length; isWidthFixed treats -1 as a free width.
   */
  private int getLength() {
    final PositiveInteger length = getForm().getLength();

    if (length == null) {
      return -1;
    } else {
      return length.intValue();
    }
  }

  private OptionModel getOptionModel() {
    if (_optionModel == null) {
      _optionModel = getForm().getOptionFactory().getOptionModel(getBroker(), getPersistencyLanguage(), isRelease());
    }
    return _optionModel;
  }

  @Override
  public Set<Option> getValue() {
    // The elements are collected into a HashSet, so the order shown in the list is not kept in the
    // returned value.
    final Set<Option> links = new HashSet<Option>();
    final Enumeration<?> enumeration = getListModel().elements();

    while (enumeration.hasMoreElements()) {
      links.add((Option)enumeration.nextElement());
    }

    return links;
  }

  @Override
  public void setValue(final Set<Option> value) {
    // Replaces the whole content, appending each element in the set's iteration order; a null
    // value leaves the list empty.
    getListModel().clear();
    if (value != null) {
      for (final Option option : value) {
        getListModel().add(getListModel().getSize(), option);
      }
    }
  }

  public boolean isEmpty() {
    return getListModel().isEmpty();
  }

  public void setEditable(final boolean editable) {
    _editable = editable;

    // Both fields are created in updateOptionsView, so this needs getComponent to have run first.
    _comboBox.setEnabled(_editable);
    _list.setEnabled(_editable);
  }

  @Override
  public JComponent getComponent() {
    // Only the first call builds the view; later rebuilds come from a display-language change or a
    // changed query parameter.
    if (_component == null) {
      _component = new JPanel(new BorderLayout(0, 1));
      updateOptionsView();
    }
    return _component;
  }

  private void updateOptionsView() {
    if (_component == null) {
      return;
    }

    if (_comboBox == null) {
      _comboBox = createComboBox();
    }
    // The value is read here and written back after the new list is attached, which refills the
    // shared list model from the set.
    final Set<Option> currentValue = getValue();

    // Remembered so an open popup can be reopened after the model swap; the reopen is queued with
    // invokeLater so it runs after the revalidate and repaint.
    final boolean isVisible = _comboBox.isPopupVisible();

    final OptionModel optionModel = getOptionModel();
    // The combo box offers the child model returned for true, not the full option model.
    final OptionModel childModel = optionModel.getChildModel(true);
    _comboBox.setModel(childModel);
    _list = createList();

    _component.removeAll();
    _component.add(_comboBox, BorderLayout.NORTH);
    final WheelingScrollPane scrollPane = new WheelingScrollPane(_list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    _component.add(scrollPane, BorderLayout.CENTER);

    setValue(currentValue);

    _component.revalidate();
    _component.repaint();
    if (isVisible) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _comboBox.setPopupVisible(true);
        }
      });
    }

    // The newly created list starts out enabled, so the stored state has to be applied again.
    setEditable(_editable);
  }

  private SortedComboBox<Option> createComboBox() {
    final OptionModel optionModel = getOptionModel();
    final OptionRenderer optionRenderer = new OptionRenderer(getDisplayLanguage(), optionModel);
    // Options already in the list are drawn with the inactive text colour on the plain list
    // background, which marks them as already chosen.
    final OptionsListCellRenderer comboBoxRenderer = new OptionsListCellRenderer(optionRenderer) {
      @Override
      public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (getListModel().contains(value)) {
          setForeground(UIManager.getColor("textInactiveText"));
          setBackground(UIManager.getColor("List.background"));
        }
        return this;
      }
    };
    final SortedComboBox<Option> comboBox = new SortedComboBox<Option>(optionModel);
    comboBox.setPrototypeDisplayValue(getForm().getPrototypeDisplayValue());
    comboBox.setOpaque(true);
    comboBox.setMode(getForm().sortOrder());
    comboBox.setRenderer(comboBoxRenderer);
    comboBox.setComparableRenderer(optionRenderer);
    comboBox.setMaximumRowCount(8);
    comboBox.setEditable(true);
    comboBox.setFocusable(true);
    // A picked option is queued for adding, then the selection is reset to -1 so the box is empty
    // for the next pick; the null check skips events that carry no selected item.
    comboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final Option option = (Option)comboBox.getSelectedItem();
        if (option != null) {
          addSelection(option);
          comboBox.setSelectedIndex(-1);
        }
      }
    });
    AutoCompletionComboboxDocument.on(comboBox, optionRenderer.asLabelRenderer(), true);
    FocusOnClickMouseListener.on(comboBox);
    return comboBox;
  }

  private DragList createList() {
    final OptionRenderer optionRenderer = new OptionRenderer(getDisplayLanguage(), getOptionModel());
    final OptionsListCellRenderer renderer = new OptionsListCellRenderer(optionRenderer);
    final DragList list = new DragList(getListModel());
    GuiUtil.setStoreType(_context.getStoreType(), list);
    list.setCellRenderer(renderer);
    // Shows at most 10 rows, and fewer when the model is smaller; for example, 4 options give 4
    // visible rows.
    list.setVisibleRowCount(Math.min(getOptionModel().getSize(), 10));
    final JPopupMenu popup = new FsPopupMenu();

    list.setComponentPopupMenu(popup);

    final AbstractAction remove = new AbstractAction(getLocalizationAgent().getMessage("global_Remove")) {
      private static final long serialVersionUID = 2L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        removeSelectedRows(list);
      }
    };

    popup.add(new JMenuItem(remove));

    popup.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
        // The remove entry is enabled only while the gadget is editable and a row is selected;
        // this is rechecked whenever the popup is shown or hidden.
        remove.setEnabled(_editable && list.getSelectedIndex() != -1);
      }

      @Override
      public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
        remove.setEnabled(_editable && list.getSelectedIndex() != -1);
      }

      @Override
      public void popupMenuCanceled(final PopupMenuEvent e) {
        // ignore
      }
    });

    // WHEN_FOCUSED means Delete and Backspace trigger the same remove action only while the list
    // itself has focus.
    list.registerKeyboardAction(remove, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
    list.registerKeyboardAction(remove, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_FOCUSED);
    return list;
  }

  private void removeSelectedRows(final DragList list) {
    final int[] selectedRows = list.getSelectedIndices();

    if (selectedRows.length > 0) {
      // Rows are removed from the highest index down so that earlier removals do not shift indices
      // still to be removed; for example, with {1, 3} selected, row 3 goes first, then row 1. A
      // value change is reported once per removed row.
      for (int i = selectedRows.length - 1; i > -1; i--) {
        getListModel().remove(selectedRows[i]);
        notifyValueChange(getGadgetId());
      }

      if (!getListModel().isEmpty()) {
        // Selects the row that now sits at the first removed position, or the last row if that
        // position is past the end; for example, with 5 rows, removing 3 and 4 leaves 3 rows and
        // selects min(3, 2) = 2.
        list.setSelectedIndex(Math.min(selectedRows[0], getListModel().getSize() - 1));
      }
    }
  }

  private DefaultListModel getListModel() {
    if (_listModel == null) {
      _listModel = new DefaultListModel();
    }
    return _listModel;
  }

  /**
   * Scans the option model linearly for a matching key; null means no option has that key, which
   * the callers turn into InvalidValueException.
   */
  private Option getOption(final String key) {
    final OptionModel optionModel = getOptionModel();

    for (final Option option : optionModel) {
      if (option.getKey().equals(key)) {
        return option;
      }
    }
    return null;
  }

  /**
   * Returns false when the option is already listed; otherwise the append and the change
   * notification are queued on the event thread, and true is returned before the list has actually
   * changed.
   */
  private boolean addSelection(final Option option) {
    final DefaultListModel listModel = getListModel();
    if (listModel.contains(option)) {
      return false;
    }
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        listModel.add(listModel.getSize(), option);
        notifyValueChange(getGadgetId());
      }
    });
    return true;
  }

  private boolean addSelection(final String key) throws InvalidValueException {
    Option option = getOption(key);

    if (option != null) {
      return addSelection(option);
    } else {
      throw new InvalidValueException();
    }
  }

  /**
   * An unknown key throws, while a known key that is not currently listed returns false; the
   * removal itself is queued like an addition.
   */
  private boolean removeSelection(final String key) throws InvalidValueException {
    Option option = getOption(key);

    if (option == null) {
      throw new InvalidValueException();
    }

    final DefaultListModel listModel = getListModel();
    if (!listModel.contains(option)) {
      return false;
    }
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        listModel.removeElement(option);
        notifyValueChange(getGadgetId());
      }
    });
    return true;
  }

  @Override
  public boolean isWidthFixed() {
    return getLength() != -1;
  }

  @Override
  public void onDisplayLanguageChange() {
    // Deferred to the Swing thread; clearing _comboBox forces the combo box, its renderers and the
    // list to be recreated for the new display language, while the option model is kept.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (_component != null) {
          _comboBox = null;
          updateOptionsView();
        }
      }
    });
  }

  @Override
  public void acceptFocus(final Handler handler) {
    // The combo box is null until getComponent has built the view.
    handler.focusOn(_comboBox);
  }

  @Override
  public Object getProperty(String name) throws NoSuchPropertyException {
    // A query-parameter name is answered by the option model when it is a QueryProvider that knows
    // the parameter; otherwise the name falls through to the size and entries checks.
    final String queryName = GadgetProperty.forQuery(name);
    if (queryName != null) {
      try {
        final OptionModel model = getOptionModel();
        if (model instanceof QueryProvider) {
          return ((QueryProvider) model).getParam(queryName);
        }
      }
      catch (QueryProvider.NoSuchParameterException e) {
        // ignore
      }
    }

    final Set<Option> value = getValue();

    // The following properties always exist and are never modifiable thus we can return always.
    if (GadgetProperty.SIZE.hasName(name)) {
      return value == null ? 0 : value.size();
    }
    // Answers with the keys of the selected options rather than the options themselves.
    if (GadgetProperty.ENTRIES.hasName(name)) {
      final Set<String> entries = new HashSet<String>();
      if (value != null) {
        for (Option aValue : value) {
          entries.add(aValue.getKey());
        }
      }
      return entries;
    }
    throw new NoSuchPropertyException();
  }

  @Override
  public boolean setProperty(String name, Object value)
          throws NoSuchPropertyException, InvalidValueException {
    // An IllegalArgumentException from setQueryParameter means this model cannot take the
    // parameter, so the name is then tried as SELECT or DESELECT.
    final String queryName = GadgetProperty.forQuery(name);
    if (queryName != null) {
      try {
        return setQueryParameter(queryName, value);
      }
      catch (IllegalArgumentException e) {
        // ignore
      }
    }

    // not a query parameter - go to standard routine
    if (GadgetProperty.SELECT.hasName(name)) {
      if (value != null) {
        // The value is serialized to a string and used as an option key; a null value is rejected.
        return addSelection(XmlSerializer.object2string(value));
      } else {
        throw new InvalidValueException();
      }
    } else if (GadgetProperty.DESELECT.hasName(name)) {
      if (value != null) {
        return removeSelection(XmlSerializer.object2string(value));
      } else {
        throw new InvalidValueException();
      }
    } else {
      throw new NoSuchPropertyException();
    }
  }

  private boolean setQueryParameter(final String name, final Object value) {
    final OptionModel model = getOptionModel();
    if (model instanceof QueryProvider) {
      try {
        final String newValue = value == null ? null : XmlSerializer.object2string(value);
        final String oldValue = ((QueryProvider) model).changeParam(name, newValue);
        // If the parameter value is unchanged, this returns false and skips the rebuild; otherwise
        // a view rebuild is queued so the combo box lists the options for the new parameter.
        if (Objects.equal(newValue, oldValue)) {
          return false;
        }
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            updateOptionsView();
          }
        });
        return true;
      }
      catch (QueryProvider.NoSuchParameterException e) {
        // model is not able to change passed parameter name, go into IllegalArgumentException branch
      }
    }
    // Reached when the model is not a QueryProvider or does not know the parameter; setProperty
    // catches this exception.
    throw new IllegalArgumentException();
  }

}
