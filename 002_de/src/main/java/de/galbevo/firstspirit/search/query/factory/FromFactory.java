package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.constraint.ContentStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.GlobalStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.GlobalStoreSource;
import de.galbevo.firstspirit.search.query.constraint.MediaStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.PageStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.SiteStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.TemplateStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.TemplateStoreSource;
import de.galbevo.firstspirit.search.query.source.ContentStoreSource;
import de.galbevo.firstspirit.search.query.source.MediaStoreSource;
import de.galbevo.firstspirit.search.query.source.PageStoreSource;
import de.galbevo.firstspirit.search.query.source.SiteStoreSource;

/**
 * Starting point of a query's from part: one method per store, each accepting only that store's
 * constraint type and returning the matching source. StoreConstraint implements all six constraint
 * interfaces, so a single StoreConstraint fits any of these methods.
 */
public interface FromFactory {

	MediaStoreSource mediaStore(MediaStoreConstraint... constraints);

	PageStoreSource pageStore(PageStoreConstraint... constraints);

	/**
	 * Content store constraints include TableConstraint, which narrows the query to one table and
	 * its datasets.
	 */
	ContentStoreSource contentStore(ContentStoreConstraint... constraints);

	SiteStoreSource siteStore(SiteStoreConstraint... constraints);

	/**
	 * The returned TemplateStoreSource is an ElementSource restricted to TemplateStoreConstraint.
	 */
	TemplateStoreSource templateStore(TemplateStoreConstraint... constraints);

	GlobalStoreSource globalStore(GlobalStoreConstraint... constraints);
}
