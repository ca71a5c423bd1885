/*
 * Shows the users and groups of a UserGroupFilter in a read-only text field next to a button that
 * opens a user and group chooser. initGui builds the layout and then calls updateGui, which turns
 * the filter's current pair into display text. A confirmed choice in the chooser is written back
 * into that pair through setKey and setValue, after which updateGui redraws the text.
 */
package de.galbevo.firstspirit.client.dialog.search;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.GroupAndUserChooser;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

public class UserGroupFilterComponent extends SearchFilterComponent<UserGroupFilter> {

    private FsTextField _textField;

    public UserGroupFilterComponent(GuiHost host, UserGroupFilter filter) {
        super(host, filter);
    }

    @Override
    UserGroupFilter getFilter() {
        return super.getFilter();
    }

    
    @Override
    protected void initGui() {
        setLayout(new GridBagLayout());
        // Read-only, so the filter changes only through the chooser.
        _textField = new FsTextField(6);
        _textField.setEditable(false);
        StoreHoverButton button = new StoreHoverButton(IconLibrary.usersIcon);
        button.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                GroupAndUserChooser chooser = null;
                List<User> userList = getHost().getProject().getUsers();
                // The current filter lists become the chooser's preselected users and groups; the
                // project's full lists become its choices.
                User[] selectedUsers = getFilter().get().getKey().toArray(new User[getFilter().get().getKey().size()]);

                List<Group> groupList = getHost().getProject().getGroups();
                Group[] selectedGroups = getFilter().get().getValue().toArray(new Group[getFilter().get().getValue().size()]);

                Window window = SwingUtilities.getWindowAncestor(UserGroupFilterComponent.this);

                // The chooser needs a Dialog or Frame owner; for any other window ancestor, or
                // none, no chooser opens and the filter stays as it is.
                if (window instanceof Dialog) {
                    chooser = new GroupAndUserChooser((Dialog) window, groupList.toArray(new Group[groupList.size()]), userList
                            .toArray(new User[userList.size()]), selectedGroups, selectedUsers);
                } else if (window instanceof Frame) {
                    chooser = new GroupAndUserChooser((Frame) window, groupList.toArray(new Group[groupList.size()]), userList.toArray(new User[userList
                            .size()]), selectedGroups, selectedUsers);
                }

                // Only a confirmed chooser changes the filter; cancelling keeps the old users and
                // groups.
                if (chooser != null && chooser.getResult()) {
                    getFilter().get().setKey(Arrays.asList(chooser.getSelectedUsers()));
                    getFilter().get().setValue(Arrays.asList(chooser.getSelectedGroups()));
                }
                // Runs after cancel too, which just redraws the unchanged text.
                updateGui();
            }
        });

        // The text field takes all extra width; the button keeps its own size with a 6-pixel gap
        // to its left.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(_textField, c);
        c.insets = new Insets(0, 6, 0, 0);
        c.weightx = 0d;
        c.fill = GridBagConstraints.NONE;
        add(button, c);
        
        updateGui();
    }

    @Override
    void updateGui() {
        List<User> users = getFilter().get().getKey();
        List<Group> groups = getFilter().get().getValue();
        // With no users and no groups the field shows the localized "all" text in brackets.
        if (users.isEmpty() && groups.isEmpty()) {
            _textField.setText("(" + getHost().getResourceBundle().getString("fs-resource.fs.client.dialog.search_All") + ")");
        } else {
            StringBuffer sb = new StringBuffer();
            String delim = "";

            if (!users.isEmpty()) {
                sb.append(getHost().getResourceBundle().getString("global_Users")).append(": ");
                for (User user : users) {
                    sb.append(delim);
                    sb.append(user.getLoginName());
                    delim = ", ";
                }
            }

            if (!groups.isEmpty()) {
                // Resetting delim starts the groups list without a leading comma; e.g. users a, b
                // and group g give "Users: a, b / Groups: g", with both labels taken from the
                // resource bundle.
                if (sb.length() != 0) {
                    delim = "";
                    sb.append(" / ");
                }
                sb.append(getHost().getResourceBundle().getString("global_Groups")).append(": ");
                for (Group group : groups) {
                    sb.append(delim);
                    sb.append(group.getName());
                    delim = ", ";
                }
            }

            _textField.setText(sb.toString());
        }
    }
}
