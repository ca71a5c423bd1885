/*
 * Builds form data for list entries of one table template, using the factory's configuration to
 * pick the table and query and the broker's StoreAgent to resolve them. create() starts a new
 * entry from a mock entity, create(Entity) wraps an existing entity once its type is checked, and
 * getSelect() yields the prepared query select for listing entries.
 */
package de.galbevo.firstspirit.access.store.contentstore.gom.list;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.ContentFormsProducer;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.QueryParams;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.gui.tree.store.contentstore.MockEntity;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;

/**
 * Default implementation of $ContentFormsProducer.
 */
class ContentFormsProducerImpl implements ContentFormsProducer {

    protected final ContentDataFactory _factory;
    protected final SpecialistsBroker _broker;
    protected final GomFsList _form;

    ContentFormsProducerImpl(final ContentDataFactory factory, final SpecialistsBroker broker, final GomFsList form) {
        _factory = factory;
        _broker = broker;
        _form = form;
    }

    @Override
    public IdProvidingFormData create() {

        // The table element's text serves as the uid for the template store lookup below.
        final ContentDataFactory.ContentDataConfiguration configuration = _factory.getConfiguration();
        final String tableName = configuration.getTable().getText();

        final Store templateStore = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, false);
        final TableTemplate template = (TableTemplate) templateStore.getStoreElement(tableName, configuration.getTemplateUidType());

        // A missing template fails at once, naming the table and form, rather than later on a null
        // template.
        if (template == null) {
            // fail fast template could not be obtained
            final String formName = _form.name();
            throw new IllegalStateException("Table template '" + tableName + "' defined for '" + formName + "' does not exist!");
        }

        // The new entry gets a mock entity bound to the template's schema session and entity type;
        // EntityFormData.ensureReal later swaps it for its real entity.
        final Entity entity = new MockEntity(template.getSchema().getSession(false), template.getEntityType());
        return _factory.createFormData(entity, template);
    }

    @Override
    public IdProvidingFormData create(final Entity entity) {
        final TableTemplate tableTemplate = getTableTemplate();
        if (tableTemplate == null) {
            throw new IllegalStateException("Table template '" + _form.name() + "' not found!");
        }

        // Entities whose type differs from the template's are rejected, so form data is built only
        // for matching rows.
        if (!Objects.equal(entity.getEntityType(), tableTemplate.getEntityType())) {
            throw new IllegalArgumentException("entity type '" + entity.getEntityType() + "' not allowed : expected=" + tableTemplate.getEntityType());
        }

        return _factory.createFormData(entity, tableTemplate);
    }

    @Override
    public TableTemplate getTableTemplate() {
        return _factory.getConfiguration().getTableTemplate(_broker, _form);
    }

    @Override
    public Select getSelect() {
        final QueryParams query = _factory.getConfiguration().getQueryParams();
        final TableTemplate tableTemplate = getTableTemplate();
        // Yields null when no query is configured or no template is found; getQuerySelect also
        // returns null if the query is missing or its result table differs from the template's
        // entity type.
        if (query != null && tableTemplate != null) {
            return query.getQuerySelect(_broker.requireSpecialist(StoreAgent.TYPE), tableTemplate.getEntityType(), tableTemplate.getUid());
        }
        return null;
    }

    @Override
    public String toString() {
        return "ContentFormsProducerImpl{" +
                "_factory=" + _factory +
                ", _form=" + _form +
                '}';
    }
}
