/*
 * Tree node for a schema in the template store: it tells the surrounding tree its editable type,
 * its transfer flavors and its new-leaf action text, and it creates children. createChild shows a
 * modal dialog in which the user picks an entity type from the schema's OR metadata and names a
 * new table template. It then creates that template under the schema, with a UID prefixed by the
 * schema's UID. addNewQuery runs the same naming flow for queries, then selects, locks and opens
 * the new node, and turns lock and deletion failures into error dialogs. The inner dialog enables
 * its OK button only while a UID is entered and an entity is selected.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.wizard.drop.flavors.QueryTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.SchemaTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.TableTemplateTransferable;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.templatestore.QueryImpl;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.or.schema.EntityType;
import de.galbevo.storage.Type;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class GuiSchema extends AbstractRevertableTemplate
{
  /**
   * Logging category passed to Logging.logError in createChild.
   */
  private static final Class<?> LOGGER = GuiSchema.class;

  public GuiSchema(final StoreElement _e, final Icon _icon, final String _helpKey)
  {
    super(_e, _icon, _helpKey);
  }

  @Override
  public Type getSourceType()
  {
    // A schema has no source type, so this always returns null.
    return null;
  }

  @Override
  public Map<Type, String> getTypes()
  {
    // Adds the DATA_XML entry, labelled from the host's resource bundle, to the map from the
    // superclass. The map is changed in place, so the superclass must return a map that accepts
    // put.
    final Map<Type, String> map = super.getTypes();
    map.put(Types.DATA_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.edit_schema"));
    return map;
  }

  @Override
  public boolean isLockSupported()
  {
    return true;
  }

  @Override
  public Class<?> getTransferableRepresentationClass()
  {
    return SchemaTransferable.class;
  }

  Schema getSchema()
  {
    // Both createChild and addNewQuery cast this result further to SchemaImpl to reach the create
    // methods.
    return (Schema) getStoreElement();
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException
  {
    // The OR metadata is checked before the dialog is built, because the dialog constructor
    // iterates its entity types to fill the table combo.
    de.galbevo.or.schema.Schema metaData = ((Schema)getStoreElement()).getOrSchema();
    if (metaData == null) {
      Logging.logError("GuiSchema.addNewTableTemplate: metaData == null", LOGGER);
      return null;
    }

    final TableTemplateNameDialog dlg = new TableTemplateNameDialog();
    // Cancel, Escape or closing the window leaves getResult false, so nothing is created and null
    // is returned.
    if (dlg.getResult() == false) return null;

    IDProvider storeElement = getStoreElement();
    // The package lock is checked only after the user has confirmed the dialog. If the check
    // fails, an error dialog is shown and nothing is created.
    if (PackageHelper.elementIsPartOfLockedPackage(storeElement, getBroker()))
    {
      PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
      return null;
    }

    NamingNodeComponent.NamingResultProperties resultProps = dlg.getResultProperties();

    SchemaImpl schema = (SchemaImpl) getSchema();

    // The child UID is namespaced by the schema. For example, schema UID "shop" and suggestion
    // "products" give "shop.products".
    String uidSuggestion = schema.getUid() + "." + resultProps.getUidSuggestion();

    // The entity is looked up by the name selected in the combo. If no entity type matches, the
    // error is logged and null is returned instead of a template.
    EntityType entityType = metaData.getEntityType(dlg.getSelectedEntityTypeName());
    if (entityType != null)
    {
      // Creates the table template bound to the chosen entity type, with the per-language display
      // names entered in the naming component.
      return schema.createTableTemplate(entityType, uidSuggestion, 
          resultProps.getLanguage2displayNameMapping(), true);
    }
    else
    {
      Logging.logError("EntityType for table " + dlg.getSelectedEntityTypeName() + " is null!", LOGGER);
      return null;
    }
  }

  public GuiStoreElement addNewQuery()
  {
    final NamingNodeDialog dlg = new NamingNodeDialog(getHost(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateQueryMsg"));

    if(dlg.getResult() == false)
      return null;

    try
    {
      NamingNodeComponent.NamingResultProperties resultProps = dlg.getResultProperties();

      SchemaImpl schema = (SchemaImpl) getSchema();

      // Uses the same schema-UID prefix as table templates, so "shop" and "orders" give
      // "shop.orders".
      String uidSuggestion = schema.getUid() + "." + resultProps.getUidSuggestion();

      QueryImpl newQuery = schema.createQuery(uidSuggestion, resultProps.getLanguage2displayNameMapping(), true);

      GuiStoreElement newGuiQuery = getGuiStoreElement(newQuery);
      // The query already exists in the store at this point. If no tree node is found for it, the
      // method returns before selecting, locking or navigating.
      if(newGuiQuery == null)
        return null;

      newGuiQuery.selectNode();
      // A failure to lock the new query is only logged, so navigation to the new node still
      // happens.
      try
      {
        if(newGuiQuery.isLockSupported() && (newGuiQuery.isLocked() == false))
        {
          newGuiQuery.setLock(true);
        }
      }
      catch (Exception ignore)
      {
        Logging.logError("unexpected -" + ignore, ignore, GuiSchema.class);
      }
      getHost().gotoNode(newGuiQuery);

      return newGuiQuery;
    }
    catch (LockException ex)
    {
      // The message names this schema node by label and ID, plus the login name of the user
      // holding the lock, after handleLockException has run.
      handleLockException(ex);
      String user = ex.getUserLoginName();
      String nodemsg = getLabel() + " (ID=" + getId() + ")";
      String msg = getHost().getResourceBundle().getString(
        "de.galbevo.firstspirit.client_NodeLockedByMsg", new String[] { nodemsg, user });
      CMSDialog.showErrorDialog(getHost().getResourceBundle().getString(
        "de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n"
        + msg);
      return null;
    }
    catch (ElementDeletedException e)
    {
      // For a deleted element, the same locked-by message key is used, but it gets only the node
      // text and no user name.
      String nodemsg = getLabel() + " (ID=" + getId() + ")";
      String msg = getHost().getResourceBundle().getString(
        "de.galbevo.firstspirit.client_NodeLockedByMsg", nodemsg);
      CMSDialog.showErrorDialog(getHost().getResourceBundle().getString(
        "de.galbevo.firstspirit.client_NodeLockErrorMsg") + "\n"
        + msg);
    }
    // Reached only after the ElementDeletedException branch, which falls through instead of
    // returning.
    return null;
  }

  @Override
  public boolean canCreateFolder()
  {
    // Schemas hold table templates and queries but no subfolders.
    return false;
  }

  @Override
  public Object getProperty(final String key)
  {
    // Text and tooltip for the new-leaf action share one resource string. Keys not handled here go
    // to the superclass.
    if ("ACTION_NEW_LEAF_TEXT".equals(key))
    {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateTableTemplateMsg");
    }
    if ("ACTION_NEW_LEAF_TOOLTIP".equals(key))
    {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateTableTemplateMsg");
    }
    if ("ACTION_NEW_LEAF_ICON".equals(key))
    {
      return IconLibrary.TEMPLATESTORE_TABLETEMPLATE;
    }
    return super.getProperty(key);
  }

  @Override
  public Class<?>[] getAllowedTransferableClasses()
  {
    return new Class<?>[]{TableTemplateTransferable.class, QueryTransferable.class};
  }

  /**
   * Drops onto a schema are never allowed.
   */
  @Override
  public boolean isDropAllowed(final GuiStoreElement guiElement, final int dropType)
  {
    return false;
  }

  /**
   * A non-static inner dialog, so it reads the host, store element and project of the enclosing
   * schema node.
   */
  private class TableTemplateNameDialog extends SelfDisposingDialog implements DocumentListener
  {
    private final JButton            _okBtn;
    /**
     * Set to true only by the OK action. Cancel, Escape and closing the window all leave it false.
     */
    private boolean                  _isOk;
    private final NamingNodeComponent _namingComponent;
    private final JComboBox           _tableCombo;

    public TableTemplateNameDialog()
    {
      super(getHost().getMasterFrame());
      setTitle(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateTableTemplateTitleMsg"));

      final GridBagLayout gbl = new GridBagLayout();
      final BgrdPanel contentPanel = new BgrdPanel(gbl);
      setContentPane(contentPanel);

      final AbstractAction okAction = new AbstractAction()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          _isOk = true;
          setVisible(false);
        }
      };
      _okBtn = new FsButton(getHost().getResourceBundle().getString("global_OK"));
      _okBtn.setOpaque(false);
      // Starts disabled. insertUpdate enables it once the UID field has non-blank text and an
      // entity is selected.
      _okBtn.setEnabled(false);
      _okBtn.addActionListener(okAction);
      // Enter is bound in the whole focused window, so it fires the OK action without the button
      // having focus.
      _okBtn.registerKeyboardAction(okAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      final AbstractAction cancelAction = new AbstractAction()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          setVisible(false);
        }
      };
      final JButton cancelBtn = new FsButton(getHost().getResourceBundle().getString("global_Cancel"));
      cancelBtn.setOpaque(false);
      cancelBtn.addActionListener(cancelAction);
      // Escape only hides the dialog and leaves _isOk false, which getResult reports as a cancel.
      cancelBtn.registerKeyboardAction(cancelAction, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
      buttons.setOpaque(false);
      buttons.add(_okBtn);
      buttons.add(cancelBtn);

      final GridBagConstraints proto = new GridBagConstraints();
      proto.insets = new Insets(3, 3, 3, 3);
      proto.anchor = GridBagConstraints.NORTHWEST;
      final GBCFactory gbf = new GBCFactory(proto);
      GridBagConstraints gbc;

      // Table in dem eine Schema beruht
      final JLabel tableLabel =
          new JLabel(getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.GuiSchema.Table"));
      gbc = gbf.create(0, 0);
      gbl.setConstraints(tableLabel, gbc);
      contentPanel.add(tableLabel);

      // Entity names are sorted alphabetically, so the first name in the sorted list becomes the
      // default selection and the preset UID.
      de.galbevo.or.schema.Schema metaData = ((Schema)getStoreElement()).getOrSchema();
      Vector<String> entityNames = new Vector<String>();
      for (EntityType entityType : metaData.getEntityTypes())
      {
        entityNames.add(entityType.getName());
      }
      Collections.sort(entityNames);
      _tableCombo = new JComboBox(entityNames);

      gbc = gbf.create(1, 0, 2);
      gbc.weightx = 1.0;
      gbl.setConstraints(_tableCombo, gbc);
      contentPanel.add(_tableCombo);

      // The naming component places its own rows into this panel, starting at row 1 below the
      // table row. getLastGridBagRow tells where it ended so the buttons can go below it.
      _namingComponent = new NamingNodeComponent(getHost(), true, true, contentPanel, gbl, gbf, 1);
      _namingComponent.registerInputValidatorListener(this);
      int nextRow = _namingComponent.getLastGridBagRow();

      // Choosing another entity overwrites the UID and the display name for the first editorial
      // language with the entity name. Anything the user typed there before is replaced.
      _tableCombo.addItemListener(new ItemListener(){
        public void itemStateChanged(ItemEvent e) 
        {
          Object o = ((JComboBox) e.getSource()).getSelectedItem();
          if (o != null)
          {
            _namingComponent.setUniqueIdentifier(o.toString()); 
            _namingComponent.setDisplayName(getProject().getEditorialLanguages().get(0), o.toString());
          }
        }
      });
      
      // Presets the naming fields from the initially selected first entity, since that default
      // selection is made here directly and not through the item listener. With no entities, the
      // fields stay untouched.
      if (!entityNames.isEmpty())
      {
        _namingComponent.setUniqueIdentifier(entityNames.get(0));
        _namingComponent.setDisplayName(getProject().getEditorialLanguages().get(0), entityNames.get(0));
      }

      // Buttons go one row past the naming component's last row and are anchored bottom-right.
      ++nextRow;
      gbc = gbf.create(0, nextRow, 0, 1);
      gbc.anchor = GridBagConstraints.SOUTHEAST;
      gbl.setConstraints(buttons, gbc);
      contentPanel.add(buttons);
    }

    @Override
    public void insertUpdate(final DocumentEvent e)                                     // from interface DocumentListener
    {
      // OK is enabled only for a non-blank UID and a non-null selection. For example, a UID of "
      // " trims to length 0 and keeps OK disabled.
      _okBtn.setEnabled((_namingComponent.getUniqueIdentifierText().trim().length() > 0) && _tableCombo.getSelectedItem() != null);
    }

    @Override
    public void removeUpdate(final DocumentEvent e)                                     // from interface DocumentListener
    {
      // Removals and attribute changes rerun the same check. The event argument is not used.
      insertUpdate(null);
    }

    @Override
    public void changedUpdate(final DocumentEvent e)                                     // from interface DocumentListener
    {
      insertUpdate(null);
    }
    
    public void setUniqueIdentifier(String identifier)
    {
      _namingComponent.setUniqueIdentifier(identifier);
    }

    public boolean getResult()
    {
      pack();
      // Width is fixed at 410 pixels and height follows the packed layout, capped at 600.
      setSize(410, Math.min(getPreferredSize().height, 600));
      GuiUtil.centerWindow(this, getHost().getMasterFrame());
      // Being modal, setVisible blocks until the OK or cancel action hides the dialog, and only
      // then is _isOk read.
      setModal(true);
      setVisible(true);
      return _isOk;
    }

    public String getSelectedEntityTypeName()
    {
      // Called only after OK, and OK can only be enabled while the combo has a selection.
      return _tableCombo.getSelectedItem().toString();      
    }

    public NamingNodeComponent.NamingResultProperties getResultProperties()
    {
      return _namingComponent.getResultProperties();
    }

  }
}
