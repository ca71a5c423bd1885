/*
 * Provides a client-side ProjectAppManager: init builds a ClientProjectAppManager whose dynamic
 * proxy sends each call to the server-side manager named "ProjectAppManager" through
 * RemoteManagerCaller. Most methods pass straight through that proxy. The handler methods first
 * fetch DTOs remotely and then build ComponentHandler objects locally, pairing each descriptor
 * with a ProjectEnvImpl made from the caller's ServerConnection and an optional SpecialistsBroker.
 * Only init does real work; callManager is not supported.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ProjectAppManager;
import de.galbevo.firstspirit.module.ComponentHandler;
import de.galbevo.firstspirit.module.EnvironmentDescriptor;
import de.galbevo.firstspirit.module.ProjectAppDTO;
import de.galbevo.firstspirit.module.ProjectEnvImpl;
import de.galbevo.firstspirit.module.ProjectEnvironment;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.CallContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProjectAppManagerProxy implements ManagerCallHandler {

    /**
     * Each call creates a new ClientProjectAppManager with its own handler and proxy; this class
     * caches nothing between calls.
     */
    @Override
    public Object init(final ManagerProvider managerProvider,
                       final ManagerCaller managerCaller) {
        return new ClientProjectAppManager(managerProvider, managerCaller);
    }

    /**
     * Any direct manager call through this handler throws UnsupportedOperationException; work goes
     * through the object that init returns.
     */
    @Override
    public Object callManager(final String managerName,
                              final Method method,
                              final Object[] args,
                              final ClassLoader contextClassLoader,
                              final CallContext callContext) {
        throw new UnsupportedOperationException();
    }

    /**
     * Implements ProjectAppManager over a remote proxy: data queries and install, update and
     * uninstall calls are forwarded unchanged, while component handlers are built locally from the
     * fetched DTOs.
     */
    private static class ClientProjectAppManager implements ProjectAppManager {

        /**
         * Set once in the constructor; every method called on it becomes a remote call to the
         * server-side "ProjectAppManager".
         */
        private ProjectAppManager _serverProjectAppManager;

        @SuppressWarnings({"unchecked", "rawtypes"})
        ClientProjectAppManager(final ManagerProvider managerProvider,
                                final ManagerCaller managerCaller) {

            // The handler is initialised with the same provider and caller before it is passed to
            // RemoteManagerCaller, so the proxy gets a handler that is ready to use.
            final ExtendedClientHandler handler = new ExtendedClientHandler();
            handler.init(managerProvider, managerCaller);


            // The proxy uses this class's classloader and implements only ProjectAppManager; the
            // raw Class array is why the unchecked and rawtypes warnings are suppressed.
            _serverProjectAppManager = (ProjectAppManager) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[]{ProjectAppManager.class},
                new RemoteManagerCaller(managerCaller, "ProjectAppManager", handler));
        }

        @Override
        public void installProjectApp(final String name,
                                      final String projectAppName,
                                      final long projectId) throws IOException {
            _serverProjectAppManager.installProjectApp(name, projectAppName, projectId);
        }

        @Override
        public void uninstallProjectApp(final String name,
                                        final String projectAppName,
                                        final long projectId) {
            _serverProjectAppManager.uninstallProjectApp(name, projectAppName, projectId);
        }

        @Override
        public void updateProjectApp(final String moduleName,
                                     final String componentName,
                                     final long projectId) throws IOException {
            _serverProjectAppManager.updateProjectApp(moduleName, componentName, projectId);
        }

        @Override
        public List<ProjectAppDTO> getProjectAppUsages(final String moduleName,
                                                       final String componentName) {
            return _serverProjectAppManager.getProjectAppUsages(moduleName, componentName);
        }

        @Override
        public boolean isProjectAppInstalled(final String moduleName,
                                             final String componentName,
                                             final long projectId) {
            return _serverProjectAppManager.isProjectAppInstalled(moduleName, componentName, projectId);
        }

        @Override
        public ProjectAppDTO getProjectAppDto(final String moduleName,
                                              final String componentName,
                                              final long projectId) {
            return _serverProjectAppManager.getProjectAppDto(moduleName, componentName, projectId);
        }

        /**
         * Builds a project-scoped environment for one app: the module and component names come
         * from the descriptor, and the project id and installed version come from the DTO. The
         * broker may be null, because the shorter overloads pass null.
         */
        private ProjectEnvironment getEnvironment(final ProjectAppDTO appDTO,
                                                  final ServerConnection conn,
                                                  final SpecialistsBroker delegate) {
            final ProjectAppDescriptor paDescr = appDTO.getDescriptor();
            final EnvironmentDescriptor envDescr = new EnvironmentDescriptor(
                paDescr.getModuleName(), paDescr.getName(), ComponentDescriptor.Scope.PROJECT, appDTO.getProjectId(), null);
            return new ProjectEnvImpl(conn, envDescr, appDTO.getInstalledVersion(), delegate);
        }

        /**
         * Same as the five-argument overload with a null SpecialistsBroker.
         */
        @Override
        public ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> getProjectAppHandler(String moduleName, String componentName, long projectId, ServerConnection conn) {
            return getProjectAppHandler(moduleName, componentName, projectId, conn, null);
        }

        @Override
        public ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> getProjectAppHandler(
            String moduleName, String componentName, long projectId, ServerConnection conn,
            SpecialistsBroker delegate) {
            // One remote round trip; a null DTO leads to a null descriptor below.
            final ProjectAppDTO appDTO = _serverProjectAppManager.getProjectAppDto(moduleName, componentName, projectId);
            final ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> ch = new ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>();
            final ProjectAppDescriptor descr = appDTO != null ? appDTO.getDescriptor() : null;

            // Only a present, known descriptor gets an environment. A null DTO, a null descriptor
            // or an unknown descriptor gives a handler initialised with a null environment, so
            // getProjectAppDto returning null yields ch.init(null, null).
            if (descr != null && !descr.isUnknown()) {
                final ProjectEnvironment env = getEnvironment(appDTO, conn, delegate);
                ch.init(descr, env);
            } else {
                ch.init(descr, null);
            }

            return ch;
        }

        @Override
        public Set<ProjectAppDTO> getProjectAppDtos(long projectId) {
            return _serverProjectAppManager.getProjectAppDtos(projectId);
        }

        /**
         * Same as the three-argument overload with a null SpecialistsBroker.
         */
        @Override
        public Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> getProjectAppHandlers(long projectId, ServerConnection conn) {
            return getProjectAppHandlers(projectId, conn, null);
        }

        /**
         * Builds one handler per DTO that the server returns for the project. For a descriptor
         * marked unknown, the handler is built here with a full environment, whereas the
         * single-app lookup gives unknown descriptors a null environment. Known descriptors go
         * through getProjectAppHandler, which fetches the DTO again, so three known apps cost one
         * getProjectAppDtos call plus three getProjectAppDto calls.
         */
        @Override
        public Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> getProjectAppHandlers(
            final long projectId, final ServerConnection conn, final SpecialistsBroker delegate) {
            final Set<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>> result = new HashSet<ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>>();
            for (final ProjectAppDTO appDTO : this.getProjectAppDtos(projectId)) {
                final ProjectAppDescriptor descr = appDTO.getDescriptor();
                if (descr.isUnknown()) {
                    final ComponentHandler<ProjectAppDescriptor, ProjectEnvironment> cHandler = new ComponentHandler<ProjectAppDescriptor, ProjectEnvironment>();
                    final ProjectEnvironment env = this.getEnvironment(appDTO, conn, delegate);
                    cHandler.init(descr, env);
                    result.add(cHandler);
                } else {
                    result.add(this.getProjectAppHandler(descr.getModuleName(), descr.getName(), projectId, conn, delegate));
                }
            }
            return result;
        }

        @Override
        public FileSystem<?> getConfDir(final String moduleName,
                                        final String componentName,
                                        final long projectId) {
            return _serverProjectAppManager.getConfDir(moduleName, componentName, projectId);
        }

        @Override
        public Collection<Long> batchUpdate(final Collection<String> componentIdentifiers) {
            return _serverProjectAppManager.batchUpdate(componentIdentifiers);
        }
    }
}
