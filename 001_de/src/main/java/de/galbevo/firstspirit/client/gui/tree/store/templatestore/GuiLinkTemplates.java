/*
 * Root tree entry for the link templates section of the template store. It shows a fixed label
 * from the resource bundle, ignores setLabel and refuses rename and delete. New folders are
 * created in the store through createTemplateFolder and then wrapped into tree entries by the
 * host. New leaves are created only after the modal LinkTemplateFolderNameDialog is confirmed.
 * That inner dialog places a NamingNodeComponent in a grid-bag layout, listens to its input so
 * that OK is enabled only for a non-blank unique identifier, and returns the naming result once
 * the dialog is closed. Drops are accepted for link templates and link template folders.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.store.access.templatestore.LinkTemplatesImpl;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The StoreEntry for the LinkTemplates folder in the templatestore.
 */
public class GuiLinkTemplates extends AbstractRevertable {

  /**
   * Creates a GuiLinkTemplates.
   *
   * @param storeElement the associated store entry
   * @param icon         the icon to be used in the tree
   * @param helpKey      the help context key
   */
  public GuiLinkTemplates(final StoreElement storeElement, final Icon icon, final String helpKey) {
    super(storeElement, icon, helpKey);
  }

  @Override
  public String getLabel() {
    // The label comes from the resource bundle, not from the store element, so it is the same in
    // every content language; getLanguageSpecificLabel returns it too.
    return getHost().getResourceBundle().getString("fs-resource.fs.stores.templatestore_LinkTemplates");
  }

  @Override
  public String getLanguageSpecificLabel() {
    return getLabel();
  }

  // dont allow to rename
  @Override
  public void setLabel(final Language language, final String displayName) {
  }

  // Dont allow to rename this entry
  @Override
  public boolean canRename() {
    return false;
  }

  // dont allow to delete it
  @Override
  public boolean canDelete() {
    return false;
  }

