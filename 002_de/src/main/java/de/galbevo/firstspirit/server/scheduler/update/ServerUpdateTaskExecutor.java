/*
 * Runs a scheduled server-update task: it checks the task and the server manager (pull update
 * enabled, server wrapped), keeps the offered builds that fit the server's mode and version line
 * and compare newer than the running build, then either mails a notice listing them or mails,
 * posts a message and starts a background thread that updates to the first of them. Every early
 * exit marks the context failed; otherwise the context ends as success, even while the update
 * thread is still running. test() only repeats the pull-update check and fetches the update list.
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

/**
 * A {@link TaskExecutor task executor} that performs server updates.
 */
public class ServerUpdateTaskExecutor implements TaskExecutor {

  private static final Class<?> LOGGER = ServerUpdateTaskExecutor.class;

  @Override
  public void run(final ScheduleContext context) throws Exception {
    // The task is cast without a type check, so any other task type throws ClassCastException
    // here; a null task marks the run failed before throwing.
    final ServerUpdateTask task = (ServerUpdateTask) context.getTask();

    if (task == null) {
      context.setStateToFailed();
      throw new IllegalStateException("Expected not null ServerUpdateTask. Could not run server update.");
    }

    // The connection must also be a ManagerProvider; the server manager obtained here drives every
    // later step.
    final ServerManager serverManager = ((ManagerProvider) context.getConnection()).getManager(ServerManager.class);

    // check if the pull update is enabled
    if (!serverManager.isPullUpdateEnabled()) {
      context.logError("Server pull update disabled or login and password not set in fs-server.conf");
      context.setStateToFailed();
      return;
    }

    // check if the server is wrapped for updating
    if (!serverManager.isWrapped()) {
      context.logError("Server update not possible. Server is not wrapped.");
      context.setStateToFailed();
      return;
    }

    // Server mode and current build are read once and used both by acceptBuild and for the
    // newer-than comparison below.
    final boolean risoMode = serverManager.isRisoMode();
    final BuildInfo serverBuild = serverManager.getServerBuild();

    // get available updates from server manager
    Logging.logInfo("Loading FirstSpirit version information from update service, local server version is: "
      + toString(serverBuild), LOGGER);
    // Keeps the order of getUpdateBuilds(); element 0 is the build that is reported and installed
    // later.
    final List<BuildInfo> newerBuilds = new ArrayList<>();

    // filter update list according to task and server
    for (final BuildInfo build : serverManager.getUpdateBuilds()) {
      if (acceptBuild(task, serverBuild, build, risoMode)) {
        // check if remote release is newer than local
        if (build.compareTo(serverBuild) >= 1) {
          newerBuilds.add(build);
        }
      }
    }

    if (!newerBuilds.isEmpty()) {
      Logging.logInfo("There are " + newerBuilds.size()
        + " newer FirstSpirit server versions available, latest is: " + toString(newerBuilds.get(0)), LOGGER);

      final MailService mailService = context.getConnection().getService(MailService.class);
      // A TreeSet removes duplicates and sorts, so an address given both in the schedule entry and
      // as admin mail is sent to once.
      final Set<String> recipients = new TreeSet<>();

      appendEmailRecipient(recipients, context.getTask().getScheduleEntry().getEmail());
      final String adminMail = serverManager.getProperty(ServerManager.PROP_ADMIN_MAIL);
      appendEmailRecipient(recipients, adminMail);

      // Both sources may be null, blank or only separators, leaving no recipient; the run then
      // fails instead of mailing nobody.
      if (recipients.isEmpty()) {
        context.logError("Unable to send server update email. Empty recipients.");
        context.setStateToFailed();
        return;
      }

      // A missing admin mail only warns, because the schedule entry already supplied at least one
      // recipient.
      if (adminMail.isEmpty()) {
        context.logWarning("Empty fs-server.conf property: " + ServerManager.PROP_ADMIN_MAIL);
      }

      // In notify-only mode the server is left untouched and the mail lists every newer build plus
      // the current one.
      if (task.getNotifyOnly()) {
        // notify only
        final String subject = "FirstSpirit server '" + getServerName(serverManager) +
            "' new version available: " + toString(newerBuilds.get(0));
        final StringBuilder message = new StringBuilder("FirstSpirit server '" +
            getServerName(serverManager) + "' new version(s) available:");
        for (BuildInfo build : newerBuilds) {
          message.append("\n- ").append(toString(build));
        }
        message.append("\n\nCurrent FirstSpirit server version: ").append(toString(serverBuild));
        mailService.sendMail(StringUtil.implode(recipients, ";"), subject, message.toString());
      } else {
        // notify, then update the server to the latest build in a separate thread
        final String subject = "Updating FirstSpirit server '" + getServerName(serverManager) +
            "' to version: " + toString(newerBuilds.get(0));
        Logging.logInfo(subject, LOGGER);
        final StringBuilder message = new StringBuilder(subject);
        message.append("\nCurrent FirstSpirit server version: ").append(toString(serverBuild));
        mailService.sendMail(StringUtil.implode(recipients, ";"), subject, message.toString());

        // Besides the mail, a server message is posted with the same subject text.
        final MessageManager messageManager = ((ManagerProvider) context.getConnection()).getManager(MessageManager.class);
        messageManager.postMessage(subject, "FirstSpirit server");

        // The update runs on its own thread so run() can return; an IOException there becomes an
        // IllegalStateException in that thread and never reaches the schedule context.
        final Thread t = new Thread("ServerUpdater") {
          @Override
          public void run() {
            try {
              serverManager.updateServer(newerBuilds.get(0), task.getUpdateModules(), true);
            } catch (IOException e) {
              throw new IllegalStateException("Error updating server - " + e, e);
            }
          }
        };

        // The thread is not joined, so the success state below says nothing about whether the
        // update itself worked.
        t.start();
      }
    } else {
      Logging.logInfo("FirstSpirit server is up-to-date, no newer version available", LOGGER);
    }

    // finally set state
    context.setStateToSuccess();
  }

