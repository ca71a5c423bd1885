package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ProjectAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.common.gui.FsTextField;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel for the creation and modification of bookmarks groups.
 *
 */
public class BookmarkGroupPanel extends JPanel
{
    /**
     * Disable warning about missing serialVersionUID.
     */
    private static final long serialVersionUID = 1;

    private final FsTextField _nameField;
    private final JCheckBox _sharedCheckBox;
    private final JButton _save;
    private final JButton _discard;
    /**
     * Set by the first edit of the name field after the listener is added and never reset, so it
     * means "edited at least once", not "differs from the stored name".
     */
    private boolean _changedName;


    /**
     * Creates a new panel for bookmark-group creation/modification.
     *
     * @param broker The specialist broker
     */
    public BookmarkGroupPanel(final SpecialistsBroker broker)
    {
        super(new BorderLayout(15, 15));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final double[][] size = {
            {TableLayout.PREFERRED, 10, TableLayout.FILL},
            {TableLayout.PREFERRED, 5, TableLayout.PREFERRED}
        };
        final TableLayout tableLayout = new TableLayout(size);
        final JPanel editPanel = new JPanel(tableLayout);

        final LocalizationAgent localizationAgent =
            broker.requireSpecialist(LocalizationAgent.TYPE);

        editPanel.add(new JLabel(localizationAgent.getMessage("global_Name")), "0, 0");
        _nameField = new FsTextField(
            localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.user." +
                "bookmarks.BookmarksNavigationCardConfiguration_GroupName"));
        // The listener is added before set() can run, so the setText in set() also counts as a
        // change: isModified() turns true and the font goes plain.
        _nameField.getDocument().addDocumentListener(new NameChangeListener());
        // The italic font marks the text as the untouched default name; the first edit or set()
        // switches it to plain.
        _nameField.setFont(_nameField.getFont().deriveFont(Font.ITALIC));
        // Selecting the default text lets the first keystroke replace it instead of appending to
        // it.
        _nameField.selectAll();
        editPanel.add(_nameField, "2, 0");

        _sharedCheckBox = new JCheckBox(
            localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.user." +
                "bookmarks.BookmarksNavigationCardConfiguration_CreateBookmarkGroupShared"),
            false);
        // Only a project admin may create a shared group; everyone else sees the box but cannot
        // tick it.
        _sharedCheckBox.setEnabled(broker.requireSpecialist(UserAgent.TYPE).
            getUser().isProjectAdmin(((ProjectAgentImpl) broker.
                requireSpecialist(ProjectAgent.TYPE)).getProject()));
        editPanel.add(_sharedCheckBox, "2, 2");

        add(editPanel, BorderLayout.CENTER);

        final JPanel buttons = FsPanel.create(
            new FlowLayout(FlowLayout.RIGHT));

        _save = new JButton(localizationAgent.getMessage("fs-resource.global_Save"));
        // Save and discard stay disabled until an action is attached through setSaveAction or
        // setDiscardAction.
        _save.setEnabled(false);
        buttons.add(_save);

        _discard = new JButton(localizationAgent.getMessage("fs-resource.global_Discard"));
        _discard.setEnabled(false);
        buttons.add(_discard);

        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Sets the modified bookmark group.
     *
     * @param group The bookmark group to be edited
     */
    public void set(final BookmarkGroup group)
    {
        // Sharing is fixed once a group exists, so the box only shows the current state and cannot
        // be changed.
        _sharedCheckBox.setEnabled(false);
        _sharedCheckBox.setSelected(group.isShared());
        _nameField.setText(group.getName());
        _nameField.setFont(_nameField.getFont().deriveFont(Font.PLAIN));
    }

    /**
     * Action that performs when saving the Bookmark Group.
     *
     * @param saveAction The action performed when save the bookmark group
     */
    public void setSaveAction(final Action saveAction)
    {
        _save.addActionListener(saveAction);
        // The button takes the action's enabled state only at this moment; later changes to the
        // action's enabled state do not reach the button.
        _save.setEnabled(saveAction.isEnabled());
        // Enter anywhere inside this panel triggers save, even when the button itself does not
        // have focus.
        registerKeyboardAction(saveAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Action that performs when reject saving the Bookmark Group.
     *
     * @param discardAction The action performed when rejection of save the bookmark group
     */
    public void setDiscardAction(final Action discardAction)
    {
        _discard.addActionListener(discardAction);
        _discard.setEnabled(discardAction.isEnabled());
        // Escape anywhere inside this panel triggers discard, just as Enter triggers save.
        registerKeyboardAction(discardAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    @Override
    public void requestFocus()
    {
        // Focus goes straight to the name field, so typing can start at once.
        _nameField.requestFocus();
    }

    /**
     * Checks whether the group name was modified.
     *
     * @return True if the name was modified, otherwise false
     */
    public boolean isModified()
    {
        return _changedName;
    }

    /**
     * Get the name of the group
     *
     * @return The group name
     */
    public String getGroupName()
    {
        return _nameField.getText();
    }

    /**
     * Get the state of sharing group
     *
     * @return The state of sharing the group
     */
    public boolean isShared()
    {
        return _sharedCheckBox.isSelected();
    }

    /**
     * Listener for catching the name changes of Bookmark
     */
    private class NameChangeListener implements DocumentListener
    {
        @Override
        public void insertUpdate(final DocumentEvent documentEvent)
        {
            changedUpdate(documentEvent);
        }

        @Override
        public void removeUpdate(final DocumentEvent documentEvent)
        {
            changedUpdate(documentEvent);
        }

        @Override
        public void changedUpdate(final DocumentEvent documentEvent)
        {
            // The listener removes itself on its first event, so the font switch and the flag run
            // only once. Later edits are not tracked.
            documentEvent.getDocument().removeDocumentListener(this);
            _nameField.setFont(_nameField.getFont().deriveFont(Font.PLAIN));
            _changedName = true;
        }
    }
}
