/*
 * Edits a reference to a picture or media folder together with its alt text, spacing, size and
 * border values, converting between a GraphicalMedium and a set of Swing text fields. getComponent
 * builds the fields and the reference panel. It must run before getValue, setValue, setEditable,
 * validateIntegrity or assemble, since those dereference what it creates. The current reference
 * and its remote project name live in _referenceField and _referencedRemoteProject. The selection
 * dialog, uploads, transfer handlers and the clear button all end in setValue or updateSelection,
 * which refresh the preview and the toolbar button states. Edits in the field documents reach the
 * framework as value-change notifications through the DocumentListener methods.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.picture;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.GraphicalMedium;
import de.galbevo.firstspirit.access.editor.value.GraphicalMediumImpl;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.FormDisplayMode;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.agency.GomAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.SimpleThumbNail;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailInfo;
import de.galbevo.firstspirit.client.renderer.IDProviderFieldRenderer;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.gadgets.aspects.DefaultProblem;
import de.galbevo.firstspirit.ui.gadgets.aspects.IntegrityValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.StringRepresentableValueType;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.UploadMediaOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarButton;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferHandling;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferSupplying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferValidating;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.AbstractValueHoldingSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Swing-Implementierung fuer Picture-Elemente. Diese binden andere Medien-Elemente ein.
 * Aus dem Speichersystem kann ein Medium ueber ein Auswahldialog bestimmt werden.
 * Weiterhin kann direkt auf ein anderes GraphicalMedium zugegriffen werden.
 */
public class PictureSwingGadget extends AbstractValueHoldingSwingGadget<GraphicalMedium, GomPicture> implements DocumentListener, ToolbarAssembling, TransferSupplying, TransferHandling, IntegrityValidating, TransferValidating, StringRepresentableValueType {
  /**
   * Holds the reference either as a resolved element or, when none resolves, only as identifier
   * text; validateIntegrity reports the second case as a broken reference.
   */
  private RenderableField<IDProvider>       _referenceField;
  private FsTextField                       _commentField;
  /**
   * The five numeric fields are built with the digit characters as their restriction; toInteger
   * turns their text back into Integer options, with empty text meaning no value.
   */
  private RestrictedTextField               _hspaceField;
  private RestrictedTextField               _widthField;
  private RestrictedTextField               _vspaceField;
  private RestrictedTextField               _heightField;
  private RestrictedTextField               _borderField;
  /**
   * Name of the remote project the referenced element comes from; null stands for the local
   * project, and the jump button stays disabled whenever it is set.
   */
  private String                            _referencedRemoteProject;

  private JPanel                            _component;
  /**
   * Created lazily by getPreview, so code that reads this field directly sees null until
   * getPreview has run.
   */
  private SimpleThumbNail                   _preview;
  /**
   * Last state passed to setEditable; the select, upload and clear buttons and the supplier erase
   * actions read it, and getComponent sets it to false for a new component.
   */
  private boolean                           _editable;
  /**
   * Passed to every project-restriction query so that only remote projects configured for remote
   * media are offered or accepted.
   */
  private final Filter<RemoteProjectConfiguration> _remoteCondition;
  /**
   * Element taken from the gadget context; registerHandlers registers nothing at all when it is a
   * SectionReference.
   */
  private final IDProvider                  _owner;
  private JPanel                            _referencePanel;
  /**
   * The button models stay null until assemble creates them, and upload and clear models exist
   * only when the form allows upload or empty values, which is why updateTools checks each one for
   * null.
   */
  private SelectButtonModel                 _selectButtonModel;
  private UploadButtonModel                 _uploadButtonModel;
  private JumpToButtonModel                 _jumpToButtonModel;
  private ClearButtonModel                  _clearButtonModel;

