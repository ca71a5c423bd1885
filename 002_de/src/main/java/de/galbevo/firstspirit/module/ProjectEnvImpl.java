/*
 * A server environment bound to one project: the project id comes from the environment descriptor,
 * and the project is looked up through the server connection on every call. getBroker builds its
 * specialists broker once and reuses it afterwards. Without a project it falls back to the
 * inherited broker. With a project it delegates to the project's user service, runs tasks through
 * the connection's ExecutionManager and supplies a process agent locally. An optional delegate
 * broker, given at construction, is layered on top for local specialist requests.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.ProcessAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ExecutionManager;

import java.util.concurrent.Future;

public class ProjectEnvImpl extends ServerEnvironmentImpl implements ProjectEnvironment {

    private SpecialistsBroker _broker;

    /**
     * Optional; it is null when the three-argument constructor is used.
     */
    private final SpecialistsBroker _delegateBroker;

    public ProjectEnvImpl(ServerConnection connection, EnvironmentDescriptor environmentDescriptor, String version) {
        this(connection, environmentDescriptor, version, null);
    }

    public ProjectEnvImpl(ServerConnection connection, EnvironmentDescriptor environmentDescriptor, String version, SpecialistsBroker delegate) {
        super(connection, environmentDescriptor, version);

        _delegateBroker = delegate;
    }

    @Override
    public long getProjectId() {
        return getDescriptor().getProjectId();
    }

    @Override
    public Project getProject() {
        // Returns whatever the connection yields for the id; getBroker handles a null result.
        return getConnection().getProjectById(getProjectId());
    }

    @Override
    public SpecialistsBroker getBroker() {
        if (_broker == null) {
            final Project project = getProject();

            SpecialistsBroker localBroker = null;
            // No project is available, so the broker of the plain server environment is reused.
            if (project == null) {
                localBroker = super.getBroker();
            } else {
                final ExecutionManager manager = getConnection().getManager(ExecutionManager.class);
                // Adapter that makes the delegating broker submit its named tasks to the
                // ExecutionManager.
                final ConnectionDelegatingSpecialistsBroker.Executor executor = new ConnectionDelegatingSpecialistsBroker.Executor() {
                    @Override
                    public Future<?> execute(final Runnable runnable, final String name) {
                        return manager.execute(runnable, name);
                    }
                };
                localBroker = new DelegatingSpecialistBroker(UserServiceDelegatingSpecialistsBroker.from(project.getUserService(), executor)) {
                    ProcessAgent _processAgent;

                    // Only ProcessAgent is supplied locally; every other type gets null here. The
                    // agent class is loaded by name with this broker class's loader and cached
                    // after the first successful load. If loading or instantiation fails, the
                    // field stays null, null is returned, and the next request tries again.
                    @Override
                    public <S> S requestLocalSpecialist(SpecialistType<S> type) {
                        if (ProcessAgent.TYPE.equals(type)) {
                            if (_processAgent == null) {
                                try {
                                    final GenericClassFactory factory = FactoryRegistry.getFactory(GenericClassFactory.class);
                                    final Class<?> clazz = factory.loadClass(
                                            "de.galbevo.firstspirit.agency.WrapperProcessAgentImpl", getClass().getClassLoader());
                                    _processAgent = (ProcessAgent) clazz.newInstance();
                                } catch (ClassNotFoundException e) {
                                    // no wrapping process agent available
                                } catch (InstantiationException e) {
                                    // no wrapping process agent available
                                } catch (IllegalAccessException e) {
                                    // no wrapping process agent available
                                }
                            }
                            return type.cast(_processAgent);
                        }
                        return null;
                    }
                };
            }

            // With a delegate, the outer broker wraps localBroker and answers local specialist
            // requests through the delegate's requestSpecialist.
            if (_delegateBroker == null) {
                _broker = localBroker;
            } else {
                _broker = new DelegatingSpecialistBroker(localBroker) {
                    @Override
                    public <S> S requestLocalSpecialist(SpecialistType<S> type) {
                        return _delegateBroker.requestSpecialist(type);
                    }
                };
            }
        }

        return _broker;
    }

}
