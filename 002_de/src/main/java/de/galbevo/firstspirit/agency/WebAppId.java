/*
 * Identifies the static resources of a web app, either by a global string or by a project plus a
 * web scope. The nested Factory creates the two private implementations. Each implementation
 * compares itself against its public interface rather than its own class, so any GlobalWebAppId or
 * ProjectWebAppId with matching values counts as equal. toString gives a readable tag naming the
 * kind of id and its values.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.module.WebEnvironment;

/**
 * Unique identifier of the static web-app resources for the different webedit UI apps
 */
public interface WebAppId {

    /**
     * Creator methods for the different id-types implementing {@link WebAppId}.
     */
    class Factory {

        /**
         * Creator method for {@link GlobalWebAppId}.
         *
         * @param globalWebAppId The global id to use.
         *
         * @return {@link GlobalWebAppId}
         */
        public static GlobalWebAppId create(String globalWebAppId) {
            // The id must not be null, since equals and hashCode dereference it.
            return new GlobalWebAppIdImpl(globalWebAppId);
        }

        /**
         * Creator method for {@link ProjectWebAppId}
         *
         * @param project  The project to use.
         * @param webScope The scope to use.
         *
         * @return {@link ProjectWebAppId}
         */
        public static ProjectWebAppId create(Project project, WebEnvironment.WebScope webScope) {
            // Neither argument is checked. equals and hashCode dereference the project and
            // hashCode also the scope, so callers pass non-null values.
            return new ProjectWebAppIdImpl(project, webScope);
        }

        private static class ProjectWebAppIdImpl implements ProjectWebAppId {

            private final Project _project;
            private final WebEnvironment.WebScope _webScope;

            private ProjectWebAppIdImpl(Project project, WebEnvironment.WebScope webScope) {
                _project = project;
                _webScope = webScope;
            }

            @Override
            public Project getProject() {
                return _project;
            }

            @Override
            public WebEnvironment.WebScope getWebScope() {
                return _webScope;
            }

            @Override
            public String toString() {
                // The output has the form WebApp[project=<project id>/<scope>].
                return "WebApp[project=" + _project.getId() + '/' + _webScope + ']';
            }

            @Override
            public boolean equals(final Object obj) {
                // Projects match by id, not by object identity, so two Project handles for the
                // same project compare equal. Scopes compare by reference.
                return obj instanceof ProjectWebAppId &&
                        _project.getId() == ((ProjectWebAppId) obj).getProject().getId() &&
                        _webScope == ((ProjectWebAppId) obj).getWebScope();
            }

            @Override
            public int hashCode() {
                return _project.hashCode() ^ _webScope.hashCode();
            }
        }

        private static class GlobalWebAppIdImpl implements GlobalWebAppId {

            private final String _globalId;

            GlobalWebAppIdImpl(String globalId) {
                _globalId = globalId;
            }

            @Override
            public String getGlobalId() {
                return _globalId;
            }

            @Override
            public String toString() {
                return "WebApp[global=" + _globalId + ']';
            }

            @Override
            public boolean equals(final Object obj) {
                // Equal to any GlobalWebAppId whose global id has the same string content.
                return obj instanceof GlobalWebAppId && _globalId.equals(((GlobalWebAppId) obj).getGlobalId());
            }

            @Override
            public int hashCode() {
                return _globalId.hashCode();
            }
        }
    }
}
