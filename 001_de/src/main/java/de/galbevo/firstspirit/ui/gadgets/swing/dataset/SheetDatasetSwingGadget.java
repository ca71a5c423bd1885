/*
 * Shows one dataset reference in a form as a read-only text field, a snippet preview and a usages
 * component, arranged in a TableLayout grid, with toolbars to select, clear, jump to, create, edit
 * and delete the dataset. The parent class drives the cycle: createComponent builds the grid,
 * onValueChange refreshes field, viewport and usages from getDataset(), and updateForm refreshes
 * whichever button models exist. assemble must run after createComponent, since it adds the
 * toolbars into cells of _mainPanel that createComponent left empty. Drops are accepted by
 * comparing the table template UID of the dropped dataset with those of the available content
 * sources.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.dataset;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.search.IDProviderSnippetPanel;
import de.galbevo.firstspirit.common.AbortException;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.forms.Form;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.focus.SwingFocusable;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.or.schema.Entity;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A swing gadget displaying the contents of a dataset in a simple text field.
 */
@SuppressWarnings({"serial", "MagicConstant"})
public class SheetDatasetSwingGadget extends AbstractDatasetSwingGadget implements SequencesHighlightable, ToolbarAssembling,
    SwingFocusable {
  // Read-only field rendering the current dataset; it is also the focus target and the only
  // component searched by highlightSequences.
  private RenderableField<Dataset> _selection;
  private JPanel _mainPanel;
  private UsagesDisplay _usagesDisplay;
  // All button models stay null until assemble runs, and the delete model can stay null afterwards
  // too.
  private EraseButtonModel _eraseButtonModel;
  private JumpToButtonModel _jumpToButtonModel;
  private NewButtonModel _newButtonModel;
  private EditButtonModel _editButtonModel;
  private SelectButtonModel _selectButtonModel;
  private DeleteButtonModel _deleteButtonModel;
  private SnippetViewport _viewport;



  public SheetDatasetSwingGadget(final SwingGadgetContext<GomDataset> context) {
    super(context);
    addAspect(ToolbarAssembling.TYPE, this);
    addAspect(SwingFocusable.TYPE, this);
    addAspect(SequencesHighlightable.TYPE, this);
  }



  protected JComponent createComponent() {
    _selection = new RenderableField<Dataset>(new DatasetFieldRenderer(getBroker()));
    // The test name joins the simple class name and the form's GOM element tag with an underscore,
    // e.g. "SheetDatasetSwingGadget_" followed by the tag.
    GuiUtil.setGuiTestName(_selection,
        SheetDatasetSwingGadget.class.getSimpleName() + '_' + getForm().getGomElementTag());
    _selection.setDisabledTextColor(Color.DARK_GRAY);
    _selection.setEditable(false);
    _selection.setMaximumSize(_selection.getPreferredSize());
    _usagesDisplay = new UsagesDisplay();
    _viewport = new SnippetViewport();

    final double border = 4;
    final double rowsGap = 7;
    // Columns: 17px left margin, the field filling the remaining width, 10px gap, selection
    // toolbar (column 3), 10px gap, modification toolbar (column 5), right border; rows: border,
    // field and toolbars (row 1), gap, viewport filling the height (row 3), gap, usages (row 5),
    // border.
    final double[] columns = {17, TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, border};
    final double[] rows =
        {border, TableLayout.MINIMUM, rowsGap, TableLayout.FILL, rowsGap, TableLayout.MINIMUM, border};
    final TableLayout tbl = new TableLayout(columns, rows);
    _mainPanel = new JPanel(tbl);



    // Constraints are "column, row"; the viewport and usages span columns 1 to 5, and the usages
    // are aligned right and centred vertically, while cells 3,1 and 5,1 stay free for assemble.
    _mainPanel.add(_selection, "1, 1");
    _mainPanel.add(_viewport.getComponent(), "1, 3, 5, 3");
    _mainPanel.add(_usagesDisplay.getComponent(), "1, 5, 5, 5, r, c");
    return _mainPanel;
  }



  @Override
  protected void onValueChange(final boolean reset) {
    _selection.setValue(getDataset());
    _viewport.update();
    _usagesDisplay.update();
  }



  @Override
  protected void updateValue() {
    // nothing to do
  }



  @Override
  protected void updateForm() {
    // updateForm can run before assemble created the models, so each is null-checked; the delete
    // model also remains null for page store contexts.
    if (_editButtonModel != null) {
      _editButtonModel.update();
    }
    if (_eraseButtonModel != null) {
      _eraseButtonModel.update();
    }
    if (_jumpToButtonModel != null) {
      _jumpToButtonModel.update();
    }
    if (_newButtonModel != null) {
      _newButtonModel.update();
    }
    if (_deleteButtonModel != null) {
      _deleteButtonModel.update();
    }
    if (_selectButtonModel != null) {
      _selectButtonModel.update();
    }
  }



  @Override
  protected void onEditableChange() {
    // nothing to do
  }



  @Override
  protected boolean acceptsTransfer(final CommodityContainer commodities) {
    // Only the first transferred dataset is checked; an empty list, or no content source sharing
    // its template UID, rejects the transfer.
    final List<Dataset> datasets = commodities.get(getDatasetTransferType());
    if (!datasets.isEmpty()) {
      final Dataset dataset = datasets.get(0);
      for (Content2 content2 : getAvailableContentSources()) {
        if (content2.getTemplate().getUid().equals(dataset.getTableTemplate().getUid())) {
          return true;
        }
      }
    }
    return false;
  }



  @Override
  protected Set<? extends JComponent> getTransferComponents() {
    // Both the text field and the snippet panel act as drop targets.
    final Set<JComponent> components = new HashSet<JComponent>();
    components.add(_selection);
    components.add(_viewport.getComponent());
    return components;
  }



  public void assemble(final ToolbarHost host) {
    // The selection toolbar uses the gadget's store type for its look, while the modification
    // toolbar always uses the content store.
    final Toolbar selectionBar = host.create(ToolbarHost.Position.NONE, _storeType);
    _selectButtonModel = new SelectButtonModel();
    selectionBar.addButton(_selectButtonModel);
    _eraseButtonModel = new EraseButtonModel();
    selectionBar.addButton(_eraseButtonModel);
    _jumpToButtonModel = new JumpToButtonModel();
    selectionBar.addButton(_jumpToButtonModel);

    final Toolbar modificationBar = host.create(ToolbarHost.Position.NONE, Store.Type.CONTENTSTORE);
    _editButtonModel = new EditButtonModel();
    modificationBar.addButton(_editButtonModel);
    _newButtonModel = new NewButtonModel();
    modificationBar.addButton(_newButtonModel);
    // In a page store context no delete button is created.
    if (_context.getStoreType() != Store.Type.PAGESTORE) {
      _deleteButtonModel = new DeleteButtonModel();
      modificationBar.addButton(_deleteButtonModel);
    }

    _mainPanel.add(selectionBar.getComponent(), "3, 1");
    _mainPanel.add(modificationBar.getComponent(), "5, 1");
  }



  // Creates a dataset through a form dialog and makes it the gadget's value.
  private class NewButtonModel implements ToolbarButton.Model {
    private ToolbarButton _button;
    private String _operation;



    NewButtonModel() {
      // The tooltip text is resolved once, when the model is built.
      _operation = getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_NewMsg");

    }

    public void setTool(final ToolbarButton button) {
      _button = button;
      _button.setIcon(IconLibrary.CST_new_normal);
      _button.setTooltip(_operation);
      // Calling update right away gives the button its initial enabled state without waiting for
      // updateForm.
      update();
    }

    private void update() {
      _button.setEnabled(isEnabled());
    }

    /**
     * Enabled only if the gadget is editable, the form allows new entries, a template exists, and
     * neither its schema nor the schema's session is read-only.
     */
    private boolean isEnabled() {
      if (!isEditable() || !getForm().allowsNew()) {
        return false;
      }
      final TableTemplate template = getTemplate();
      if (template == null) {
        return false;
      }
      final Schema schema = template.getSchema();
      return !schema.isReadOnly() && !schema.getSession().isReadOnly();
    }

    public void onActivation(final ActionEvent event) {
      final Content2 source = selectContentSource();
      // When no content source is returned, nothing is created.
      if (source == null) {
        return;
      }
      final TableTemplate template = source.getTemplate();
      Form form =
          getBroker().requireSpecialist(FormsAgent.TYPE).getForm(template.getGomSource());

      // A null result means no dataset is created; otherwise the dataset is created, filled and
      // saved before setDataset, so the gadget only ever points to a saved dataset.
      final FormData formData = openForm(_operation, template, form.createFormData(), null);

      if (formData != null) {
        final Dataset dataset = template.createDataset();
        dataset.setFormData(formData);
        dataset.save();

        setDataset(dataset);

      }
    }
  }

  private class EditButtonModel implements ToolbarButton.Model {
    private final String _operation;
    private ToolbarButton _button;



    private EditButtonModel() {
      _operation = getLocalizationAgent().getMessage("global_edit");
    }

    public void setTool(final ToolbarButton button) {
      _button = button;
      _button.setIcon(IconLibrary.CST_edit_off);
      _button.setTooltip(_operation);
      update();
    }

    public void update() {
      _button.setEnabled(isEnabled());

    }

    private boolean isEnabled() {
      // Besides editing not being disabled and a writable schema and session, a dataset must be
      // set whose entity exists; a null dataset or null entity disables the button.
      if (isEditingDisabled()) {
        return false;
      }
      final TableTemplate template = getTemplate();
      if (template == null) {
        return false;
      }
      final Schema schema = template.getSchema();
      if (schema.isReadOnly() || schema.getSession().isReadOnly()) {
        return false;
      }
      final Dataset dataset = getDataset();
      final Entity entity = dataset == null ? null : dataset.getEntity();
      return entity != null && entity.getState() != Entity.PersistentState.NOT_EXISTS;
    }

    public void onActivation(final ActionEvent event) {
      Dataset dataset = getDataset();
      // Relies on isEnabled having required a dataset; the assertion only runs with assertions
      // enabled.
      assert dataset != null;
      boolean locked;
      try {
        locked = lockSafely(dataset);
      } catch (AbortException e) {
        return;
      }

      // The dialog starts from the dataset's current form data, and the dataset is saved only when
      // the dialog returns data.
      final FormData formData =
          openForm(_operation, dataset.getTableTemplate(), dataset.getFormData(), dataset);

      if (formData != null) {
        dataset.setFormData(formData);
        dataset.save();
      }

      // Unlocks only when lockSafely reported that it took the lock.
      if (locked) {
        unlockSafely(dataset);
      }
    }
  }

  // Focus always goes to the selection field.
  public void acceptFocus(final Handler handler) {
    handler.focusOn(_selection);
  }



  /**
   * Left/center of the selection panel that holds a component that represents the currently chosen entity.
   */
  private class SnippetViewport {

    /**
     * Created lazily by getComponent; until then reset does nothing.
     */
    private JPanel _viewPanel;

    /**
     * The "no choice" label is built once and reused across resets.
     */
    private JLabel _undefined;

    private JComponent _view;

    /**
     * The snippet panel is built on first use and then only refilled with each new dataset.
     */
    private IDProviderSnippetPanel _snippetPanel;



    public void update() {
      final Dataset dataset = getDataset();
      // A missing dataset or a broken gadget falls back to the empty state of reset.
      if (dataset == null || isBroken()) {
        reset();
      } else {
        if (_snippetPanel == null) {
          _snippetPanel = new IDProviderSnippetPanel(getBroker(), true);
          _snippetPanel.setOpaque(true);
        }
        _snippetPanel.set(dataset);
        // Swapping and styling the view is deferred through invokeLater so the Swing changes
        // happen on the event thread.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          public void run() {
            _setView(_snippetPanel);
            _snippetPanel.setBackground(Color.WHITE);
            _viewPanel.setBorder(BorderFactory.createLineBorder(GUIResources.getColor(Store.Type.CONTENTSTORE,
                "frame")));
          }
        });
      }
    }



    /**
     * Replaces any previous view in the centre, then revalidates and invalidates and repaints the
     * parent so the grid lays out again for the new view's size.
     */
    private void _setView(JComponent view) {
      if (_view != null) {
        _viewPanel.remove(_view);
      }
      _view = view;
      _viewPanel.add(_view, BorderLayout.CENTER);
      _viewPanel.revalidate();
      final Container parent = _viewPanel.getParent();
      if (parent != null) {
        parent.invalidate();
        parent.repaint();
      }
    }



    public void reset() {
      if (_viewPanel != null) {
        final JComponent view;

        // A broken gadget shows a zero-size filler, i.e. nothing; otherwise the localized
        // no-choice text is shown in parentheses.
        if (isBroken()) {
          Dimension none = new Dimension();
          view = new Box.Filler(none, none, none);
        } else {
          if (_undefined == null) {
            final String text = getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(
                "fs-resource.fs.client.ui_NoChoiceMade");
            _undefined = new JLabel("(" + text + ")");
          }
          view = _undefined;
        }
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          public void run() {
            _setView(view);

            // Removes the frame border that update put around the snippet and makes the panel
            // transparent again.
            _viewPanel.setOpaque(false);
            _viewPanel.setBorder(null);



          }
        });
      }
    }



    /**
     * The first call builds the panel and puts it straight into the empty state via reset.
     */
    public JPanel getComponent() {
      if (_viewPanel == null) {
        _viewPanel = new JPanel(new BorderLayout());
        reset();
      }

      return _viewPanel;
    }
  }



  /**
   * {@inheritDoc}
   */
  public boolean highlightSequences(final String regExp) {
    // A null pattern, or a call before createComponent built the field, yields false; otherwise
    // only the selection field's text is searched for matches.
    if (regExp == null) {
      return false;
    }

    if (_selection != null) {
      Component editorComponent = _selection;
      return de.galbevo.firstspirit.client.gui.util.GuiUtil.highlightMatches((JTextComponent) editorComponent, regExp);
    } else {
      return false;
    }
  }
}
