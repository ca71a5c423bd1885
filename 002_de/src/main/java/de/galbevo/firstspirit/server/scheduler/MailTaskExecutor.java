/*
 * Runs a mail task: renders the task text as a template, then mails it to the task's recipient
 * with the server admin address as reply-to. When the task asks for log files, the executor finds
 * the running control of its own schedule entry and attaches one zip for each task result that
 * finished before the first still-running one. test only renders the text, so template problems
 * surface without any mail being sent. A private evaluator subclass sends the template's log
 * output to this class's logger, adding a stack for endless loops or in debug mode.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Attachment;
import de.galbevo.firstspirit.access.MailHeader;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryState;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ScriptEngineManager;
import de.galbevo.firstspirit.parser.EndlessLoopException;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.server.script.ScriptPermissions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MailTaskExecutor implements TaskExecutor {
    /**
     * A class object used as the logging key for every log call here, including those made by the
     * evaluator.
     */
    private static final Class<?> LOGGER = MailTaskExecutor.class;

    @Override
    public void run(final ScheduleContext context) throws Exception {
        final MailTask mailTask = (MailTask) context.getTask();
        assert mailTask != null : "mail task is null";
        final MailService mailService = context.getConnection().getService(MailService.class);
        // get recipient
        final String recipient = mailTask.getEmail();
        // A null recipient only logs an error, and nothing is sent; an empty string is not
        // checked.
        if (recipient == null) {
            Logging.logError("no recepient specified", LOGGER);
            return;
        }
        // Rendering happens before sending. A parse error does not stop the mail; it becomes the
        // body.
        final String text = parseText(context, mailTask);
        final String subject = mailTask.getSubject();
        Logging.logInfo("sending mail with subject '" + subject + "'", LOGGER);
        final MailHeader.Builder headerBuilder = MailHeader.getBuilder().recipient(recipient);
        headerBuilder.replyTo(context.getConnection().getServerConfiguration().getAdminMail());
        final MailHeader header = headerBuilder.create();
        if (mailTask.getAppendLogFiles()) {
            // attach the logs of the finished tasks
            final ScheduleEntry scheduleEntry = mailTask.getScheduleEntry();
            final List<ScheduleEntryControl> running = scheduleEntry.getRunningEntries();
            ScheduleEntryControl myControl = null;
            for (ScheduleEntryControl control : running) {
                // Picks the first running control whose entry id matches this task's entry; if
                // there is none, the text is sent without attachments below.
                if (control.getScheduleEntry().getId() == scheduleEntry.getId()) {
                    myControl = control;
                    break;
                }
            }
            if (myControl != null) {
                final ScheduleEntryState entryState = myControl.getState();
                final List<TaskResult> taskResults = entryState.getTaskResults();
                final List<Attachment> attachments = new ArrayList<Attachment>();
                for (int i = 0; i < taskResults.size(); i++) {
                    final TaskResult taskResult = taskResults.get(i);
                    // Stops at the first result still running, so only results listed before it
                    // are attached.
                    if (taskResult.getState() == RunState.RUNNING) {
                        break;
                    }
                    try {
                        // The index i becomes part of the log file name, which keeps names apart
                        // when tasks share a name.
                        final File zipFile = zipLog(scheduleEntry, myControl, i, taskResult);
                        if (zipFile != null) {
                            attachments.add(new Attachment(zipFile));
                        }
                    } catch (FileNotFoundException e) {
                        // ignore, continue with the next log
                    }
                }
                mailService.sendMail(header, subject, text, attachments.toArray(new Attachment[attachments.size()]));
                // Returns so that the text-only send below is not made as well.
                return;
            }
            // send only text
            mailService.sendMail(header, subject, text);
        } else {
            // send only text
            mailService.sendMail(header, subject, text);
        }
    }

    @Override
    public void test(final ScheduleContext context) throws Exception {
        final MailTask mailTask = (MailTask) context.getTask();
        assert mailTask != null : "mail task is null";
        // Renders only to surface errors. The text is discarded, and ParsingError is already
        // turned into text by parseText.
        parseText(context, mailTask);
    }

    /**
     * Puts log into zip file.
     *
     * @return File to zip log or null if no log exists
     * @throws FileNotFoundException If no log file exists for this run
     */
    private static File zipLog(
            final ScheduleEntry scheduleEntry,
            final ScheduleEntryControl myControl,
            final int i,
            final TaskResult taskResult
    ) throws IOException {
        // The zip and its entry share this base name, with .zip and .log appended.
        final String filename = getLogFileName(scheduleEntry, myControl, i, taskResult);
        final File zipFile = FileUtilities.createTempFile(filename + ".zip", true);
        final InputStream in = taskResult.getLogfile();
        if (in == null) {
            // Returns null when the result has no log stream; the caller then adds no attachment.
            return null;
        }
        try {
            // The nested finally blocks close the zip stream first, then the log stream, even when
            // copying fails.
            final ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                zipOut.putNextEntry(new ZipEntry(filename + ".log"));
                FileUtilities.copyStream(in, zipOut);
            } finally {
                zipOut.close();
            }
        } finally {
            in.close();
        }
        return zipFile;
    }

    private static String getLogFileName(
            final ScheduleEntry scheduleEntry,
            final ScheduleEntryControl myControl,
            final int i,
            final TaskResult taskResult
    ) {
        // For example, entry 12, control 7, index 0 and task "Gen" give "fs-schedule.12.7.0.Gen"
        // before umlauts are replaced and the name is cleaned without changing case.
        final String filename = "fs-schedule."
                + scheduleEntry.getId()
                + '.'
                + myControl.getId()
                + '.'
                + i
                + '.'
                + taskResult.getTask().getName();
        return FilenameCleaner.makeCleanWithoutCaseChange(FilenameCleaner.replaceUmlauts(filename));
    }

    /**
     * Tries to parse the text and returns the result. If text cannot be parsed the returned value contains the
     * parsing error followed by the original text and the exception is stored in the log.
     *
     * @param context  The {@link ScheduleContext}
     * @param mailTask The {@link MailTask}
     * @return The parsed text
     * @throws IOException If parsed text cannot be printed
     */
    private String parseText(final ScheduleContext context, final MailTask mailTask) throws IOException {
        // Starts as the raw source; it is replaced by the rendered output on success, or by an
        // error report on a ParsingError.
        String text = mailTask.getText();
        try {
            final TemplateDocument doc = Parser.parseTemplate(text);
            // init variables: #task and #context
            final Map<String, Object> vars = new HashMap<String, Object>();
            // These two names are the only variables the template sees.
            vars.put("#context", context);
            vars.put("#task", mailTask);
            final EvaluatorImpl evaluator = new MailEvaluatorImpl(vars);
            // When this feature is on, evaluation runs under the script permissions of the
            // server's script engine manager. The cast requires a server-side connection.
            if (TsFeatures.TS_212160.isEnabled()) {
                final ServerConnection serverConnection = (ServerConnection) context.getConnection();
                final ScriptPermissions permissions = serverConnection.getManager(ScriptEngineManager.class).getScriptPermissions();
                evaluator.setAccessControlContext(permissions.getContext());
            }
            final StringWriter out = new StringWriter();
            // Output is captured in memory and becomes the mail body.
            evaluator.setOut(out);
            doc.print(evaluator);
            text = out.toString();
        } catch (ParsingError parsingError) {
            Logging.logError("cannot parse mail text", parsingError, MailTaskExecutor.class);
            text = "cannot parse mail text:\n"
                    + StringUtil.stackTraceToString(parsingError)
                    + "\n\nSource:\n"
                    + text;
        }
        return text;
    }

    /**
     * Routes the template evaluator's logging to this executor's logger instead of its default
     * output.
     */
    private static class MailEvaluatorImpl extends EvaluatorImpl {
        private boolean _debug;

        MailEvaluatorImpl(final Map<String, Object> vars) {
            super(vars);
        }

        public void setDebugMode(final boolean value) {
            // When on, enhanceMessage appends the evaluator stack to every logged message.
            _debug = value;
        }

        public boolean getDebugMode() {
            return _debug;
        }

        @Override
        protected void _log(final LogLevel logType, String message, final Throwable throwable) {
            // SYSTEM and FATAL both log as fatal, and ERROR is always logged. Lower levels check
            // that they are enabled first, so enhanceMessage, and any stack it builds, is skipped
            // when the level is off.
            switch (logType) {
                case SYSTEM:
                case FATAL:
                    Logging.logFatal(enhanceMessage(message, throwable), throwable, LOGGER);
                    break;
                case ERROR:
                    Logging.logError(enhanceMessage(message, throwable), throwable, LOGGER);
                    break;
                case WARN:
                    if (Logging.isWarnEnabled(LOGGER)) {
                        Logging.logWarning(enhanceMessage(message, throwable), throwable, LOGGER);
                    }
                    break;
                case INFO:
                    if (Logging.isInfoEnabled(LOGGER)) {
                        Logging.logInfo(enhanceMessage(message, throwable), throwable, LOGGER);
                    }
                    break;
                case DEBUG:
                    if (Logging.isDebugEnabled(LOGGER)) {
                        Logging.logDebug(enhanceMessage(message, throwable), throwable, LOGGER);
                    }
                    break;
                case TRACE:
                    if (Logging.isTraceEnabled(LOGGER)) {
                        Logging.logTrace(enhanceMessage(message, throwable), throwable, LOGGER);
                    }
                    break;
                default:
                    // Levels not listed above are dropped.
                    break;
            }
        }

        private String enhanceMessage(String message, final Throwable throwable) {
            if (message == null && throwable != null) {
                // Falls back to the exception text when no message was given.
                message = throwable.toString();
            }

            final boolean endlessLoop = throwable instanceof EndlessLoopException;
            // An endless loop always gets the stack appended, passing that flag to getStack; in
            // debug mode any message does.
            if (endlessLoop || getDebugMode()) {
                message += '\n' + getStack(endlessLoop);
            }
            return message;
        }
    }
}
