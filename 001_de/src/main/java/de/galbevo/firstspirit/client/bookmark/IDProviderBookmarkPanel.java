/*
 * Builds a form for editing a bookmark of a store element, with the element, a group chooser, a
 * name field and a master checkbox above Save and Discard buttons. Callers fill it with one of the
 * set methods, attach actions through setSaveAction and setDiscardAction, and then read getGroup,
 * getDescription and isMaster. The name field starts with the element's rendered text in italics.
 * It counts as user-defined only once a name was passed in or edited, and that decides whether
 * getDescription returns text or null.
 */
package de.galbevo.firstspirit.client.bookmark;

import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UIBookmarkAgent;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Represents an IdproviderBookmark.
 */
public class IDProviderBookmarkPanel extends JPanel
{
  final private RenderableField<IDProvider> _renderableField;
  private final WideComboBox _comboBox;
  private final FsTextField _textField;
  private final SpecialistsBroker _broker;
  /**
   * True once a name was passed in or edited by the user; while false, the field holds only the
   * default text.
   */
  private boolean _changedName;
  private final JCheckBox _masterCheckBox;
  private final JButton _save;
  private final JButton _discard;

  public IDProviderBookmarkPanel(final SpecialistsBroker broker)
  {
    super(new BorderLayout(15, 15));

    _broker = broker;

    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // Columns are label, a 10-pixel gap and a filling field; rows alternate content and gaps, so
    // the constraints below use rows 0, 2, 4 and 6.
    final double[][] size = {
      { TableLayout.PREFERRED, 10, TableLayout.FILL },
      { TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED }
    };
    final TableLayout tableLayout = new TableLayout(size);
    final JPanel editPanel = new JPanel(tableLayout);

    LocalizationAgent ruleService = broker.requireSpecialist(LocalizationAgent.TYPE);
    editPanel.add(new JLabel(ruleService.getMessage("fs-resource.global_Object")), "0, 0");

    UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
    IDProviderFieldRenderer renderer = IDProviderFieldRenderer.employing(uiAgent);
    _renderableField = new RenderableField<IDProvider>(renderer);
    editPanel.add(_renderableField, "2, 0");

    editPanel.add(new JLabel(ruleService.getMessage("fs-resource.fs.client.action.NewUserBookmarkAction_BookmarkGroup")), "0, 2");
    _comboBox = new WideComboBox();
    _comboBox.setLightWeightPopupEnabled(true);
    _comboBox.setRenderer(new GroupRenderer());

    final BookmarkAgent bookmarkAgent = broker.requireSpecialist(BookmarkAgent.TYPE);
    final List<BookmarkGroup> sorted = new ArrayList<BookmarkGroup>();
    // Only modifiable groups can be chosen, and they are sorted by their natural order before the
    // model is filled.
    for (BookmarkGroup group : bookmarkAgent.getGroups())
    {
      if (group.isModifiable())
        sorted.add(group);
    }
    Collections.sort(sorted);
    _comboBox.setModel(new DefaultComboBoxModel(sorted.toArray()));

    final UIBookmarkAgent uiBookmarkAgent = broker.requireSpecialist(UIBookmarkAgent.TYPE);
    BookmarkGroup selectedGroup = uiBookmarkAgent.getSelectedGroup();

    // The group currently selected in the bookmark UI is preselected if it is modifiable;
    // otherwise the default group is.
    if (selectedGroup.isModifiable())
    {
      _comboBox.setSelectedItem(selectedGroup);
    } else
    {
      _comboBox.setSelectedItem(bookmarkAgent.getDefaultGroup());
    }

    editPanel.add(_comboBox, "2, 2");
    editPanel.add(new JLabel(ruleService.getMessage("global_Name")), "0, 4");
    _textField = new FsTextField(20);
    editPanel.add(_textField, "2, 4");

    _masterCheckBox = new JCheckBox(ruleService.getMessage("fs-resource.fs.agency.IDProviderBookmarkOperationImpl_UseAsMaster"), false);
    editPanel.add(_masterCheckBox, "2, 6");

    add(editPanel, BorderLayout.CENTER);

    final JPanel buttons = FsPanel.create(new FlowLayout(FlowLayout.RIGHT));
    _save = new JButton(ruleService.getMessage("fs-resource.global_Save"));
    // Clicking Save also records the chosen group as the UI's selected group, so a panel built
    // later preselects it.
    _save.addActionListener(new UpdateGroupSelectionAction(broker));
    // Both buttons stay disabled until setSaveAction or setDiscardAction supplies an enabled
    // action.
    _save.setEnabled(false);
    buttons.add(_save);
    _discard = new JButton(ruleService.getMessage("fs-resource.global_Discard"));
    _discard.setEnabled(false);
    buttons.add(_discard);
    add(buttons, BorderLayout.SOUTH);
  }

  /**
   * Sets the store element of the bookmark.
   *
   * @param element final store element of the bookmark.
   */
  public void set(final IDProvider element)
  {
    _renderableField.setValue(element);
    // The master option is offered only for elements that may be master bookmarks.
    _masterCheckBox.setEnabled(IDProviderBookmark.mayBeMaster(element));

    // Passing null fills the name field with the element's default text.
    setBookmarkName(null);
  }

