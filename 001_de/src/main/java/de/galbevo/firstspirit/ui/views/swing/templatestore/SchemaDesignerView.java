/*
 * Shows a template-store schema element as an editable diagram, with a toolbar, a context menu and
 * an optional properties panel beside the diagram. createComponent builds the action handler and
 * designer that every other method relies on, so it has to run before loadView, storeView or
 * updateViewStates. loadView copies the element's session schema and stored layout into the
 * designer. storeView writes the designer's schema and its extracted XML layout back to the
 * element. A schema-settings listener switches the body between the plain diagram and a split
 * pane, and an ExternalEditable aspect exports the schema as XML and imports it again.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.SchemaSettingsAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.ExternalEditable;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.EditAction;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.SchemaDesignerActionHandler;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.SchemaViewNavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.XmlLayout;
import de.galbevo.or.Session;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.w3c.dom.Document;

public class SchemaDesignerView extends AbstractSettingsView<Schema> {
  /**
   * Test name given to the split pane, so it can be found while the properties panel is shown.
   */
  public static final String SCHEMA_DESIGNER_SPLIT_PANE = "SchemaDesigner.splitPane";

  private SchemaDesignerActionHandler _actionHandler;
  private SchemaDesigner _schemaDesigner;
  private SchemaSettingsAgent.Listener.Adapter _settingsListener;
  private JSplitPane _splitPane;
  private JPanel _bodyContainer;
  /**
   * Divider position as a fraction of the pane's usable width. It starts at 0.7 and is recomputed
   * whenever a split pane leaves the hierarchy, so the next split pane opens where the last one
   * was left.
   */
  private double _proportionalDividerLocation;

  /**
   * Whether the body currently holds the split pane. updateUILayout compares the old and new value
   * so the body is rebuilt only on a change; because it starts false, the first update rebuilds
   * only when the layout is DIAGRAM_WITH_PROPERTIES.
   */
  private boolean _showsProperties;

  public SchemaDesignerView(final Schema element, final ViewContext viewContext) {
    super(element, viewContext);
    _aspects.put(NavigationbarSettingUp.TYPE, new SchemaViewNavigationbarSettingUp(_context));
    _aspects.put(ExternalEditable.TYPE, new SchemaExternalEditable());
    _proportionalDividerLocation = 0.7d;
  }


  public View.Identifier getIdentifier() {
    return _context.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.SCHEMA);
  }


  /**
   * Gives null for a deleted element, which makes loadView skip the schema reload but still load
   * the layout.
   */
  private Session getSession() {
    return !_element.isDeleted() ? _element.getSession(false) : null;
  }


  protected void loadView() {
    final Session session = getSession();
    if (session != null) {
      // The designer's state is saved before the schema is swapped and restored afterwards, so the
      // reload keeps the designer's view state.
      _schemaDesigner.storeState();
      _schemaDesigner.setSchema(session.getSchema());
      _schemaDesigner.restoreState();
    }
    try {
      // An IOException here is only logged at debug level, and the view goes on with whatever
      // layout the handler already had.
      _actionHandler.setSchemaLayout(_element.getLayout());
    } catch (IOException e) {
      Logging.logDebug("Could not load layout. " + e.getMessage(), SchemaDesignerView.class);
    }
    // Reapplies the settings layout on every load, which also covers the first load after
    // createComponent.
    updateUILayout();
  }


  @Override
  protected void storeView() {
    _element.setOrSchema(_schemaDesigner.getSchema());
    final String schemaLayout = getCurrentSchemaLayout();
    // Null means the designer has no graph; the element's stored layout is then left as it is.
    if (schemaLayout != null) {
      try {
        _element.setLayout(schemaLayout);
      } catch (IOException e) {
        Logging.logInfo("Unable to set layout: " + e.getMessage(), SchemaDesignerView.class);
      }
    }
  }

  private String getCurrentSchemaLayout() {
    final SchemaGraph graph = _schemaDesigner.getGraph();
    return graph == null ? null : XmlLayout.extract(graph);
  }


  protected void updateViewStates() {
    _schemaDesigner.setEnabled(isEnabled());
    _actionHandler.setEnabled(isEnabled());
  }


  /**
   * The action handler is created before the designer because the designer is built from it, and
   * both are kept in fields that the load, store and layout methods use later.
   */
  protected JComponent createComponent(final TransferHost dndServer) {
    _actionHandler = new SchemaDesignerActionHandler(_context, new SchemaDesignerViewHost());
    _schemaDesigner = new SchemaDesigner(_actionHandler);

    _bodyContainer = new JPanel(new BorderLayout(0, 0));
    _bodyContainer.add(_schemaDesigner.getComponent());

    final JPanel panel = new JPanel(new BorderLayout(0, 0));
    panel.add(createToolbar(), BorderLayout.NORTH);
    panel.add(_bodyContainer, BorderLayout.CENTER);

    // register delete key to delete elements in graph
    panel.registerKeyboardAction(_actionHandler.get(EditAction.REMOVE),
                                 KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                                 JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // listen to layout changes of the schema settings
    _settingsListener = new SchemaSettingsAgent.Listener.Adapter() {
      @Override
      public void onLayoutChanged() {
        updateUILayout();
      }
    };
    // The listener lets a change of the schema layout setting rebuild the body through
    // updateUILayout.
    SchemaSettingsAgent workflowSettingsAgent = _context.requireSpecialist(SchemaSettingsAgent.TYPE);
    workflowSettingsAgent.addListener(_settingsListener);
    return panel;
  }

  private void updateUILayout() {
    final boolean hasShownProperties = _showsProperties;
    SchemaSettingsAgent agent = _context.requireSpecialist(SchemaSettingsAgent.TYPE);
    _showsProperties = agent.getLayout() == SchemaSettingsAgent.Layout.DIAGRAM_WITH_PROPERTIES;

    // The XOR is true only when the flag flipped, for example from false to true when the agent
    // now reports DIAGRAM_WITH_PROPERTIES; if both values are equal, the body is not rebuilt.
    if (hasShownProperties ^ _showsProperties) {
      showProperties(_showsProperties);
    }
  }

  @RunsInEDT
  private void showProperties(final boolean show) {
    final JComponent workflowDesignerComponent = _schemaDesigner.getComponent();
    // The body is emptied first, so the designer component can be placed either inside a new split
    // pane or directly in the body, never in both.
    _bodyContainer.removeAll();

    if (show) {
      _splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      _splitPane.setOneTouchExpandable(false);
      // A resize weight of 1.0 gives all extra width to the diagram side, so the properties side
      // keeps its size when the window grows.
      _splitPane.setResizeWeight(1.0);
      _splitPane.addAncestorListener(new AncestorListener() {
        public void ancestorAdded(AncestorEvent e) {
          // The divider is placed later on the event thread, because a proportional location only
          // works once the pane has been laid out and has a real width.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              _splitPane.setDividerLocation(_proportionalDividerLocation);
            }
          });
        }

        public void ancestorRemoved(AncestorEvent e) {
          final int width = _splitPane.getWidth(), dividerSize = _splitPane.getDividerSize();
          final int dividerLocation = _splitPane.getDividerLocation();
          // Worked example: with width 1000, divider size 8 and location 694, this gives 694 / 992
          // ≈ 0.70. The listener then removes itself, since this pane is not reused.
          _proportionalDividerLocation = dividerLocation / (double)(width - dividerSize);
          _splitPane.removeAncestorListener(this);
        }

        public void ancestorMoved(AncestorEvent e) {
        }
      });
      _splitPane.setTopComponent(workflowDesignerComponent);
      _splitPane.setBottomComponent(_actionHandler.createPropertiesView());
      GuiUtil.setGuiTestName(_splitPane, SCHEMA_DESIGNER_SPLIT_PANE);
      _bodyContainer.add(_splitPane, BorderLayout.CENTER);
    }
    else {
      // The split pane is null if properties were never shown.
      if (_splitPane != null) {
        _splitPane.removeAll();
        _splitPane = null;
      }
      // The properties view is dropped from the handler when it is hidden; it is created again the
      // next time the panel is shown.
      _actionHandler.dropPropertiesView();
      _bodyContainer.add(workflowDesignerComponent, BorderLayout.CENTER);
    }

    // Validate makes the container lay out its swapped children at once.
    _bodyContainer.validate();
  }


  private JComponent createToolbar() {
    // Left-aligned flow with no gaps; the 4-pixel strut is the leading margin, and addSeparator
    // puts 8-pixel struts between button groups.
    final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    panel.add(Box.createHorizontalStrut(4));

    addButton(panel, EditAction.NEW_TABLE);
    addSeparator(panel);

    addButton(panel, EditAction.NEW_COLUMN);
    addButton(panel, EditAction.REMOVE_COLUMN);
    addSeparator(panel);

    addButton(panel, EditAction.NEW_FOREIGN_KEY);
    addSeparator(panel);

    addButton(panel, EditAction.REMOVE);
    addSeparator(panel);

    addButton(panel, EditAction.LAYOUT);
    addButton(panel, EditAction.LOAD_LAYOUT);
    addSeparator(panel);

    addButton(panel, EditAction.ZOOM_IN);
    addButton(panel, EditAction.ZOOM_OUT);
    addButton(panel, EditAction.ZOOM_NORMAL);
    addSeparator(panel);

    addButton(panel, EditAction.PRINT);

    panel.add(Box.createHorizontalGlue());

    return panel;
  }


  private void addButton(final JPanel panel, final EditAction action) {
    final StoreHoverButton button = new StoreHoverButton(_actionHandler.get(action), Store.Type.TEMPLATESTORE, action.icon());
    // For example, NEW_TABLE becomes "SchemaDesigner.new_table". Locale.ENGLISH keeps the
    // lowercasing the same under any default locale.
    GuiUtil.setGuiTestName(button, "SchemaDesigner." + action.name().toLowerCase(Locale.ENGLISH));
    panel.add(button);
  }


  private static void addSeparator(final JPanel panel) {
    panel.add(Box.createHorizontalStrut(8));
  }


  private void createAndShowContextMenu(final SchemaGraph graph, final int x, final int y) {
    // Location-dependent actions are updated for the clicked point before the menu is built, so
    // the items reflect what lies under the cursor.
    _actionHandler.updateLocationDependentActions(x, y);

    final JPopupMenu menu = new JPopupMenu();

    addMenuItem(menu, EditAction.NEW_TABLE);
    addMenuItem(menu, EditAction.RENAME_TABLE);
    menu.addSeparator();

    addMenuItem(menu, EditAction.NEW_COLUMN);
    addMenuItem(menu, EditAction.RENAME_COLUMN);
    addMenuItem(menu, EditAction.REMOVE_COLUMN);
    menu.addSeparator();

    addMenuItem(menu, EditAction.NEW_FOREIGN_KEY);
    addMenuItem(menu, EditAction.EDIT_FOREIGN_KEYS);
    menu.addSeparator();

    addMenuItem(menu, EditAction.REMOVE);
    menu.addSeparator();

    addMenuItem(menu, EditAction.NEW_POINT);
    addMenuItem(menu, EditAction.REMOVE_POINT);
    menu.addSeparator();

    addMenuItem(menu, EditAction.LAYOUT);
    addMenuItem(menu, EditAction.LOAD_LAYOUT);
    menu.addSeparator();

    addMenuItem(menu, EditAction.ZOOM_IN);
    addMenuItem(menu, EditAction.ZOOM_OUT);
    addMenuItem(menu, EditAction.ZOOM_NORMAL);

    // The menu is shown at x and y relative to the graph component.
    menu.show(graph, x, y);
  }


  private void addMenuItem(final JPopupMenu menu, final EditAction action) {
    final Action theAction = _actionHandler.get(action);
    final JMenuItem menuItem = menu.add(theAction);
    final ImageIcon icon = action.menuIcon();
    if (icon != null) {
      // The action's menu icon is laid over the shared popup icon background; actions without a
      // menu icon get no icon.
      menuItem.setIcon(new OverlayIcon(IconLibrary.popupMenuIconBackground, icon));
    }
    menuItem.setContentAreaFilled(false);
  }

  /**
   * Gives the action handler access to the graph, the component, the schema element, context-menu
   * display and change notification, all backed by this view's fields.
   */
  private class SchemaDesignerViewHost implements SchemaDesignerActionHandler.SchemaDesignerHost {
    @Override
    public SchemaGraph getSchemaGraph() {
      return _schemaDesigner.getGraph();
    }

    @Override
    public void showContextMenu(Point graphLocationModel) {
      final SchemaGraph graph = getSchemaGraph();
      // The point is cloned so the caller's model point is not converted in place; the screen
      // coordinates are then cut down to int.
      final Point2D locationOnScreen = graph.toScreen((Point2D)graphLocationModel.clone());
      SchemaDesignerView.this.createAndShowContextMenu(graph,
                                                       (int)locationOnScreen.getX(),
                                                       (int)locationOnScreen.getY());
    }

    @Override
    public Component getComponent() {
      return SchemaDesignerView.this.getComponent();
    }

    @Override
    public Schema getSchemaElement() {
      return _element;
    }

    @Override
    public void onSchemaChange() {
      // Every schema change reported by the handler marks this view as modified under the "schema"
      // key.
      notifyModification("schema", true, false);
    }
  }

  private class SchemaExternalEditable implements ExternalEditable {

    @Override
    public String getDisplayName() {
      return null;
    }

    @Override
    public String getExtension() {
      return "xml";
    }

    @Override
    public void load(final OutputStream out) throws IOException {
      final SchemaSerializer serializer = new SchemaSerializer();
      Document doc = serializer.write(_schemaDesigner.getSchema(), new SerializerContext());
      XmlUtilities.write(doc, out);
    }

    @Override
    public void store(final InputStream in) throws IOException {
      // Parses the edited XML and replaces the designer's schema with it, keeping the current
      // diagram layout.
      final Document doc = XmlUtilities.nparse(in);
      final SchemaSerializer serializer = new SchemaSerializer();
      final SchemaImpl schema = serializer.read(doc, new SerializerContext());

      // This must run before setSchema, because it compares against _schemaDesigner.getSchema(),
      // which still returns the old schema only until it is replaced.
      logAttributesChangedToNotNull(schema);

      // The layout is read from the current graph before the schema is swapped, and it is then
      // reapplied to the imported schema.
      final String layout = getCurrentSchemaLayout();

      _schemaDesigner.setSchema(schema);
      _actionHandler.setSchemaLayout(layout);
      notifyModification("schema", true, false);
    }

    /**
     * Logs mandatory attributes of existing entity types that are new or were changed
     * from non-mandatory to mandatory.
     */
    private void logAttributesChangedToNotNull(final SchemaImpl schema) {
      de.galbevo.or.schema.Schema current = _schemaDesigner.getSchema();
      for (EntityTypeImpl changedEntityType : schema.getEntityTypes()) {
        // Entity types are matched by name, so a type that was renamed counts as new and is
        // skipped.
        EntityType originalType = current.getEntityType(changedEntityType.getName());
        if (originalType == null) {
          // new EntityType, ignore
          continue;
        }
        for (AbstractAttribute<?> changedAttribute : changedEntityType.getAttributes()) {
          // Only required attributes are checked. An attribute missing from the old type, or one
          // that was optional before, is logged as an error; one that was already required is not
          // logged. The import itself goes ahead in every case.
          if (changedAttribute.isRequired()) {
            Attribute<?> original = originalType.getAttribute(changedAttribute.getName());
            if (original == null) {
              Logging.logError("New attribute '" + changedEntityType.getName() + '.' +
                               changedAttribute.getName() + "' is 'not null', this will lead to problems during ex-/import",
                               SchemaDesignerView.class);
            }
            else if (!original.isRequired()) {
              Logging.logError("Attribute '" + changedEntityType.getName() + '.' +
                               changedAttribute.getName() + "' changed to 'not null', this will lead to problems during ex-/import",
                               SchemaDesignerView.class);
            }
          }
        }
      }
    }
  }

}
