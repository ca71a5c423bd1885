/*
 * Finds elements the current user changed or created within the last four weeks, skipping sections
 * and bodies, and serves them in batches. start builds the query text with createQuery, runs it
 * through the query agent with per-project, per-user settings, and keeps the result iterator.
 * getNext then drops deleted elements and elements the user may not see. Only returned elements
 * are counted, so the total grows as batches are read.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.QueryAgent;
import de.galbevo.firstspirit.agency.QueryAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.query.fsql.Comparator;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import org.apache.commons.lang.time.FastDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HomepageReportEditedProvider implements HomepageReportProvider<IDProvider> {

    private static final List<Class<? extends IDProvider>> IGNORED_TYPES = Arrays.asList(Section.class, Body.class);
    /**
     * The long literal in the last factor keeps the product of 2,419,200,000 out of int
     * arithmetic, where it would pass the int maximum of 2,147,483,647; the first five factors
     * give 2,419,200, which still fits in an int.
     */
    private static final long LIMIT = 4 * 7 * 24 * 60 * 60 * 1000L; //4 weeks

    /**
     * A fourteen-digit, year-first timestamp pattern used for the date bounds in the query text.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private final SpecialistsBroker _broker;

    private int _total;

    private Iterator<IDProvider> _iterator;

    HomepageReportEditedProvider(final SpecialistsBroker broker) {
        this._broker = broker;
    }


    @Override
    public void start(final BaseContext context) {
        // The total is reset here and then counted up by getNext.
        _total = 0;
        
        final String query = createQuery(_broker);
        final long projectId = _broker.requireSpecialist(ProjectAgent.TYPE).getId();
        // The search settings use the context's user, while createQuery takes the user from the
        // broker.
        final User user = context.requireSpecialist(UserAgent.TYPE).getUser();
        final SearchSettings settings = new SearchSettings(projectId, user.getId());
        settings.setOrder(FsNamespace.Var.CHANGE_DATE_LATEST, true);

        final QueryAgentImpl queryAgent = (QueryAgentImpl)_broker.requireSpecialist(QueryAgent.TYPE);

        final Iterable<IDProvider> idProviders = queryAgent.answer(query, settings);

        _iterator = idProviders.iterator();
    }


    @Override
    public void close() {
        _total = 0;
        _iterator = null;
    }

    @Override
    public boolean isRunning() {
        // The provider stays running until the iterator is exhausted, even when every remaining
        // element would be filtered out.
        return _iterator != null && _iterator.hasNext();
    }

    @Override
    public int getTotal() {
        return _total;
    }

    @Override
    public List<IDProvider> getNext(final int count) {
        final List<IDProvider> results = new ArrayList<IDProvider>();
        if (_iterator != null) {
            while (_iterator.hasNext() && results.size() < count) {
                final IDProvider element = _iterator.next();

                // Keeps an element only if it is not deleted and either does not support
                // permissions or lets the user see it. Skipped elements are consumed but not
                // counted toward count, so one call may read more than count results.
                if (!element.isDeleted() && !(element.isPermissionSupported() && !element.getPermission().canSee())) {
                    results.add(element);
                    _total++;
                }
            }
        }

        // An empty list, never null, comes back when the provider is not started, closed or
        // exhausted.
        return results;
    }

    static String createQuery(final SpecialistsBroker broker) {
        final StringBuilder query = new StringBuilder();

        // Exclude some IDProvider from query
        for (final Class<? extends IDProvider> type : IGNORED_TYPES) {
            // Each ignored type adds a not-equal clause and a trailing and, so these clauses chain
            // onto the bracketed author and date filter below.
            query.append(FsNamespace.Var.TYPE.reference()).append(Comparator.NOT_EQUAL.text()).append(type.getSimpleName());
            query.append(" and ");
        }

        // Filter authors and date
        final Date date = new Date(System.currentTimeMillis() - LIMIT);
        final User user = broker.requireSpecialist(UserAgent.TYPE).getUser();
        final String time = DATE_FORMAT.format(date);
        // The outer brackets keep the or between the edited and created branches from binding
        // against the type exclusions.
        query.append('(');

        //User has edited elements
        query.append('(').append(FsNamespace.Var.CHANGED_BY.reference()).append(Comparator.EQUAL.text()).append(user.getId())
            .append(" and ").append(FsNamespace.Var.CHANGE_DATE.reference())
            .append(Comparator.GREATER_OR_EQUAL.text()).append(time).append(')');

        query.append(" or ");

        //User has created elements
        query.append('(').append(FsNamespace.Var.CREATED_BY.reference()).append(Comparator.EQUAL.text()).append(user.getId())
            .append(" and ").append(FsNamespace.Var.CREATION_DATE.reference())
            .append(Comparator.GREATER_OR_EQUAL.text()).append(time).append(')');

        query.append(')');

        return query.toString();
    }


}
