/*
 * Shows the entities of one feature in a Swing view. When the model lists no entity gids, the view
 * shows a centered panel with a hint and two clickable links. Otherwise it shows a split pane with
 * a six-column table on top and a read-only form of the selected dataset below. The constructor
 * registers the view as model listener, and each modelChanged call reruns getComponent, which
 * swaps the child panel or, when the split pane is already shown, reloads the table model in
 * place. Table cell actions and link clicks are turned into FeatureTransportEvents and handed to
 * agents taken from the ControlContext.
 */
package de.galbevo.firstspirit.ui.views.swing.ppool.transport;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.BinaryProcedure;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.IdentifierList;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.TabbedFormView;
import de.galbevo.firstspirit.client.gui.UnderlinedLabel;
import de.galbevo.firstspirit.client.gui.model.ModelListener;
import de.galbevo.firstspirit.client.gui.navigation.ppool.FlyoutCellRenderer;
import de.galbevo.firstspirit.client.gui.navigation.ppool.HoverRenderer;
import de.galbevo.firstspirit.client.gui.navigation.ppool.OpenGraphButtonRenderer;
import de.galbevo.firstspirit.client.gui.navigation.ppool.RemoveElementButtonRenderer;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureEntities;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureFlyoutPanel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureTransportEvents;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.ReferencesStateCellRenderer;
import de.galbevo.firstspirit.client.gui.navigation.search.IDProviderSnippetPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.MultiSplitLayout;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.MultiSplitPane;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.swing.LabeledViewIdentifier;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.KeyValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * {@link View} component which displays a table with all entities
 * of a feature.
 */
public class FeaturesEntitiesView implements View, ModelListener<FeatureEntities> {

  /**
   * Column 0 holds the entity's first key value, column 1 the Dataset itself, and columns 2 to 5
   * are narrow button, state and flyout columns; the table model and the JTable border overrides
   * both rely on this layout.
   */
  private static final int ID_COL_INDEX = 0;

  /**
   * Class object passed to Logging.logWarning when an entity cannot be loaded.
   */
  public static final Class<FeaturesEntitiesView> LOGGER = FeaturesEntitiesView.class;

  // special color for the usage hint text pane
  private final static Color USAGE_HINT_BG_COLOR = new Color(0xf8f8f8);

  /**
   * Supplies the content, the entity gids, the release flag and the references model; every table
   * row and form is derived from it.
   */
  private final FeatureEntities _model;
  private final ControlContext _context;
  /**
   * Created lazily and then reused, so every getComponent call returns the same panel and only its
   * single child is swapped.
   */
  private JPanel _contentPanel;
  /**
   * Created in initEntitiesView; the table's selection listener loads the selected dataset's form
   * data into it.
   */
  private TabbedFormView _formView;
  /**
   * Holds the flyout window manager, which is created on the first column 5 click and reused for
   * later clicks.
   */
  private AtomicReference<TooltipWindowManager> _windowManager = new AtomicReference<TooltipWindowManager>();
  /**
   * Built once and cached; getComponent compares against this instance to avoid adding the panel
   * twice.
   */
  private JPanel _noEntitiesPanel;
  /**
   * Stays null until the split pane is built; getComponent only refreshes it after that.
   */
  private EntityTableModel _entityTableModel;

  public FeaturesEntitiesView(FeatureEntities model, ControlContext context) {
    this._model = model;
    this._context = context;

    // Registering here means modelChanged can arrive before getComponent has ever run;
    // getComponent copes because it creates the content panel lazily.
    model.registerListener(this);
  }

  /**
   * Falls back to a fixed resource key when the model gives none; the identifier and the display
   * name both use this, so they always agree.
   */
  String getTitleKey() {
    String key = _model.getTitleKey();
    if (key == null) {
      return "fs-resource.fs.client.gui.navigation.ppool.transport.FeatureEntitiesGuiElement.TabLabel";
    } else
      return key;
  }

