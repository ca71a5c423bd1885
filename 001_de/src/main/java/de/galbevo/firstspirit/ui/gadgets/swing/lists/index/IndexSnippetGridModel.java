package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.FormsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataStoreAware;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataValidating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.TemplateProviding;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueCreating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueLocking;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.AbstractListsSnippetGridModel;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.Icon;

/**
 * Model for indexes.
 *
 * @param <D> the type of data.
 */
public class IndexSnippetGridModel<D> extends AbstractListsSnippetGridModel<Index, Index.Record> {
    private final LocalizationAgent _localizationAgent;
    private final SnippetGridModel.Listener.Adapter _listener;
    private DataAccess<D> _dataAccess;
    private final SpecialistsBroker _broker;
    private final IndexSnippetProvider<D> _snippetProvider;
    private final ParameterMap _filter;
    private FormData _emptyFormData;

    /**
     * Creates a new model for indexes.
     *
     * @param dataAccess the data access.
     * @param language the language.
     * @param broker the broker.
     */
    public IndexSnippetGridModel(final DataAccess<D> dataAccess, final Language language, final SpecialistsBroker broker) {
        _dataAccess = dataAccess;
        _broker = broker;
        _snippetProvider = new IndexSnippetProvider<D>(dataAccess.getSession(), language);
        _filter = new IndexParameterMap();
        _localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        // After every load, new records are registered with the data access again, so they stay
        // resolvable once its cache has been cleared.
        _listener = new SnippetGridModel.Listener.Adapter() {
            @Override
            public void onLoad() {
                revalidate();
            }
        };
        addListener(_listener);
    }

    @Override
    public void synchronize(final AbstractListsSnippetGridModel<Index, Index.Record> source) {
        // Only a model of the same kind can share its data access; the base class then copies the
        // rest of the state.
        if (source instanceof IndexSnippetGridModel) {
            @SuppressWarnings("unchecked")
            final IndexSnippetGridModel<D> sourceModel = (IndexSnippetGridModel<D>) source;
            _dataAccess = sourceModel._dataAccess;
        }
        super.synchronize(source);
    }

    /**
     * Returns the data object referenced by the given record.
     *
     * @param record the record.
     * @return the data object referenced by the given record.
     * @throws java.util.NoSuchElementException in case this model is not responsible for the given record.
     */
    public D getData(final Index.Record record) throws NoSuchElementException {
        return _dataAccess.getData(record.getIdentifier());
    }