  @Override
  public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2displayName) throws LockException, ElementDeletedException {
    // The store creates the folder, and the host maps the new store element to its tree entry;
    // child entries that delegate createFolder to their parent reach this method when this entry
    // is that parent.
    return getHost().getGuiStoreElement(getStoreElement().createTemplateFolder(uidSuggestion, lang2displayName));
  }

  @Override
  public LinkTemplates getStoreElement() {
    return (LinkTemplates) super.getStoreElement();
  }

  @Override
  public Object getProperty(final String key) {
    // Text and tooltip share one resource key, and any other key falls through to the base class.
    if ("ACTION_NEW_LEAF_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.LinkTemplates_CreateLinkType");
    } else if ("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.LinkTemplates_CreateLinkType");
    } else if ("ACTION_NEW_LEAF_ICON".equals(key)) {
      return IconLibrary.TEMPLATESTORE_LINKTEMPLATE;
    } else {
      return super.getProperty(key);
    }
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException {
    // The dialog is modal on the host's master frame.
    final LinkTemplateFolderNameDialog dlg = new LinkTemplateFolderNameDialog();
    // getResult blocks until the dialog is hidden, and it is true only when OK was used.
    if (dlg.getResult()) {
      final NamingNodeComponent.NamingResultProperties resultProps = dlg.getResultProperties();
      // The cast requires the implementation class; the null check below returns null rather than
      // creating anything when there is no store element.
      final LinkTemplatesImpl linkTemplates = (LinkTemplatesImpl) getStoreElement();
      if (linkTemplates != null) {
        // The uid suggestion is used as entered, unlike GuiLinkTemplateConfiguration, which
        // prefixes it with the folder uid.
        return linkTemplates.createTemplate(resultProps.getUidSuggestion(), resultProps.getLanguage2displayNameMapping(), true);
      }
    }
    // This is reached on cancel or when there is no store element.
    return null;
  }

  @Override
  public Class[] getAllowedTransferableClasses() {
    // A new array is built on each call, so callers cannot change a shared instance.
    return new Class[]{GuiLinkTemplate.TRANSFERABLE_CLASS, GuiTemplateFolder.LINK_FOLDER_TRANSFERABLE_CLASS};
  }

  /**
   * Defines a name dialog for creating a link template folder.
   */
  @findbugs.SuppressWarnings("SE_BAD_FIELD_INNER_CLASS")
  private class LinkTemplateFolderNameDialog extends SelfDisposingDialog implements DocumentListener {
    /**
     * OK stays disabled until the naming component holds a non-blank unique identifier.
     */
    private final JButton _okBtn;
    /**
     * Only the OK action sets this flag; on Cancel, Escape or closing the window it stays false,
     * and getResult reports false.
     */
    private boolean _isOk;
    private final transient NamingNodeComponent _namingComponent;

    /**
     * Creates a LinkTemplateFolderNameDialog
     */
    LinkTemplateFolderNameDialog() {
      // The master frame is the owner; modality itself is switched on only in getResult.
      super(getHost().getMasterFrame());// modal on master frame!

      setTitle(getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.LinkTemplates_CreateLinkType"));

      final GridBagLayout gbl = new GridBagLayout();
      final BgrdPanel contentPanel = new BgrdPanel(gbl);
      setContentPane(contentPanel);

      final AbstractAction okAction = new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          // The flag is set before the dialog is hidden, because hiding ends the blocking
          // setVisible(true) in getResult, which then reads it.
          _isOk = true;
          setVisible(false);
        }
      };
      _okBtn = new FsButton(getHost().getResourceBundle().getString("global_OK"));
      _okBtn.setOpaque(false);
      // OK starts disabled because the identifier field is empty until the user types.
      _okBtn.setEnabled(false);
      _okBtn.addActionListener(okAction);
      // The Enter binding on the OK button works while focus is anywhere in the dialog window.
      _okBtn.registerKeyboardAction(okAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
      final AbstractAction cancelAction = new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          setVisible(false);
        }
      };
      final JButton cancelBtn = new FsButton(getHost().getResourceBundle().getString("global_Cancel"));
      cancelBtn.setOpaque(false);
      cancelBtn.addActionListener(cancelAction);
      // Escape triggers cancel from anywhere in the window and leaves _isOk false.
      cancelBtn.registerKeyboardAction(cancelAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
      final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
      buttons.setOpaque(false);
      buttons.add(_okBtn);
      buttons.add(cancelBtn);

      //create a naming component
      final GridBagConstraints prototype = new GridBagConstraints();
      // These insets and the anchor are the prototype for every cell the factory creates.
      prototype.insets = new Insets(3, 3, 3, 3);
      prototype.anchor = GridBagConstraints.NORTHWEST;
      final GBCFactory gbf = new GBCFactory(prototype);

      // The naming component adds its own fields to contentPanel through the shared layout and
      // constraints factory, so the buttons have to be placed after it.
      _namingComponent = new NamingNodeComponent(getHost(), true, true, contentPanel, gbl, gbf, 1);
      // The dialog listens to the naming component's input, so every edit rechecks whether OK can
      // be enabled.
      _namingComponent.registerInputValidatorListener(this);

      // The buttons go into the first row after the last row used by the naming component.
      final int nextRow = _namingComponent.getLastGridBagRow() + 1;
      final GridBagConstraints gbc = gbf.create(0, nextRow, 0, 1);
      // The button panel is anchored to the lower right of its cell.
      gbc.anchor = GridBagConstraints.SOUTHEAST;
      gbl.setConstraints(buttons, gbc);
      contentPanel.add(buttons);
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
      // Leading and trailing spaces are trimmed, so "  " keeps OK disabled while "a" enables it.
      _okBtn.setEnabled(_namingComponent.getUniqueIdentifierText().trim().length() > 0);
    }

    @Override
    public void removeUpdate(final DocumentEvent de) {
      // Removals and attribute changes run the same check; the event argument is not used.
      insertUpdate(null);
    }

    @Override
    public void changedUpdate(final DocumentEvent de) {
      insertUpdate(null);
    }

    /**
     * Sets the unique identifier.
     *
     * @param identifier the identifier to be used
     */
    public void setUniqueIdentifier(final String identifier) {
      _namingComponent.setUniqueIdentifier(identifier);
    }

    /**
     * Shows the dialog modally.
     *
     * @return whether the dialog was confirmed with OK
     */
    public boolean getResult() {
      // The width is fixed at 410 and the height follows the packed preferred height, capped at
      // 600; for example, a preferred height of 750 gives 410 by 600.
      pack();
      setSize(410, Math.min(getPreferredSize().height, 600));
      GuiUtil.centerWindow(this, getHost().getMasterFrame());
      setModal(true);
      // For a modal dialog this call blocks until the OK or cancel action hides it.
      setVisible(true);
      return _isOk;
    }

    /**
     * @return the result of this dialog as properties
     */
    public NamingNodeComponent.NamingResultProperties getResultProperties() {
      // Meant to be read after getResult has returned true.
      return _namingComponent.getResultProperties();
    }
  }
}
