/*
 * Adds an overload for each store source implementation to the common store visitor, so one
 * visitor can process both constraints and sources.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.search.query.source.ContentStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.GlobalStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.MediaStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.PageStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.SiteStoreSourceImpl;
import de.galbevo.firstspirit.search.query.source.TemplateStoreSourceImpl;

public interface ElementConstraintVisitor extends CommonStoreConstraintVisitor {

    /**
     * Fallback for the base type. A more specific overload wins whenever the argument's static
     * type matches one.
     */
    @Deprecated
    void visit(ElementConstraint elementTypeConstraint);

    /**
     * Sources arrive as concrete classes, so each new source class needs its own overload here.
     */
    void visit(ContentStoreSourceImpl forContentStore);

    void visit(MediaStoreSourceImpl forMediaStore);

    void visit(GlobalStoreSourceImpl globalStoreSourceImpl);

    void visit(PageStoreSourceImpl pageStoreSourceImpl);

    void visit(SiteStoreSourceImpl siteStoreSourceImpl);

    void visit(TemplateStoreSourceImpl templateStoreSourceImpl);

}