    /**
     * Unlike getIcon, this never adds the lock overlay.
     */
    public Icon getBaseIcon(final Index.Record record) {
        try {
            final D data = getData(record);
            return _snippetProvider.getIcon(data);
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    @Override
    public Icon getIcon(final Index.Record record) {
        try {
            final D data = getData(record);
            final Icon icon = _snippetProvider.getIcon(data);
            // A locked value gets the lock overlay; if it has no icon of its own, the overlay icon
            // alone is shown.
            if (!isLocked(data)) {
                return icon;
            }
            return icon != null ? IconLibrary.getCachedOverlay(icon, IconLibrary.breadcrumbOverlayLock) : IconLibrary.breadcrumbOverlayLock;
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    @Override
    public Icon getThumbnail(final Index.Record record) {
        try {
            return _snippetProvider.getThumbnail(getData(record));
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    @Override
    public String getHeader(final Index.Record record) {
        try {
            return _snippetProvider.getHeader(getData(record));
        } catch (NoSuchElementException e) {
            // An unresolvable record shows the localized invalid-reference text wrapped in "**" so
            // it stands out in the header.
            return "**" + _localizationAgent.getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTemplateView_InvalidReference") + "**";
        }
    }

    @Override
    public String getExtract(final Index.Record record) {
        try {
            return _snippetProvider.getExtract(getData(record));
        } catch (NoSuchElementException e) {
            return _localizationAgent.getMessage("fs-resource.fs.client.ui.gadgets.lists.Index_ReferencedDataObjectNotFound", record.getIdentifier());
        }
    }

    @Override
    public int getFontStyle(final Index.Record record) {
        try {
            return _snippetProvider.getFontStyle(getData(record));
        } catch (NoSuchElementException e) {
            return Font.PLAIN;
        }
    }

    @Override
    public Color getForeground(final Index.Record record) {
        try {
            return _snippetProvider.getForeground(getData(record));
        } catch (NoSuchElementException e) {
            // Unresolvable records take the border color of the invalid-value mark as their text
            // color.
            return Mark.INVALID_VALUE.getBorderColor();
        }
    }

    @Override
    public Color getBorderColor(final Index.Record record) {
        try {
            return _snippetProvider.getBorderColor(getData(record));
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Returns the template for the given record.
     *
     * @param record the record.
     * @return the template for the given record. Can be <code>null</code> if there is no template.
     */
    public Template getTemplate(final Index.Record record) {
        final TemplateProviding<D> templateProviding = getTemplateProviding();
        if (templateProviding != null) {
            try {
                return templateProviding.getTemplate(getData(record));
            } catch (NoSuchElementException e) {
                return null;
            }
        }
        return null;
    }

    private TemplateProviding<D> getTemplateProviding() {
        return _dataAccess.requestAspect(TemplateProviding.TYPE);
    }

    /**
     * Returns the FormData for the given record.
     *
     * @param record the record.
     * @return the FormData for the given record.
     */
    public FormData getFormData(final Index.Record record) {
        final FormDataProviding<D> formDataProviding = getFormDataProviding();
        if (formDataProviding != null) {
            try {
                return formDataProviding.getFormData(getData(record));
            } catch (NoSuchElementException e) {
                // continue!
            }
        }
        // Created lazily on first fallback and then shared, so every record without form data gets
        // the same empty instance.
        if (_emptyFormData == null) {
            _emptyFormData = _broker.requireSpecialist(FormsAgent.TYPE).getForm("<CMS_MODULE/>").createFormData();
        }
        return _emptyFormData;
    }

    private FormDataProviding<D> getFormDataProviding() {
        return _dataAccess.requestAspect(FormDataProviding.TYPE);
    }

    /**
     * Returns the ruleset for the given record.
     *
     * @param record the record.
     * @return the ruleset for the given record. Can be <code>null</code> if there is no ruleset.
     */
    public Collection<Rule> getRuleset(final Index.Record record) {
        final FormDataValidating<D> formDataValidating = getFormDataValidating();
        if (formDataValidating != null) {
            try {
                return formDataValidating.getRuleset(getData(record));
            } catch (NoSuchElementException e) {
                return null;
            }
        }
        return null;
    }

    private FormDataValidating<D> getFormDataValidating() {
        return _dataAccess.requestAspect(FormDataValidating.TYPE);
    }

    /**
     * Returns the StoreType for the given record.
     *
     * @param record the record.
     * @return the StoreType of the store that contains the data referenced by the given record.
     */
    public Store.Type getStoreType(final Index.Record record) {
        final DataStoreAware<D> dataStoreAware = _dataAccess.requestAspect(DataStoreAware.TYPE);
        if (dataStoreAware != null) {
            try {
                return dataStoreAware.getStoreType(getData(record));
            } catch (NoSuchElementException e) {
                return null;
            }
        }
        return null;
    }
    
    @Override
    protected Collection<Index.Record> getItems(final Index index) {
        return new ArrayList<Index.Record>(index);
    }

    @Override
    protected void store(final Iterable<Index.Record> records, final Index container) {
        // Replaces the whole contents of the container, keeping the order of the given records.
        container.clear();
        for (final Index.Record record : records) {
            container.add(record);
        }
    }

    @Override
    protected Serializable getIdentifier(final Index.Record record) {
        return record.getIdentifier();
    }

    @Override
    protected Index.Record find(final Iterable<Index.Record> records, final Serializable identifier) {
        for (final Index.Record record : records) {
            if (record.getIdentifier().equals(identifier)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Creates a new record.
     *
     * @param origin the origin of the record.
     * @return the created record.
     * @throws ValueCreating.ValueCreationFailedException if the underlying value creation failed.
     */
    public Index.Record create(final VirtualRecord.Origin origin) throws ValueCreating.ValueCreationFailedException {
        // Unlike the other aspects this one is required, so creating a record is not optional for
        // the data access.
        final ValueCreating<D> valueCreating = _dataAccess.requireAspect(ValueCreating.TYPE);
        final D value = valueCreating.create();
        // The record keeps the value itself, because a new value has no identifier in the session
        // yet.
        final Index.Record record = new VirtualRecord<D>(_dataAccess.getSession(), value, origin);
        // Registers the new value under the record's temporary identifier so getData can resolve
        // it before it is persisted.
        _dataAccess.setData(record.getIdentifier(), value);
        return record;
    }

    /**
     * Returns the parameter map to use for logical filters.
     *
     * @return the parameter map.
     */
    public ParameterMap getFilter() {
        return _filter;
    }

    /**
     * Finds the records corresponding to invalid values in the given set of records.
     *
     * @param records the records to work on.
     * @return the invalid records.
     */
    Set<Index.Record> findInvalidRecords(final Set<Index.Record> records) {
        final Map<String, Index.Record> idsToRecords = new HashMap<String, Index.Record>();
        for (final Index.Record record : records) {
            idsToRecords.put(record.getIdentifier(), record);
        }
        final Set<String> invalidData = _dataAccess.findInvalidData(idsToRecords.keySet());
        final Set<Index.Record> invalidRecords = new HashSet<Index.Record>();
        for (final String identifier : invalidData) {
            invalidRecords.add(idsToRecords.get(identifier));
        }
        return invalidRecords;
    }

    @Override
    public void invalidate() {
        // Revalidates before notifying, so listeners already find new records resolvable when the
        // load event arrives.
        revalidate();
        notifyLoad();
    }

    /**
     * Clearing the data access would drop the temporary entries of unsaved records, so they are
     * registered again right after.
     */
    private void revalidate() {
        _dataAccess.invalidate();
        for (int i=0; i<size(); i++) {
            final Index.Record record = get(i);
            if (record instanceof VirtualRecord) {
                @SuppressWarnings("unchecked")
                final VirtualRecord<D> virtualRecord = (VirtualRecord<D>) record;
                if (virtualRecord.isNew()) {
                    _dataAccess.setData(record.getIdentifier(), virtualRecord.getValue());
                }
            }
        }
    }

    @Override
    public boolean isModified(final Index.Record item) {
        // A record that has not been persisted always counts as modified.
        return (item instanceof VirtualRecord && ((VirtualRecord<?>)item).isNew()) || super.isModified(item);
    }

    /**
     * Returns <code>true</code> if the given record is new, i.e. it has not yet been persisted.
     *
     * @param item The record to inspect.
     * @return <code>true</code> if the given record is new.
     */
    public boolean isNew(final Index.Record item) {
        return item instanceof VirtualRecord;
    }

    private boolean isLocked(final D data) {
        final ValueLocking<D> valueLocking = getValueLocking();
        return valueLocking != null && valueLocking.isLocked(data);
    }

    private ValueLocking<D> getValueLocking() {
        return _dataAccess.requestAspect(ValueLocking.TYPE);
    }
}
