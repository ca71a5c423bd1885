/*
 * Lets the user pick a link template and creates a link from it. Both createLink overloads end in
 * the broker variant. It gathers candidates from the template store's link templates and
 * link-template folders, filters them by visibility, permission and an optional uid set, and
 * returns null when none remain. A single candidate is used directly. Several candidates are
 * sorted and offered in the modal radio-button Dialog, and the chosen uid is resolved to a
 * LinkTemplate that creates the link for the given language.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.OrderedSet;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Creates the option to choose a link-editor before creating new links.
 *
**/
public class CreateLinkDialog
{

    /**
     * Creates a new link using the given host and returns it.
     *
     * @param   theOwner
     *          The window to show this {@link de.galbevo.common.gui.SelfDisposingDialog} to
     * @param   allowedEditorNames
     *          an {@link OrderedSet} (or {@code null}) of editor-names
     * @param   theLanguage
     *          the language for creating a link
     * @return  The new {@link Link}, or {@code null} if no editor is available or the user cancelled the dialog
     */

    public static Link createLink(final GuiHost hasGuiHostSpecialist, Window theOwner, final OrderedSet<String> allowedEditorNames, final Language theLanguage)
    {
        // Wraps the host in a broker so both overloads share the same selection logic; the result
        // is whatever the broker overload returns.
        return createLink(GuiHostDelegatingSpecialistsBroker.from(hasGuiHostSpecialist), theOwner, allowedEditorNames, theLanguage);
    }

    /**
     * Creates a new link using the given broker and returns it.
     *
     * @param   theOwner
     *          The window to show this {@link de.galbevo.common.gui.SelfDisposingDialog} to
     * @param   allowedEditorNames
     *          an {@link OrderedSet} (or {@code null}) of editor-names
     * @param   theLanguage
     *          the language for creating a link
     * @return  The new {@link Link}, or {@code null} if no editor is available or the user cancelled the dialog
     */

    public static Link createLink(final SpecialistsBroker broker, Window theOwner, final OrderedSet<String> allowedEditorNames, final Language theLanguage)
    {
        // fetch and open a selection dialog containing all possible link-editors
        final List<Pair<String, String>> allowedEditors = new ArrayList<Pair<String, String>>();
        // The template store is obtained through the broker's StoreAgent and cast to its root,
        // whose link-template area supplies every candidate below.
        final TemplateStoreRoot templateStore = (TemplateStoreRoot) broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);

        // A null or empty name set means no filtering by uid: every visible candidate is offered,
        // and the list is later sorted by display name instead of by set order.
        final boolean includeAllLinkTypes = allowedEditorNames == null || allowedEditorNames.size() == 0;

        final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
        // Display names come from the UIAgent, so templates and folders are labelled through the
        // same call.
        final UnaryFunction<String,IDProvider> getDisplayName = new UnaryFunction<String, IDProvider>()
        {
            public String invoke(IDProvider provider)
            {
                return uiAgent.getDisplayName(provider);
            }
        };

        // Collects the uids already offered as link templates, so a folder with an equal uid is
        // not listed a second time.
        final Set<String> uids = new HashSet<String>();

        for (LinkTemplate linkTemplate : templateStore.getLinkTemplates().getChildren(LinkTemplate.class, true))
        {
            final String uid = linkTemplate.getUid();

            // Only templates that are not hidden, whose editor name is exactly "genericLink", that
            // the user can see and that pass the uid filter are offered, each as a pair of uid and
            // display name.
            if (!linkTemplate.isHidden() && "genericLink".equals(linkTemplate.getEditorName()) && linkTemplate.getPermission().canSee() && (includeAllLinkTypes || allowedEditorNames.contains(uid)))
            {
                allowedEditors.add(Pair.create(uid, getDisplayName.invoke(linkTemplate)));
                uids.add(uid);
            }
        }
        // Folders pass the same hidden, permission and uid tests but not the editor-name test, and
        // they are gathered with the one-argument getChildren form.
        for (LinkTemplateFolder linkTemplateFolder : templateStore.getLinkTemplates().getChildren(LinkTemplateFolder.class))
        {
            final String uid = linkTemplateFolder.getUid();
            if (!linkTemplateFolder.isHidden() && linkTemplateFolder.getPermission().canSee() && (includeAllLinkTypes || allowedEditorNames.contains(uid)) && !uids.contains(uid))
            {
                allowedEditors.add(Pair.create(uid, getDisplayName.invoke(linkTemplateFolder)));
            }
        }

        // When nothing is left after filtering, no dialog is shown and the caller gets null.
        if (allowedEditors.size() == 0)
        {
            return null;
        }

        final String uid;
        // A single candidate is taken without asking the user.
        if (allowedEditors.size() == 1)
        {
            uid = allowedEditors.get(0).getKey();
        }
        else
        {
            // In this branch the set is non-empty, so the filters above kept only uids contained
            // in it and indexOf never returns -1; candidates then follow the caller's order, e.g.
            // set [b, a] puts b before a.
            if (allowedEditorNames != null && allowedEditorNames.size() > 0)
            {
                Collections.sort(allowedEditors, new Comparator<Pair<String, String>>()
                {
                    public int compare(Pair<String, String> o1, Pair<String, String> o2)
                    {
                        final int i1 = allowedEditorNames.indexOf(o1.getKey());
                        final int i2 = allowedEditorNames.indexOf(o2.getKey());
                        return i1 - i2;
                    }
                });
            }
            else
            {
                // Without a name set, candidates are ordered by display name ignoring case, so
                // "alpha" comes before "Beta".
                Collections.sort(allowedEditors, new Comparator<Pair<String, String>>()
                {
                    public int compare(Pair<String, String> o1, Pair<String, String> o2)
                    {
                        return o1.getValue().compareToIgnoreCase(o2.getValue());
                    }
                });

            }
            // Blocks in the modal dialog until OK or cancel; null means the user cancelled, which
            // ends the method with null.
            uid = new Dialog(broker, theOwner, allowedEditors).getResult();
            if (uid == null)
            {
                return null;
            }
        }

