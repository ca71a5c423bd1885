/*
 * Runs a schedule entry to generate a page reference and returns a URL for the generated page in
 * the given language. perform uses the entry passed to setScheduleEntry, or else looks one up by
 * name in the project's schedule storage. It narrows the start nodes of user-definable partial
 * generate tasks to the element, executes the entry and waits for it to finish. The base URL comes
 * from setBaseUrl, or else from the first deploy result that carries a target URL, or else from
 * the staging URL plus the entry's folder. The page path from the generate task's URL creator is
 * appended to it, so both setters must be called before perform to take effect.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.DeployTaskInfoBean;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryState;
import de.galbevo.firstspirit.access.schedule.ScheduleStorage;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * An implementation of the {@link de.galbevo.firstspirit.agency.GenerateElementOperation} interface.
 */
public class GenerateElementOperationImpl implements GenerateElementOperation {
    /**
     * A Class object, not a logger instance; it is passed to Logging as the source of each
     * warning.
     */
    private static final Class<GenerateElementOperationImpl> LOGGER = GenerateElementOperationImpl.class;

    private final SpecialistsBroker _broker;
    /**
     * Optional; when null, perform looks up the entry named "generate partly" in the project's
     * schedule storage.
     */
    private ScheduleEntry           _scheduleEntry;
    /**
     * Optional; when null, perform derives the URL from the deploy results or from the staging
     * server.
     */
    private String                  _baseUrl;

    public GenerateElementOperationImpl(final SpecialistsBroker broker) {
        _broker = broker;
    }

    public void setScheduleEntry(final ScheduleEntry scheduleEntry) {
        _scheduleEntry = scheduleEntry;
    }

    public void setBaseUrl(final String baseUrl) {
        _baseUrl = baseUrl;
    }