  /**
   * Erzeugt eine neue Komponente fuer Picture-Gadgets.
   * 
   * @param context Gadgetkontext
   */
  public PictureSwingGadget(final SwingGadgetContext<GomPicture> context) {
    super(context);
    _owner = context.getElement();

    // Registrieren der Aspekte
    addAspect(ToolbarAssembling.TYPE, this);
    addAspect(TransferSupplying.TYPE, this);
    addAspect(TransferHandling.TYPE, this);
    addAspect(TransferValidating.TYPE, this);
    addAspect(IntegrityValidating.TYPE, this);
    addAspect(StringRepresentableValueType.TYPE, this);
    
    // The filter keeps no state, so this single instance serves every restriction lookup of the
    // gadget.
    _remoteCondition = new RemoteProjectConfigurationFilter();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GraphicalMedium getValue() {
    // Each call builds a new medium from the current field contents, tagged with the persistency
    // language, so the result reflects the fields at the time of the call.
    final GraphicalMediumImpl medium = new GraphicalMediumImpl(getPersistencyLanguage());
    // Both the element and the identifier text are passed, so an unresolved name is kept in the
    // value even when the field holds no element.
    medium.setElementOrName(_referenceField.getValue(), _referenceField.getIdentifier());
    medium.setRemoteName(_referencedRemoteProject);
    medium.setAltText(_commentField.getText());
    // Empty numeric fields become null options here; for example width text "120" gives 120, while
    // empty width text gives null.
    medium.setHorizontalSpace(toInteger(_hspaceField));
    medium.setVerticalSpace(toInteger(_vspaceField));
    medium.setWidth(toInteger(_widthField));
    medium.setHeight(toInteger(_heightField));
    medium.setBorderWidth(toInteger(_borderField));
    return medium;
  }

  /**
   * Transformiert den Text eines Restrictedfields in eine Integer-Zahl.
   * Ist der Text nicht veraendert worden (z.B. leer), wird davon ausgegangen, dass der Nutzer die Option nicht
   * veraendern will. Dabei wird null zurueckgegeben.
   * 
   * @param field Ein RestrictedField mit Zahl.
   * 
   * @return Integer, der im Feld stand.
   */
  protected Integer toInteger(final RestrictedTextField field) {
    try {
      // Any text that Integer.valueOf rejects yields null: empty text, null text and digit strings
      // beyond the int range such as "3000000000" all end in the catch block.
      return Integer.valueOf(field.getText());
    } catch (final NumberFormatException e) {
      // ignorieren -> null
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(final GraphicalMedium value) {
    // A null value clears the reference, the remote project, every text field and the preview; the
    // clear button and the supplier erase actions rely on this.
    if (value == null) {
      _referencedRemoteProject = null;
      _referenceField.setValue(null);
      _referenceField.setIdentifier(null);
      // Empty strings rather than null, so that toInteger and getValue later see no value for
      // every option.
      _commentField.setText("");
      _hspaceField.setText("");
      _vspaceField.setText("");
      _widthField.setText("");
      _heightField.setText("");
      _borderField.setText("");
      // The preview is touched only when the form shows thumbnails, so getPreview is not forced to
      // create one otherwise.
      if (getForm().showsThumbnail()) {
        getPreview().setThumbNailInfo(null);
      }
    } else {
      final Referenceable element = value.getElement();
      _referencedRemoteProject = value.getRemoteName();

      // When the element did not resolve, the stored element name is kept as identifier text,
      // which validateIntegrity then reports as a broken reference.
      _referenceField.setValueOrIdentifier(element, value.getElementName());
      _commentField.setText(value.getComment());
      _hspaceField.setText(StringUtil.valueOf(value.getHorizontalSpace()));
      _vspaceField.setText(StringUtil.valueOf(value.getVerticalSpace()));
      _widthField.setText(StringUtil.valueOf(value.getWidth()));
      _heightField.setText(StringUtil.valueOf(value.getHeight()));
      _borderField.setText(StringUtil.valueOf(value.getBorderWidth()));
      if (getForm().showsThumbnail()) {
        ThumbNailInfo thumbNailInfo;
        // Without a resolved element the preview is emptied, even when a name is stored.
        if (element == null) {
          thumbNailInfo = null;
        } else {
          thumbNailInfo = new ThumbNailInfo(element, getThumbNailLanguage(), getBroker());
        }
        getPreview().setThumbNailInfo(thumbNailInfo);
      }
    }
    // Button states depend on the new reference and remote project, so they are refreshed after
    // every value that is set.
    updateTools();
  }

  /**
   * Refreshes each button model that assemble created; models that do not exist, because the
   * toolbar was not assembled or the form forbids upload or empty values, are skipped.
   */
  private void updateTools() {
    if (_selectButtonModel != null) {
      _selectButtonModel.updateState();
    }
    if (_uploadButtonModel != null) {
      _uploadButtonModel.updateState();
    }
    if (_clearButtonModel != null) {
      _clearButtonModel.updateState();
    }
    if (_jumpToButtonModel != null) {
      // dieses muss immer aktualisiert werden, wegen der externen Referenzen.
      _jumpToButtonModel.updateState();
    }
  }

  /**
   * Liefert true, wenn kein Wert gesetzt ist.
   * 
   * @return true, wenn der aktuelle Wert leer ist.
   */
  public boolean isEmpty() {
    // Builds a complete value through getValue, so it needs getComponent to have run; emptiness
    // itself is decided by GraphicalMedium.isEmpty.
    return getValue().isEmpty();
  }

  /**
   * Setzt die Editierbarkeit der Felder und Werkzeuge.
   * 
   * @param editable true, wenn bearbeitet werden darf.
   */
  public void setEditable(final boolean editable) {
    // Stored before updateTools runs, because the button models read this field to compute their
    // enabled state; the reference field's own editability is not changed here.
    _editable = editable;
    _commentField.setEditable(editable);
    _hspaceField.setEditable(editable);
    _widthField.setEditable(editable);
    _vspaceField.setEditable(editable);
    _heightField.setEditable(editable);
    _borderField.setEditable(editable);
    updateTools();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<? extends Problem> validateIntegrity() {
    // An identifier without a resolved element, for example identifier "header" with a null value,
    // yields exactly one problem carrying the gadget label and "header"; every other state yields
    // an empty set.
    final String identifier = _referenceField.getIdentifier();
    if (!StringUtil.isEmpty(identifier) && _referenceField.getValue() == null) {
      final DefaultProblem problem =
          new DefaultProblem("fs-resource.fs.access.editor.value.BrokenMediumReferenceException");
      problem.putContext("editorlabel", getLabel());
      problem.putContext("reference", identifier);
      return Collections.singleton(problem);
    }
    return Collections.emptySet();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getComponent() {
    // The first call creates all fields, the layout and the panel; later calls return the same
    // panel, so the fields are created once per gadget.
    if (_component == null) {
      _referenceField = new RenderableField<IDProvider>(IDProviderFieldRenderer.employing(getUiAgent()));
      GuiUtil.setGuiTestName(_referenceField, PictureSwingGadget.class.getSimpleName() + '_' + getForm().getGomElementTag());
      // Each field's document reports edits through insertUpdate, removeUpdate and changedUpdate,
      // and each of these sends a value-change notification for this gadget.
      _referenceField.getDocument().addDocumentListener(this);

      _commentField = new FsTextField();
      _commentField.getDocument().addDocumentListener(this);

      // The numeric fields all receive the same digit set as their allowed characters.
      _hspaceField = new RestrictedTextField("0123456789");
      _hspaceField.getDocument().addDocumentListener(this);

      _widthField = new RestrictedTextField("0123456789");
      _widthField.getDocument().addDocumentListener(this);

      _vspaceField = new RestrictedTextField("0123456789");
      _vspaceField.getDocument().addDocumentListener(this);

      _heightField = new RestrictedTextField("0123456789");
      _heightField.getDocument().addDocumentListener(this);

      _borderField = new RestrictedTextField("0123456789");
      _borderField.getDocument().addDocumentListener(this);

      // Referenz-Panel
      _referencePanel = new JPanel(new BorderLayout(10, 0));
      // The reference panel uses a BorderLayout so that assemble can put the toolbar at its EAST
      // side next to the field; assemble therefore depends on this panel existing.
      _referencePanel.add(_referenceField, BorderLayout.CENTER);

      // zur TableLayout Form wechseln
      final TableLayout tableLayout = new TableLayout();
      final double border = 4;
      final double rowsGap = 7;
      // Nine columns: border, label, gap, field, gap, second label, gap, second field, border.
      // Labels go in columns 1 and 5 and fields in 3 and 7, and a constraint such as "3, row, 7,
      // row" spans a field across both field columns.
      tableLayout.setColumn(new double[] {
          border, TableLayout.PREFERRED, 10, TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.FILL, border
      });

      final JPanel fieldsPanel = new JPanel(tableLayout);
      // Each row is appended at the current row count, and from the second row on a gap row of
      // size 7 is inserted first. If the layout starts with no rows, mode ALL puts the reference
      // in row 0, the comment in 2, hspace and width in 4, vspace and height in 6 and border in 8,
      // with gaps in the odd rows.
      int row = tableLayout.getNumRow();
      tableLayout.insertRow(row, TableLayout.PREFERRED);

      // Referenz
      fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_ReferenceMsg")), "1, " + row);
      fieldsPanel.add(_referencePanel, "3, " + row + ", 7, " + row);

      // abhaengig vom Display-Mode fuellen
      final FormDisplayMode lean = getForm().displayMode();

      // Kommentar
      if (lean != FormDisplayMode.MANDATORY) {
        tableLayout.insertRow(tableLayout.getNumRow(), rowsGap);
        row = tableLayout.getNumRow();
        tableLayout.insertRow(row, TableLayout.PREFERRED);
        fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_CommentMsg")), "1, " + row);
        fieldsPanel.add(_commentField, "3, " + row + ", 7, " + row);
      }

      // weitere Felder
      if (lean == FormDisplayMode.ALL) {
        tableLayout.insertRow(tableLayout.getNumRow(), rowsGap);
        row = tableLayout.getNumRow();
        tableLayout.insertRow(row, TableLayout.PREFERRED);
        fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_HSpaceMsg")), "1, " + row);
        fieldsPanel.add(_hspaceField, "3, " + row);
        fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_WidthMsg")), "5, " + row);
        fieldsPanel.add(_widthField, "7, " + row);

        tableLayout.insertRow(tableLayout.getNumRow(), rowsGap);
        row = tableLayout.getNumRow();
        tableLayout.insertRow(row, TableLayout.PREFERRED);
        fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_VSpaceMsg")), "1, " + row);
        fieldsPanel.add(_vspaceField, "3, " + row);
        fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_HeightMsg")), "5, " + row);
        fieldsPanel.add(_heightField, "7, " + row);

        tableLayout.insertRow(tableLayout.getNumRow(), rowsGap);
        row = tableLayout.getNumRow();
        tableLayout.insertRow(row, TableLayout.PREFERRED);
        fieldsPanel.add(new JLabel(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_BorderMsg")), "1, " + row);
        fieldsPanel.add(_borderField, "3, " + row + ", 7, " + row);
      }

      // Panel
      _component = new JPanel(new BorderLayout(5, 5));
      _component.add(fieldsPanel, BorderLayout.CENTER);
      // The thumbnail preview is placed to the right of the fields only when the form shows
      // thumbnails.
      if (getForm().showsThumbnail()) {
        _component.add(getPreview(), BorderLayout.EAST);
      }

      // A freshly built component starts read-only; editing is enabled only by a later
      // setEditable(true).
      setEditable(false);
    }

    return _component;
  }

  /**
   * lazy instantiator.
   * 
   * @return Thumbnail
   */
  private SimpleThumbNail getPreview() {
    // The first call creates an empty thumbnail with a localized tooltip; setValue and
    // updateSelection fill it later.
    if (_preview == null) {
      _preview = new SimpleThumbNail(null);
      _preview.setToolTipText(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_MediaPreview"));
    }
    return _preview;
  }

  /**
   * Aktion, um ein anderes Medien-Element auszuwaehlen.
   */
  private void doSelect() {
    // When no select operation is available, the action does nothing.
    final SelectStoreElementOperation operation =
        getOperationAgent().getOperation(SelectStoreElementOperation.TYPE);
    if (operation == null) {
      return;
    }
    operation.setTitle(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_ChoosePictureMsg"));
    // The current value's medium, when there is one, is preselected together with its remote
    // project name.
    final Media media = getValue().getMedium();
    if (media != null) {
      operation.setPreselection(_referencedRemoteProject, media, null);
    }
    // Only pictures can be chosen in the dialog.
    operation.addTypeToSelect(Picture.class);

    final List<ProjectRestriction> restrictions = getProjectRestrictions();
    // Each restriction becomes one selectable project whose media store exposes only the folders
    // that restriction allows.
    for (final ProjectRestriction project : restrictions) {
      final ProjectOptions projectOptions = operation.addProject(project.getName());
      final ProjectOptions.StoreTypeOptions storeTypeOptions = projectOptions.addStoreType(Store.Type.MEDIASTORE);
      storeTypeOptions.addNavigatableFolders(project.getFolders(Store.Type.MEDIASTORE));
    }

    final List<SelectStoreElementOperation.Selection> selections = operation.perform();
    // Only a result of exactly one selection is applied; an empty list or several selections leave
    // the value unchanged.
    if (selections.size() == 1) {
      final SelectStoreElementOperation.Selection selection = selections.get(0);
      updateSelection(selection.getElement(), selection.getRemoteProjectName());
    }
  }

  /**
   * Aktion, um ein Medium direkt hochzuladen.
   * 
   * @param file Datei, die uebernommen werden soll. Kann null sein.
   */
  private void doUpload(final EnhancedFile file) {
    // When no upload operation is available, nothing happens, including for a file handed in by a
    // transfer.
    final UploadMediaOperation operation = getOperationAgent().getOperation(UploadMediaOperation.TYPE);
    if (operation == null) {
      return;
    }

    // The selectable extensions come from the picture extensions known to the broker, and only one
    // file may be chosen.
    operation.addSelectableExtensions(MediaConstraintsAgent.getPictureExtensions(getBroker()).toArray(new String[0]));
    operation.setMultiSelect(false);

    final List<ProjectRestriction> restrictions = getProjectRestrictions();
    for (final ProjectRestriction project : restrictions) {
      operation.addProjectFromRestriction(project);
    }
    // A file handed in by handleImageTransfer is preset; with null the operation starts without
    // preset files.
    if (file != null) {
      operation.setFiles(Collections.singleton(file));
    }
    final UploadMediaOperation.Uploads uploads = operation.perform(UploadMediaOperation.MediaType.PICTURE);
    // A null result leaves the value unchanged; otherwise the first uploaded medium is applied
    // with the remote project name the upload reports.
    if (uploads != null) {
      final Media medium = uploads.getMedia().getFirst();
      if (medium != null) {
        updateSelection(medium, uploads.getRemoteProjectName());
      }
    }
  }

  /**
   * Liefert die fuer dieses Tag definierten Projekt-Einschraenkungen.
   * 
   * @return Projekt-Einschraenkungen.
   */
  private List<ProjectRestriction> getProjectRestrictions() {
    // The restrictions are recomputed on every call from the form definition, with remote projects
    // filtered through _remoteCondition.
    final GomAgent gomAgent = getBroker().requireSpecialist(GomAgent.TYPE);
    return gomAgent.getProjectRestrictions(getForm(), _remoteCondition);
  }

  /**
   * Filter fuer Remote-Project-Elemente.
   * Nur entfernte Projekte sind akzeptabel, die auch Zugriff auf Medien bieten.
   */
  private static class RemoteProjectConfigurationFilter implements Filter<RemoteProjectConfiguration> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean accept(RemoteProjectConfiguration configuration) {
      // A remote project passes only when its configuration uses remote media.
      return configuration.useRemoteMedia();
    }
  }

  /**
   * Setzt ein anderes Medien-Element. Es wird versucht, die Parameter und die Referenz zu aktualisieren.
   * 
   * @param selectedElement Ausgewaehltes Element.
   * @param remoteProjectName Ausgewaehlter Remote-Eintrag, falls das Element von dort kommt.
   */
  private void updateSelection(final IDProvider selectedElement, final String remoteProjectName) {
    // For a Media element the reference and remote project are replaced, and height and width are
    // reset to 0 before being read. A non-picture medium therefore leaves "0" in both fields,
    // while a picture with an original resolution of 800 by 600 gives width "800" and height
    // "600".
    if (selectedElement instanceof Media) {
      final Media medium = (Media) selectedElement;
      _referenceField.setValue(medium);
      _referencedRemoteProject = remoteProjectName;

      int height = 0;
      int width = 0;

      // Typ 1: Bild
      if (medium.getType() == Media.PICTURE) {
        // When the persistency language is the meta language, the picture content of the master
        // language is measured instead.
        Language language = getPersistencyLanguage();
        final LanguageAgent languageAgent = getBroker().requireSpecialist(LanguageAgent.TYPE);
        if (languageAgent.getMetaLanguage().equals(language)) {
          language = languageAgent.getMasterLanguage();
        }

        final Picture picture = (Picture) medium.getMediaContent(language);
        final Resolution originalResolution =
            getBroker().requireSpecialist(ResolutionAgent.TYPE).getOriginalResolution();
        final PictureResolution resolution = picture.getPictureResolution(originalResolution);
        height = resolution.getHeight();
        width = resolution.getWidth();
      }
      _heightField.setText(String.valueOf(height));
      _widthField.setText(String.valueOf(width));
    } else if (selectedElement instanceof MediaFolder) {
      _referenceField.setValue(selectedElement);
      _referencedRemoteProject = remoteProjectName;
    }

    // The preview receives info for the selected element itself, in the thumbnail language.
    if (getForm().showsThumbnail()) {
      getPreview().setThumbNailInfo(new ThumbNailInfo(selectedElement, getThumbNailLanguage(), getBroker()));
    }
    // Unlike the clear action, this method does not call notifyValueChange itself.
    updateTools();
  }

  /**
   * Liefert die Sprache, die Thumbnails anzeigen soll.
   * 
   * @return Sprache, die bei einer Anzeige von Thumbnails genutzt werden soll.
   */
  private Language getThumbNailLanguage() {
    // Same substitution as in updateSelection but based on the display language, so the thumbnail
    // uses the master language whenever the display language is the meta language.
    Language language = getDisplayLanguage();
    final LanguageAgent languageAgent = getBroker().requireSpecialist(LanguageAgent.TYPE);
    if (languageAgent.getMetaLanguage().equals(language)) {
      language = languageAgent.getMasterLanguage();
    }
    return language;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void assemble(final ToolbarHost host) {
    // Select and jump buttons are always added, upload only when the form allows upload, and clear
    // only when it allows empty values. The toolbar lands at the EAST side of the reference panel,
    // so getComponent must have run before assemble.
    final Toolbar toolbar = host.create(ToolbarHost.Position.NONE);
    _selectButtonModel = new SelectButtonModel();
    toolbar.addButton(_selectButtonModel);
    if (getForm().allowsUpload()) {
      _uploadButtonModel = new UploadButtonModel();
      toolbar.addButton(_uploadButtonModel);
    }
    _jumpToButtonModel = new JumpToButtonModel();
    toolbar.addButton(_jumpToButtonModel);
    if (getForm().allowsEmpty()) {
      _clearButtonModel = new ClearButtonModel();
      toolbar.addButton(_clearButtonModel);
    }
    _referencePanel.add(toolbar.getComponent(), BorderLayout.EAST);
  }

  /**
   * ButtonModel um einen Medieneintrag zu specifizieren.
   */
  private class SelectButtonModel implements ToolbarButton.Model {
    private ToolbarButton _button;

    @Override
    public void setTool(final ToolbarButton button) {
      // setTool stores the button and then calls updateState, so the initial enabled state matches
      // _editable; updateState relies on the button being stored first.
      _button = button;
      _button.setIcon(IconLibrary.selectFile);
      _button.setTooltip(getLocalizationAgent().getMessage("global_Choose"));
      updateState();
    }

    @Override
    public void onActivation(final ActionEvent event) {
      doSelect();
    }

    public void updateState() {
      // The select button is enabled exactly when the gadget is editable.
      _button.setEnabled(_editable);
    }
  }

  /**
   * ButtonModel um einen Medieneintrag hochzuladen.
   */
  private class UploadButtonModel implements ToolbarButton.Model {
    private ToolbarButton _button;

    @Override
    public void setTool(final ToolbarButton button) {
      _button = button;
      _button.setIcon(IconLibrary.uploadPicture);
      _button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_UploadMessage"));
      _button.setName(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_UploadMessage"));
      updateState();
    }

    @Override
    public void onActivation(final ActionEvent event) {
      // Starts an upload with no preset file.
      doUpload(null);
    }

    public void updateState() {
      _button.setEnabled(_editable);
    }
  }

  /**
   * ButtonModel um zu einem ausgewaehlten Medieneintrag zu springen.
   */
  private class JumpToButtonModel implements ToolbarButton.Model {
    private ToolbarButton _button;

    @Override
    public void setTool(final ToolbarButton button) {
      _button = button;
      _button.setIcon(IconLibrary.goToMediaStore);
      _button.setTooltip(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_GoToMedium"));
      _button.setName(getLocalizationAgent().getMessage("de.galbevo.firstspirit.client_GoToMedium"));
      updateState();
    }

    @Override
    public void onActivation(final ActionEvent event) {
      // Does nothing when no display operation is available or no element is referenced.
      final OperationAgent operationAgent = getOperationAgent();
      final DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
      final IDProvider value = _referenceField.getValue();
      if (operation != null && value != null) {
        // initialisiert gleichzeitig die Konfiguration des Dialoges.
        final JavaClientDisplayElementConfigurator configurator = operation.getConfigurator(JavaClientDisplayElementConfigurator.class);
        // The configurator is prepared from the triggering event before perform is called.
        configurator.configureFrom(event);

        try {
          operation.perform(value);
        } catch (final OperationSetupException e) {
          // Setup failures are shown to the user as an error request with the exception's
          // localized message instead of propagating.
          final RequestOperation request = operationAgent.getOperation(RequestOperation.TYPE);
          request.setKind(RequestOperation.Kind.ERROR);
          request.perform(e.getLocalizedMessage());
        }
      }
    }

    /**
     * Independent of _editable, so jumping to the medium also works on a read-only form.
     */
    public void updateState() {
      /* 
       * Funktion aktivieren, wenn ein Wert ungleich null existiert und kein remote-status
       * ansich ist. 
       */
      _button.setEnabled(_referenceField.getValue() != null && _referencedRemoteProject == null);
    }
  }

  /**
   * ButtonModel um den aktuellen Wert zurueck zu setzen.
   */
  private class ClearButtonModel implements ToolbarButton.Model {
    private ToolbarButton _button;

    @Override
    public void setTool(final ToolbarButton button) {
      _button = button;
      _button.setIcon(IconLibrary.clearField);
      _button.setTooltip(getLocalizationAgent().getMessage("global_Remove"));
      _button.setName(getLocalizationAgent().getMessage("global_Remove"));
      updateState();
    }

    @Override
    public void onActivation(final ActionEvent event) {
      // Clears everything through setValue(null), then reports the change under this gadget's id.
      setValue(null);
      notifyValueChange(getGadgetId());
    }

    public void updateState() {
      // Clearing is possible only while editable and while an element is referenced.
      _button.setEnabled(_editable && _referenceField.getValue() != null);
    }
  }

  /**
   * Erkennt Aenderungen im Textfeld.
   * {@inheritDoc}
   */
  @Override
  public void insertUpdate(final DocumentEvent e) {
    // Every edit in any of the registered field documents becomes one value-change notification.
    notifyValueChange(getGadgetId());
  }

  /**
   * Erkennt Aenderungen im Textfeld.
   * {@inheritDoc}
   */
  @Override
  public void removeUpdate(final DocumentEvent e) {
    notifyValueChange(getGadgetId());
  }

  /**
   * Erkennt Aenderungen im Textfeld.
   * {@inheritDoc}
   */
  @Override
  public void changedUpdate(final DocumentEvent e) {
    notifyValueChange(getGadgetId());
  }

  /**
   * Registriert alle Datenlieferanten fuer dieses Gadget.
   * 
   * @param host Datenlieferant
   */
  @Override
  public void registerSuppliers(final SupplierHost host) {

    // Registers four suppliers: picture media, plain text, the raw value and the value's element
    // name as text.
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final SupplierHost.ErasureSupportingSupplier<Media> mediaSupplier = new SupplierHost.ErasureSupportingSupplier<Media>() {
      @Override
      public List<Media> supply() {
        final IDProvider element = _referenceField.getValue();
        // Only Media elements are supplied; a referenced media folder or an empty reference gives
        // an empty list.
        if(element instanceof Media) {
          return Collections.singletonList((Media) element);
        }
        return Collections.emptyList();
      }

      @Override
      public void erase() {
        // Erasing is ignored unless the gadget is editable and the reference is a Media element;
        // it then clears the whole value and notifies.
        if (_editable) {
          final IDProvider element = _referenceField.getValue();
          if (element instanceof Media) {
            setValue(null);
            notifyValueChange(getGadgetId());
          }
        }
      }
    };

    final TransferType<Media> pictureType = transferAgent.getMediaType(Picture.class);
    // The same picture supplier is offered from the preview, from the reference field and for the
    // gadget as a whole.
    host.register(_preview, pictureType, mediaSupplier);
    host.register(_referenceField, pictureType, mediaSupplier);
    host.register(pictureType, mediaSupplier);
    
    final SupplierHost.ErasureSupportingSupplier<String> stringSupplier = new SupplierHost.ErasureSupportingSupplier<String>() {
      @Override
      public List<String> supply() {
        // Supplies the referenced element's display name, or nothing when no element is set.
        return getTextTransferValue();
      }

      @Override
      public void erase() {
        // Unlike the media supplier, this erase clears the value whatever kind of element is
        // referenced, as long as the gadget is editable.
        if (_editable) {
          setValue(null);
          notifyValueChange(getGadgetId());
        }
      }
    };
    // Plain text is supplied only from the preview and the reference field, not for the gadget as
    // a whole.
    host.register(_preview, transferAgent.getPlainTextType(), stringSupplier);
    host.register(_referenceField, transferAgent.getPlainTextType(), stringSupplier);

    final TransferType<GraphicalMedium> rawValueType = transferAgent.getRawValueType(GraphicalMedium.class);
    // The raw value always supplies exactly one element, the current value, even when it is empty.
    final SupplierHost.Supplier<GraphicalMedium> rawGadgetValueSupplier = () -> Collections.singletonList(getValue());
    host.register(rawValueType, rawGadgetValueSupplier);

    final SupplierHost.Supplier<String> valueTextSupplier = () -> {
      final GraphicalMedium medium = getValue();
      final String name = medium.getElementName();
      // The element name is supplied only when it is non-empty, so an empty value supplies no
      // text.
      if (!StringUtil.isEmpty(name)) {
        return Collections.singletonList(name);
      }
      return Collections.emptyList();
    };
    host.register(transferAgent.getRawValueToStringType(), valueTextSupplier);
  }

  /**
   * Erzeugt den Textwert fuer Transfers: den Anzeigenamen des referenzierten Elements,
   * oder eine leere Liste, wenn keines gesetzt ist.
   * 
   * @return Text-Wert
   */
  private List<String> getTextTransferValue() {
    // The display name comes from the UI agent; a null reference gives an empty list.
    final IDProvider value = _referenceField.getValue();
    return value == null
        ? Collections.<String> emptyList()
        : Collections.singletonList(getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(value));
  }

  /**
   * Registriert alle Validierungen fuer dieses Gadget.
   * 
   * @param host Datenlieferant
   */
  @Override
  public void registerValidator(final ValidatorHost host) {
    // The drop location is ignored; acceptance depends only on the offered data.
    host.register((commodities, location) -> acceptsCommodities(commodities));
  }

  /**
   * Prueft ob die Ware fuer das Gadget geeignet ist.
   * 
   * @param commodities Ware, die fuer das Gedget bereitgestellt wurde.
   * 
   * @return false wenn keine Waren enthalten sind, bzw. die enthaltenen Waren nicht geeignet sind.
   */
  private boolean acceptsCommodities(final CommodityContainer commodities) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    // Checks in order: pictures, raw values, File-type media, external files. For example a
    // container with both a picture and an external file is judged on the picture alone, and a
    // disallowed picture gives false despite the file.
    final List<Media> pictures = commodities.get(transferAgent.getMediaType(Picture.class));
    if (!pictures.isEmpty()) {
      final Media medium = pictures.get(0);
      return acceptsMedium(medium);
    }

    final TransferType<GraphicalMedium> rawValueType = transferAgent.getRawValueType(GraphicalMedium.class);
    final List<GraphicalMedium> graphicalMediums = commodities.get(rawValueType);
    if (!graphicalMediums.isEmpty()) {
      final GraphicalMedium graphicalMedium = graphicalMediums.get(0);
      // For a raw value, only the first value's medium is checked against the project
      // restrictions.
      return acceptsMedium(graphicalMedium.getMedium());
    }

    // File-type media are always rejected.
    final List<Media> files = commodities.get(transferAgent.getMediaType(File.class));
    if (!files.isEmpty()) {
      return false;
    }
    // External files are accepted whenever any are present, so a container with none of the
    // checked types gives false.
    final List<EnhancedFile> enhancedFiles = commodities.get(transferAgent.getExternalType());
    return !enhancedFiles.isEmpty();
  }

  /**
   * Prueft, ob das Element nach den Projektbeschraenkungen akzeptiert wird.
   * 
   * @param media Element, das eingesetzt werden soll.
   * 
   * @return true, wenn ein Element nach den GOM-Vorgaben gesetzt werden duerfte.
   */
  private boolean acceptsMedium(final Media media) {
    // Accepted when at least one restriction allows the medium; an empty restriction list rejects
    // every medium.
    final List<ProjectRestriction> restrictions = getProjectRestrictions();
    for (final ProjectRestriction projectRestriction : restrictions) {
      if (projectRestriction.allows(media)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Registriert alle Handler fuer dieses Gadget.
   * 
   * @param host Daten-Zielpunkt.
   */
  @Override
  public void registerHandlers(final HandlerHost host) {
    // When the owner is a SectionReference, no handler is registered, so transfers into this
    // gadget are not handled.
    if (!(_owner instanceof SectionReference)) {
      // ImageType
      final HandlerHost.Handler imageHandler = (commodities, location) -> handleImageTransfer(commodities);
      final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
      final HashSet<TransferType<?>> transferTypes = new HashSet<>();
      transferTypes.add(transferAgent.getMediaType(Picture.class));
      transferTypes.add(transferAgent.getRawValueType(GraphicalMedium.class));
      // External files are handled only when the form allows upload, because they are processed
      // through doUpload.
      if (getForm().allowsUpload()) {
        transferTypes.add(transferAgent.getExternalType());
      }
      // The same image handler serves the preview, the reference field and the gadget as a whole.
      host.registerHandler(_preview, imageHandler, transferTypes);
      host.registerHandler(_referenceField, imageHandler, transferTypes);
      host.registerGadgetHandler(imageHandler, transferTypes);

      // Kommentare - nur Texte
      final HandlerHost.Handler commentHandler = (commodities, location) -> handleCommentTransfer(commodities);
      // The comment field is registered for every text type, but handleCommentTransfer reads only
      // plain text and HTML.
      host.registerHandler(_commentField, commentHandler, new TransferType[] {
          transferAgent.getAllTextsType()
      });
    }
  }

  /**
   * Uebernimmt die Transfer-Daten fuer den Bild-Transfer.
   * 
   * @param commodities Daten, die bearbeitet werden sollen.
   * 
   * @throws TransferException wenn das Medium nach den Projektbeschraenkungen nicht akzeptiert werden darf.
   */
  private void handleImageTransfer(final CommodityContainer commodities) throws TransferException {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    // Checks raw values first, then pictures, then File-type media, then external files; this
    // order differs from acceptsCommodities, which checks pictures first.
    final List<Media> pictures = commodities.get(transferAgent.getMediaType(Picture.class));
    final TransferType<GraphicalMedium> rawValueType = transferAgent.getRawValueType(GraphicalMedium.class);
    final List<GraphicalMedium> graphicalMediums = commodities.get(rawValueType);
    if (!graphicalMediums.isEmpty()) {
      final GraphicalMedium graphicalMedium = graphicalMediums.get(0);
      // A raw value replaces everything, including comment and numeric options, and is followed by
      // an explicit change notification.
      setValue(graphicalMedium);
      notifyValueChange(getGadgetId());
      return;
    }

    if (!pictures.isEmpty()) {
      final Media medium = pictures.get(0);
      // determineProject throws a TransferException before anything changes when no restriction
      // allows the medium.
      final String remoteProjectName = determineProject(medium);
      updateSelection(medium, remoteProjectName);
    } else {
      final List<Media> files = commodities.get(transferAgent.getMediaType(File.class));
      // External files are uploaded only when no File-type media are offered; such media instead
      // produce an error message.
      if (files.isEmpty()) {
        final List<EnhancedFile> enhancedFiles = commodities.get(transferAgent.getExternalType());
        if (!enhancedFiles.isEmpty()) {
          // Only the first external file is passed on, and doUpload presets it in the upload
          // dialog.
          doUpload(enhancedFiles.get(0));
        }
      } else {
        final RequestOperation operation = getOperationAgent().getOperation(RequestOperation.TYPE);
        // Without a request operation, the rejection of File-type media is silent.
        if (operation != null) {
          operation.addOk();
          operation.setKind(RequestOperation.Kind.ERROR);
          operation.perform(getLocalizationAgent().getMessage("fs-resource.fs.client.gadgets.swing_MediaTypeNotAllowed"));
        }
      }
    }
  }

  /**
   * Setzt den Kommentar wenn der Transfer-Typ passend ist.
   * Prioritaet haben die Texte als Plain, dann als HTML.
   * 
   * @param commodities Transfer-Daten
   */
  private void handleCommentTransfer(final CommodityContainer commodities) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    // Plain text wins over HTML, and HTML is placed into the field as is, markup included; when
    // neither is offered, the comment stays unchanged.
    List<String> texts = commodities.get(transferAgent.getType("text/plain", String.class));
    if (!texts.isEmpty()) {
      final String text = texts.get(0);
      _commentField.setText(text);
    } else {
      texts = commodities.get(transferAgent.getType("text/html", String.class));
      if (!texts.isEmpty()) {
        final String html = texts.get(0);
        _commentField.setText(html);
      }
    }

  }

  /**
   * Bestimmt den Nutzungsbereich des Mediums ueber eine Projektzuordnung.
   * 
   * @param medium Medium
   * 
   * @return Remote-Projektname
   * 
   * @throws TransferException Wenn der Pfad des Mediums im Ziel-Projekt unerreichbar ist.
   */
  private String determineProject(final Media medium) throws TransferException {
    // Returns the name of the first restriction that allows the medium, so the order of the
    // restrictions decides when several allow it.
    final List<ProjectRestriction> restrictions = getProjectRestrictions();
    for (final ProjectRestriction restriction : restrictions) {
      if (restriction.allows(medium)) {
        return restriction.getName();
      }
    }

    // keines hat gepasst -> Fehlermeldung
    final IDProvider parent = medium.getParent();
    // The message combines two localized texts and names the parent folder, or uses an empty
    // string when the medium has no parent.
    final String message =
        getLocalizationAgent().getMessage("fs.client_CreateMediaErrorMsg") + "\n"
            + getLocalizationAgent().getMessage("fs-resource.fs.access.store.mediastore.gom_SourcesFolder_NotAllowed",
                parent != null ? parent.getName() : "", "");
    throw new TransferException(message);
  }

  /**
   * Erzeugt Repraesentationen fuer die Datenflavors.
   * 
   * @param data Daten, die unterstuetzt werden sollen.
   * 
   * @return Repraesentation der Daten.
   */
  @Override
  public String toStringTypeRepresentation(final Object data) {
    // A String yields the text item label; any other object, including null, yields the picture
    // value label.
    final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
    if (data instanceof String) {
      return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.TransferDataItem_HeaderTypeText");
    } else {
      return localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.picture_PictureValueType");
    }
  }


}
