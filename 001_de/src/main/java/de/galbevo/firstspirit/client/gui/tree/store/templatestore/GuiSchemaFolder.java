/*
 * Tree node for a folder of schemas in the template store; it creates subfolders and schemas tied
 * to database layers. createChild asks for a schema name and a writable layer, optionally adds a
 * default layer to the project, and creates the schema. addNewSchemaFromDB limits the choice to
 * layers the project lists as not schema-synced, creates and locks the schema, and then reads the
 * database structure into it behind a progress dialog. getLayers turns the container's layer names
 * into Layer objects through the admin service and supplies the choices for both dialogs.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.SchemaContainer;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.LayerComboBox;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.SchemaFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.SchemaTransferable;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public class GuiSchemaFolder extends AbstractGuiTemplateFolder
{
  /**
   * Logging category for the warning in addNewSchemaFromDB.
   */
  final static Class<GuiSchemaFolder> LOGGER = GuiSchemaFolder.class;

  public GuiSchemaFolder(final StoreElement e, final Icon icon, final String helpKey)
  {
    super(e, icon, helpKey);
  }


  private SchemaContainer getNode()
  {
    return (SchemaContainer) getStoreElement();
  }

  public String[] getLayerNames()
  {
    return getNode().getLayerNames();
  }

  /**
   * Keeps the container's name order. For example, with names a, b and c where b is read-only,
   * passing false gives the layers for a and c. Names the admin service cannot resolve are dropped
   * without notice.
   */
  public List<Layer> getLayers(boolean includeReadOnly)
  {
    String[] names = getLayerNames();
    List<String> readOnlyLayers = getProject().getReadOnlyLayers();
    List<Layer> layers = new ArrayList<Layer>(names.length);
    for (String name : names)
    {
      if (!includeReadOnly && readOnlyLayers.contains(name))
        continue;
      Layer layer = getHost().getConnection().getService(AdminService.class).getDatabaseLayer(name);
      if (null != layer)
      {
        layers.add(layer);
      }
    }
    return layers;
  }

  @Override
  public GuiStoreElement createFolder(String uidSuggestion, Map<Language, String> lang2displayName) throws LockException, ElementDeletedException
  {
    // Creates the folder in the store, then returns the tree node that belongs to it.
    return getGuiStoreElement(getNode().createSchemaFolder(uidSuggestion, lang2displayName));
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException
  {
    final PropertyDialog dlg = new PropertyDialog(getHost().getMasterFrame(), getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateSchemaMsg"));

    // The "layer-choice" editor type must be registered before addEditor refers to it below.
    PropertyDialog.registerEditor("layer-choice", LayerComboBox.LayerInputComponent.class);

    PropertyDialog.InputComponent c = dlg.addEditor("name", getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.views.TemplateView.PageProperties.name"), PropertyDialog.TEXT);
    // The name may not be empty and may contain only ASCII letters, digits and underscore.
    c.setProperty("empty", "false");
    c.setProperty("allowed", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_");
    c = dlg.addEditor("layer", getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.GuiSchemaFolder_Layer"), "layer-choice");
    // Read-only layers are excluded here, and the first remaining layer is preselected. An empty
    // list leaves the combo without a preselected value.
    List<Layer> layers = getLayers(false);
    String selectedLayer = null;
    if (!layers.isEmpty())
    {
      selectedLayer = layers.get(0).getName();
    }
    c.init(layers);
    c.setProperty("empty", "false");
    if (selectedLayer != null)
    {
      c.setValue(selectedLayer);
    }

    if (dlg.getResult() == false) return null;

    IDProvider storeElement = getStoreElement();
    // Checked after the dialog. A schema in a locked package is not created, and the user gets an
    // error dialog instead.
    if (PackageHelper.elementIsPartOfLockedPackage(storeElement, getBroker()))
    {
      PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
      return null;
    }

    final String name = dlg.getValue("name").toString();
    String layer = dlg.getValue("layer").toString();
    
    // If the chosen value is the resource text for creating an embedded layer, a default layer is
    // added under a project lock and saved, and its returned name replaces the choice. The finally
    // block unlocks the project even if saving throws.
    if(getHost().getResourceBundle().getString("fs-resource.fs.client.gui.CreateEmbeddedDBALayer").equals(layer))
    {
      Project project = getProject();
      project.lock();
      try
      {
        layer = project.addDefaultLayer();
        project.save();
      }
      finally
      {
        project.unlock();
      }    
    }
    
    return getNode().createSchema(name, layer, true);
  }
  

  public GuiSchema appendSchema(String newName, String layer) throws LockException, ElementDeletedException
  {
    // Creates the schema without any dialog. The tree node is cast to GuiSchema, and a null lookup
    // passes through as null, which addNewSchemaFromDB checks.
    StoreElement newChild = getNode().createSchema(newName, layer, true);

    return (GuiSchema) getGuiStoreElement(newChild);
  }

  @Override
  public Class getTransferableRepresentationClass()
  {
    return SchemaFolderTransferable.class;
  }

  /**
   * One shared array, returned as the same instance to every caller of
   * getAllowedTransferableClasses.
   */
  static final Class[] allowedTransferableClasses = new Class[]{SchemaTransferable.class, SchemaFolderTransferable.class};

  public Class[] getAllowedTransferableClasses()
  {
    return allowedTransferableClasses;
  }

  public GuiStoreElement addNewSchemaFromDB()
  {
    try
    {
      String message = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateSchemaFromDBMsg");
      PropertyDialog dlg = new PropertyDialog(getHost().getMasterFrame(), message);

      PropertyDialog.registerEditor("layer-choice", LayerComboBox.LayerInputComponent.class);
      PropertyDialog.InputComponent cmp = dlg.addEditor("name", getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.GuiSchemaFolder_DBSchema"), PropertyDialog.TEXT);
      cmp.setProperty("allowed", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_");
      cmp.setProperty("empty", "false");
      cmp = dlg.addEditor("layer", getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.GuiSchemaFolder_Layer"), "layer-choice");
      // Read-only layers are allowed here, but the list is then narrowed to the project's
      // no-schema-sync layers.
      List<Layer> layers = getLayers(true);
      Set<String> noSchemaSyncLayers = new HashSet<String>(getProject().getNoSchemaSyncLayers());
      // only 'no schema sync' layers allowed for extracting schema
      layers.removeIf(layer -> !noSchemaSyncLayers.contains(layer.getName()));
      // Having no suitable layer is only logged as a warning. The dialog still opens, with an
      // empty layer choice.
      if (layers.isEmpty())
      {
        Logging.logWarning("no 'no schema sync' layers found for this project", LOGGER);
      }
      cmp.init(layers);
      cmp.setProperty("empty", "false");
      if (!layers.isEmpty())
      {
        cmp.setValue(layers.get(0).getName());
      }
      if (dlg.getResult() == false)
        return null;

      final String name = dlg.getValue("name").toString();
      final String layerName = dlg.getValue("layer").toString();
      Layer layer = getHost().getConnection().getService(AdminService.class).getDatabaseLayer(layerName);
      // The layer's jdbc.SCHEMA parameter chooses which database schema is read. When it is null,
      // the typed schema name is used instead.
      final String schemaName = layer.getParameter("jdbc.SCHEMA");

      final GuiSchema newGuiSchema = appendSchema(name, layerName);
      if (newGuiSchema == null)
        return null;

      // Extraction runs only if the new node supports locking and is not locked yet. Otherwise the
      // schema is returned without any database structure.
      if ((newGuiSchema.isLockSupported() == true) && (newGuiSchema.isLocked() == false))
      {
        newGuiSchema.setLock(true, newGuiSchema.isEditLockRecursive());

        // The OR session is obtained here, before the background work that uses it.
        final Session session = newGuiSchema.getSchema().getSession(false);
        final Runnable longOperation = new Runnable()
        {
          @Override
          public void run()
          {
            Schema dbSchema;
            if (schemaName != null)
            {
              // For example, a layer whose jdbc.SCHEMA is "SALES" reads SALES whatever name was
              // typed. Without that parameter, the typed name is read.
              dbSchema = session.extractSchemaFromDB(schemaName);
            }
            else
            {
              dbSchema = session.extractSchemaFromDB(name);
            }
            newGuiSchema.getSchema().setOrSchema(dbSchema);
            // The layer is looked up again after extraction. If it has a jdbc.SCHEMA value, the
            // extracted schema is renamed to it before the schema is saved.
            Layer newLayer = getHost().getConnection().getService(AdminService.class).getDatabaseLayer(layerName);
            String newSchemaName = newLayer.getParameter("jdbc.SCHEMA");
            if (newSchemaName != null)
            {
              dbSchema.setName(newSchemaName);
            }
            newGuiSchema.getSchema().save();
          }
        };

        final Runnable finishOperation = new Runnable()
        {
          @Override
          public void run()
          {
            // Runs after longOperation. It selects the new node, and if the saved schema is now
            // read-only, it releases the lock, refreshes the node's store element and navigates to
            // it.
            newGuiSchema.selectNode();

            if (newGuiSchema.getSchema().isReadOnly())
            {
              try
              {
                newGuiSchema.getSchema().setLock(false, newGuiSchema.isEditLockRecursive());
                newGuiSchema.setStoreElement(newGuiSchema.getSchema());
                getHost().gotoNode(newGuiSchema);
              }
              catch (LockException | ElementDeletedException e1)
              {
                Logging.logError("GuiSchemaFolder.addNewSchemaFromDB() - " + e1, e1, GuiSchemaFolder.class);
                CMSDialog.showErrorDialog(getHost().getMasterFrame(),
                  getHost().getResourceBundle().getString("global_Error"), e1);
              }
            }
          }
        };

        // The dialog runs longOperation and then finishOperation while showing an indeterminate
        // progress bar with the create message.
        final IndeterminateProgressBarDialog bar = new IndeterminateProgressBarDialog(getHost().getMasterFrame(), message, longOperation, finishOperation, false, 300);
        bar.setVisible(true);
      }
      // Returned even when locking was skipped and no extraction ran.
      return newGuiSchema;
    }
    catch (LockException | ElementDeletedException ex)
    {
      // Lock or deletion failures from appendSchema or setLock are logged and shown to the user,
      // and the method then returns null.
      Logging.logError("GuiSchemaFolder.addNewSchemaFromDB() - " + ex, ex, GuiSchemaFolder.class);
      CMSDialog.showErrorDialog(getHost().getMasterFrame(),
        getHost().getResourceBundle().getString("global_Error"), ex);
    }
    return null;
  }

  @Override
  public Object getProperty(final String key)
  {
    // Text and tooltip for the new-leaf action share the create-schema string. Any other key goes
    // to the superclass.
    if ("ACTION_NEW_LEAF_TEXT".equals(key))
    {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateSchemaMsg");
    }
    if ("ACTION_NEW_LEAF_TOOLTIP".equals(key))
    {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateSchemaMsg");
    }
    if ("ACTION_NEW_LEAF_ICON".equals(key))
    {
      return IconLibrary.TEMPLATESTORE_SCHEMA;
    }
    return super.getProperty(key);
  }

}
