/*
 * Element source whose constraints are limited to template store constraints.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.search.query.source.ElementSource;

public interface TemplateStoreSource extends ElementSource<TemplateStoreConstraint> {
}
