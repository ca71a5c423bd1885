/*
 * Connects a list gadget's tree table to a drag-and-drop framework by registering drop handlers,
 * drag suppliers and a drop validator with hosts that the caller passes in. While a drag moves
 * over the table, the validator checks the offered commodity types against the form's allowed
 * templates and media settings. On a drop, the handlers insert a whole list, copies of form data,
 * media-based entries or dataset entries into the gadget's model, then fire change notifications.
 * The suppliers export the value, the selected rows, their media, their datasets and text forms.
 * Rows erased by a move-out are kept in a shared list, so a later drop of the same entries counts
 * as a restore rather than a new entry.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormData;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.EntityFormDataAccessor;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomInnerText;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomMediaModeInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPicture;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomProjectProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.GomAgent;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectRestriction;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.access.editor.FormDataListImpl;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.Message;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ValueChanged;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.HandlerHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ValidatorHost;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.or.schema.Entity;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Built once per gadget: the broker, context and form are read in the constructor and stay bound
 * to that gadget. The owner then calls registerHandlers, registerSuppliers and registerValidator
 * with its hosts.
 */
public class FsListTransferHandler {

  private final FsListSwingGadget _gadget;
  private final SpecialistsBroker _broker;
  private final SwingGadgetContext<GomFsList> _context;
  private final GomFsList _form;
  /**
   * Created on first use in getProjectRestrictions and reused after that.
   */
  private RemoteProjectConfigurationFilter _mediaModeRemoteCondition;
  /**
   * Collects rows erased by a drag supplier until the next form-data drop compares them with
   * incoming uids. During that comparison the current value is merged in, and the list is emptied
   * again right after.
   */
  private final FormDataList _erasedFormData;

  public FsListTransferHandler(final FsListSwingGadget swingGadget) {
    _gadget = swingGadget;
    _broker = _gadget.getSpecialistsBroker();
    _context = _gadget.getContext();
    _form = _context.getGom();
    // The erased list is built with the same broker and form as the gadget's value, so entries
    // from that value can be added to it.
    _erasedFormData = new FormDataListImpl(_broker,_form);
  }

  //----------------------------------------------------------------------------------------------
  // transfer values
  //----------------------------------------------------------------------------------------------

  private List<FormDataList> getTransferValue() {
    // The whole current value is the single element supplied for the raw-value transfer type.
    return Collections.singletonList(_gadget.getValue());
  }

  /**
   * The text form is the name of the context element; with no element, the supplier offers an
   * empty list.
   */
  private List<String> getTextTransferValue() {
    final IDProvider element = _gadget.getContext().getElement();
    if (element != null) {
      return Collections.singletonList(element.getName());
    }
    else {
      return Collections.emptyList();
    }
  }

  //----------------------------------------------------------------------------------------------

  private SpecialistsBroker getBroker() {
    return _broker;
  }

  /**
   * Registers the drop handlers.
   *
   * @param host The {@link HandlerHost} to use.
   */
  void registerHandlers(final HandlerHost host) {
    // Registers two handlers: a row-level one on the tree table, and a gadget-level one for drops
    // that land outside any row.
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    // normal behavior
    final HandlerHost.Handler transferHandler = new HandlerHost.Handler() {
      @Override
      public void handle(final CommodityContainer commodities, final Point location) {
        FsListTransferHandler.this.handleTransfer(commodities, location);
      }
    };
    // Row drops accept single form data, whole lists, the media-mode types of this form and
    // datasets.
    final Collection<TransferType<?>> transferTypes = new HashSet<TransferType<?>>();
    transferTypes.add(transferAgent.getFormDataType());
    final TransferType<FormDataList> rawValueType = transferAgent.getRawValueType(FormDataList.class);
    transferTypes.add(rawValueType);
    transferTypes.addAll(FsListUtil.getMediaModeTransferTypes(_form, getBroker()));
    transferTypes.add(transferAgent.getType(Dataset.class));

    host.registerHandler(_gadget.getTreeTable(), transferHandler, transferTypes);


    // no drop into row - paste into gadget
    final HandlerHost.Handler gadgetHandler = new HandlerHost.Handler() {
      @Override
      public void handle(final CommodityContainer commodities, final Point location) throws TransferException {
        FsListTransferHandler.this.handleGadgetTransfer(commodities);
      }
    };
    // The same set object is emptied and reused, so the gadget-level handler is registered for the
    // raw list type only.
    transferTypes.clear();
    transferTypes.add(rawValueType);
    host.registerGadgetHandler(gadgetHandler, transferTypes);
  }

