package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.access.editor.TableTemplateProvider;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.or.schema.Entity;

/**
 * A dataset is a basic element in {@link ContentStore}. It is bound to a {@link Entity} object.
 */
public interface Dataset extends DataProvider, TableTemplateProvider, TemplateProvider<TableTemplate> {

    /**
     * Returns the entity object.
     *
     * @return the entity object.
     */
    Entity getEntity();

    /**
     * Returns the related {@link TableTemplate}.
     *
     * @return the related {@link TableTemplate}
     */
    @Override
    TableTemplate getTableTemplate();

    /**
     * Returns the parent {@link Content2}.
     *
     * @return the parent {@link Content2} or <code>null</code> if the dataset is unbound.
     */
    @Override
    Content2 getParent();

}