        // The chosen uid, whether it came from a template or a folder entry, is looked up as a
        // LinkTemplate; a missing or hidden result throws IllegalArgumentException naming the uid
        // instead of returning null.
        final LinkTemplate linkTemplate = (LinkTemplate) templateStore.getStoreElement(uid, LinkTemplate.UID_TYPE);
        if (linkTemplate == null || linkTemplate.isHidden())
        {
            throw new IllegalArgumentException("invalid link editor: '" + uid + "'");
        }

        return linkTemplate.createLink(theLanguage);
    }

    /**
     * Modal chooser showing one radio button per candidate pair: the display name is shown and the
     * uid is recorded.
     */
    private static class Dialog extends SelfDisposingDialog
    {

        /**
         * Uid of the currently selected option; the constructor sets it to the first option, so
         * pressing OK without clicking returns that one.
         */
        String _selection;

        /**
         * Creates a new dialog using the given broker.
         *
         * @param   broker
         *          The broker to use
         * @param   owner
         *          The parent window that has the ownership of the dialog
         *
         * @throws  HeadlessException If the GraphicsEvironment is headless
         */
        private Dialog(SpecialistsBroker broker, Window owner, List<Pair<String, String>> allowedEditors) throws HeadlessException
        {
            // Without an owner, the currently active frame becomes the parent.
            super(owner == null ? GuiUtil.getActiveFrame() : owner);
            final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
            setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.link.LinkEditorContainer.title"));
            setContentPane(new BgrdPanel(new BorderLayout()));
            AbstractAction actionOk = new AbstractAction(localizationAgent.getMessage("global_OK"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Only this action sets the OK flag; hiding the dialog lets the blocking
                    // setVisible call in getResult return.
                    Dialog.this._ok = true;
                    Dialog.this.setVisible(false);
                }
            };
            AbstractAction actionCancel = new AbstractAction(localizationAgent.getMessage("global_Cancel"))
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancel only hides the dialog and leaves _ok false, so getResult yields null;
                    // Escape runs the same action.
                    Dialog.this.setVisible(false);
                }
            };
            // Enter and Escape are bound for the whole focused window, so they work whichever
            // radio button currently has focus.
            getRootPane().registerKeyboardAction(actionOk,
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            getRootPane().registerKeyboardAction(actionCancel,
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);

            JPanel buttons = new JPanel();
            buttons.setOpaque(false);
            JButton btnOk = new FsButton(actionOk);
            JButton btnCancel = new FsButton(actionCancel);
            buttons.add(btnOk);
            buttons.add(btnCancel);
            btnOk.setOpaque(false);
            btnCancel.setOpaque(false);
            getContentPane().add("South", buttons);

            JRadioButton btn;
            ButtonGroup bg = new ButtonGroup();
            // One grid row per candidate in a single column, so the rows keep the sorted order.
            JPanel middle = new JPanel(new GridLayout(allowedEditors.size(), 1));

            middle.setOpaque(false);
            boolean first = true;
            int count = 0;
            for (final Pair<String, String> option : allowedEditors)
            {
                count++;
                // Each button's action stores its own pair's uid; the ButtonGroup keeps a single
                // button selected.
                btn = new JRadioButton(new AbstractAction(option.getValue())
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        Dialog.this._selection = option.getKey();
                    }
                });
                GuiUtil.setGuiTestIdentifier(btn);
                // The first candidate in sorted order starts selected, which keeps _selection
                // non-null before any click.
                if (first)
                {
                    btn.setSelected(true);
                    _selection = option.getKey();
                    first = false;
                }
                btn.setOpaque(false);
                bg.add(btn);
                middle.add(btn);
            }

            JScrollPane scroll = new JScrollPane(middle);
            scroll.getViewport().setOpaque(false);
            scroll.setOpaque(false);
            scroll.setBorder(BorderFactory.createLineBorder(null, 0));
            // One unit step of the vertical scroll bar moves 15 pixels.
            scroll.getVerticalScrollBar().setUnitIncrement(15);
            getContentPane().add("Center", scroll);
            setModal(true);

            pack();
            // From seven options on, the height is fixed at 270 pixels and the scroll pane takes
            // over; with fewer options the packed size stays.
            if (count >= 7) setSize((int) getPreferredSize().getWidth(), 270);
            GuiUtil.centerWindowOnScreen(this);
        }


        /**
         * Shows the modal dialog and blocks until an action hides it, then returns the selected
         * uid only when OK was chosen.
         */
        final String getResult()
        {
            setVisible(true);

            return _ok ? _selection : null;
        }



        /**
         * Ok-Flag
         */
        private boolean _ok;


    }
}