  /**
   * Dry run: validates the task and pull-update setting and fetches the update list without
   * filtering, mailing or updating.
   */
  @Override
  public void test(final ScheduleContext context) throws Exception {
    final ServerUpdateTask task = (ServerUpdateTask) context.getTask();

    if (task == null) {
      context.setStateToFailed();
      throw new IllegalStateException("Expected not null ServerUpdateTask. Could not run server update.");
    }

    final ServerManager serverManager = ((ManagerProvider) context.getConnection()).getManager(ServerManager.class);

    // check if the pull update is enabled
    if (!serverManager.isPullUpdateEnabled()) {
      context.logError("Server pull update disabled or login and password not set in fs-server.conf");
      context.setStateToFailed();
      return;
    }

    // The returned list is discarded; the call is made so that any failure to reach the update
    // service surfaces as an exception from test().
    serverManager.getUpdateBuilds();
    context.setStateToSuccess();
  }

  private static String toString(final BuildInfo build) {
    return build.getHumanReadableVersionString();
  }

  /**
   * Falls back from SYMBOLIC_HOSTNAME to HOSTNAME to HOST, taking the first non-empty value; if
   * all three are empty the empty string is returned.
   */
  private static String getServerName(final ServerManager serverManager) {
    String serverName = serverManager.getProperty("SYMBOLIC_HOSTNAME");
    if (serverName.isEmpty()) {
      serverName = serverManager.getProperty("HOSTNAME");
    }
    if (serverName.isEmpty()) {
      serverName = serverManager.getProperty("HOST");
    }

    return serverName;
  }

  /**
   * Splits on ";" and trims each part, skipping empty ones; for example " a ; ;b" adds "a" and
   * "b", and a null recipient adds nothing.
   */
  private static void appendEmailRecipient(final Set<String> recipients, final String recipient) {
    if (recipient != null) {
      for (final String r : recipient.split(";")) {
        final String trimmed = r.trim();
        if (!trimmed.isEmpty()) {
          recipients.add(trimmed);
        }
      }
    }
  }

  /**
   * Decides whether an offered build fits this server: mode must match (a RISO server takes no
   * LEGACY builds and vice versa), major and minor must equal the server's, and the release must
   * also be equal unless the task allows release updates. Example: server 5.2 release 3 accepts
   * 5.2 release 4 only with getUpdateRelease() true, and never accepts 5.3.
   */
  private static boolean acceptBuild(final ServerUpdateTask task, final BuildInfo serverBuild,
                                     final BuildInfo build, final boolean risoMode)
  {
    // reject all non riso versions if server is in riso mode
    if (risoMode && build.getMode() == BuildInfo.Mode.LEGACY) {
      return false;
    }

    // reject all riso versions if server is in non riso mode
    if (!risoMode && build.getMode() == BuildInfo.Mode.RISO) {
      return false;
    }

    // only accept same major and minor version
    if (serverBuild.getMajor() == build.getMajor() && serverBuild.getMinor() == build.getMinor()) {
      if (!task.getUpdateRelease()) {
        // if we do not want to update the release then check for same
        return serverBuild.getRelease() == build.getRelease();
      }

      // update release is generally possible
      return true;
    }

    return false;
  }

}