    /**
     * Returns null when no schedule entry is found or when execution throws
     * ScheduleEntryRunningException.
     */
    public String perform(final PageRef element, final Language language) throws IllegalStateException {
        final ServicesBroker services = _broker.requireSpecialist(ServicesBroker.TYPE);
        final AdminService adminService = services.getService(AdminService.class);
        final ScheduleStorage scheduleStorage = adminService.getScheduleStorage();
        final Project project = element.getProject();
        ScheduleEntry scheduleEntry = _scheduleEntry;
        if (scheduleEntry == null) {
            // no generation plan set, look it up in the storage
            scheduleEntry = scheduleStorage.getScheduleEntry(project, "generate partly");
            if (scheduleEntry == null) {
                Logging.logWarning("ScheduleEntry could not be found", LOGGER);
                return null;
            }
        }

        UrlCreator urlCreator = null;
        GenerateTask generateTask;
        // If the entry has several generate tasks, the URL creator of the last one is kept, and
        // each partial task is narrowed.
        for (final ScheduleTask task : scheduleEntry.getTasks()) {
            if (task instanceof GenerateTask) {
                generateTask = (GenerateTask) task;
                urlCreator = generateTask.getUrlCreatorSpecification().createUrlCreator();
                urlCreator.setUrlPrefix(generateTask.getUrlPrefix());

                if (generateTask.getType() == GenerateTask.Type.Partial && generateTask.getStartnodesDefinableByUser()) {
                    // only the context startnode should be generated
                    final List<IDProvider> startNodes = generateTask.getStartNodes();
                    // The start-node list is emptied and refilled with just this element.
                    startNodes.clear();
                    startNodes.add(element);
                }
            }
        }

        try {
            final ScheduleEntryControl scheduleEntryControl = scheduleEntry.execute();
            // Blocks until the run ends; refresh is then called before the state is read, so that
            // the task results describe the finished run.
            scheduleEntryControl.awaitTermination();
            scheduleEntryControl.refresh();
            String baseUrl = _baseUrl;
            if (baseUrl == null) {
                final ScheduleEntryState state = scheduleEntryControl.getState();
                // current result
                final RunState runState = state.getState();
                // Results are scanned only for SUCCESS or FINISHED_WITH_ERRORS; any other run
                // state leaves baseUrl null and falls through to the staging URL.
                if (runState == RunState.SUCCESS || runState == RunState.FINISHED_WITH_ERRORS) {
                    for (final TaskResult result : state.getTaskResults()) {
                        if (result.getTask() instanceof DeployTask) {
                            final Serializable taskInfoBean = result.getTaskInfoBean();
                            if (taskInfoBean instanceof DeployTaskInfoBean) {
                                final String targetUrl = ((DeployTaskInfoBean) taskInfoBean).getTargetUrl();
                                if (targetUrl != null) {
                                    baseUrl = targetUrl;
                                    // Stops at the first deploy result with a non-null target URL,
                                    // so later deploy tasks are ignored.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (baseUrl == null) {
                // The cast requires the admin service to also implement PublicAccess; if it does
                // not, a ClassCastException is thrown.
                final PublicAccess publicAccess = (PublicAccess) adminService;
                final ManagerProvider managerProvider = publicAccess.getManagerProvider();
                final WebServerManager webServerManager = managerProvider.getManager(WebServerManager.class);
                final ServerManager serverManager = managerProvider.getManager(ServerManager.class);
                baseUrl = AccessImplUtil.getStagingUrl(webServerManager, serverManager, project, true);
                // An empty folder name falls back to the entry id; for example, staging URL S with
                // folder "out" gives S + "/out".
                baseUrl += "/" + (
                    !scheduleEntry.getFolderName().isEmpty() ?
                        scheduleEntry.getFolderName() :
                        scheduleEntry.getId()
                );
            }

            // Removes all trailing slashes, so "base//" becomes "base", and appending the
            // creator's absolute path does not produce a doubled slash.
            baseUrl = baseUrl.replaceAll("/+$", "");
            // With no generate task in the entry there is no creator to build a page path.
            if (urlCreator == null) {
                // return the basic url for a fast link to the folder
                return baseUrl;
            }

            // The project's first template set is used both for the page parameters and for the
            // URL.
            final TemplateSet templateSet = element.getProject().getTemplateSets().get(0);
            final MultiPageParams multiPageParams = element.getMultiPageParams(language, templateSet);
            // An element with zero pages cannot yield a page URL, so only the folder URL is
            // returned.
            if (multiPageParams.getPageCount() <= 0) {
                // return the basic url for a fast link to the folder
                return baseUrl;
            }

            // Only the first page of a multi-page element determines the URL.
            PageParams pageParams = multiPageParams.getPageParams(0);
            // The creator must be initialised with a context before getUrl is called; a new
            // non-release context is created for each call.
            urlCreator.init(new GenerationContext(element.getProject().getUserService(), false));
            // The creator returns an absolute path without the URL prefix, and this path is
            // appended directly to the trimmed base URL.
            return baseUrl + urlCreator.getUrl(element, language, templateSet, pageParams, UrlCreator.ABSOLUTE_URL_NO_PREFIX);
        } catch (ScheduleEntryRunningException e) {
            Logging.logWarning("ScheduleEntry execution failed", e, LOGGER);
            return null;
        }
    }

    /**
     * A minimal context used only to initialise URL creators: it is not a preview, has no base
     * path, serves no file handles and supplies no creator of its own.
     */
    private static class GenerationContext extends AbstractGenerationContext {

        GenerationContext(final UserService userService, final boolean release) {
            super(userService, release);
        }

        protected UrlCreator createUrlCreator(final UserService remoteUserService, final RemoteProjectConfiguration remoteProjectConfiguration) {
            return null;
        }

        @Override
        public boolean isPreview() {
            return false;
        }

        @Override
        public String getBasePath() {
            return null;
        }

        @Override
        public FileHandle getFileHandle(final String path) throws IOException {
            return null;
        }
    }
}
