/*
 * Sends one scheduled mail. The task text is evaluated as a template, with the schedule context
 * and the task bound as variables. The mail goes to the task's address, with the server's admin
 * mail as reply-to. When log appending is on, each result finished so far in the current run of
 * the schedule entry is attached as a zipped log. test only evaluates the text. The nested
 * evaluator writes template log messages to this class's log category, adding the output of
 * fs_access_099 on endless-loop errors or in debug mode.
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

/**
 * Executor for mail tasks.
 */
public class MailTaskExecutor implements TaskExecutor {
	/**
	 * Class used as the log category for every message here, including those from the nested
	 * evaluator.
	 */
	private static final Class<?> LOGGER = MailTaskExecutor.class;

	@Override
	public void run(final ScheduleContext context) throws Exception {
		final MailTask mailTask = (MailTask) context.getTask();
		assert mailTask != null : "mail task is null";
		final MailService mailService = (MailService) context.getConnection().getService(MailService.class);
		String recipient = mailTask.getEmail();
		// Without an address nothing is evaluated or sent; the run ends normally after logging,
		// with no exception.
		if (recipient == null) {
			Logging.logError("no recepient specified", LOGGER);
			return;
		}
		// Evaluated before the header is built; a template parse error does not stop the mail, it
		// becomes the body (see parseText).
		String body = parseText(context, mailTask);
		String subject = mailTask.getSubject();
		Logging.logInfo("sending mail with subject '" + subject + '\'', LOGGER);
		final MailHeader.Builder headerBuilder = MailHeader.getBuilder().recipient(recipient);
		// Replies go to the admin mail from the server configuration.
		headerBuilder.replyTo(context.getConnection().getServerConfiguration().getAdminMail());
		MailHeader header = headerBuilder.create();
		if (mailTask.getAppendLogFiles()) {
			ScheduleEntry scheduleEntry = mailTask.getScheduleEntry();
			// Takes the first running control whose entry id equals this task's entry id; if none
			// matches, the mail is sent without attachments.
			final List<ScheduleEntryControl> running = scheduleEntry.getRunningEntries();
			ScheduleEntryControl myControl = null;
			for (final ScheduleEntryControl control : running) {
				if (control.getScheduleEntry().getId() == scheduleEntry.getId()) {
					myControl = control;
					break;
				}
			}
			if (myControl != null) {
				final ScheduleEntryState entryState = myControl.getState();
				final List<TaskResult> taskResults = entryState.getTaskResults();
				List<Attachment> attachments = new ArrayList<>();
				// Results are visited in list order, and the index i becomes part of each
				// attachment name.
				for (int i = 0; i < taskResults.size(); i++) {
					final TaskResult taskResult = taskResults.get(i);
					// Stops at the first result still running, so only results before it are
					// attached; with results finished, finished, running, at most two zips are
					// built.
					if (taskResult.getState() == RunState.RUNNING) {
						break;
					}
					// A missing log file only drops that attachment; any other IOException ends
					// the run before any mail is sent.
					try {
						final File zipFile = zipLog(scheduleEntry, myControl, i, taskResult);
						// A result with no log stream yields null and is skipped.
						if (zipFile != null) {
							attachments.add(new Attachment(zipFile));
						}
					} catch (FileNotFoundException e) {
						// ignore
					}
				}
				// The mail is sent once, after all zips are built, with however many attachments
				// were made, possibly none.
				mailService.sendMail(header, subject, body, attachments.toArray(new Attachment[attachments.size()]));
			} else {
				mailService.sendMail(header, subject, body, new Attachment[0]);
			}
		} else {
			mailService.sendMail(header, subject, body, new Attachment[0]);
		}
	}

	@Override
	public void test(ScheduleContext context) throws Exception {
		final MailTask mailTask = (MailTask) context.getTask();
		assert mailTask != null : "mail task is null";
		// Only checks that the text evaluates; the result is dropped, and a parse error is logged
		// rather than thrown.
		parseText(context, mailTask);
	}

