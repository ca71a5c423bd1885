/*
 * Runs a scheduled check of the server's available update builds against the local build and, when
 * newer ones pass the task's filters, either mails a notice or mails, posts a message and starts
 * the update on its own thread. The run method reads the task and server manager from the schedule
 * context, stops as failed on any unmet precondition, filters builds through acceptBuild, and
 * gathers recipients through appendEmailRecipient. The test method repeats only the pull-update
 * check and the build query. Both end by setting the context state.
 */
package de.galbevo.firstspirit.server.scheduler.update;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.schedule.ServerUpdateTask;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.manager.BuildInfo;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ServerUpdateTaskExecutor implements TaskExecutor {

    /**
     * A Class object, not a logger instance, passed to each Logging call as its category.
     */
    private static final Class<?> LOGGER = ServerUpdateTaskExecutor.class;

    @Override
    public void run(final ScheduleContext context) throws Exception {
        // The failed state is set before throwing so the scheduler sees the failure both as a
        // state and as an exception.
        final ServerUpdateTask task = (ServerUpdateTask) context.getTask();
        if (task == null) {
            context.setStateToFailed();
            throw new IllegalStateException("Expected not null ServerUpdateTask. Could not run server update.");
        }

        // check if server pull-update enabled
        final ServerManager serverManager = ((ManagerProvider) context.getConnection()).getManager(ServerManager.class);
        // When pull update is off the run ends as failed before any build list is requested; test
        // applies the same guard.
        if (!serverManager.isPullUpdateEnabled()) {
            context.logError("Server pull update disabled or login and password not set in fs-server.conf");
            context.setStateToFailed();
            return;
        }

        // only run on wrapped server
        if (!serverManager.isWrapped()) {
            // Only run requires a wrapped server; test skips this check.
            context.logError("Server update not possible. Server is not wrapped.");
            context.setStateToFailed();
            return;
        }

        // RISO mode decides which build modes acceptBuild lets through.
        final boolean risoMode = serverManager.isRisoMode();
        final BuildInfo serverBuild = serverManager.getServerBuild();
        Logging.logInfo("Loading FirstSpirit version information from update service, local server version is: " + toString(serverBuild), LOGGER);

        final List<BuildInfo> newerBuilds = new ArrayList<>();
        for (final BuildInfo build : serverManager.getUpdateBuilds()) {
            // A build is kept only if acceptBuild admits it and compareTo ranks it above the local
            // build. For example, with local major 5, minor 2, release 10 and release updates
            // allowed, builds 5.2.10 and 5.2.12 yield only 5.2.12, while 5.3.0 is dropped by
            // acceptBuild.
            if (acceptBuild(task, serverBuild, build, risoMode)) {
                // found newer version?
                if (build.compareTo(serverBuild) >= 1) {
                    // server needs update
                    newerBuilds.add(build);
                }
            }
        }

        if (!newerBuilds.isEmpty()) {
            // Entry 0 is the first kept build in the order getUpdateBuilds returns it; that same
            // entry is named in the mails and is the update target.
            Logging.logInfo("There are " + newerBuilds.size() + " newer FirstSpirit server versions available, latest is: " + toString(newerBuilds.get(0)), LOGGER);

            final MailService mailService = context.getConnection().getService(MailService.class);

            // The TreeSet drops duplicate addresses that appear in both the schedule entry email
            // and the admin mail property, and sorts the joined list.
            final Set<String> recipients = new TreeSet<>();
            appendEmailRecipient(recipients, context.getTask().getScheduleEntry().getEmail());
            final String adminMail = serverManager.getProperty(ServerManager.PROP_ADMIN_MAIL);
            appendEmailRecipient(recipients, adminMail);
            // With no address from either source, the run fails before any mail is sent or any
            // update is started.
            if (recipients.isEmpty()) {
                context.logError("Unable to send server update email. Empty recipients.");
                context.setStateToFailed();
                return;
            }
            // An empty admin mail only warns, because the schedule entry address alone is enough
            // to continue.
            if (adminMail.isEmpty()) {
                context.logWarning("Empty fs-server.conf property: " + ServerManager.PROP_ADMIN_MAIL);
            }

            if (task.getNotifyOnly()) {
                // just notify
                final String subject = "FirstSpirit server '" + getServerName(serverManager) + "' new version available: " + toString(newerBuilds.get(0));
                final StringBuilder message = new StringBuilder("FirstSpirit server '" + getServerName(serverManager) + "' new version(s) available:");
                for (final BuildInfo build : newerBuilds) {
                    message.append("\n- ").append(toString(build));
                }
                message.append("\n\nCurrent FirstSpirit server version: ").append(toString(serverBuild));
                // The recipient set is joined with ";", the same separator appendEmailRecipient
                // splits on.
                mailService.sendMail(StringUtil.implode(recipients, ";"), subject, message.toString());
            } else {
                // notify and update async
                final String subject = "Updating FirstSpirit server '" + getServerName(serverManager) + "' to version: " + toString(newerBuilds.get(0));
                Logging.logInfo(subject, LOGGER);
                final StringBuilder message = new StringBuilder(subject);
                message.append("\nCurrent FirstSpirit server version: ").append(toString(serverBuild));
                mailService.sendMail(StringUtil.implode(recipients, ";"), subject, message.toString());
                // Besides the mail, a server message announces the update before the update thread
                // starts.
                final MessageManager messageManager = ((ManagerProvider) context.getConnection())
                        .getManager(MessageManager.class);
                messageManager.postMessage(subject, "FirstSpirit server");

                // run update async
                Thread t = new Thread("ServerUpdater") {
                    @Override
                    public void run() {
                        try {
                            // The update runs on a separate thread. run marks the task successful
                            // right after start without waiting, so a failing update never changes
                            // the task state. An IOException is rethrown as IllegalStateException
                            // and ends only that thread.
                            serverManager.updateServer(newerBuilds.get(0), task.getUpdateModules(), true);
                        } catch (final IOException e) {
                            throw new IllegalStateException("Error updating server - " + e, e);
                        }
                    }
                };
                t.start();
            }
        } else {
            Logging.logInfo("FirstSpirit server is up-to-date, no newer version available", LOGGER);
        }

        // done
        context.setStateToSuccess();
    }

    /**
     * Checks only that pull update is enabled and that getUpdateBuilds returns without throwing;
     * it sends no mail and starts no update.
     */
    @Override
    public void test(final ScheduleContext context) throws Exception {
        final ServerUpdateTask task = (ServerUpdateTask) context.getTask();
        if (task == null) {
            context.setStateToFailed();
            throw new IllegalStateException("Expected not null ServerUpdateTask. Could not run server update.");
        }

        // check if server pull-update enabled
        final ServerManager serverManager = ((ManagerProvider) context.getConnection()).getManager(ServerManager.class);
        if (!serverManager.isPullUpdateEnabled()) {
            context.logError("Server pull update disabled or login and password not set in fs-server.conf");
            context.setStateToFailed();
            return;
        }

        // invoke
        serverManager.getUpdateBuilds();

        // done
        context.setStateToSuccess();
    }

    private static String toString(final BuildInfo build) {
        // Used for every version shown in log lines, subjects and mail bodies.
        return build.getHumanReadableVersionString();
    }

    private static String getServerName(final ServerManager serverManager) {
        // Falls back from SYMBOLIC_HOSTNAME to HOSTNAME to HOST, moving on only when the previous
        // property is empty.
        String serverName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
        if (serverName.isEmpty()) {
            serverName = serverManager.getProperty("HOSTNAME");
        }
        if (serverName.isEmpty()) {
            serverName = serverManager.getProperty("HOST");
        }
        return serverName;
    }

    private static void appendEmailRecipient(final Set<String> recipients, final String recipient) {
        // A null recipient is skipped. Otherwise each ";"-separated part is trimmed and added, so
        // "a@x; b@x" gives "a@x" and "b@x".
        if (recipient != null) {
            for (final String r : recipient.split(";")) {
                recipients.add(r.trim());
            }
        }
    }

    /**
     * Filters in order: the build mode must match the server's RISO mode, major and minor must
     * equal the local build, and the release must match too unless the task allows release
     * updates. For a local 5.2.10 with release updates off, 5.2.12 is rejected and 5.2.10 passes.
     */
    private static boolean acceptBuild(
            final ServerUpdateTask task,
            final BuildInfo serverBuild,
            final BuildInfo build,
            final boolean risoMode) {
        // filter build if not installable locally
        if (risoMode && build.getMode() == BuildInfo.Mode.LEGACY) {
            return false;
        }
        if (!risoMode && build.getMode() == BuildInfo.Mode.RISO) {
            return false;
        }

        // filter by major & minor
        if (serverBuild.getMajor() != build.getMajor() || serverBuild.getMinor() != build.getMinor()) {
            return false;
        }

        // major & minor are equal; filter by release
        if (!task.getUpdateRelease()) {
            // With release updates off, only builds of the local release pass this filter.
            return serverBuild.getRelease() == build.getRelease();
        }

        return true;
    }
}
