/*
 * Implements FromFactory by building a new source object per call, one per store, with nothing
 * cached or shared between calls. Each store has a varargs override plus a public
 * single-constraint overload. Both narrow the return type to the concrete source class, so callers
 * holding a FromFactoryImpl get the implementation without a cast.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.constraint.ContentStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.GlobalStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.MediaStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.PageStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.SiteStoreConstraint;
import de.galbevo.firstspirit.search.query.constraint.TemplateStoreConstraint;
import de.galbevo.firstspirit.search.query.source.ContentStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.GlobalStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.MediaStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.PageStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.SiteStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.TemplateStoreSourceImpl;

public class FromFactoryImpl implements FromFactory {
	/**
	 * Reached for zero or two or more constraints; with no arguments the source receives an empty
	 * array.
	 */
	@Override
	public MediaStoreSourceImpl mediaStore(final MediaStoreConstraint... constraints) {
		return new MediaStoreSourceImpl(constraints);
	}
	
	/**
	 * Java prefers this fixed-arity overload over the varargs one whenever exactly one constraint
	 * is passed, so mediaStore(c) lands here and mediaStore(a, b) above.
	 */
	public MediaStoreSourceImpl mediaStore(final MediaStoreConstraint constraint) {
		return new MediaStoreSourceImpl(constraint);
	}

	@Override
	public PageStoreSourceImpl pageStore(final PageStoreConstraint... constraints) {
		return new PageStoreSourceImpl(constraints);
	}

	public PageStoreSourceImpl pageStore(final PageStoreConstraint constraint) {
		return new PageStoreSourceImpl(constraint);
	}

	@Override
	public ContentStoreSourceImpl contentStore(final ContentStoreConstraint... constraints) {
		return new ContentStoreSourceImpl(constraints);
	}

	public ContentStoreSourceImpl contentStore(final ContentStoreConstraint constraint) {
		return new ContentStoreSourceImpl(constraint);
	}

	@Override
	public GlobalStoreSourceImpl globalStore(final GlobalStoreConstraint... constraints) {
		return new GlobalStoreSourceImpl(constraints);
	}
	
	public GlobalStoreSourceImpl globalStore(final GlobalStoreConstraint constraint) {
		return new GlobalStoreSourceImpl(constraint);
	}

	@Override
	public SiteStoreSourceImpl siteStore(final SiteStoreConstraint... constraints) {
		return new SiteStoreSourceImpl(constraints);
	}

	public SiteStoreSourceImpl siteStore(final SiteStoreConstraint constraint) {
		return new SiteStoreSourceImpl(constraint);
	}

	/**
	 * Passing an existing array calls this varargs override with that same array object, since
	 * Java hands arrays to varargs parameters unchanged.
	 */
	@Override
	public TemplateStoreSourceImpl templateStore(final TemplateStoreConstraint... constraints) {
		return new TemplateStoreSourceImpl(constraints);
	}

	public TemplateStoreSourceImpl templateStore(final TemplateStoreConstraint constraint) {
		return new TemplateStoreSourceImpl(constraint);
	}

}
