/*
 * Backs a list whose entries come from an external FormDataProvider instead of being built from
 * stored values. getProvider creates one provider per factory from the nested configuration's
 * provider class and params, then caches it. save writes each entry as its id alone; load sends
 * that id back through the provider and wraps the result in ExternalListFormData. Most create
 * variants throw UnsupportedOperationException, and the indexing, reference, sorting and
 * validation hooks do nothing. The configuration's Add action is replaced by CreateFromService,
 * which picks entries through a selection dialog fed by the same cached provider.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.FactoryException;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.FsListEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.fslist.FormDataProvider;
import de.galbevo.firstspirit.access.editor.fslist.FormDataProviderContextImpl;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.FsListDataModel;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.IllegalStateRuntimeException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.gom.list.ContentDataFactory;
import de.galbevo.firstspirit.access.store.pagestore.gom.list.IdModifiable;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultItemEvaluator;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLayout;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParamImpl;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.SimpleFormField;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.IntervalSelection;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ScrollToVisible;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.ValueChanged;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectFormDataOperation;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ShowSubFormOperation;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.FormDataValueRenderer;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormModelOperation;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.subforms.SubFormOperation;
import de.galbevo.or.schema.Entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Data factory for external lists.
 */
public class ExternalListDataFactory implements ListDataFactory<Object, ExternalListDataFactory.ExternalListDataConfiguration> {

  /**
   * Returned by getConfiguration; getProvider also reads the provider class and its init params
   * from it.
   */
  private final ExternalListDataConfiguration _listDataConfiguration;
  /**
   * Built from the expressions map with this factory; getItem uses it to produce the display text
   * of a FormData entry.
   */
  private final DefaultItemEvaluator _itemEvaluator;
  /**
   * Null until the first getProvider call succeeds. After that the cached instance is returned, so
   * the broker passed to later calls plays no part in creating the provider.
   */
  private FormDataProvider _instance;

  public ExternalListDataFactory(final ExternalListDataConfiguration listDataConfiguration, final Map<String, String> expressions) {
    _listDataConfiguration = listDataConfiguration;
    _itemEvaluator = new DefaultItemEvaluator(expressions, this);
  }