  @Override
  public void modelChanged(FeatureEntities model) {
    // The return value is ignored; the call is made to rebuild or refresh the content panel for
    // the new model state.
    getComponent();
  }

  @Override
  public Identifier getIdentifier() {
    // Builds a new identifier on each call from the title key and the localization agent.
    return new LabeledViewIdentifier(getTitleKey(), _context.requireSpecialist(LocalizationAgent.TYPE));
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public String getDisplayName() {
    return _context.requireSpecialist(LocalizationAgent.TYPE).getMessage(getTitleKey());
  }

  @Override
  public JComponent getComponent() {
    if (_contentPanel == null) {
      _contentPanel = new JPanel(new BorderLayout());
    }

    // Copied into a new list because EntityTableModel keeps the list it is given and removes gids
    // from it in removed().
    List<UUID> gids = new ArrayList<UUID>(_model.getEntityGids());

    // Only the child at index 0 is examined, since this method keeps at most one child in the
    // panel.
    int componentCount = _contentPanel.getComponentCount();
    Component current = null;
    if (componentCount > 0) {
      current = _contentPanel.getComponent(0);
    }
    // Three cases: no gids shows the no-entities panel, gids without a split pane build one, and
    // otherwise the existing table is refreshed. For example, going from 3 gids to 0 removes the
    // split pane and adds the hint panel; going from 0 to 2 replaces the hint panel with a new
    // split pane.
    if (gids.isEmpty()) {
      if (current == null || current != _noEntitiesPanel) {
        if (current != null) {
          _contentPanel.remove(current);
        }

        // Placed at NORTH so the hint block keeps its preferred height at the top instead of
        // stretching over the view.
        _contentPanel.add(getCreateNoEntitiesPanel(), BorderLayout.NORTH);
      }
    } else if (!(current instanceof MultiSplitPane)) {
      MultiSplitPane multiSplitPane = initEntitiesView(gids);

      if (current != null) {
        _contentPanel.remove(current);
      }

      _contentPanel.add(multiSplitPane, BorderLayout.CENTER);
    }
    else { // multi split pane already in place; just update the data
      // Refetches the entities for the new gids, then fires a data change so the JTable queries
      // rows and cells again.
      if ( _entityTableModel != null) {
        _entityTableModel.setEntityGids(gids);
        _entityTableModel.fireTableDataChanged();
      }
    }
    return _contentPanel;
  }

  /**
   * Builds the panel only on the first call and caches it. The message embeds the content's
   * display name as it is when the panel is built.
   */
  private JPanel getCreateNoEntitiesPanel() {
    if (_noEntitiesPanel == null) {
      final JPanel noEntitiesPanel = new JPanel(new GridBagLayout());
      final GridBagConstraints constraint = new GridBagConstraints();

      // One grid cell with no weight keeps the label block at its preferred size, centered in the
      // free space.
      constraint.anchor = GridBagConstraints.CENTER;
      constraint.fill = GridBagConstraints.NONE;
      constraint.weightx = 0.0;
      constraint.weighty = 0.0;
      constraint.gridx = 0;
      constraint.gridy = 0;

      final LocalizationAgent localizationAgent = _context.requireSpecialist(LocalizationAgent.TYPE);

      final JPanel labels = new JPanel();
      labels.setLayout(new BoxLayout(labels, BoxLayout.PAGE_AXIS));
      // Blank labels act as vertical spacers inside the box layout.
      labels.add(new JLabel(" "));

      final JPanel noEntitiesYet = new JPanel(new FlowLayout(FlowLayout.CENTER));
      final UIAgent uiAgent = _context.requireSpecialist(UIAgent.TYPE);
      final JLabel noFeatureLabel = new JLabel(localizationAgent.getMessage(
              "fs-resource.fs.ui.views.swing.ppool.transport.FeatureEntitiesView_NoEntitiesSpecified",
              uiAgent.getDisplayName(_model.getContent())),
          SwingConstants.CENTER);

      Font font = noFeatureLabel.getFont();
      // Deriving at the same size gives a font of equal size; bold is applied to it on the next
      // line.
      font = font.deriveFont((float) font.getSize());
      noFeatureLabel.setFont(font.deriveFont(Font.BOLD));

      noEntitiesYet.add(noFeatureLabel);

      labels.add(noEntitiesYet);

      labels.add(new JLabel(" "));

      final JTextPane usageHint = new JTextPane();
      usageHint.setBackground(USAGE_HINT_BG_COLOR);
      usageHint.setOpaque(true);
      usageHint.setForeground(UIManager.getColor("textInactiveText"));

      // The hint text is drawn one point smaller than the bold label above it.
      Font baseFont = noFeatureLabel.getFont();
      usageHint.setFont(baseFont.deriveFont(baseFont.getSize() - 1f));

      MutableAttributeSet sa = new SimpleAttributeSet();
      StyleConstants.setAlignment(sa, StyleConstants.ALIGN_CENTER);

      // Centers the hint's paragraphs; the attributes are applied to the document before the
      // message text is set.
      usageHint.getStyledDocument().setParagraphAttributes(0, usageHint.getText().length(), sa, false);

      String message = localizationAgent.getMessage("fs-resource.fs.ui.views.swing.ppool.transport.FeatureEntitiesView_UsageHint");
      usageHint.setText(message);
      labels.add(usageHint);

      JPanel secondLabel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      UnderlinedLabel linkLabel = new UnderlinedLabel(localizationAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.ContentEntryEntityTreeNode.ToggleEntitySource"));
      font = linkLabel.getFont();
      font = font.deriveFont(font.getSize() - 1f);

      linkLabel.setFont(font.deriveFont(Font.BOLD));
      linkLabel.setForeground(FsColors.Generic.BLACKBERRY);
      linkLabel.setHorizontalAlignment(SwingConstants.CENTER);
      linkLabel.addClickListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          ActionEventsAgent actionEventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);

          // The content is wrapped in a singleton set because the event takes a collection of
          // entity sources.
          actionEventsAgent.process(FeatureTransportEvents.addEntitySourcesToFeature(Collections.singleton(FeaturesEntitiesView.this._model.getContent())), null);
        }
      });
      secondLabel.add(linkLabel);
      labels.add(secondLabel);

