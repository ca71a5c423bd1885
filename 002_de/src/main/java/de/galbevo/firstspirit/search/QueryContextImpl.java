/*
 * Supplies query-building factories bound to one project id. Only the select factory receives that
 * id, and the others are created without arguments. Each getter returns a new factory on every
 * call, so callers never share factory state.
 */
package de.galbevo.firstspirit.search;

import de.galbevo.firstspirit.search.query.Query;
import de.galbevo.firstspirit.search.query.QueryContext;
import de.galbevo.firstspirit.search.query.factory.FromFactory;
import de.galbevo.firstspirit.search.query.factory.FromFactoryImpl;
import de.galbevo.firstspirit.search.query.factory.HavingFactory;
import de.galbevo.firstspirit.search.query.factory.HavingFactoryImpl;
import de.galbevo.firstspirit.search.query.factory.ResolvingFactory;
import de.galbevo.firstspirit.search.query.factory.ResolvingFactoryImpl;
import de.galbevo.firstspirit.search.query.factory.SelectFactory;
import de.galbevo.firstspirit.search.query.factory.SelectFactoryImpl;
import de.galbevo.firstspirit.search.query.factory.WithFactory;
import de.galbevo.firstspirit.search.query.factory.WithFactoryImpl;

public class QueryContextImpl implements QueryContext {
    private final long _projectId;

    /**
     * The constructor is package-private, so contexts are created inside this package, for example
     * by SearchServiceImpl.getContext from a project's id.
     */
    QueryContextImpl(final long projectId) {
        _projectId = projectId;
    }

    @Override
    public FromFactory getFromFactory() {
        return new FromFactoryImpl();
    }

    @Override
    public SelectFactory getSelectFactory() {
        return new SelectFactoryImpl(_projectId);
    }

    @Override
    public WithFactory getWithFactory() {
        return new WithFactoryImpl();
    }

    @Override
    public HavingFactory getHavingFactory() {
        return new HavingFactoryImpl();
    }

    @Override
    public ResolvingFactory getResolvingFactory() {
        return new ResolvingFactoryImpl();
    }

    public long getProjectId() {
        return _projectId;
    }

    @findbugs.SuppressWarnings("UPM_UNCALLED_PRIVATE_METHOD")
    private static void test() {
        long id = 1234L;
        // The anonymous subclass with an instance initializer lets SELECT, FROM and WITH be used
        // unqualified. The statement after it builds the same shape through the fields of q, but
        // without the multilingual condition.
        final Query q = new Query(new QueryContextImpl(1L)) {{
            SELECT
                    .elements(
                            FROM.mediaStore(
                                    WITH.id(id).recursive(),
                                    WITH.type().beingAPicture().andBeingMultiLingual()
                            )
                    );
        }};

        q.SELECT.elements(
                q.FROM.mediaStore(
                        q.WITH.id(id).recursive(),
                        q.WITH.type().beingAPicture()
                )
        );
    }
}