  /**
   * Resolves the provider class through the configuration, creates it with its no-argument
   * constructor, and initializes it with the broker and the configured params. The instance is
   * stored only after init returns, so if init throws, the next call tries again. Reflection
   * failures are rethrown as IllegalStateException.
   */
  public FormDataProvider getProvider(final SpecialistsBroker specialistsBroker) {
    if (_instance == null) {
      final Class<? extends FormDataProvider> type;
      try {
        // Throws IllegalStateRuntimeException naming the provider when the class cannot be
        // resolved.
        type = _listDataConfiguration.getProviderType(specialistsBroker);
        final FormDataProvider instance = type.newInstance();
        // init runs before the field is set, so no caller ever gets a provider that has not been
        // initialized.
        instance.init(new FormDataProviderContextImpl(specialistsBroker, _listDataConfiguration.params()));
        _instance = instance;
      } catch (InstantiationException e) {
        throw new IllegalStateException(e);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return _instance;
  }

  @Override
  public ExternalListDataConfiguration getConfiguration() {
    return _listDataConfiguration;
  }

  @Override
  public ActionHandler createActionHandler() {
    return new DefaultActionHandler<>(this);
  }

  /**
   * Entity-list values are not supported by this factory; only the FormData overload produces item
   * text.
   */
  @Override
  public String getItem(final Language lang, final List<Entity> value, final Generator<String> totalRowCount) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getItem(final Language lang, final FormData value, final Generator<String> totalRowCount) {
    return _itemEvaluator.evaluate(lang, value, totalRowCount);
  }

  public FormData create(final Object value) throws FactoryException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IdProvidingFormData create(final Object value, final Template template, final GomFsList form, final Language language) throws FactoryException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IdProvidingFormData create(final Object value, final Template template) throws FactoryException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IdProvidingFormData create(final Object value, final LinkTemplate template, final Language language, final Long id) throws FactoryException {
    throw new UnsupportedOperationException();
  }

  /**
   * Unlike the create variants, this returns a placeholder entry whose id reads -1 until setId is
   * called.
   */
  @Override
  public IdProvidingFormData createEmpty(final SpecialistsBroker broker, final GomFsList gom, final boolean isRelease) throws FactoryException {
    return new EmptyIdProvidingFormData(broker, isRelease);
  }

  @Override
  public IdProvidingFormData create(final Object value, final Template template, final Long id) throws FactoryException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IdProvidingFormData create(final Object value, final SpecialistsBroker broker) throws FactoryException {
    throw new UnsupportedOperationException();
  }

  /**
   * The cast requires entries to be IdProvidingFormData. Only the id is persisted, so an entry
   * with id 42 is saved as <ID>42</ID> and none of its field values are written.
   */
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  @Override
  public CharSequence save(FormData formData, int index, GomFsList form, Language language, SpecialistsBroker broker) {
    return "<ID>" + ((IdProvidingFormData) formData).getId() + "</ID>";
  }

  /**
   * Reverses save. The item's first child must be a text node holding the id, so text "42" yields
   * 42L. Non-numeric text makes parseLong throw NumberFormatException. The provider is asked for
   * that single id and its first result is wrapped. An empty result makes get(0) throw
   * IndexOutOfBoundsException.
   */
  @Override
  public IdProvidingFormData load(Element item, Language lang, GomFsList form, SpecialistsBroker broker, boolean isRelease, boolean isReload, boolean allowNew) {
    FormDataProvider listProvider = getProvider(broker);
    final Long id = Long.parseLong(item.getFirstChild().getNodeValue());
    IdentifiedFormData identifiedFormData = listProvider.get(Collections.singletonList(id)).get(0);
    return new ExternalListFormData(identifiedFormData);
  }

  /**
   * Acts only when a SubFormOperation is available. It fetches the entry again from the provider
   * by id. If a SubFormModelOperation reports that id as loaded, it asks the sub-form operation to
   * reload it for the given release state.
   */
  @Override
  public void refresh(SpecialistsBroker specialistsBroker, IdProvidingFormData idProvidingFormData, boolean isRelease) {
    final OperationAgent operationAgent = specialistsBroker.requireSpecialist(OperationAgent.TYPE);
    final SubFormOperation operation = operationAgent.getOperation(SubFormOperation.TYPE);
    if (operation != null) {
      final FormDataProvider listProvider = getProvider(specialistsBroker);
      // The fetched data is used only for its id, which is then checked against the sub-form
      // model.
      final List<IdentifiedFormData> idProvidingFormDataList = listProvider.get(Collections.singletonList(idProvidingFormData.getId()));
      final IdentifiedFormData externalListFormData = idProvidingFormDataList.get(0);
      final SubFormModelOperation formModelOperation = operationAgent.getOperation(SubFormModelOperation.TYPE);
      if (formModelOperation != null) {
        final Long externalFormDataId = externalListFormData.getId();
        if (formModelOperation.isLoaded(externalFormDataId)) {
          operation.reload(idProvidingFormData.getId(), isRelease);
        }
      }
    }
  }

  @Override
  public void stopEditing(SpecialistsBroker specialistsBroker, IdProvidingFormData idProvidingFormData) {
    // nothing to do here
  }

  @Override
  public void appendIndexData(ValueIndexer indexer, Language lang, FormDataList value, boolean plain, String elementKey, SpecialistsBroker broker) {
    // nothing to do here
  }

  /**
   * Returns null, so these lists supply no query segment.
   */
  @Override
  public String getQuerySegment(FormDataList formDataList, Language language) {
    return null;
  }

  /**
   * No search matches are produced for external entries.
   */
  @Override
  public List<? extends Match> getMatches(final List<IdProvidingFormData> entries, final GomFsList gomElement, final Language language, final Request request) {
    return Collections.emptyList();
  }

  @Override
  public void sort(FormDataList list, Language language, SpecialistsBroker broker) {
    // nothing to do here
  }

  /**
   * Passes the source entries to target.addAll without copying each entry here, which fits copy
   * returning the owner unchanged.
   */
  @Override
  public void deepCopy(SpecialistsBroker specialistsBroker, List<Language> languages, FormDataList source, FormDataList target) {
    target.addAll(source);
  }

  /**
   * Returns the same entry; languages and keepUid play no part, since the data belongs to the
   * external provider.
   */
  @Override
  public IdProvidingFormData copy(SpecialistsBroker specialistsBroker, List<Language> languages, IdProvidingFormData owner, boolean keepUid) {
    return owner;
  }

  @Override
  public Class<Object> getDataType() {
    return Object.class;
  }

  /**
   * Wraps the same cached provider that load and CreateFromService use.
   */
  @Override
  public FormDataProducer getProducer(final SpecialistsBroker broker, final GomFsList form) {
    return new ExternalFormsProducerImpl(getProvider(broker));
  }

  /**
   * External entries report no references, so nothing is added to the reference graph.
   */
  @Override
  public List<Reference> findReferences(final List<IdProvidingFormData> dataList,
                                        final FsListEditorValue editorValue,
                                        final Language masterLanguage,
                                        final SpecialistsBroker broker) {
    return Reference.EMPTY_REFERENCE_LIST;
  }

  @Override
  public Iterable<? extends Reference> collectModelReferences(final List<IdProvidingFormData> dataList,
                                                              final GomFsList element,
                                                              final SpecialistsBroker broker,
                                                              final boolean addBehavior) {
    return Reference.EMPTY_REFERENCE_LIST;
  }

  @Override
  public void changeReference(final AbstractReference ref, final Object newTarget) {
    // nothing to do here
  }

  /**
   * Every value is accepted; validateForms below likewise adds nothing.
   */
  @Override
  public boolean isValid(final FormData value) {
    return true;
  }

  @Override
  public void validateForms(final FormValidator toAdd, final Language lang, final FormDataList value) {
    // nothing to do here
  }

  @Override
  public boolean operateOnSingleLanguage() {
    return false;
  }

  /**
   * Ids come from the external provider, so nothing is assigned here.
   */
  @Override
  public FormData ensureId(final FormData value) {
    return value;
  }

  @Override
  public void syncAutoIncrementSeed(IdentifiedFormData formData) {
    // nothing to do here
  }

  /**
   * Passes the stored list through unchanged; owner and form play no part.
   */
  @Override
  public FormDataList getValue(IDProvider owner, SpecialistsBroker broker, GomFsList gomFsList, FormDataList value) {
    return value;
  }

  /**
   * Empty means the list has no entries; storeElement is not consulted.
   */
  @Override
  public boolean isEmpty(FormDataList value, StoreElement storeElement) {
    return value.isEmpty();
  }

  /**
   * GOM configuration element for external lists. Several getters create their defaults on first
   * access: provider, actions, columns, layout and provided actions. Max entries and the language
   * flag stay null until their setters run.
   */
  @findbugs.SuppressWarnings("SE_BAD_FIELD")
  public static class ExternalListDataConfiguration extends AbstractGomElement implements CommonConfiguration<ExternalListDataConfiguration>, FsListSelectionChangeListener, SubFormViewActionFactory {
    private static final long serialVersionUID = 0L;
    /**
     * A named element whose GomParamImpl children are the provider params. componentName, params
     * and getProviderType read this field directly. They throw NullPointerException unless
     * setProvider or getProvider has filled it first.
     */
    private GomFormDataProviderImpl _provider;
    private GomActionEntries _actions;
    private DefaultActions _providedActions;
    /**
     * Volatile, so a value published by a setter or by lazy creation is seen by other threads.
     */
    private volatile GomColumnList _columns;
    private volatile GomLayout _layout;
    private PositiveInteger _maxEntries;
    private YesNo _useLanguages;

    /**
     * Returns an empty default tag.
     */
    @Override
    protected String getDefaultTag() {
      return "";
    }

    @Override
    public void verify() throws IllegalStateException {
      // nothing to do here
    }

    /**
     * Goes through the getters, so missing provider, layout or action elements are created with
     * defaults before they are checked. Each action entry is validated against the provided action
     * set.
     */
    @Override
    public void validate(final GomCheckable.Context context) throws GomValidationError {
      getProvider().validate(context);
      getLayout().validate(context, getLayout());
      for (GomActionEntries.GomActionEntry gomActionEntry : getActions()) {
        gomActionEntry.validate(context, getProvidedActions());
      }
    }

    /**
     * Fixed mapping whatever the broker: column 0 is the hidden #identifier column from
     * createColumnListWithDefaults, column 1 is #text.
     */
    @Override
    public Map<Integer, String> getColumnMapping(final SpecialistsBroker broker) {
      final Map<Integer, String> result = new HashMap<Integer, String>();
      result.put(0, "#identifier");
      result.put(1, "#text");
      return result;
    }

    @Mandatory
    @GomDoc(since="4.2.404", description="name of provider")
    public GomFormDataProviderImpl getProvider() {
      if (_provider == null) {
        _provider = new GomFormDataProviderImpl();
      }
      return _provider;
    }

    public void setProvider(GomFormDataProviderImpl value) {
      _provider = value;
    }

    public String componentName() {
      return _provider.getName();
    }

    @GomDoc(since="4.2.404", description="List of generic parameters.")
    public Map<String, String> params() {
      // With no provider children, an immutable empty map is returned instead of a new HashMap.
      final int count = _provider.size();
      if (count == 0) {
        return Collections.emptyMap();
      }
      final Map<String, String> result = new HashMap<String, String>(count);
      // Maps each child's name to its text, so children a=1 and b=2 give {a=1, b=2}. When a name
      // appears twice, the later child overwrites the earlier one.
      for (GomParamImpl child : _provider) {
        result.put(child.getName(), child.getText());
      }
      return result;
    }

    public Class<? extends FormDataProvider> getProviderType(final SpecialistsBroker broker) {
      final Class<? extends FormDataProvider> type = _provider.getProviderType(broker);
      if (type == null) {
        // The message carries the configured name, for example "provider 'x' not found".
        throw new IllegalStateRuntimeException("provider '" + componentName() + "' not found");
      }
      return type;
    }

    @Override
    public Class<ExternalListDataConfiguration> getConfigurationClass() {
      return ExternalListDataConfiguration.class;
    }

    /**
     * No template uid type applies to external lists.
     */
    @Override
    public IDProvider.UidType getTemplateUidType() {
      return null;
    }

    @Override
    @GomDoc(since="4.2", description="Defines the available gui actions.")
    public GomActionEntries getActions() {
      if (_actions == null) {
        _actions = new GomActionEntries();
      }
      return _actions;
    }

    /**
     * Retrieves a child element of this configuration element
     * that matches a specific command name of an action.
     *
     * @param actionCommand the action command of a gui action.
     * @return the requested child element.
     */
    @Override
    public GomActionEntries.GomActionEntry getActionEntry(final String actionCommand) {
      // Matches ignoring case, so "add" finds an entry named "ADD". The first match in list order
      // wins, and null is returned when none matches.
      for (GomActionEntries.GomActionEntry actionEntry : getActions()) {
        if (actionEntry.getName().equalsIgnoreCase(actionCommand)) {
          return actionEntry;
        }
      }
      return null;
    }

    @HideJavaDoc
    public void setActions(final GomActionEntries actions) {
      _actions = actions;
    }

    /**
     * Falls back to a single hidden identifier column when no columns were configured.
     */
    @Override
    public GomColumnList getColumns() {
      if (_columns == null) {
        _columns = createColumnListWithDefaults();
      }
      return _columns;
    }

    /**
     * @return a list containing default configuration for external list.
     */
    private GomColumnList createColumnListWithDefaults() {
      final GomColumnList columns = new GomColumnList();

      // identifier is hidden
      final GomColumnList.GomColumnEntry entry = new GomColumnList.GomColumnEntry();
      // Same key as column 0 in getColumnMapping; the id column exists but setShow(NO) keeps it
      // out of view.
      entry.setName("#identifier");
      entry.setShow(YesNo.NO);
      columns.add(entry);

      return columns;
    }

    @Override
    public boolean supportsDefaults() {
      return true;
    }

    @Override
    public boolean allowsRelations() {
      return false;
    }

    @Override
    public boolean isEmptyValue(final List<IdProvidingFormData> value) {
      return value.isEmpty();
    }

    @Override
    public boolean allowsEditing(final SpecialistsBroker specialistsBroker) {
      return true;
    }

    @Override
    @GomDoc(since="4.2", description="Maximum number of list entries.")
    public PositiveInteger getMaxEntries() {
      // Null until setMaxEntries is called; no default is created here.
      return _maxEntries;
    }

    @Override
    public void setMaxEntries(final PositiveInteger maxEntries) {
      _maxEntries = maxEntries;
    }

    @Override
    @GomDoc(since="4.2", description="Allow separate values for different languages.")
    public YesNo getUseLanguages() {
      return _useLanguages;
    }

    public void setUseLanguages(final YesNo useLanguages) {
      _useLanguages = useLanguages;
    }

    public void setColumns(GomColumnList columns) {
      _columns = columns;
    }

    @Override
    @GomDoc(since="4.2",description="Set some layout ui constraints.")
    public GomLayout getLayout() {
      if (_layout == null) {
        _layout = createLayout();
      }
      return _layout;
    }

    /**
     * Registers five component identifiers by their enum names. It places toolbar at TOP, overview
     * at CENTER and stackedview at BOTTOM. Singleview and simpleview are registered but not
     * placed. Tracing getViewportMode over this layout: toolbar and overview match no branch,
     * stackedview is not HIDE, so the default layout yields STACK.
     */
    private GomLayout createLayout() {
      final GomLayout layout = new GomLayout();

      // Keys are enum names, so the component strings stored in layout entries can be resolved
      // back to their identifiers.
      final Map<String, AbstractConfiguration.LayoutIdentifier> ids = new HashMap<String, AbstractConfiguration.LayoutIdentifier>();
      ids.put(AbstractConfiguration.DefaultLayoutIdentifier.overview.name(), AbstractConfiguration.DefaultLayoutIdentifier.overview);
      ids.put(AbstractConfiguration.DefaultLayoutIdentifier.toolbar.name(), AbstractConfiguration.DefaultLayoutIdentifier.toolbar);
      ids.put(AbstractConfiguration.DefaultLayoutIdentifier.stackedview.name(), AbstractConfiguration.DefaultLayoutIdentifier.stackedview);
      ids.put(ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.singleview.name(), ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.singleview);
      ids.put(AbstractConfiguration.DefaultLayoutIdentifier.simpleview.name(), AbstractConfiguration.DefaultLayoutIdentifier.simpleview);
      layout.setComponentIdentifier(ids);

      GomLayout.GomLayoutEntry layoutEntry = new GomLayout.GomLayoutEntry();
      layoutEntry.setComponent(AbstractConfiguration.DefaultLayoutIdentifier.toolbar.name());
      layoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.TOP);
      layout.add(layoutEntry);

      layoutEntry = new GomLayout.GomLayoutEntry();
      layoutEntry.setComponent(AbstractConfiguration.DefaultLayoutIdentifier.overview.name());
      layoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.CENTER);
      layout.add(layoutEntry);

      layoutEntry = new GomLayout.GomLayoutEntry();
      layoutEntry.setComponent(AbstractConfiguration.DefaultLayoutIdentifier.stackedview.name());
      layoutEntry.setConstraint(GomLayout.GomLayoutEntry.LayoutConstraint.BOTTOM);
      layout.add(layoutEntry);
      return layout;
    }

    @Override
    public void onChange(final GadgetActionEvent.GadgetUIContext context, final FsListDataModel listModel) {
      // in comparison mode with an inline viewport, keep the first selected row visible
      final Boolean comparisonModeEnabled = (Boolean) context.getValue("COMPARISON_MODE");
      // The Boolean is unboxed, so a missing COMPARISON_MODE value throws NullPointerException.
      // Scrolling happens only for TABBED, SINGLE or SIMPLE viewports. With the default layout the
      // mode is STACK, so nothing happens.
      if (comparisonModeEnabled && !ViewportMode.NONE.equals(getViewportMode()) && !ViewportMode.STACK.equals(getViewportMode())) {
        final OperationAgent operationAgent = context.getOperationAgent();
        final ShowSubFormOperation operation = operationAgent.getOperation(ShowSubFormOperation.TYPE);
        // The ShowSubFormOperation is not used itself; its presence is just a condition for
        // scrolling.
        if (operation != null) {
          final int[] selectionRows = (int[]) context.getValue("SELECTED_ROWS");
          if (selectionRows.length > 0) {
            // Only the first selected row is kept visible; -1 means no row and is skipped.
            final int selectionRow = selectionRows[0];
            if (selectionRow > -1) {
              context.handle(new ScrollToVisible(selectionRow));
            }
          }
        }
      }
    }

    @Override
    public SelectionMode getSelectionMode() {
      // Lets users select several separate row ranges at once.
      return SelectionMode.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    public DefaultActions getProvidedActions() {
      // Built once and cached; createFormViewActions builds a fresh set on every call instead.
      if (_providedActions == null) {
        _providedActions = createActions();
      }
      return _providedActions;
    }

    @Override
    public DefaultActions createActions() {
      // Starts from the full default set and drops the GOTO and EDIT actions.
      final DefaultActions actions = DefaultActions.allOf();

      actions.remove("GOTO");
      actions.remove("EDIT");

      // change "Add" to service call
      final ActionDescriptor newAddMethod = new CreateFromService();
      // Replaces the default action registered under CreateFromService's action command with
      // CreateFromService. New entries then come from the provider's selection dialog instead of a
      // blank form.
      actions.replace(actions.get(newAddMethod.actionCommand()), newAddMethod);

      return actions;
    }

    @Override
    public List<FormDataCellRenderer<?>> createFormDataRenderer(final GadgetActionEvent.GadgetUIContext uiContext, final ListDataFactory<?, ?> factory) {
      // One renderer that draws each FormData row through the given factory, and so through
      // getItem.
      return Collections.<FormDataCellRenderer<?>>singletonList(new FormDataValueRenderer<FormData>(factory, FormData.class));
    }

    @Override
    public String getColumnName(final int columnIndex, final GadgetActionEvent.GadgetUIContext uiContext) {
      // Returns null for every column index.
      return null;
    }

    /**
     * Scans layout entries in order. The first non-hidden tabbedview, singleview, stackedview or
     * simpleview entry decides the mode; NONE is returned if there is none. The stackedview branch
     * calls equals on the constraint, so a null constraint there throws NullPointerException.
     */
    @Override
    public ViewportMode getViewportMode() {
      final GomLayout layout = getLayout();
      for (GomLayout.GomLayoutEntry entry : layout) {
        if (ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.tabbedview.name().equals(entry.getComponent()) && entry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
          return ViewportMode.TABBED;
        } else if (ContentDataFactory.ContentDataConfiguration.ContentLayoutIdentifier.singleview.name().equals(entry.getComponent()) && entry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
          return ViewportMode.SINGLE;
        } else if (AbstractConfiguration.DefaultLayoutIdentifier.stackedview.name().equals(entry.getComponent()) &&
                !entry.getConstraint().equals(GomLayout.GomLayoutEntry.LayoutConstraint.HIDE)) {
          return ViewportMode.STACK;
        } else if (AbstractConfiguration.DefaultLayoutIdentifier.simpleview.name().equals(entry.getComponent()) &&
                entry.getConstraint() != GomLayout.GomLayoutEntry.LayoutConstraint.HIDE) {
          return ViewportMode.SIMPLE;
        }
      }
      return ViewportMode.NONE;
    }

    @Override
    public DefaultActions createFormViewActions() {
      // Form views get a freshly built copy of the same reduced action set.
      return createActions();
    }
  }

  /**
   * Add action that replaces blank entry creation with a selection dialog over the list's external
   * provider.
   */
  private static class CreateFromService extends DefaultActions.Add {

    private static final long serialVersionUID = 0L;

    @Override
    public void actionPerformed(final GadgetActionEvent event, final FsListDataModel listModel) {
      final GadgetActionEvent.GadgetUIContext context = event.getContext();
      final GomFsList form = context.getForm();
      // Limit passed to the FsListUtil checks below, with 0 as the default argument.
      final int maxEntries = form.maxEntries(0);
      final SpecialistsBroker specialistsBroker = context.getSpecialistsBroker();
      final LocalizationAgent localizationAgent = specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
      //noinspection ConstantConditions
      final ExternalListDataFactory externalListDataFactory = (ExternalListDataFactory) context.getForm().getDataFactory();
      // Uses the factory's cached provider, so the dialog offers the same data that load and
      // refresh fetch.
      final FormDataProvider provider = externalListDataFactory.getProvider(specialistsBroker);
      final OperationAgent operationAgent = context.getOperationAgent();
      final SelectFormDataOperation selectFormDataOperation = operationAgent.getOperation(SelectFormDataOperation.TYPE);
      // Without a SelectFormDataOperation the action does nothing, including the selection
      // handling below.
      if (selectFormDataOperation != null) {
        selectFormDataOperation.setTitle(localizationAgent.getMessage("fs-resource.fs.client.dialog.search.SearchDialog_Selection"));
        selectFormDataOperation.setProvider(provider);
        final List<IdProvidingFormData> selection = selectFormDataOperation.request();

        // The limit message is shown before any entry is added, based on the current model and the
        // size of the selection.
        FsListUtil.showMaxEntriesExceededMessage(listModel, context, specialistsBroker, maxEntries, selection.size());

        for (IdProvidingFormData formData : selection) {
          // Entries the model already holds are skipped, and adding stops as soon as FsListUtil
          // reports the limit reached. A selection may therefore be only partly added.
          if (listModel.indexOf(formData) != -1) {
            // do not add duplicates
            continue;
          } else if (!FsListUtil.newEntryAllowed(listModel, maxEntries)) {
            // stop adding new entries after max amount of entries is reached
            break;
          }
          listModel.add(formData);
        }

        // handle selection of inserted element
        final int interval = listModel.size() - 1;
        context.handle(new ValueChanged(interval));
        context.handle(new IntervalSelection(new int[] {interval, interval}, true));
        context.handle(new ScrollToVisible(interval));
      }
    }
  }

  /**
   * Wraps an entry returned by the provider. Form, fields and id are delegated; the template is
   * null; setId does nothing, so the id always matches the provider's entry.
   */
  public static class ExternalListFormData implements IdProvidingFormData {
    private final IdentifiedFormData _delegate;

    public ExternalListFormData(IdentifiedFormData delegate) {
      _delegate = delegate;
    }

    @Override
    public GomEditorProvider getForm() {
      return _delegate.getForm();
    }

    @Override
    public FormField<?> get(Language language, String fieldName) throws NoSuchFormFieldException {
      return _delegate.get(language, fieldName);
    }

    @Override
    public Long getId() {
      return _delegate.getId();
    }

    /**
     * Ignored, so the id stays the one supplied by the provider.
     */
    public void setId(Long longId) {
      // ignore
    }

    @Override
    public Template getTemplate() {
      return null;
    }

    @Override
    public boolean equals(final Object o) {
      // Equal when the classes match and the ids match through Objects.equal. Two wrappers loaded
      // separately for the same id therefore compare equal.
      return o != null
              && o.getClass() == getClass()
              && Objects.equal(getId(), ((ExternalListFormData) o).getId());
    }

    @Override
    public int hashCode() {
      // Based only on the id, matching equals; the constant XOR does not change which wrappers
      // collide.
      return 0x2b74ed95 ^ Objects.hashCode(getId());
    }

  }

  /**
   * Placeholder returned by createEmpty. It has no fields of its own, and its id can be set
   * through IdModifiable.
   */
  private static class EmptyIdProvidingFormData implements IdProvidingFormData, IdModifiable {
    /**
     * Null until setId is called; getId reports null as -1.
     */
    public Long _id;
    private final SpecialistsBroker _broker;
    private final boolean _release;

    public EmptyIdProvidingFormData(final SpecialistsBroker broker, final boolean release) {
      _broker = broker;
      _release = release;
    }

    @Override
    public GomEditorProvider getForm() {
      // Builds new data from empty template content on each call, using the release flag given at
      // creation.
      final DataImpl data = new DataBuilder(_broker).from("<TEMPLATECONTENT/>").forRelease(_release).basedOn("<CMS_MODULE/>").toData();
      return data.getGomProvider();
    }

    @Override
    public FormField<?> get(final Language language, final String fieldName) throws NoSuchFormFieldException {
      // Any field name yields an empty Void field, so NoSuchFormFieldException is never thrown
      // here.
      return new SimpleFormField<Void>("", Void.class, null);
    }

    @Override
    @findbugs.SuppressWarnings("BX_UNBOXING_IMMEDIATELY_REBOXED")
    public Long getId() {
      // Before setId this returns -1; after setId(7L) it returns 7.
      return _id == null ? -1 : _id;
    }

    @Override
    public void setId(final Long longId) {
      _id = longId;
    }

    @Override
    public Template getTemplate() {
      return null;
    }
  }
}
