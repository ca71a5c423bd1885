package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ApplicationAgent;
import de.galbevo.firstspirit.agency.ApplicationAgentImpl;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.LocalizationAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Locale;

/**
 * The Class ApplicationPluginContext groups all of the
 * general context-specific {@link de.galbevo.firstspirit.agency.Specialist} instances.
 */
public class ApplicationPluginContext extends BaseContextImpl {
    /**
     * Fixed at construction and only applied to the localization agent when that agent is first
     * created.
     */
    private final Locale _locale;
    private final Project _project;
    /**
     * Created lazily on the first request and then reused, so every caller of this context shares
     * one instance.
     */
    private LocalizationAgentImpl _localizationAgent;
    private ApplicationAgentImpl _applicationAgent;

    public ApplicationPluginContext(final SpecialistsBroker broker, final Locale locale, final Project project) {
        // No session is passed on, so only the broker backs the specialists that are not created
        // here.
        super(broker);
        _locale = locale;
        _project = project;
    }

    /**
     * Creates a new ApplicationPluginContext using an arbitrary connection/locale without any project.
     *
     * @param connection the connection to use
     * @param locale     the locale
     * @return the ApplicationPluginContext for a special connection/locale/project combination
     */
    public static ApplicationPluginContext from(final Connection connection, final Locale locale) {
        // A null project marks a context that does not belong to any single project.
        return from(connection, locale, null);
    }

    /**
     * Creates a new ApplicationPluginContext using an arbitrary connection/locale with an arbitrary project.
     *
     * @param connection the connection to use
     * @param locale     the locale
     * @param project    the project (may, but must not necessarily be relevant in a certain context)
     * @return the ApplicationPluginContext for a special connection/locale/project combination
     */
    public static ApplicationPluginContext from(Connection connection, Locale locale, final Project project) {
        // The connection is wrapped as a broker, so specialists not created by this class are
        // resolved through that connection.
        SpecialistsBroker broker = ConnectionDelegatingSpecialistsBroker.from(connection);
        return new ApplicationPluginContext(broker, locale, project);
    }

    /**
     * Returns the relevant project for {@link ApplicationPlugin}.
     *
     * @param context the context
     * @return the project for this context or null, if no project is relevant.
     */
    public static Project getProject(final BaseContext context) {
        // use the project if available and return null else.
        if (context instanceof ApplicationPluginContext) {
            // Only this context type carries a project, so any other BaseContext yields null.
            return ((ApplicationPluginContext) context).getProject();
        }

        return null;
    }

    /**
     * Returns the optional project for this context.
     *
     * @return the project or null if not available.
     */
    public Project getProject() {
        return _project;
    }

    @Override
    public <S> S requestSpecialist(final SpecialistType<S> type) {
        // The lazy creation has no synchronization, so concurrent first requests may each build an
        // agent and the last one stored wins.
        if (LocalizationAgent.TYPE.equals(type)) {
            if (_localizationAgent == null) {
                _localizationAgent = LocalizationAgentImpl.createSystemAgent(this);
                // The locale is set once on creation, so the agent starts out with the locale
                // given to the constructor.
                _localizationAgent.setLocale(_locale);
            }

            return type.cast(_localizationAgent);
        }

        if (ApplicationAgent.TYPE.equals(type)) {
            if (_applicationAgent == null) {
                _applicationAgent = ApplicationAgentImpl.from(this);
            }

            return type.cast(_applicationAgent);
        }

        // Every other specialist type is resolved by the base class through the broker.
        return super.requestSpecialist(type);
    }

    @Override
    public <S> S requireSpecialist(final SpecialistType<S> type) throws IllegalStateException {
        // This goes through requestSpecialist, so the two agents created here also count as found.
        final S specialist = requestSpecialist(type);

        if (specialist != null) {
            return specialist;
        }

        // A null from requestSpecialist becomes an exception, so callers of this method never get
        // null back.
        throw new IllegalStateException("No specialist found for '" + type + "'!");
    }
}