  /**
   * Replaces the whole value with the first dropped list and ignores any further lists; an empty
   * commodity list leaves the value unchanged.
   */
  private void handleGadgetTransfer(final CommodityContainer commodities) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final List<FormDataList> formDataLists = commodities.get(transferAgent.getRawValueType(FormDataList.class));
    if (formDataLists.isEmpty()) {
      return;
    }
    else {
      _gadget.setValue(formDataLists.get(0));
      _gadget.valueChanged(); // Fire required update-handle
      // As elsewhere in this class, valueChanged comes first and notifyValueChange second after
      // the model changes.
      _gadget.notifyValueChange();
    }
  }

  /**
   * Commodity kinds are tried in a fixed order. A whole list wins and returns at once. Next come
   * single form data entries. Only for database-type forms do media files, media folder contents,
   * pictures and then datasets follow, each group inserted if present.
   */
  private void handleTransfer(final CommodityContainer commodities, final Point location) {
    // The drag line that the validator drew is removed before the model changes.
    _gadget.getTreeTable().removeDragLine();
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    // paste list / move / paste (or mix)
    final List<FormDataList> formDataLists = commodities.get(transferAgent.getRawValueType(FormDataList.class));
    if (!formDataLists.isEmpty()) {
      _gadget.setValue(formDataLists.get(0));

      _gadget.valueChanged(); // Fire required update-handle
      _gadget.notifyValueChange();
      return;
    }

    // check if other formData dropped
    final List<FormData> formDatas = commodities.get(transferAgent.getFormDataType());
    if (!formDatas.isEmpty()) {
      // With a null location the entries are appended; for example, a 5-row model gets index 5.
      // Otherwise the index is the visible row under the drop point.
      int insertIndex = getCorrectedInsertIndex(location, formDatas.size());
      // Every copy goes to the same index, which pushes earlier inserts down, so the reversal
      // keeps the dropped order. For example, A,B dropped at 2 are reversed to B,A; B lands at 2,
      // then A at 2 moves B to 3, giving A,B.
      Collections.reverse(formDatas);
      for (Iterator<FormData> iterator = formDatas.iterator(); iterator.hasNext(); ) {
        FormData formData = iterator.next();
        // test if erased removed entry is read back
        boolean newAction = true;
        // Only entries whose form has a uid can be recognised as restored; an entry with a null
        // uid always counts as new.
        final String uid = formData.getForm().getUid();
        if (uid != null) {
          // check if ERASE was undone, so the formData is restored
          final FormDataList value = _gadget.getValue();
          // The current value is merged in, so an entry whose uid is already in the list also
          // counts as known. Any match sends the entry down the ADD branch instead of the NEW
          // branch.
          _erasedFormData.addAll(value); //merge previous value
          for (IdProvidingFormData idProvidingFormData : _erasedFormData) {
            if (uid.equals(idProvidingFormData.getForm().getUid())) {
              newAction = false;
            }
          }
          // Emptied after each entry, so erased rows only count for the first entry checked; later
          // entries in the same drop compare against the current value alone.
          _erasedFormData.clear(); // No longer required
        }
        // if db-type and new => use NEW
        if (newAction && FsListUtil.isDataBaseType(_form)) {

          // A new entry on a database-type form needs the NEW action among the gadget's actions.
          final GadgetAction action = getGadgetAction("NEW");
          if (action == null) {
            final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
            final RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
            // The entry is skipped after the error dialog only when a request operation is
            // available; without one, the code goes on to insert the copy.
            if (requestOperation != null) {
              requestOperation.setKind(RequestOperation.Kind.ERROR);
              requestOperation.addOk();
              final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
              // case DB-Type allows 'action=NEW', but no action defined.
              requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.fslist_ActionNotAllowed", "NEW"));
              continue;
            }
          }
          final List<Language> languages = _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
          // The inserted row is a copy made by the form's data factory with the project's language
          // list, not the dropped object; the cast requires the dropped data to be
          // IdProvidingFormData.
          IdProvidingFormData copy = _form.getDataFactory().copy(_broker, languages, (IdProvidingFormData) formData, false);
          // insertIndex is never advanced here; the reversal above keeps the order.
          _gadget.getModel().add(insertIndex, copy);

          _gadget.valueChanged(); // Fire required update-handle
          _gadget.notifyValueChange();

          // Returning after the last entry skips the media and dataset section below. If the last
          // entry is skipped by continue, the loop ends normally and that section still runs.
          if (!iterator.hasNext()) {
            return;
          }
        }
        else {
          // Entries recognised as restored, and non-new entries on non-database forms, require the
          // ADD action instead.
          final GadgetAction action = getGadgetAction("ADD");
          if (action == null) {
            // if the action is not available (not set) show error too.
            final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
            final RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
            if (requestOperation != null) {
              requestOperation.setKind(RequestOperation.Kind.ERROR);
              requestOperation.addOk();
              final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
              // 'action=ADD' not defined.
              requestOperation.perform(localizationAgent.getMessage("fs-resource.fs.client.gadgets.swing.fslist_ActionNotAllowed", "ADD"));
              continue;
            }
          }
          final List<Language> languages = _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
          IdProvidingFormData copy = _form.getDataFactory().copy(_broker, languages, (IdProvidingFormData) formData,false);
          _gadget.getModel().add(insertIndex, copy);

          _gadget.valueChanged(); // Fire required update-handle
          _gadget.notifyValueChange();

          if (!iterator.hasNext()) {
            return;
          }
        }
      }
    }

    // Media and dataset drops are only handled for database-type forms, whose configuration is
    // cast to a content data configuration.
    if (FsListUtil.isDataBaseType(_form)) {
      final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = (ContentDataFactory.ContentDataConfiguration) _form.getConfiguration();

      // media mode actions
      //------------------------------------------------------------------------------------------
      final GomMediaModeInfos mediaMode = contentDataConfiguration.getMediaMode();
      // Files, folder contents and pictures are handled as separate batches at the same drop
      // location, each followed by its own change notification.
      if (mediaMode != null) {
        final List<Media> files = commodities.get(transferAgent.getMediaType(File.class));
        if (!files.isEmpty()) {
          addMediaBasedFormData(files, mediaMode, location);
          _gadget.valueChanged(); // Fire required update-handle
          _gadget.notifyValueChange();
        }
        final List<MediaFolder> mediaFolders = commodities.get(transferAgent.getType(MediaFolder.class));
        if (!mediaFolders.isEmpty()) {
          final List<Media> result = new ArrayList<Media>();
          for (MediaFolder mediaFolder : mediaFolders) { // fill with contained files of the folder
            // Folder contents are flattened into one media list; the folder itself never becomes a
            // row.
            Listable<Media> children = mediaFolder.getChildren(Media.class, true);
            for (Media media : children) {
              result.add(media);
            }
          }
          if (!result.isEmpty()) {
            addMediaBasedFormData(result, mediaMode, location);
            _gadget.valueChanged(); // Fire required update-handle
            _gadget.notifyValueChange();
          }
        }
        final List<Media> pictures = commodities.get(transferAgent.getMediaType(Picture.class));
        if (!pictures.isEmpty()) {
          addMediaBasedFormData(pictures, mediaMode, location);
          _gadget.valueChanged(); // Fire required update-handle
          _gadget.notifyValueChange();
        }
      }


      // check if DBType (or ID) and data-bases elements added
      //------------------------------------------------------------------------------------------
      {
        final List<Dataset> datasets = commodities.get(transferAgent.getType(Dataset.class));
        if (!datasets.isEmpty()) {
          // Reversed for the same reason as form data: each dataset row is inserted at one fixed
          // index.
          Collections.reverse(datasets);
          // Computed like the other drop indices; getCorrectedInsertIndex does not use its size
          // argument.
          int insertIndex = getCorrectedInsertIndex(location, formDatas.size());
          for (Dataset dataset : datasets) {

            // Create the form data for the dataset
            IdProvidingFormData formData = _form.getDataFactory().create(dataset.getEntity(), dataset.getTableTemplate(), _form, _context.getPersistencyLanguage());
            // Datasets for which the factory returns null are skipped, but the change
            // notifications below still fire.
            if (formData != null) {
              _gadget.getModel().add(insertIndex, formData);
            }
          }
          _gadget.valueChanged(); // Fire required update-handle
          _gadget.notifyValueChange();
        }
      }
    }
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Registers the drag suppliers.
   *
   * @param host The {@link SupplierHost} to use.
   */
  void registerSuppliers(final SupplierHost host) {
    // Registers suppliers for the query segment, the selected form data, the raw value, the value
    // as text, media-mode media, the selection as text and, for database-type forms only,
    // datasets. Some are bound to the tree table and others to the gadget as a whole.
    registerSeqmentSupplier(host);
    registerFormDataSupplier(host);
    registerValueSupplier(host);
    registerValueToStringSupplier(host);

    registerMediaModeSupplier(host);

    registerSelectionToStringSupplier(host);
    registerDatasetSupplier(host);
  }

  private void registerSeqmentSupplier(final SupplierHost host) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final TransferType<SegmentProvider> transferType = transferAgent.getQuerySegmentType();
    final SupplierHost.Supplier<SegmentProvider> supplier = new SupplierHost.Supplier<SegmentProvider>() {
      @Override
      public List<SegmentProvider> supply() {
        // Each supply call creates a new provider, which computes its segment from the gadget's
        // value only when getSegment is called.
        final SegmentProvider provider = new FsListGadgetSegmentProvider(_gadget);
        return Collections.singletonList(provider);
      }
    };
    host.register(transferType, supplier);
  }


  private void registerMediaModeSupplier(final SupplierHost host) {
    Set<TransferType<?>> mediaModeTypes = FsListUtil.getMediaModeTransferTypes(_form, getBroker());
    for (TransferType<?> transferType : mediaModeTypes) {
      // Only media-mode types whose payload class is exactly Media get a supplier here.
      if (transferType.getType() == Media.class) {
        // This unchecked cast is backed by the getType comparison above.
        final TransferType<Media> mediaType = (TransferType<Media>) transferType;
        final SupplierHost.Supplier<Media> mediaSupplier = new SupplierHost.Supplier<Media>() {
          @Override
          public List<Media> supply() {
            // Dragging from the table exports the media referenced by the selected rows.
            final List<FormData> selectedFormData = _gadget.getSelectionFormData();
            return collectTransferMedia(selectedFormData);
          }
        };
        host.register(_gadget.getTreeTable(), mediaType, mediaSupplier);
      }
    }
  }

  /**
   * For each row, reads the media editor's field in the persistency language. A reference editor
   * yields the target element; any other editor is read as a binary medium. Rows with an empty
   * field or target are skipped, and if the form has no media mode the result is empty.
   */
  private List<Media> collectTransferMedia(List<FormData> selectedFormData) {
    final List<Media> result = new ArrayList<Media>();
    for (FormData formData : selectedFormData) {
      // Media mode and table template are resolved inside the loop, so an empty selection returns
      // an empty list without any lookup or exception.
      final GomMediaModeInfos mediaMode = FsListUtil.getMediaModeInfos(_form);
      if (mediaMode != null) {
        final TableTemplate tableTemplate = ((ContentDataFactory.ContentDataConfiguration) _form.getConfiguration()).getTableTemplate(_broker, _form);
        // A missing table template or media editor aborts the whole supply with an exception
        // instead of skipping the row.
        if (tableTemplate == null) {
          throw new IllegalStateException("Could not register MediaMode-TransferTypes. TableTemplate was NULL.");
        }
        final GomFormElement mediaEditorForm = tableTemplate.getGomProvider().findEditor(mediaMode.getMediaEditor());
        if (mediaEditorForm == null) {
          throw new IllegalArgumentException("Defined mediaEditor not found. <MEDIAMODE mediaEditor='" + mediaMode.getMediaEditor() + "'...");
        }

        final FormField<?> formField = formData.get(_context.getPersistencyLanguage(), mediaMode.getMediaEditor());
        // True when the editor's runtime class is GomReference or a supertype of it.
        if (mediaEditorForm.getClass().isAssignableFrom(GomReference.class)) {
          TargetReference targetReference = (TargetReference) formField.get();
          if (targetReference != null && targetReference.get() != null) {
            result.add((Media) targetReference.get());
          }
        }
        else {
          // Every non-reference editor's field value is cast to BinaryMedium, so it must hold that
          // type.
          final BinaryMedium medium = (BinaryMedium) formField.get();
          if (medium != null && medium.getMedium() != null) {
            result.add(medium.getMedium());
          }
        }
      }
    }
    return result;
  }

  private void registerValueToStringSupplier(final SupplierHost host) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final SupplierHost.Supplier<String> stringSupplier = new SupplierHost.Supplier<String>() {
      @Override
      public List<String> supply() {
        // Registered at gadget level, not on the tree table.
        return getTextTransferValue();
      }
    };
    host.register(transferAgent.getRawValueToStringType(), stringSupplier);
  }

  private void registerValueSupplier(final SupplierHost host) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final SupplierHost.Supplier<FormDataList> valueSupplier = new SupplierHost.Supplier<FormDataList>() {
      @Override
      public List<FormDataList> supply() {
        return getTransferValue();
      }
    };
    // Raw-list supplier at gadget level; it pairs with the gadget-level drop handler that accepts
    // the same type.
    host.register(transferAgent.getRawValueType(FormDataList.class), valueSupplier);
    Set<TransferType<?>> mediaModeTypes = FsListUtil.getMediaModeTransferTypes(_form, getBroker());
    for (TransferType<?> transferType : mediaModeTypes) {
      if (transferType.getType() == Media.class) {
        final TransferType<Media> mediaType = (TransferType<Media>) transferType;
        final SupplierHost.Supplier<Media> mediaSupplier = new SupplierHost.Supplier<Media>() {
          @Override
          public List<Media> supply() {
            // Unlike the table supplier, this exports the media of every row in the value, not
            // only the selected ones.
            return collectTransferMedia(new ArrayList<FormData>(_gadget.getValue()));
          }
        };
        host.register(mediaType, mediaSupplier);
      }
    }
  }

  private void registerSelectionToStringSupplier(final SupplierHost host) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final SupplierHost.Supplier<String> textSupplier = new SupplierHost.Supplier<String>() {
      @Override
      public List<String> supply() {
        // Starts with the element name and adds each selected medium's display name with a leading
        // space. For example, element "news" and one picture "logo" give ["news", " logo"].
        final List<String> result = new ArrayList<String>(getTextTransferValue());
        //collect selected media elements
        final List<Media> mediaList = collectTransferMedia(new ArrayList<FormData>(_gadget.getSelectionFormData()));
        for (Media media : mediaList) {
          final UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
          final String displayName = uiAgent.getDisplayName(media);
          final String text = ' ' + displayName;
          result.add(text);
        }
        return result;
      }
    };
    host.register(_gadget.getTreeTable(), transferAgent.getPlainTextType(), textSupplier);
  }

  private void registerFormDataSupplier(final SupplierHost host) {
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    // supply hands out the selected rows; erase removes them when the framework completes a move,
    // which also fills the erased list.
    final SupplierHost.ErasureSupportingSupplier<FormData> formDataSupplier = new SupplierHost.ErasureSupportingSupplier<FormData>() {
      @Override
      public List<FormData> supply() {
        return _gadget.getSelectionFormData();
      }

      @Override
      public void erase() {
        eraseSelectedRows();
      }
    };
    host.register(_gadget.getTreeTable(), transferAgent.getFormDataType(), formDataSupplier);
  }

  private void registerDatasetSupplier(final SupplierHost host) {
    // Datasets come from entity form data, so this supplier is registered only for database-type
    // forms.
    if (!FsListUtil.isDataBaseType(_form)) {
      return;
    }
    final TransferAgent transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);
    final SupplierHost.ErasureSupportingSupplier<Dataset> datasetSupplier = new SupplierHost.ErasureSupportingSupplier<Dataset>() {
      @Override
      public List<Dataset> supply() {
        return getSelectionDatasets();
      }

      @Override
      public void erase() {
        eraseSelectedRows();
      }
    };
    host.register(_gadget.getTreeTable(), transferAgent.getType(Dataset.class), datasetSupplier);
  }

  /**
   * Erases the selected rows from the model of {@link #_gadget}. The selection is not cleared.
   */
  private void eraseSelectedRows() {
    // A non-editable gadget ignores erase requests.
    if (_gadget.isEditable()) {
      final int[] selectedRows = _gadget.getTreeTable().getSelectedRows();
      if (selectedRows.length > 0) {
        final List<IdProvidingFormData> erase = new ArrayList<IdProvidingFormData>();
        // Row indices are turned into entries before anything is removed; removal then goes by
        // entry, so earlier removals cannot shift the indices still to be read.
        for (int selectedRow : selectedRows) {
          erase.add(_gadget.get(selectedRow));
        }
        // remember erased entries
        _erasedFormData.addAll(erase);
        for (IdProvidingFormData entry : erase) {
          _gadget.remove(entry);
        }

        // Only notifyValueChange is fired here, not valueChanged.
        _gadget.notifyValueChange();
      }
    }
  }

  private List<Dataset> getSelectionDatasets() {
    final List<Dataset> result = new ArrayList<Dataset>();
    final List<FormData> selectionFormData = _gadget.getSelectionFormData();
    for (FormData formData : selectionFormData) {
      // The cast assumes every selected row is entity form data, as the database-type check in
      // registerDatasetSupplier expects.
      EntityFormData entityFormData = (EntityFormData) formData;
      result.add(EntityFormDataAccessor.getDataset(entityFormData));
    }
    return result;
  }

  //----------------------------------------------------------------------------------------------
  // drag / drop indicator
  //----------------------------------------------------------------------------------------------

  /**
   * Registers the drop validator.
   *
   * @param host The {@link ValidatorHost} to use.
   */
  void registerValidator(final ValidatorHost host) {
    // The validator runs as a drag moves. Outside a valid drop location it moves the drag line and
    // rejects. Otherwise it checks, in the same order as handleTransfer, whole lists, form data,
    // then media, folders and datasets for database-type forms.
    host.register(new ValidatorHost.Validator() {
      // The transfer agent is looked up once, when the validator is created.
      private final TransferAgent _transferAgent = getBroker().requireSpecialist(TransferAgent.TYPE);

      @Override
      public boolean accept(final CommodityContainer commodities, final Point location) {
        if (!_gadget.getTreeTable().isValidDropLocation(location)) {
          // update the drag line location
          _gadget.getTreeTable().updateDragLineLocation(location);
          return false;
        }

        final List<FormDataList> formDataLists = commodities.get(_transferAgent.getRawValueType(FormDataList.class));
        if (!formDataLists.isEmpty()) {
          final List<Template> allowedTemplates = FsListUtil.getAllowedTemplates(_form, _broker);
          final FormDataList formDataList =  formDataLists.get(0);
          // A list is accepted when it is empty or when its first entry's template is allowed;
          // later entries are not checked.
          return formDataList.isEmpty() || allowedTemplates.contains(formDataList.get(0).getTemplate());
        }
        // check if other formData dropped
        final List<FormData> formDatas = commodities.get(_transferAgent.getFormDataType());
        if (!formDatas.isEmpty()) { // formData from intern and other editor possible (with same templates)
          final List<Template> allowedTemplates = FsListUtil.getAllowedTemplates(_form, _broker);
          final FormData formData = formDatas.get(0);
          // Only the first entry's template decides; the cast requires IdProvidingFormData.
          final boolean accept = allowedTemplates.contains(((IdProvidingFormData)formData).getTemplate());
          if (accept) {
            // The drag line is drawn only when both UP and DOWN actions exist.
            if (allowsMove()) {
              // update the drag line location
              _gadget.getTreeTable().updateDragLineLocation(location);
            }
          }
          return accept;
        }
        if (allowsMove()) {
          // update the drag line location
          _gadget.getTreeTable().updateDragLineLocation(location);
        }

        if (FsListUtil.isDataBaseType(_form)) {
          final ContentDataFactory.ContentDataConfiguration contentDataConfiguration = (ContentDataFactory.ContentDataConfiguration) _form.getConfiguration();
          final GomMediaModeInfos mediaMode = contentDataConfiguration.getMediaMode();
          // test the media editor of the first allowed template
          if (mediaMode != null) {
            // Uses the first allowed template's media editor, so at least one allowed template
            // must exist.
            final GomFormElement mediaEditorForm = FsListUtil.getAllowedTemplates(_form, _broker).get(0).getGomProvider().findEditor(mediaMode.getMediaEditor());
            if (mediaEditorForm == null) {
              throw new IllegalArgumentException("Defined mediaEditor not found. <MEDIAMODE mediaEditor='" + mediaMode.getMediaEditor() + "'...");
            }
            // Files take precedence: when files are offered, pictures are not checked.
            List<Media> media = commodities.get(_transferAgent.getMediaType(File.class));
            if (media.isEmpty()) {
              media = commodities.get(_transferAgent.getMediaType(Picture.class));
            }
            if (!media.isEmpty()) {
              // The cast requires the media editor to be a project provider.
              return acceptsAllMediaElements(media, (GomProjectProvider) mediaEditorForm);
            }
            // else drop would fail...
            final List<MediaFolder> mediaFolders = commodities.get(_transferAgent.getType(MediaFolder.class));
            if (!mediaFolders.isEmpty()) {
              return acceptsAllMediaElements(mediaFolders, (GomProjectProvider) mediaEditorForm);
            }
            // else drop would fail...
          }
          final List<Dataset> datasets = commodities.get(_transferAgent.getType(Dataset.class));
          if (!datasets.isEmpty()) {
            final List<Template> allowedTemplates = FsListUtil.getAllowedTemplates(_form, _broker);
            // Only the first dataset's table template is checked against the allowed templates.
            return allowedTemplates.contains(datasets.get(0).getTableTemplate());
          }
        }
        // Any other commodity is rejected, as are media drops on forms without a media mode.
        return false;
      }
    });
  }

  /**
   * Moving counts as allowed only when the form defines both the UP and DOWN action keys.
   */
  private boolean allowsMove() {
    return FsListUtil.hasActionForKey(_gadget.getContext().getGom(), "UP")
        && FsListUtil.hasActionForKey(_gadget.getContext().getGom(), "DOWN");
  }


  /**
   * Linear search of the gadget UI's actions for an exact, case-sensitive command match; returns
   * the first match, or null when there is none.
   */
  private GadgetAction getGadgetAction(String actionCommand) {
    Collection<GadgetAction> availableActions = _gadget.getGadgetUI().getActions();
    for (GadgetAction availableAction : availableActions) {
      String actionCmd = availableAction.getActionDescriptor().actionCommand();
      if (actionCmd.equals(actionCommand)) {
        return availableAction;
      }
    }
    return null;
  }

  /**
   * A null location means append at the model size; otherwise the visible row under the point is
   * used. The size parameter plays no part.
   */
  private int getCorrectedInsertIndex(Point location, int size) {
    if (location == null) {
      return _gadget.getModel().size();
    }
    else {
      final int rowForLocation = _gadget.getTreeTable().getVisibleRowForLocation(location);
      return rowForLocation;
    }
  }

  /**
   * Handles only database-type forms with a media mode. Over the limit, it shows an info message
   * but still adds entries up to the limit. For example, with maxEntries 10, 8 rows and 5 media,
   * the message gets "10" and "5", then 2 entries are added and the loop stops.
   */
  private void addMediaBasedFormData(final List<Media> media, final GomMediaModeInfos mediaMode, final Point location) {
    if (FsListUtil.isDataBaseType(_form) && mediaMode != null) {
      // Zero or less means no limit, since both checks require 0 < maxEntries.
      final int maxEntries = _form.maxEntries(0);
      final FsListDataModel listModel = _gadget.getModel();
      if (0 < maxEntries && listModel.size() + media.size() > maxEntries) {
        final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
        final String i18n = localizationAgent.getMessage("fs-resource.fs.client.access.editor.swing.ContentListGuiEditor.maxEntriesExceeded", String.valueOf(maxEntries), String.valueOf(media.size()));
        final Message message = new Message(i18n);
        message.info();
        final GadgetActionEvent.GadgetUIContext uiContext = _gadget.getGadgetUI().createGadgetUIContext();
        uiContext.handle((GadgetActionEvent.UIHandle) message);
        _gadget.getGadgetUI().getHandler().getUiHandleProcessor().process(uiContext);
      }
      final StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
      final Store templateStore = storeAgent.getStore(Store.Type.TEMPLATESTORE);
      final ContentDataFactory.ContentDataConfiguration config = (ContentDataFactory.ContentDataConfiguration) _form.getConfiguration();
      final GomInnerText table = config.getTable();
      final String tableName = table.getText();
      // The table template is looked up in the template store by the table name from the form's
      // configuration.
      final TableTemplate tableTemplate = (TableTemplate) templateStore.getStoreElement(tableName, TableTemplate.UID_TYPE);
      if (tableTemplate == null) {
        throw new IllegalStateException("TableTemplate 'tableName=" + tableName + "' not found!");
      }
      else {
        // The schema session is rolled back before any entity is created, so its uncommitted
        // changes are discarded first.
        tableTemplate.getSchema().getSession().rollback();
      }

      // now check if editor allows drop
      final GomFormElement mediaEditorForm = tableTemplate.getGomProvider().findEditor(mediaMode.getMediaEditor());
      if (mediaEditorForm == null) {
        throw new IllegalArgumentException("Defined mediaEditor not found. <MEDIAMODE mediaEditor='" + mediaMode.getMediaEditor() + "'...");
      }

      // check which media types the editor accepts
      boolean allowFiles = mediaEditorForm.getClass().isAssignableFrom(GomFile.class) || mediaEditorForm.getClass().isAssignableFrom(GomReference.class);
      // Initial acceptance comes from the editor's class; a reference editor is narrowed further
      // by its filter below.
      boolean allowPictures = mediaEditorForm.getClass().isAssignableFrom(GomPicture.class) || mediaEditorForm.getClass().isAssignableFrom(GomReference.class);

      if (mediaEditorForm.getClass().isAssignableFrom(GomReference.class)) {
        final GomReference gomReference = (GomReference) mediaEditorForm;
        final GomFilterList filter = gomReference.getFilter();
        // An empty filter allows both files and pictures.
        if (filter.isEmpty()) {
          allowPictures = true;
          allowFiles = true;
        }
        else {
          allowPictures = filter.allows(GomFilterEntry.FilterType.PICTURE);
          allowFiles = filter.allows(GomFilterEntry.FilterType.FILE);
        }
      }

      int insertIndex = getCorrectedInsertIndex(location, media.size());
      for (Media element : media) {
        if (0 < maxEntries) {
          // Checked before each insert, so this loop never grows the model past maxEntries.
          if (listModel.size() + 1 > maxEntries) {
            // already informed, stop
            break;
          }
        }
        // A null entity skips the medium without moving insertIndex.
        final Entity entity = ContentModeHelper.createMediaBasedEntity(_broker, element, insertIndex, mediaMode, config, tableTemplate, allowFiles, allowPictures);
        if (entity != null) {
          // The NEW action is required for each created entity; if it is missing, this throws
          // after earlier media were already inserted and committed.
          final GadgetAction action = getGadgetAction("NEW");
          if (action == null) {
            throw new IllegalArgumentException("Could not find action for command=NEW");
          }

          final IdProvidingFormData formData = _form.getDataFactory().create(entity, tableTemplate, _form, _context.getPersistencyLanguage());
          listModel.add(insertIndex, formData);

          // Each new row is committed on its own, right after insertion.
          ContentDataFactory.ContentDataConfiguration.tryCommit(tableTemplate.getSchema().getSession(false), formData, _broker);
          // fake selection
          final GadgetActionEvent.GadgetUIContext uiContext = _gadget.getGadgetUI().createGadgetUIContext();
          uiContext.handle((GadgetActionEvent.UIHandle) new ValueChanged(new int[] {insertIndex}));
          uiContext.handle((GadgetActionEvent.UIHandle) new IntervalSelection(new int[] {insertIndex, insertIndex}, true));
          _gadget.getGadgetUI().getHandler().getUiHandleProcessor().process(uiContext);

          // Unlike the reversed batches, media keep their order by advancing the index. For
          // example, a and b dropped at 3 land at 3 and 4.
          insertIndex++; // for the next insert
        }
      }
    }
  }

  private List<ProjectRestriction> getProjectRestrictions(final GomProjectProvider gomProjectProvider) {
    // Created lazily and kept, so the same filter is passed on every restriction lookup.
    if (_mediaModeRemoteCondition == null) {
      _mediaModeRemoteCondition = new RemoteProjectConfigurationFilter();
    }
    return getBroker().requireSpecialist(GomAgent.TYPE).getProjectRestrictions(gomProjectProvider, _mediaModeRemoteCondition);
  }

  /**
   * The assert applies only when assertions are enabled. Every element must pass, and the first
   * refusal returns false.
   */
  private boolean acceptsAllMediaElements(final List<?extends IDProvider> elements, final GomProjectProvider projectProvider) {
    assert !elements.isEmpty();
    for (IDProvider element : elements) {
      if (!acceptsMediaModeElement(element, projectProvider)) {
        return false;
      }
    }
    return true;
  }

  private boolean acceptsMediaModeElement(final IDProvider idProvider, final GomProjectProvider gomProjectProvider) {
    // Starts false, so an element is rejected when there are no project restrictions; otherwise
    // each restriction must allow it, and the first refusal returns at once.
    boolean accept = false;
    for (ProjectRestriction projectRestriction : getProjectRestrictions(gomProjectProvider)) {
      accept = projectRestriction.allows(idProvider);
      if (!accept) {
        return accept;
      }
    }
    return accept;
  }

  //------------------------------------------------------------------------------------------------

  private static class RemoteProjectConfigurationFilter implements Filter<RemoteProjectConfiguration> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean accept(final RemoteProjectConfiguration configuration) {
      // Keeps only configurations that use remote media.
      return configuration.useRemoteMedia();
    }
  }

  //-----------------------------------------------------------------------------------------------

  private static class FsListGadgetSegmentProvider implements SegmentProvider {
    private final GomFsList _form;
    private final FsListSwingGadget _gadget;

    private FsListGadgetSegmentProvider(final FsListSwingGadget gadget) {
      _gadget = gadget;
      _form = _gadget.getContext().getGom();
    }

    @Override
    public String getSegment() {
      // The segment is recomputed from the gadget's current value and persistency language on
      // every call.
      return _form.getDataFactory().getQuerySegment(_gadget.getValue(), _gadget.getContext().getPersistencyLanguage());
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof SegmentProvider)) {
        return false;
      }

      final SegmentProvider that = (SegmentProvider) o;
      // Equal to any SegmentProvider whose segment string is equal, including providers of other
      // classes; two null segments count as equal.
      return NullSafe.equal(getSegment(), that.getSegment());
    }

    @Override
    public int hashCode() {
      final String segment = getSegment();
      // A null segment hashes to 0, consistent with equals.
      return segment != null ? segment.hashCode() : 0;
    }
  }
}