  /**
   * Sets the bookmark container for displaying the values in the text fields in given order.
   *
   * @param bookmark the bookmark container.
   */
  public void set(final IDProviderBookmark bookmark)
  {
    final IDProvider element = bookmark.getElement();
    _renderableField.setValue(element);
    _comboBox.setSelectedItem(bookmark.getGroup());

    final boolean mayBeMaster = IDProviderBookmark.mayBeMaster(element);
    _masterCheckBox.setEnabled(mayBeMaster);
    // A stored master flag is shown only if the element may still be a master.
    _masterCheckBox.setSelected(mayBeMaster && bookmark.isMaster());

    setBookmarkName(bookmark.getName());
  }

  /**
   * Sets the specified save action.
   *
   * @param saveAction action to execute on save.
   */
  public void setSaveAction(final Action saveAction)
  {
    _save.addActionListener(saveAction);
    // The enabled state is copied once here; later changes to the action's enabled flag are not
    // reflected on the button.
    _save.setEnabled(saveAction.isEnabled());
    // Enter anywhere inside the panel calls saveAction directly; that path does not run the
    // button's group-selection listener.
    registerKeyboardAction(saveAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  /**
   * Sets the specified discard action.
   *
   * @param discardAction action to execute on discard.
   */
  public void setDiscardAction(final Action discardAction)
  {
    _discard.addActionListener(discardAction);
    _discard.setEnabled(discardAction.isEnabled());
    // Escape anywhere inside the panel triggers discardAction.
    registerKeyboardAction(discardAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  /**
   * Sets the bookmark name of the bookmark.
   *
   * @param name name for the bookmark.
   */
  private void setBookmarkName(final String name)
  {
    if (name != null)
    {
      _changedName = true;
      _textField.setText(name);
      // user defined: plain font
      _textField.setFont(_textField.getFont().deriveFont(Font.PLAIN));
    } else
    {
      _changedName = false;
      // The default name is the rendered field's text, so the field value must be set before this
      // call, as set(IDProvider) does.
      _textField.setText(_renderableField.getText());
      // not user defined: italic font
      _textField.setFont(_textField.getFont().deriveFont(Font.ITALIC));
      // Selecting all lets the first keystroke replace the default name.
      _textField.selectAll();

      // install change listener to switch to plain font when user modifies the
      // default text
      _textField.getDocument().addDocumentListener(new DocumentListener()
      {
        public void insertUpdate(final DocumentEvent e)
        {
          changedUpdate(e);
        }

        public void removeUpdate(final DocumentEvent e)
        {
          changedUpdate(e);
        }

        public void changedUpdate(final DocumentEvent e)
        {
          // The first insert, removal or attribute change detaches this listener, switches to a
          // plain font and marks the name as user-defined, so it acts at most once.
          e.getDocument().removeDocumentListener(this);
          _textField.setFont(_textField.getFont().deriveFont(Font.PLAIN));
          _changedName = true;
        }
      });
    }
  }

  /**{@inheritDoc}*/
  @Override
  public void requestFocus()
  {
    _textField.requestFocus();
  }

  /**
   * Gets the entered description for the bookmark.
   *
   * @return the bookmark's description or {@code null} when no description was entered.
   */
  public String getDescription()
  {
    // Returns null while the name field still shows the untouched default text.
    return (_changedName ? _textField.getText() : null);
  }

  /**
   * Gets the selected group for the bookmark.
   *
   * @return the selected group.
   */
  public BookmarkGroup getGroup()
  {
    return (BookmarkGroup)_comboBox.getSelectedItem();
  }

  /**
   * Gets the bookmark is master bookmark.
   *
   * @return <code>true</code> when the bookmark is a master bookmark, <code>false</code> otherwise.
   */
  public boolean isMaster()
  {
    return _masterCheckBox.isSelected();
  }

  private class GroupRenderer extends DefaultListCellRenderer
  {
    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
    {
      // The superclass call applies selection colours and the focus border; only the text is
      // replaced afterwards.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      if (value instanceof BookmarkGroup)
      {
        String groupName = ((BookmarkGroup)value).getName();

        // Shared groups get a localized project suffix in parentheses after their name.
        if (((BookmarkGroup)value).isShared())
        {
          groupName += " ("
            + _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Project")
            + ")";
        }
        setText(groupName);
      }
      
      return this;
    }
  }

  private class UpdateGroupSelectionAction extends AbstractAction
  {
    /**
     * Holds the same broker the panel was built with and hides the outer _broker field.
     */
    private final SpecialistsBroker _broker;

    public UpdateGroupSelectionAction(final SpecialistsBroker broker)
    {
      _broker = broker;
    }

    public void actionPerformed(final ActionEvent e)
    {
      final UIBookmarkAgent uiBookmarkAgent = _broker.requireSpecialist(UIBookmarkAgent.TYPE);
      // Stores the combo box item chosen at click time, which the constructor reads back for later
      // panels.
      uiBookmarkAgent.setSelectedGroup((BookmarkGroup) _comboBox.getSelectedItem());
    }
  }
}