      JPanel content2Label = new JPanel(new FlowLayout(FlowLayout.CENTER));
      final UnderlinedLabel content2ShowLink = new UnderlinedLabel(localizationAgent.getMessage("fs-resource.fs.ui.views.swing.ppool.transport.FeatureEntitiesView_AddViaContentSource"));

      font = content2ShowLink.getFont();
      font = font.deriveFont(font.getSize() - 1f);

      content2ShowLink.setFont(font.deriveFont(Font.BOLD));
      content2ShowLink.setForeground(FsColors.Generic.BLACKBERRY);
      content2ShowLink.setHorizontalAlignment(SwingConstants.CENTER);
      // Opens the content through the display element operation; nothing happens when the
      // operation agent returns none.
      content2ShowLink.addClickListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          final DisplayElementOperation operation = _context.requireSpecialist(OperationAgent.TYPE).getOperation(DisplayElementOperation.TYPE);
          if (operation != null) {
            operation.perform(_model.getContent());
          }
        }
      });
      content2Label.add(content2ShowLink);
      labels.add(content2Label);
      noEntitiesPanel.add(labels, constraint);
      _noEntitiesPanel = noEntitiesPanel;
    }
    return _noEntitiesPanel;
  }

  /**
   * create multi split pane view
   * which displays a table and a form view
   *
   * @return multi split pane view
   */
  private MultiSplitPane initEntitiesView(List<UUID> gids) {
    // Declared before the table so the flyout callback can test whether its vertical scrollbar is
    // visible.
    final JScrollPane scrollPane = new JScrollPane();
    // The JTable subclass puts a CustomLineBorder on rendered and edited components in column 0
    // and in columns 2 and above, with one border for column 0 and another for the rest. Column 1
    // is left out because EntityRenderer sets its own border.
    final JTable table = new JTable() {
      @Override
      public Component prepareEditor(TableCellEditor editor, int row, int column) {
        Component component = super.prepareEditor(editor, row, column);
        if (column == ID_COL_INDEX || column > 1) {
          if (component instanceof JComponent) {
            final JComponent jcomp = (JComponent) component;

            jcomp.setBorder(column == ID_COL_INDEX ? new CustomLineBorder(0, 1, 1, 0) : new CustomLineBorder(0, 0, 1, 0));
          }
        }
        return component;
      }

      @Override
      public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        if (column == ID_COL_INDEX || column > 1) {
          if (component instanceof JComponent) {
            final JComponent jcomp = (JComponent) component;

            jcomp.setBorder(column == ID_COL_INDEX ? new CustomLineBorder(0, 1, 1, 0) : new CustomLineBorder(0, 0, 1, 0));
          }
        }
        return component;
      }
    };

    table.setShowGrid(false);
    // With no grid and no spacing, the cell borders alone draw the separators between rows.
    table.setIntercellSpacing(new Dimension(0, 0));

    // The model must exist before the selection listener and the column 5 callback read from it.
    _entityTableModel = new EntityTableModel(gids);
    table.setSelectionBackground(GUIResources.getColor(Store.Type.CONTENTSTORE, "basic"));
    table.setRowHeight(35);
    // Without a header no column titles are shown.
    table.setTableHeader(null);
    ListSelectionModel selectionModel = table.getSelectionModel();
    selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    selectionModel.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still changing are skipped, so only the final
        // selection loads a form.
        if (!e.getValueIsAdjusting()) {
          // show the selected dataset in the form view
          int index = table.getSelectionModel().getLeadSelectionIndex();
          // The lead index is -1 when nothing is selected; there is nothing to load then.
          if (index == -1) {
            return;
          }

          // Column 1 yields the Dataset, or null if the entity failed to load, in which case the
          // form keeps its previous content.
          Dataset dataset = (Dataset) _entityTableModel.getValueAt(index, 1);
          if (dataset != null) {
            // The release flag is passed so the form shows the same state as the session the table
            // fetched from.
            _formView.load(dataset.getFormData(), _model.isRelease());
          }
        }
      }
    });
    // Setting the model makes JTable create columns from getColumnCount, so the getColumn(1) to
    // getColumn(5) calls below depend on this line coming first.
    table.setModel(_entityTableModel);

    // One adapter serves as both mouse and motion listener, so hover rendering follows the
    // pointer.
    HoverRenderer.HoverMouseAdapter mouseListener = new HoverRenderer.HoverMouseAdapter(table);
    table.addMouseListener(mouseListener);
    table.addMouseMotionListener(mouseListener);

    table.getColumnModel().getColumn(1).setCellRenderer(new EntityRenderer());

    // Column 2 button handler: sends an event that opens the reference graph of the row's element.
    UnaryProcedure<IDProvider> handler = new UnaryProcedure<IDProvider>() {
      @Override
      public void invoke(IDProvider element) {//open graph operation
        final ActionEventsAgent actionEventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);
        actionEventsAgent.process(FeatureTransportEvents.openRefGraph(element), null);
      }
    };
    table.getColumnModel().getColumn(2).setCellRenderer(new OpenGraphButtonRenderer(_context, handler));
    // Separate renderer and editor instances share one handler; the editor instance is the one
    // that receives the click.
    table.getColumnModel().getColumn(2).setCellEditor(new OpenGraphButtonRenderer(_context, handler));

    table.getColumnModel().getColumn(3).setCellRenderer(new RemoveElementButtonRenderer(_context));
    // The remove button asks a yes/no question naming the dataset and its id, and only on YES
    // sends removeFromFeature. Values that are not a Dataset are ignored, and the table itself is
    // not changed here.
    table.getColumnModel().getColumn(3).setCellEditor(new RemoveElementButtonRenderer(_context, null, new BinaryProcedure<Object, Point>() {
      @Override
      public void invoke(final Object value, final Point point) {
        if (value instanceof Dataset) {
          final Dataset element = (Dataset) value;
          final LocalizationAgent locAgent = _context.requireSpecialist(LocalizationAgent.TYPE);
          final UIAgent uiAgent = _context.requireSpecialist(UIAgent.TYPE);
          final int res = CMSDialog.showYesNoDialog(uiAgent.getApplicationWindow(),
              locAgent.getMessage("fs-resource.fs.client.feature.tree.AcceptRemoveTitle"),
              locAgent.getMessage("fs-resource.fs.client.feature.tree.AcceptRemoveMsg", uiAgent.getDisplayName(element), String.valueOf(element.getId())));

          if (res == CMSDialog.YES) {
            final ActionEventsAgent actionEventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);
            actionEventsAgent.process(FeatureTransportEvents.removeFromFeature(element), null);
          }
        }
      }
    }));
    // Column 4 shows each row's reference state from the model's references model.
    table.getColumnModel().getColumn(4).setCellRenderer(new ReferencesStateCellRenderer(_context, _model.getReferencesModel()));

    // Column 5 toggles a flyout window for the clicked row: the manager is created on first use, a
    // visible window is hidden, and a hidden one is positioned and shown with a new panel for that
    // row's dataset.
    final BinaryProcedure<Integer, JComponent> chooseReferenceCallback = new BinaryProcedure<Integer, JComponent>() {
      @Override
      public void invoke(Integer row, JComponent component) {
        final Dataset dataset = (Dataset) _entityTableModel.getValueAt(row, 1);
        if (dataset != null) {
          TooltipWindowManager existing = _windowManager.get();
          if (existing == null) {
            _windowManager.set(TooltipWindowManager.createInstance(table, false));
          }

          final TooltipWindowManager tooltipWindowManager = _windowManager.get();

          if (tooltipWindowManager.getWindow().isVisible()) {
            tooltipWindowManager.setVisible(false);
          } else {
            final Rectangle visibleTableRect = table.getVisibleRect();
            // The column 5 cell gives the row's vertical position. For a row at y=70 with height
            // 35 and a visible width of 600, the context area becomes Rectangle(0, 69, 603, 36).
            final Rectangle cellRect = table.getCellRect(row, 5, false);

            final int contextAreaWidth = visibleTableRect.width;

            final Rectangle contextArea = new Rectangle(0, cellRect.y - 1, contextAreaWidth + 3, cellRect.height + 1);
            tooltipWindowManager.contextArea(contextArea);
            // The offset is 21 when the vertical scrollbar is visible and 5 when it is not.
            tooltipWindowManager.offset(scrollPane.getVerticalScrollBar().isVisible() ? 21 : 5);
            // Passed to the flyout panel so it can hide its own window.
            final Runnable closeCallBack = new Runnable() {
              @Override
              public void run() {
                tooltipWindowManager.setVisible(false);
              }
            };

            // A new flyout panel is built each time the window opens, bound to this row's dataset.
            FeatureFlyoutPanel panel = new FeatureFlyoutPanel(_context, _model.getReferencesModel(), dataset, closeCallBack);

            tooltipWindowManager.enableKeyEvents(true);
            tooltipWindowManager.component(panel);
            tooltipWindowManager.setVisible(true);
          }
        }
      }
    };

    table.getColumnModel().getColumn(5).setCellRenderer(new FlyoutCellRenderer(chooseReferenceCallback));
    table.getColumnModel().getColumn(5).setCellEditor(new FlyoutCellRenderer(chooseReferenceCallback));

    // set maximum column widths
    final TableColumnModel columnModel = table.getColumnModel();
    // Column 0 is capped at 120 pixels, column 1 is left uncapped so it takes the remaining width,
    // and every other column is capped at 20.
    for (int i = 0; i < columnModel.getColumnCount(); ++i) {
      TableColumn column = columnModel.getColumn(i);
      int width = -1;
      switch (i) {
        case ID_COL_INDEX:
          width = 120;
          break;
        case 1:
          width = -1;
          break;
        default:
          width = 20;
          break;
      }

      if (width > -1) {
        column.setMaxWidth(width);
      }
    }
    scrollPane.setViewportView(table);

    final Content2 content = _model.getContent();

    // display first form data
    final Dataset dataSet = gids.isEmpty() ? null : getDataset(gids.get(0));
    _formView = new TabbedFormView(_context,
        content.getTemplate().getGomProvider(),
        ContainerType.NONE,
        Collections.emptySet(),
        content.getProject().getLanguages(),
        null,
        Store.Type.CONTENTSTORE,
        dataSet,
        true);
    // The form is shown with tabs but cannot be edited.
    _formView.setShowTabs(true);
    _formView.setEditable(false);

    // The top leaf holds the table with weight 0.3 and the bottom leaf holds the form with weight
    // 0.7.
    final String layoutDef = "(COLUMN (LEAF name=top weight=0.3) (LEAF name=bottom weight=0.7))";
    final MultiSplitLayout.Node modelRoot = MultiSplitLayout.parseModel(layoutDef);
    final MultiSplitPane splitPane = new MultiSplitPane();
    splitPane.getMultiSplitLayout().setModel(modelRoot);
    splitPane.add(scrollPane, "top");
    splitPane.add(_formView.getComponent(), "bottom");
    // Selecting row 0 fires the listener, which loads that row's form; this runs after _formView
    // exists, so the listener never meets a null form view.
    if (!gids.isEmpty()) {
      selectionModel.setSelectionInterval(0, 0);
    }

    return splitPane;
  }

  @Override
  public <T> T getAspect(AspectType<T> aspect) {
    // No aspects are offered; every request returns null.
    return null;
  }

  /**
   * Table model for entities
   */
  private class EntityTableModel extends AbstractTableModel {

    /**
     * The list given at construction; removed() deletes gids from it and refetches from it.
     */
    private final List<UUID> _gids;
    /**
     * Entities fetched for the gids, keyed by gid and indexed by row; an entry may be null, which
     * getValueAt logs and reports as an empty cell.
     */
    private IdentifierList<UUID, Entity> _entities;

    EntityTableModel(final List<UUID> gids) {
      this._gids = gids;
      setEntityGids(gids);
    }

    /**
     * Fetches all gids in one call on the session picked by the release flag. It fires no event,
     * so callers must fire the table change themselves.
     */
    public void setEntityGids(final List<UUID> gids) {
      final Content2 content = FeaturesEntitiesView.this._model.getContent();
      final Session session = content.getSchema().getSession(FeaturesEntitiesView.this._model.isRelease());
      _entities = session.fetchEntities(content.getEntityType().getName(), gids);
    }

    @Override
    public int getRowCount() {
      // The row count follows the fetched list, not the gid list.
      return _entities.size();
    }

    @Override
    public int getColumnCount() {
      // Fixed at six to match the renderers and editors installed in initEntitiesView.
      return 6;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      // Reporting Long for column 0 lets JTable choose its number renderer for the key column.
      if (columnIndex == ID_COL_INDEX)
        return Long.class;
      else
        return super.getColumnClass(columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // With no entities, every cell is null.
      if (_entities.isEmpty()) return null;

      final Entity entity = _entities.get(rowIndex);

      final Content2 content = _model.getContent();

      if (entity == null) {
        final UUID gid = _entities.getKey(rowIndex);
        // A null entity is logged with its gid, entity type, release flag, content uid and
        // session, and the cell returns null so renderers and listeners treat it as having no
        // dataset.
        Logging.logWarning("could not load entity (gid=" + gid + ", entityType=" + content.getEntityType().getName() + ", release=" + _model.isRelease() + ", content=" + content.getUid() + ", session=" + content.getSchema().getSession(_model.isRelease()) + ")", LOGGER);

        return null;
      }

      // Each call wraps the entity in a Dataset again. Column 0 returns the first component of the
      // key value, or an empty string when there is none; every other column returns the Dataset.
      Dataset dataset = content.getDataset(entity);
      if (columnIndex == ID_COL_INDEX) {
        final KeyValue keyValue = dataset.getEntity().getKeyValue();
        return keyValue != null ? keyValue.getValue(0) : "";
      }
      return dataset;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      // Columns 2 and above are editable so their button and flyout editors receive clicks;
      // columns 0 and 1 only render.
      return columnIndex > 1;
    }

    /**
     * Removes the gid, refetches the entities and fires the change later on the event dispatch
     * thread. An absent gid changes nothing, and a duplicated gid loses only its first occurrence.
     */
    public void removed(UUID gid) {
      if (_gids.remove(gid)) {
        setEntityGids(_gids);
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            fireTableDataChanged();
          }
        });
      }
    }
  }

  /**
   * delegate renderer to render selection and bottom line for table cells.
   */
  private static class DefaultRenderer implements TableCellRenderer {
    /**
     * Wraps the delegate's component in a panel with a bottom line border; the panel is opaque
     * only when the row is selected.
     */
    private final TableCellRenderer _delegate;

    public DefaultRenderer(final TableCellRenderer delegate) {
      this._delegate = delegate;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      // A new panel is made on every call, holding the delegate's component in its center.
      final Component tableCellRendererComponent = _delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      final JPanel panel = new JPanel(new BorderLayout());
      panel.setOpaque(isSelected);
      panel.setBorder(new CustomLineBorder(0, 0, 1, 0));
      panel.add(tableCellRendererComponent, BorderLayout.CENTER);
      return panel;
    }

  }

  /**
   * renderer for the entity table cell
   * which displays a snippet of the dataset.
   */
  private class EntityRenderer implements TableCellRenderer {
    /**
     * One panel is shared by all rows and refilled for each cell, so it always shows the last
     * dataset set into it.
     */
    private IDProviderSnippetPanel _snippetPanel;

    @SuppressWarnings("unchecked")
    private EntityRenderer() {
      _snippetPanel = new IDProviderSnippetPanel(_context, true);
      // Every element gets the same overlay icon.
      _snippetPanel.setIconOverlayProvider(new IDProviderSnippetPanel.IconOverlayProvider() {
        @Override
        public Icon getOverlayIcon(IDProvider element) {
          return IconLibrary.tabTemporal;
        }
      });
      _snippetPanel.setBorder(new CustomLineBorder(0, 1, 1, 1));
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      final Dataset dataset = (Dataset) value;
      // A null value leaves the panel showing the dataset and opacity of the previously rendered
      // row.
      if (dataset != null) {
        _snippetPanel.set(dataset);
        _snippetPanel.setOpaque(isSelected);
      }
      return _snippetPanel;
    }


  }

  // helper

  private Dataset getDataset(UUID gid) {
    // Returns the Dataset for the gid's entity, or null when the session finds no entity.
    final Content2 content = _model.getContent();
    final Session session = content.getSchema().getSession();

    // The entity is looked up by type and gid on the content's schema session.
    final Entity entity = session.find(content.getEntityType(), gid);
    if (entity != null) {
      return content.getDataset(entity);
    }

    return null;
  }
}