	/**
	 * Writes one result's log stream into a new temp zip holding a single entry and returns it, or
	 * null when the result has no log stream.
	 */
	private static File zipLog(final ScheduleEntry scheduleEntry, final ScheduleEntryControl myControl, final int i, final TaskResult taskResult) throws IOException {
		String filename = getLogFileName(scheduleEntry, myControl, i, taskResult);
		File zipFile = FileUtilities.createTempFile(filename + ".zip", true);
		final InputStream in = taskResult.getLogfile();
		if (in == null) {
			return null;
		}
		// Nested finally blocks close the zip stream first, which writes the zip directory, then
		// the log input stream, also when copying fails.
		try {
			ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				// The entry has the zip's base name with .log appended, e.g.
				// fs-schedule.12.34.0.Backup.log inside fs-schedule.12.34.0.Backup.zip.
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

	private static String getLogFileName(final ScheduleEntry scheduleEntry, final ScheduleEntryControl myControl, final int i, final TaskResult taskResult) {
		// Builds fs-schedule.<entry id>.<control id>.<result index>.<task name>; entry 12, control
		// 34, index 0 and task Backup give fs-schedule.12.34.0.Backup before cleaning.
		final String filename = "fs-schedule." + scheduleEntry.getId() + '.' + myControl.getId() + '.' + i + '.' + taskResult.getTask().getName();
		// Umlauts are replaced first, then the name is cleaned for file use with its case kept.
		return FilenameCleaner.makeCleanWithoutCaseChange(FilenameCleaner.replaceUmlauts(filename));
	}

	/** Evaluates the mail text as a template; on a parse error the error and the source are returned instead. */
	private String parseText(final ScheduleContext context, final MailTask mailTask) throws IOException {
		// Kept as the raw source so the error branch can append it.
		String text = mailTask.getText();
		try {
			final TemplateDocument doc = Parser.parseTemplate(text);
			Map<String, Object> vars = new HashMap<>();
			// Templates reach the schedule context as #context and the mail task as #task.
			vars.put("#context", context);
			vars.put("#task", mailTask);
			final EvaluatorImpl evaluator = new MailEvaluatorImpl(vars);
			final ServerConnection connection = (ServerConnection) context.getConnection();
			// Template code runs under the access control context taken from the server's script
			// permissions.
			final ScriptPermissions scriptPermissions = ((ScriptEngineManager) connection.getManager(ScriptEngineManager.class)).getScriptPermissions();
			evaluator.setAccessControlContext(scriptPermissions.getContext());
			// Template output is collected in memory and becomes the body.
			final StringWriter out = new StringWriter();
			evaluator.setOut(out);
			doc.print(evaluator);
			text = out.toString();
		} catch (ParsingError parsingError) {
			Logging.logError("cannot parse mail text", parsingError, MailTaskExecutor.class);
			// The body then holds the stack trace and, after a blank line, the original source, so
			// the mail still goes out; other exceptions, IOException included, propagate.
			text = "cannot parse mail text:\n" + StringUtil.stackTraceToString(parsingError) + "\n\nSource:\n" + text;
		}
		return text;
	}

	/**
	 * Evaluator that logs through this class's log category and carries a debug flag read by
	 * enhanceMessage.
	 */
	private static class MailEvaluatorImpl extends EvaluatorImpl {
		/**
		 * False unless setDebugMode(true) is called; while true, every logged message gets the
		 * extra fs_access_099 text.
		 */
		private boolean _debug;

		MailEvaluatorImpl(Map<String, Object> vars) {
			super(vars);
		}

		public void setDebugMode(boolean value) {
			_debug = value;
		}

		public boolean getDebugMode() {
			return _debug;
		}

		/**
		 * TRACE to WARN are written only when that level is enabled, so enhanceMessage runs only
		 * for messages that will be logged; ERROR is logged unconditionally.
		 */
		protected void _log(LogLevel logType, String message, Throwable throwable) {
			switch (logType) {
				case TRACE:
					if (Logging.isTraceEnabled(LOGGER)) {
						Logging.logTrace(enhanceMessage(message, throwable), throwable, LOGGER);
					}
					break;
				case DEBUG:
					if (Logging.isDebugEnabled(LOGGER)) {
						Logging.logDebug(enhanceMessage(message, throwable), throwable, LOGGER);
					}
					break;
				case INFO:
					if (Logging.isInfoEnabled(LOGGER)) {
						Logging.logInfo(enhanceMessage(message, throwable), throwable, LOGGER);
					}
					break;
				case WARN:
					if (Logging.isWarnEnabled(LOGGER)) {
						Logging.logWarning(enhanceMessage(message, throwable), throwable, LOGGER);
					}
					break;
				case ERROR:
					Logging.logError(enhanceMessage(message, throwable), throwable, LOGGER);
					break;
				// SYSTEM and FATAL both go to the fatal level.
				case SYSTEM:
				case FATAL:
					Logging.logFatal(enhanceMessage(message, throwable), throwable, LOGGER);
					break;
			}
		}

		private String enhanceMessage(String message, Throwable throwable) {
			// With no message but a throwable, the throwable's toString is used as the text.
			String result = message == null && throwable != null ? throwable.toString() : message;
			boolean endlessLoop = throwable instanceof EndlessLoopException;
			// Extra text is appended for an EndlessLoopException or in debug mode, and the
			// endless-loop flag is passed to fs_access_099.
			if (endlessLoop || getDebugMode()) {
				result += '\n' + fs_access_099(endlessLoop);
			}
			return result;
		}
	}
}
